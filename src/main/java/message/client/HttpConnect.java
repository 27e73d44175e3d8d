/*
 * Performs one authenticated POST to a server action and hands the reply to a listener, either as
 * a thread or by a direct call to run. The target URL comes from an HttpURL, or is built from an
 * action index and parameters against the current server IP. getHttpResponse retries across the
 * server IPs in IPList, attaches the shared session cookie and authentication headers, and reads
 * the whole body as UTF-8. The session cookie lives in one static synchronized slot shared by
 * every instance and by the comet subclass. The connected flag uses wait and notifyAll so other
 * threads can block until a connection is made. run sorts the reply into handleData or
 * handleError, which forward it to the WebServiceListener if one is set.
 */
package message.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Random;

import message.common.CodeElement;
import message.common.CodeElementList;
import message.common.HttpURLBuilder;
import message.common.IPList;
import message.common.Util;
import message.common.VoceraProfile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.kxml2.io.KXmlParser;

public class HttpConnect extends Thread  {

    public static String sBaseURL = "/console/SmartphoneService";

    public static final int htTimeout = 1000 * 6;
    /**
     * Action indexes, each the position of its action name in ssActions; listener callbacks
     * receive it as iAction.
     */
    public static final int urlGetUsersGroupsABEPhoneNo = 0;
    public static final int urlGetEntityDetails = 1;
    public static final int urlGetSites = 2;
    public static final int urlGetBuddies = 3;
    public static final int urlAddToContacts = 4;
    public static final int urlGetUserInfo = 5;
    public static final int urlSendMessage = 6;
    public static final int urlChangeMessageStatus = 7;
    public static final int urlSendMessageResponse = 8;
    public static final int urlPing = 9;
    public static final int urlDeleteContact = 10;
    public static final int urlCallContact = 11;
    public static final int urlCallHistory = 12;

    /**
     * Indexed by the action constants above; getActionURL sends the chosen name as the formAction
     * query value.
     */
    public static String[] ssActions = {
            "getUsersGroupsABEPhoneNo",
            "getEntityDetails",
            "getSites",
            "getBuddies",
            "addToContacts",
            "getUserInfo",
            "sendMessage",
            "changeMessageStatus",
            "sendMessageResponse",
            "ping",
            "deleteContact",
            "callContact",
            "callHistory"
    };

    WebServiceListener wsl;
    ReleaseConnectionListener rcl;
    /**
     * Passed back to the listener; it stays 0 when the protected constructor is used alone.
     */
    int iAction;
    /**
     * The reply kept by run for ProcessError; getHttpResponse works with its own local variable of
     * the same name.
     */
    String sData;
    KXmlParser parser;
    Random r;
    DefaultHttpClient hc = new DefaultHttpClient();
    InputStream is;
    HttpPost hm;
    /**
     * Receives the next server IP after a failure; the comet subclass points its requests at it.
     */
    String sIP;
    /**
     * Guarded by the instance lock so waitForConnection can wait on it.
     */
    private boolean bConnected;

    protected HttpURL huURL;

    /**
     * Static, so one session id is shared by all connections in the process; it is read and
     * written only through the synchronized accessors.
     */
    private static String sSessionIDCookie;


    /**
     * Uses action index 0, so listener callbacks see 0 whatever action the URL asks for.
     */
    public HttpConnect(HttpURL hu, WebServiceListener wsl) {
        this(urlGetUsersGroupsABEPhoneNo, hu, wsl);
    }

    /**
     * The built HttpURL does not ask for compressed replies; its parameters are those parsed from
     * the built query followed by those in celParameters.
     */
    public HttpConnect(int iAction, CodeElementList celParameters, WebServiceListener wsl) {
        this(iAction, new HttpURL(getActionURL(iAction, celParameters), celParameters, false), wsl);
    }

    /**
     * The action's URL on the current server, with the parameters encoded in its query.
     */
    private static String getActionURL(int iAction, CodeElementList celParameters) {
        // The host is IPList's current IP when the URL is built; getHttpResponse rewrites it again
        // before each attempt.
        HttpURLBuilder hub = new HttpURLBuilder(false, sBaseURL);
        return hub.getProtocolString() + IPList.getCurrentIP() + hub.sURLPath + "?formAction=" + ssActions[iAction]
                + hub.getPostParameters(celParameters);
    }

    public HttpConnect(int iAction, HttpURL hu, WebServiceListener wsl) {
        this();
        this.iAction = iAction;
        this.huURL = hu;
        this.wsl = wsl;
    }

    /**
     * SecureRandom supplies the nonce for each Authenticate; every other constructor runs this one
     * first.
     */
    protected HttpConnect() {
        parser = new KXmlParser();
        r = new SecureRandom();
    }

    public void setWebServiceListener(WebServiceListener wsl) {
        this.wsl = wsl;
    }

