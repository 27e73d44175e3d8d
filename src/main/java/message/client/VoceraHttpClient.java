/*
 * Runs the command-line client. main parses the flags and initialises the profile and the server
 * IP list, then starts a thread that opens the comet connection and loops forever, sending each
 * configured URL in turn. Replies and errors come back through the WebServiceListener methods,
 * which only print them.
 */
package message.client;

import java.util.ArrayList;

import message.common.IPList;
import message.common.Util;
import message.common.VoceraProfile;

public class VoceraHttpClient implements Runnable, HttpConnect.WebServiceListener {

    /**
     * Static so the run thread sees it; the constructor sets it before that thread starts.
     */
    public static Arguments arguments;
    /**
     * Holds the last comet connection started; Arguments reads at most one comet URL, so it is the
     * only one.
     */
    HttpCometConnection hcComet;

    public static void main(String[] saArgs) {
        try {
            VoceraHttpClient vhc = new VoceraHttpClient(saArgs);
            new Thread(vhc).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        ArrayList<HttpURL> alCometURLs = arguments.getCometURLs();
        for (int i = 0; i < alCometURLs.size(); i++) {
            HttpURL hu = alCometURLs.get(i);
            // The shared profile is set from this URL's user and password fingerprint before its
            // connection starts.
            VoceraProfile.getInstance().setProfile(hu.getUserName(), "", hu.getUserPassword(), "", "", "", true);
            hcComet = new HttpCometConnection(hu);
            hcComet.start();
        }

        while (true) {
            startHttpClient();
            Util.sleepFor(arguments.getHttpExecuteInterval());
        }
    }


    public VoceraHttpClient(String args[]) {
        arguments = Arguments.parse(args);
        VoceraProfile.init();
        IPList.init(arguments.getServerIP(), arguments.getDeviceIP());
    }

    /**
     * When a comet URL is configured, each cycle blocks until that connection reports connected.
     * Requests then run one after another on this thread through run, not start, each followed by
     * a pause. With three URLs, a cycle holds three pauses plus the one in the outer loop.
     */
    public synchronized void startHttpClient() {
        ArrayList<HttpURL> alCometURLs = arguments.getCometURLs();
        if (alCometURLs.size() > 0) {
            if (hcComet != null) {
                hcComet.waitForConnection();
            }
        }
        ArrayList<HttpURL> alURLs = arguments.getHttpURLs();
        for (int i = 0; i < alURLs.size(); i++) {
            HttpURL hu = alURLs.get(i);
            HttpConnect hcSearchEntities = new HttpConnect(hu, this);
            // The profile is overwritten for each URL because the authentication for this request
            // reads it.
            VoceraProfile.getInstance().setProfile(hu.getUserName(), "", hu.getUserPassword(), "", "", "", true);
            System.out.println("Starting URL: " + hu.getPrintableURLPath());
            hcSearchEntities.run();
            Util.sleepFor(arguments.getHttpExecuteInterval());
        }
    }

    public void processHttpData(int iAction, String sData) {
        System.out.println("--->>>");
        // iAction is 0 for requests built from configured URLs, so the first action name in
        // ssActions is printed.
        System.out.println("In process Http data for " + HttpConnect.ssActions[iAction]);
        System.out.println(sData);
        System.out.println("<<<---");
    }

    public void processError(int iAction, String sMessage) {
        System.out.println("Error processing Http request for " + HttpConnect.ssActions[iAction] + ": " + sMessage);
    }


}
