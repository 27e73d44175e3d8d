/*
 * Holds one long-lived streaming POST open on its own thread, keeping the connected flag inherited
 * from HttpConnect true while the server stream is being read. Each pass of run rewrites the URL's
 * host to the current server IP, builds the client and request, and stores the returned session
 * cookie in the static slot that HttpConnect requests reuse. It then reads signals until the
 * stream fails. The kind of failure picks what follows: a dropped stream or bad status moves to
 * the next server IP after a short wait, an ended plain response reconnects at once, and other
 * errors take the long pause at the end of the loop.
 */
package message.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;

import message.common.HttpURLBuilder;
import message.common.IPList;
import message.common.Util;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.CoreProtocolPNames;
import org.xmlpull.v1.XmlPullParserException;

public class HttpCometConnection extends HttpConnect {

    /**
     * Checked before each connection attempt and each signal read; once true, run leaves after its
     * current pause.
     */
    boolean bStop;
    /**
     * Counts consecutive IP switches for connectNextIP and is reset to 0 once every server IP has
     * been tried.
     */
    int iConnectAttempts;


    public HttpCometConnection(HttpURL hu) {
        huURL = hu;
    }

    @Override
    public void run() {
        // With no current server IP, nothing is attempted and the thread ends.
        sIP = IPList.getCurrentIP();
        if (Util.isNull(sIP)) {
            return;
        }
        while (!bStop) {
            try {
                // sIP may have been moved on by connectNextIP after a failure, so each attempt
                // starts by pointing the URL at it.
                huURL.changeIP(sIP);
                String sURL = huURL.getURLPath();
                hc = HttpURLBuilder.getHttpClient(huURL);
                hm = new HttpPost(sURL);

                // Binds the request to the device's local address from IPList, so the connection
                // is made from that address.
                InetAddress ina = InetAddress.getByName(IPList.getLocalIP());
                hm.getParams().setParameter(ConnRoutePNames.LOCAL_ADDRESS, ina);
                hm.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "VoceraConnect/3.0.3.524 (iOS 10.0.2)");

                System.out.println("client ip ----> " + ina.getHostAddress());

                HttpResponse response = hc.execute(hm);

                System.out.println("got response ----> ");

                HttpEntity e = response.getEntity();

                // A response without a body is logged and falls through to the common pause at the
                // end of the loop rather than trying another IP.
                if (e == null) {
                    hm.abort();
                    Util.logMessage("HttpCometConnection", "Error has occured");
                } else {
                    int iResponseCode = response.getStatusLine().getStatusCode();
                    {
                        Header[] h = response.getAllHeaders();
                        for (int i = 0; i < h.length; i++) {
                            System.out.println(h[i]);
                        }

                        // A non-200 status becomes an IOException, so it is handled like a dropped
                        // stream and moves to the next server IP.
                        if (iResponseCode != 200) {
                            throw new IOException("HTTP response code: " + iResponseCode);
                        }
                    }
                    is = e.getContent();

                    DataInputStream dis = new DataInputStream(is);

                    // Stores JSESSIONID in HttpConnect's static slot, so later plain requests
                    // carry the same session.
                    setSessionCookie(hc);
                    // Wakes any thread blocked in waitForConnection, such as the client's request
                    // loop, and only after a 200 reply.
                    setConnected(true);


                    // Blocks reading signals until the stream throws, usually an IOException when
                    // the server closes the connection. Compressed responses are inflated from the
                    // DataInputStream; a plain one is read from the raw stream as one signal, and
                    // once it ends the connection is made again.
                    while (!bStop) {
                        byte[] byIncomingData = null;
                        if (huURL.bCompressResponse) {
                            byIncomingData = Util.streamToInflatedBytes(dis);
                        } else {
                            byIncomingData = Util.streamToBytes(is);
                        }
                        System.out.println("UnCompress:" + huURL.bCompressResponse + " Received Signal: " + new String(byIncomingData, "UTF-8"));
                        if (!huURL.bCompressResponse) {
                            throw new RetryImmediateException("Response ended, reconnecting");
                        }
                    }
                }
            } catch (XmlPullParserException xe) {
                System.out.println("XML event parse error- (Code related issue) " + xe.getMessage());
                xe.printStackTrace();
                closeConnection();
            } catch (IOException ioe) {
                System.out.println("[" + sIP + "] " + ioe.getClass().getName() + ": " + ioe.getMessage());
                System.out.println("IO Stream closed connection terminated on server");
                closeConnection();
                // With three server IPs, the first two failures retry almost at once on the next
                // IP; the third has tried them all, so the count resets and control falls to the
                // long pause below.
                if (connectNextIP()) {
                    Util.sleepFor(300);
                    continue;
                }
            } catch (RetryImmediateException e) {
                // Skips every pause; the finally block still aborts the request before the next
                // attempt.
                System.out.println(e.getMessage());
                closeConnection();
                continue;
            } catch (RetryException e) {
                System.out.println(e.getMessage());
                closeConnection();
                System.out.println("Lost Connection");
                // This pause comes before, not instead of, the common one after the try block.
                Util.sleepFor(10000);
            } catch (Exception e) {
                System.out.println(e.getMessage() != null ? e.getMessage() : "");
                closeConnection();
            } finally {
                // Runs on every exit from the try, including continue, so the request is aborted
                // before the loop builds a new one.
                hm.abort();
            }

            System.out.println("Lost Connection ");
            Util.sleepFor(10000);
        }
    }


    /**
     * Asks IPList for the next IP and counts the switch. It returns true while fewer switches than
     * server IPs have been made in a row, so the caller retries quickly, and false once the count
     * reaches the IP total.
     */
    private boolean connectNextIP() {
        sIP = IPList.getNextIP();
        if (++iConnectAttempts < IPList.getIPCount()) {
            return true;
        } else {
            iConnectAttempts = 0;
            return false;
        }
    }

    /**
     * Inner, non-static classes, so instances belong to a connection. RetryImmediateException
     * marks a plain response that has ended and a new request that should start without waiting.
     */
    public class RetryImmediateException extends Exception {
        public RetryImmediateException(String sMessage) {
            super(sMessage);
        }
    }

    public class RetryException extends Exception {
        public RetryException(String sMessage) {
            super(sMessage);
        }
    }

}