    public void setReleaseConnectionListener(ReleaseConnectionListener rcl) {
        this.rcl = rcl;
    }

    public synchronized boolean isConnected() {
        return bConnected;
    }

    /**
     * notifyAll wakes waitForConnection callers, which recheck the flag, so setting it to false
     * lets them keep waiting.
     */
    public synchronized void setConnected(boolean bConnected) {
        this.bConnected = bConnected;
        notifyAll();
    }

    /**
     * Returns only once some thread calls setConnected(true); interrupts are swallowed and the
     * wait resumes.
     */
    public synchronized void waitForConnection() {
        while (!isConnected()) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Times the request with Util.Performance. A null reply, or one whose text holds
     * <operationstatus> or <error> after its first character, goes to handleError; anything else
     * goes to handleData. Exceptions are printed, not rethrown, so the thread ends quietly.
     */
    public void run() {
        try {
            Util.Performance p = new Util.Performance("getData->" + this.huURL.getAction());
            p.start();

            sData = getHttpResponse();
            if ((sData == null) || (sData.indexOf("<operationstatus>") > 0) || (sData.indexOf("<error>") > 0)) {

                handleError(sData);
            } else {
                handleData(sData);
            }
            p.end();
        } catch (Exception e) {
            System.out.println("Error in HttpConnect");
            e.printStackTrace();
        }

    }

    /**
     * Reports the stored reply as an error for iAction and does nothing without a listener.
     */
    private class ProcessError implements Runnable {

        public void run() {
            if (wsl != null) {
                wsl.processError(iAction, sData);
            }
        }
    }

    /**
     * Always true; it takes the class lock but checks no state.
     */
    public static synchronized boolean isReady() {

        return true;
    }

    /**
     * Tries each server IP in turn on IOException; any other exception stops at once. Returns null
     * when every IP fails or on any other error; a non-null error message goes to the listener.
     */
    public String getHttpResponse() {

        // Stays null unless a 200 reply with a body is read, so every failure path returns null.
        String sData = null;
        // Counts failed attempts in this call only; with two server IPs, the first IOException
        // retries and the second reports the outage and stops.
        int iConnectAttempts = 0;

        while (true) {
            try {
                // A new client for each attempt, since closeConnection drops the previous one.
                hc = new DefaultHttpClient();
                huURL.changeIP(IPList.getCurrentIP());
                String sURL = huURL.getURLPath();
                hm = new HttpPost(sURL);

                InetAddress ina = InetAddress.getByName(IPList.getLocalIP());
                hc.getParams().setParameter(ConnRoutePNames.LOCAL_ADDRESS, ina);
                hc.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "VoceraConnect/3.0.3.524 (iOS 10.0.2)");

                // Marked connected before the request is sent, so waiters are released even if
                // this attempt then fails.
                setConnected(true);

                // The cookie is added only once some earlier reply has supplied JSESSIONID.
                if (getSessionCookie() != null) {
                    addSessionCookie(hm);
                }

                // A fresh Authenticate for each attempt, so every retry gets a new nonce and
                // timestamp.
                Authenticate auth = new Authenticate(huURL);
                auth.populate(hm);

                HttpResponse response = hc.execute(hm);
                HttpEntity e = response.getEntity();

                if (e == null) {
                    hm.abort();
                    throw new IOException("HTTP error ");
                }

                int iResponseCode = response.getStatusLine().getStatusCode();
                if (iResponseCode != 200) {
                    throw new IOException("HTTP response code: " + iResponseCode);
                }

                is = e.getContent();
                // Reads JSESSIONID from this client's cookie store; a reply without one leaves the
                // stored id unchanged.
                setSessionCookie(hc);

                byte[] byIncomingData = Util.streamToBytes(is);
                is.close();
                sData = new String(byIncomingData, "UTF-8");

                break;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                closeConnection();
                // The next attempt rewrites the URL from IPList.getCurrentIP, not from this field.
                sIP = IPList.getNextIP();
                if (++iConnectAttempts < IPList.getIPCount()) {
                    continue;
                } else {
                    // Logs a system error, reports the same text to the listener, and gives up
                    // with null.
                    handleSystemError("HttpServer is down...");
                    handleError("HttpServer is down...");
                    break;
                }
            } catch (Exception e) {
                // Any other failure, such as a malformed URL rejected by HttpPost, ends the call
                // after one try; a null message is ignored by handleError.
                handleError(e.getMessage());
                break;
            } finally {
                // Runs after every attempt, including ones that continue, so rcl.release is called
                // once per attempt rather than once per call.
                closeConnection();
                if (rcl != null) {
                    rcl.release();
                }
            }
        }
        return sData;
    }

