/*
 * Turns the command line into one shared settings object. parse builds the instance and stores it
 * for get, then reads each flag. When the URL file flag appears, it loads that properties file at
 * once into the request interval and the lists of plain and comet URLs. Validation runs after all
 * flags are read. Any error prints the message and the help text and ends the process with status
 * 1, so callers either receive a complete object or never return.
 */
package message.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import message.common.Util;

public class Arguments {

    /**
     * Set by parse before the flags are read; get returns null until then.
     */
    static Arguments instance = null;
    static String[] sArgs;

    private String sServerIP;
    private String sDeviceIP;

    private String sURLConfigFilePath;
    private ArrayList<HttpURL> alURLList;
    private ArrayList<HttpURL> alCometURLList;
    private long cHttpExecuteInterval;

    private Arguments(String[] sArgs) throws Exception {
        Arguments.sArgs = sArgs;
        alURLList = new ArrayList<HttpURL>();
        alCometURLList = new ArrayList<HttpURL>();
        // Kept unless the properties file sets URL.httpExecuteInterval; the client passes it to
        // Util.sleepFor between requests.
        cHttpExecuteInterval = 5000; // default
    }

    public static Arguments get() {
        return instance;
    }

    public static Arguments parse(String[] sArgs) {
        try {
            instance = new Arguments(sArgs);
            instance.parse();
            return instance;
        } catch (Exception e) {
            // Only reached when the constructor itself throws; errors while reading flags are
            // handled inside the instance parse, which ends the process itself.
            exceptionCleanUp("Arguments error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Prints the message both before and after the help text, then calls System.exit(1), so
     * nothing after a call to it runs.
     */
    private static void exceptionCleanUp(String sText) {
        System.out.println(sText);
        printArgumentsHelp();
        System.out.println(sText);
        System.exit(1);
    }

    private void parse() {

        try {
            parseTheArgs();
            validateTheArgs();
        } catch (IndexOutOfBoundsException e) {
            // sArgs[++i] past the end throws ArrayIndexOutOfBoundsException, a subclass of
            // IndexOutOfBoundsException; for example, -serverip given as the last argument lands
            // here.
            exceptionCleanUp("Argument missing at end");
        } catch (Exception ee) {
            // Covers unknown or missing flags raised as ArgumentException, a missing or unreadable
            // properties file, and a non-numeric interval rejected by Long.parseLong.
            exceptionCleanUp(ee.getMessage());
        }
    }

    private static void printArgumentsHelp() {
        for (int i = 0; i < sArgsHelp.length; i++) {
            System.out.println(sArgsHelp[i]);
        }
    }

    public String getServerIP() {
        return sServerIP;
    }

    public String getDeviceIP() {
        return sDeviceIP;
    }

    public long getHttpExecuteInterval() {
        return cHttpExecuteInterval;
    }

    public String getURLConfigFilePath() {
        return sURLConfigFilePath;
    }

    private void parseTheArgs() throws Exception {

        System.out.println("Input parameters:---------");
        int i = 0;
        for (i = 0; i < sArgs.length; i++) {
            System.out.println(sArgs[i]);
        }
        System.out.println("---------------------------");

        // Each value-taking flag consumes the next element by pre-incrementing i, so the loop
        // steps over the value. Flag names match case-insensitively, and a repeated flag
        // overwrites the earlier value.
        for (i = 0; i < sArgs.length; i++) {
            String sArg = sArgs[i];

            if (sArg.equalsIgnoreCase("-serverip")) {
                sServerIP = sArgs[++i];
            } else if (sArg.equalsIgnoreCase("-deviceip")) {
                sDeviceIP = sArgs[++i];
            } else if (sArg.equalsIgnoreCase("-urlfilepath")) {
                sURLConfigFilePath = sArgs[++i];
                // Loads the file as soon as the flag is seen; a repeated -urlfilepath appends that
                // file's URLs to those already loaded.
                populateURLs();
            } else {
                ArgumentException.raise("Unknown argument: " + sArg);
            }
        } // end for sArgs
    } // end parse args


    public ArrayList<HttpURL> getCometURLs() {
        return alCometURLList;
    }

    public ArrayList<HttpURL> getHttpURLs() {
        return alURLList;
    }

    private void populateURLs() throws IOException {
        if (sURLConfigFilePath == null) {
            return;
        }
        Properties p = getURLConfiguration(sURLConfigFilePath);

        String sHttpExecuteInterval = p.getProperty("URL.httpExecuteInterval");
        if (!Util.isNull(sHttpExecuteInterval)) {
            cHttpExecuteInterval = Long.parseLong(sHttpExecuteInterval);
        }

        // Only slots URL.0 to URL.7 are read, and missing ones are skipped, so a file defining
        // just URL.0 and URL.2 yields a two-entry list in that order.
        for (int i = 0; i < 8; i++) {
            HttpURL hu = HttpURL.getHttpURL("URL." + i, p);
            if (hu != null) {
                alURLList.add(hu);
            }
        }

        // Only the single key COMETURL.0 is read, so the comet list holds at most one URL.
        HttpURL hu = HttpURL.getHttpURL("COMETURL.0", p);
        if (hu != null) {
            alCometURLList.add(hu);
        }
    }

    private void missingDataAfterArg(String sArg) {
        ArgumentException.raise("No value after argument " + sArg);
    }


    private void validateTheArgs() throws Exception {

        // All three settings are required, and the first missing one is reported.
        if (sServerIP == null) {
            ArgumentException.raise("-serverip not specified");
        }

        if (sDeviceIP == null) {
            ArgumentException.raise("-deviceip not specified");
        }

        if (sURLConfigFilePath == null) {
            ArgumentException.raise("-urlconfigfilepath not specified");
        }

    } // end validate args

    static final String[] sArgsHelp = {"arguments: \t   -serverip\t comma seperated IP of server",
            "                  -deviceip \t ip to bind device",
            "                  -urlfilepath\t config file path for regular http requests"};

    /**
     * Properties.load reads key=value lines from the byte stream as ISO-8859-1; an absent file
     * throws FileNotFoundException from the stream constructor.
     */
    private Properties getURLConfiguration(String sFilepath) throws IOException {
        System.out.println("Reading HTTP URL Properties : " + sFilepath);
        File fURLMapFile = new File(sFilepath);
        Properties pProp = new Properties();
        FileInputStream in = new FileInputStream(fURLMapFile);
        pProp.load(in);
        in.close();
        return pProp;
    }

    /**
     * Unchecked, so raise can be called from methods without a throws clause; raise never returns
     * normally.
     */
    static class ArgumentException extends RuntimeException {

        static void raise(String s) throws ArgumentException {
            throw new ArgumentException(s);
        }

        ArgumentException(String s) {
            super(s);
        }
    }
}
