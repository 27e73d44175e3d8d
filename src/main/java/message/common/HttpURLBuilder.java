/*
 * Prepares HTTP request pieces: the scheme name from the SSL flag, name/value pairs parsed from a
 * URL query, an ampersand-led post body with values escaped by encode, and a DefaultHttpClient
 * given an https scheme on port 443 when the HttpURL is SSL. getHttpClient and getTrustManager are
 * static and rely on the platform's default TLS trust.
 */
package message.common;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import message.client.HttpURL;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpURLBuilder {
	public String sURLPath;
	public boolean bSSL;
	public static final String sHTTPProtocol = "http";
	public static final String sHTTPSProtocol = "https";
	public static final boolean bCompressResponse = true;

	public HttpURLBuilder(boolean bSSL, String sURLPath) {
		this.bSSL = bSSL;
		this.sURLPath = sURLPath;
	}

	public String getProtocol() {
		return bSSL ? sHTTPSProtocol : sHTTPProtocol;
	}

	public String getProtocolString() {
		return getProtocol() + "://";
	}

	/**
	 * Returns an empty list when the URL has no query and null when new URL throws. Each pair is
	 * split on "=": "a=" yields value "" because split drops trailing empty strings, and "a=b=c"
	 * has three parts and is left out.
	 */
	public CodeElementList getParametersFromURL(String sURL) {
		CodeElementList celNameValuePairs = new CodeElementList();
		try {
			URL url = new URL(sURL);
			String sQuery = url.getQuery();
			if (sQuery == null)
				return celNameValuePairs;
			String[] sNameValuePairs = sQuery.split("&");
			for (int i = 0; i < sNameValuePairs.length; i++) {
				String[] ssNameValue = sNameValuePairs[i].split("=");
				if (ssNameValue.length == 1)
					celNameValuePairs.addCodeElement(new CodeElement(
							ssNameValue[0], ""));
				else if (ssNameValue.length == 2)
					celNameValuePairs.addCodeElement(new CodeElement(
							ssNameValue[0], ssNameValue[1]));
			}
			return celNameValuePairs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * For SSL, init with three nulls takes the JSSE default key managers, trust managers and
	 * random source. The scheme is registered under hu.getProtocol() on port 443, replacing any
	 * scheme of the same name.
	 */
	public static DefaultHttpClient getHttpClient(HttpURL hu) throws Exception {
		DefaultHttpClient hc = new DefaultHttpClient();
		SchemeRegistry sr = hc.getConnectionManager().getSchemeRegistry();
		if (hu.isSSL()) {
			// Default trust managers and hostname verification
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, null);
			SSLSocketFactory sf = new SSLSocketFactory(sc);
			Scheme sHttps = new Scheme(hu.getProtocol(), sf, 443);
			sr.register(sHttps);
		}

		return hc;
	}

	/**
	 * Each entry adds "&code=value" with only the value encoded, so codes x,y with names "a b","c"
	 * give "&x=a%20b&y=c". A null or empty list gives "".
	 */
	public String getPostParameters(CodeElementList celParameters) {
		if (celParameters==null)
			celParameters = new CodeElementList();
		StringBuffer sbURL = new StringBuffer();
		for (int i = 0; i < celParameters.size(); i++) {
			CodeElement ce = celParameters.elementAt(i);
			sbURL.append("&").append(ce.getCode());
			sbURL.append("=").append(encode(ce.getName()));
		}
		return sbURL.toString();

	}

	/**
	 * A null KeyStore selects the platform default trust store. The first X509TrustManager is
	 * returned; otherwise an IllegalStateException is thrown.
	 */
	public static X509TrustManager getTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();
			for (int i = 0; i < trustManagers.length; i++) {
				if (trustManagers[i] instanceof X509TrustManager)
					return (X509TrustManager) trustManagers[i];
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	/**
	 * Escapes only the eleven listed characters, e.g. "a b&c" becomes "a%20b%26c". Since '%' is
	 * escaped too, "%20" becomes "%2520".
	 */
	public String encode(String sUrl) {
		StringBuffer urlOK = new StringBuffer();
		for (int i = 0; i < sUrl.length(); i++) {
			char ch = sUrl.charAt(i);
			switch (ch) {
			case '<':
				urlOK.append("%3C");
				break;
			case '>':
				urlOK.append("%3E");
				break;
			case ' ':
				urlOK.append("%20");
				break;
			case '%':
				urlOK.append("%25");
				break;
			case '+':
				urlOK.append("%2B");
				break;
			case '-':
				urlOK.append("%2D");
				break;
			case '&':
				urlOK.append("%26");
				break;
			case '=':
				urlOK.append("%3D");
				break;
			case ':':
				urlOK.append("%3A");
				break;
			case '/':
				urlOK.append("%2F");
				break;
			case '#':
				urlOK.append("%23");
				break;
			default:
				urlOK.append(ch);
				break;
			}
		}

		return (urlOK.toString());
	}
}
