/*
 * Stand-in for the messaging server's smartphone service, which can't be had: a small HTTP
 * server on the JDK's com.sun.net.httpserver that answers POSTs to HttpConnect.sBaseURL.
 *   java -cp 'target/classes:target/lib/*' server.SmartphoneService [address] [port]
 * (defaults 127.0.0.1 and 80).
 * Each request it answers is logged on standard output.
 * - formAction one of HttpConnect.ssActions: 200 and an XML body made of the request (the action,
 *   the auth headers, the session cookie it carried and the query's parameters), and a JSESSIONID
 *   cookie when the request has none.
 * - any other formAction, or none: 200 with <error>...</error> after the XML declaration.
 * - formAction=comet: the response stays open and gets a signal for each answer given on other
 *   connections. With compress=true in the query each signal is a 4-byte big-endian length and
 *   deflate bytes; otherwise the signal is plain text and ends the response.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import message.client.HttpConnect;
import message.common.CodeElement;
import message.common.CodeElementList;
import message.common.Util;

public class SmartphoneService
{
	public static final String sCometAction = "comet";

	private final HttpServer hs;
	private final ExecutorService es = Executors.newCachedThreadPool();
	private final List<BlockingQueue<String>> lComets = new CopyOnWriteArrayList<BlockingQueue<String>>();
	private final AtomicInteger iSessions = new AtomicInteger();

	public SmartphoneService(String sAddress, int iPort) throws IOException
	{
		hs = HttpServer.create(new InetSocketAddress(sAddress, iPort), 0);
		hs.setExecutor(es);
		hs.createContext(HttpConnect.sBaseURL, he -> {
			try {
				handle(he);
			} finally {
				he.close();
			}
		});
	}

	public static void main(String[] saArgs) throws IOException
	{
		String sAddress = saArgs.length > 0 ? saArgs[0] : "127.0.0.1";
		int iPort = saArgs.length > 1 ? Integer.parseInt(saArgs[1]) : 80;
		new SmartphoneService(sAddress, iPort).start();
		System.out.println("Smartphone service stand-in listening on " + sAddress + ":" + iPort + HttpConnect.sBaseURL);
	}

	public void start()
	{
		hs.start();
	}

	/** Closes every connection, open comets included. */
	public void stop()
	{
		hs.stop(0);
		es.shutdownNow();
	}

	private void handle(HttpExchange he) throws IOException
	{
		CodeElementList celParameters = getParameters(he.getRequestURI().getRawQuery());
		CodeElement ceAction = celParameters.getCodeElementByCode("formAction");
		String sAction = ceAction == null ? "" : ceAction.getName();
		if (sAction.equals(sCometAction)) {
			CodeElement ceCompress = celParameters.getCodeElementByCode("compress");
			handleComet(he, ceCompress != null && Util.getBoolean(ceCompress.getName(), false));
			return;
		}
		String sSession = getSession(he.getRequestHeaders().getFirst("Cookie"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (Util.findStringInArray(sAction, HttpConnect.ssActions) == -1) {
			sb.append("<error>Unknown formAction: ").append(escape(sAction)).append("</error>");
		} else {
			if (sSession == null)
				he.getResponseHeaders().add("Set-Cookie", "JSESSIONID=S" + iSessions.incrementAndGet() + "; Path=/");
			sb.append("<response>");
			appendElement(sb, "action", sAction);
			for (String sHeader : new String[] {"user", "nonce", "authdatetime", "Authorization"})
				appendElement(sb, sHeader.toLowerCase(), he.getRequestHeaders().getFirst(sHeader));
			appendElement(sb, "session", sSession);
			for (int i = 0; i < celParameters.size(); i++) {
				CodeElement ce = celParameters.elementAt(i);
				sb.append("<parameter name=\"").append(escape(ce.getCode())).append("\">").append(escape(ce.getName())).append("</parameter>");
			}
			sb.append("</response>");
		}
		System.out.println("SmartphoneService answers " + he.getRequestMethod() + " " + he.getRequestURI());
		byte[] byBody = sb.toString().getBytes(StandardCharsets.UTF_8);
		he.sendResponseHeaders(200, byBody.length);
		he.getResponseBody().write(byBody);
		for (BlockingQueue<String> q : lComets)
			q.add("<signal>" + escape(sAction) + "</signal>");
	}

	private void handleComet(HttpExchange he, boolean bCompress) throws IOException
	{
		BlockingQueue<String> q = new LinkedBlockingQueue<String>();
		lComets.add(q);
		try {
			he.sendResponseHeaders(200, 0);
			OutputStream os = he.getResponseBody();
			do {
				byte[] bySignal = q.take().getBytes(StandardCharsets.UTF_8);
				if (bCompress) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DeflaterOutputStream dos = new DeflaterOutputStream(bos);
					dos.write(bySignal);
					dos.close();
					new DataOutputStream(os).writeInt(bos.size());
					bos.writeTo(os);
				} else {
					os.write(bySignal);
				}
				os.flush();
			} while (bCompress);
		} catch (InterruptedException e) {
			// stopped
		} finally {
			lComets.remove(q);
		}
	}

	/** The query's name=value pairs, decoded, in their order; repeated names are kept. */
	private static CodeElementList getParameters(String sQuery) throws UnsupportedEncodingException
	{
		CodeElementList cel = new CodeElementList();
		if (sQuery == null)
			return cel;
		for (String sPair : sQuery.split("&")) {
			int i = sPair.indexOf('=');
			String sName = i == -1 ? sPair : sPair.substring(0, i);
			String sValue = i == -1 ? "" : sPair.substring(i + 1);
			cel.addCodeElement(new CodeElement(URLDecoder.decode(sName, "UTF-8"), URLDecoder.decode(sValue, "UTF-8")));
		}
		return cel;
	}

	/** The JSESSIONID value of a Cookie header, or null. */
	private static String getSession(String sCookie)
	{
		if (sCookie == null)
			return null;
		for (String s : sCookie.split(";")) {
			s = s.trim();
			if (s.startsWith("JSESSIONID="))
				return s.substring("JSESSIONID=".length());
		}
		return null;
	}

	/** <sName>sValue</sName>, a null value written as empty */
	private static void appendElement(StringBuilder sb, String sName, String sValue)
	{
		sb.append("<").append(sName).append(">").append(escape(sValue == null ? "" : sValue)).append("</").append(sName).append(">");
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