    /**
     * Clears the connected flag first, waking waiters to recheck it; errors while closing the
     * stream are ignored.
     */
    protected void closeConnection() {

        setConnected(false);
        // Release the connection

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        // Aborting the request frees its connection. hc is dropped only here, and both callers in
        // this package create a new client before their next request.
        if (hm != null) {
            hm.abort();
            hc = null;
        }
    }

    /**
     * Scans the client's cookie store in order and compares names case-insensitively; it returns
     * the first match's value, or null when none matches.
     */
    public static String getCookie(DefaultHttpClient hc, String sCookieName) {

        CookieStore cs = hc.getCookieStore();
        List cookieList = cs.getCookies();
        for (int i = 0; i < cookieList.size(); i++) {
            Cookie c = (Cookie)cookieList.get(i);
            if (c.getName().equalsIgnoreCase(sCookieName)) {
                return c.getValue();        // Just found the one we were after
            }
        }

        return null;
    }

    /**
     * Copies JSESSIONID from the client into the shared static slot only when it is present, so an
     * earlier id survives replies without one.
     */
    public static void setSessionCookie(DefaultHttpClient hc) throws IOException {
        String cookie = getCookie(hc, "JSESSIONID");

        if (cookie != null) {
            HttpConnect.setSessionCookie(cookie);
            System.out.println("sSessionIDCookie set");
        }
    }

    /**
     * setHeader replaces any Cookie header already on the request with the stored session id.
     */
    public static void addSessionCookie(HttpPost hm) throws IOException {
        hm.setHeader("Cookie", "JSESSIONID=" + getSessionCookie());
    }

    private static synchronized void setSessionCookie(String sNewSessionID) {
        sSessionIDCookie = sNewSessionID;
    }


    public static synchronized String getSessionCookie() {
        return sSessionIDCookie;
    }

    /**
     * A null message is dropped without calling the listener; run relies on this for a null reply,
     * which getHttpResponse has already reported.
     */
    public void handleError(String sMessage) {
        if (sMessage == null) {
            return;
        }
        if (wsl != null) {
            wsl.processError(iAction, sMessage);
        }
    }

    public void handleData(String sData) {
        if (wsl != null) {
            wsl.processHttpData(iAction, sData);
        }
    }

    /**
     * Only logs the message; it does not reach the listener.
     */
    public static void handleSystemError(String sMessage) {
        Util.logMessage("SystemError", sMessage);
    }

    public static HttpArguments createHttpArguments(String sURL, CodeElementList celParameters) {
        return new HttpArguments(sURL, celParameters);
    }

    /**
     * Pairs a URL with its parameters; a null parameter list is replaced by an empty one, so
     * getArgument never dereferences null.
     */
    public static class HttpArguments {

        String sURL;
        CodeElementList celParameters;

        public HttpArguments(String sURL, CodeElementList celParameter) {
            this.sURL = sURL;
            this.celParameters = celParameter;
            if (celParameter == null) {
                this.celParameters = new CodeElementList();
            }
        }

        public CodeElement getArgument(int i) {
            return celParameters.elementAt(i);
        }
    }

    /**
     * Builds the per-request authentication headers from the shared profile. The timestamp comes
     * from Date.toString and the nonce is a random long from the outer SecureRandom.
     */
    private class Authenticate {
        String sTimestamp;
        String sNonce;
        String sUserName;
        String sFormAction;

        Authenticate(HttpURL hu) {
            sTimestamp = (new Date(System.currentTimeMillis())).toString();
            sNonce = String.valueOf(r.nextLong());
            sUserName = hu.getUserName();
            sFormAction = hu.getAction();
        }

        /**
         * The profile computes the header from the action, nonce and timestamp, and populate sends
         * those same nonce and timestamp values in their own headers.
         */
        String getAuthHeader() {
            return VoceraProfile.getInstance().getAuthenticationInfo(sFormAction, sNonce, sTimestamp);
        }

        void populate(HttpPost hm) throws IOException {

            // No headers at all are added when the profile needs no authentication or yields an
            // empty header.
            if (VoceraProfile.getInstance().isAuthRequired() == false) {
                return;
            }

            String sAuthHeader = getAuthHeader();
            if (Util.isNull(sAuthHeader)) {
                return;
            }

            // Logs only the user and the action, never the header value.
            System.out.println("Auth: [user=" + sUserName + "][Action=" + sFormAction + "]");
            hm.addHeader("Authorization", sAuthHeader);
            hm.addHeader("user", sUserName);
            hm.addHeader("nonce", sNonce);
            hm.addHeader("authdatetime", sTimestamp);
        }
    }

    /**
     * Called after each attempt in getHttpResponse, from its finally block.
     */
    public interface ReleaseConnectionListener {
        public void release();
    }

    /**
     * Both callbacks run on the thread that ran the request; iAction is the action index given to
     * the HttpConnect.
     */
    public interface WebServiceListener {
        public void processHttpData(int iAction, String sData);

        public void processError(int iAction, String sMessage);
    }


}
