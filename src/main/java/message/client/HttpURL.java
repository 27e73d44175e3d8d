/*
 * Holds one request URL together with its parsed query parameters, the formAction value as the
 * action name, and a flag for compressed replies. The constructors parse the query into a
 * CodeElementList. getHttpURL builds instances from numbered properties keys, and changeIP
 * rewrites the host before each request. The user and password getters read the userid and
 * userpassword parameters for authentication and for the client profile.
 */
package message.client;

import java.net.URL;
import java.util.Properties;

import message.common.CodeElement;
import message.common.CodeElementList;
import message.common.Util;

import server.PKCrypto;

public class HttpURL {

    /**
     * Mutable: changeIP replaces it in place, so every holder of this object sees the new host.
     */
    String sURLPath;
    /**
     * Read directly by the comet connection to choose between inflating and raw reading.
     */
    boolean bCompressResponse;
    String sAction;
    CodeElementList celParameters = new CodeElementList();

    private HttpURL() {
        sAction = "";
        sURLPath = "";
    }

    /**
     * Query parameters from the URL come first, then celParams are appended in their order.
     */
    public HttpURL(String sURLPath, CodeElementList celParams, boolean bCompressResponse) {
        this(sURLPath, bCompressResponse);
        if (celParams != null) {
            for (int i = 0; i < celParams.size(); i++) {

                celParameters.addCodeElement(celParams.elementAt(i));
            }
        }
    }

    public HttpURL(String sURLPath, boolean bCompressResponse) {
        this();
        this.sURLPath = sURLPath;
        this.bCompressResponse = bCompressResponse;
        setParametersFromURL(sURLPath);
        // The formAction query value becomes the action; without one it stays empty.
        CodeElement ceAction = celParameters.getCodeElementByCode("formAction");
        if (ceAction != null) {
            sAction = ceAction.getName();
        }

        // The password parameter is masked in this output.
        System.out.println("sURL:" + getPrintableURLPath());
        System.out.println("sCompressResponse:" + bCompressResponse);
        System.out.println("sAction:" + sAction);
        System.out.println("celParameters:" + celParameters.size());
    }

    /**
     * Rebuilds the URL with a new host, keeping its protocol, port, path and query. Any parse
     * failure leaves the path unchanged.
     */
    public void changeIP(String sIP) {
        try {
            URL url = new URL(sURLPath);
            // getPort returns -1 when the URL has no port, so a portless URL stays portless;
            // getFile keeps the path together with its query.
            sURLPath = new URL(url.getProtocol(), sIP, url.getPort(), url.getFile()).toString();
        } catch (Exception e) {

        }

    }

    /**
     * Reads the keys formed from the prefix; for prefix URL.3 they are URL.3.urlPath and
     * URL.3.compressResponse. It returns null when no path is set, and compression is on only when
     * Boolean.parseBoolean reads the value as true, ignoring case.
     */
    public static HttpURL getHttpURL(String sURLIndex, Properties p) {
        String sURL = p.getProperty(sURLIndex + ".urlPath");
        String sCompressResponse = p.getProperty(sURLIndex + ".compressResponse");

        boolean bCompressResponse = false;

        if (Util.isNull(sURL)) {
            return null;
        }

        if (!Util.isNull(sCompressResponse)) {
            bCompressResponse = Boolean.parseBoolean(sCompressResponse);
        }

        return new HttpURL(sURL, bCompressResponse);
    }

    /**
     * java.net.URL lowercases the protocol, so https in any letter case counts; a malformed URL
     * returns false.
     */
    public boolean isSSL() {
        try {
            URL url = new URL(sURLPath);
            System.out.println("url.getProtocol():  " + url.getProtocol());
            if (!"https".equals(url.getProtocol())) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getProtocol() {
        try {
            URL url = new URL(sURLPath);
            return url.getProtocol();
        } catch (Exception e) {
            return "";
        }
    }

    public String getURLPath() {
        return sURLPath;
    }

    /**
     * The URL with the value of its userpassword parameter hidden, for output.
     */
    public String getPrintableURLPath() {
        // Example: userid=a&userpassword=abc becomes userid=a&userpassword=*****. The parameter
        // name matches case-sensitively, and masking stops at the next &.
        return sURLPath.replaceAll("([?&]userpassword=)[^&]*", "$1*****");
    }

    public String getAction() {
        return sAction;
    }

    public String getUserName() {
        // Returns an empty string when the URL has no userid parameter.
        CodeElement ceUser = celParameters.getCodeElementByCode("userid");
        String sUser = "";
        if (ceUser != null) {
            sUser = ceUser.getName();
        }
        return sUser;
    }

    public String getUserPassword() {
        CodeElement ceUser = celParameters.getCodeElementByCode("userpassword");
        String sUserPassword = "";
        if (ceUser != null) {
            sUserPassword = ceUser.getName();
        }

        // An absent parameter is fingerprinted as an empty string; callers receive only the
        // fingerprint.
        sUserPassword = PKCrypto.makeFingerPrint(sUserPassword);
        return sUserPassword;
    }


    /**
     * Returns the list itself, not a copy, so changes to it affect this URL.
     */
    public CodeElementList getURLParameters() {
        return celParameters;
    }


    /**
     * Appends to the existing list; values are split as written, without URL decoding.
     */
    public void setParametersFromURL(String sURL) {
        try {
            URL url = new URL(sURL);
            String sQuery = url.getQuery();
            if (sQuery == null) {
                return;
            }
            String sNameValuePairs[] = sQuery.split("&");
            for (int i = 0; i < sNameValuePairs.length; i++) {
                // For a=b this gives (a,b). Both a and a= give (a,"") because split drops trailing
                // empty strings. a=b=c has three parts and is skipped.
                String[] ssNameValue = sNameValuePairs[i].split("=");
                if (ssNameValue.length == 1) {
                    celParameters.addCodeElement(new CodeElement(ssNameValue[0], ""));
                } else if (ssNameValue.length == 2) {
                    celParameters.addCodeElement(new CodeElement(ssNameValue[0], ssNameValue[1]));
                }
            }
        } catch (Exception e) {
            // A malformed URL is printed and leaves the parameters already added.
            e.printStackTrace();
        }
    }
}
