package message.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import message.CapturedOutput;
import message.common.IPList;
import message.common.Util;
import message.common.VoceraProfile;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.PKCrypto;
import server.SmartphoneService;

/**
 * The HTTP client's classes against the stand-in service on 127.0.0.1:18080.
 */
public class HttpClientTest {
    /**
     * Each test appends the action name, and sometimes extra parameters, to this formAction query.
     */
    private static final String sURL = "http://127.0.0.1:18080/console/SmartphoneService?formAction=";
    private static SmartphoneService ss;
    private CapturedOutput out;

    @Rule
    public TemporaryFolder tf = new TemporaryFolder();

    @BeforeClass
    public static void startService() throws IOException {
        // One service serves all tests, so state kept in it, such as a session, can carry from one
        // test to the next.
        ss = new SmartphoneService("127.0.0.1", 18080);
        ss.start();
    }

    @AfterClass
    public static void stopService() {
        ss.stop();
    }

    @Before
    public void setUp() {
        out = new CapturedOutput();
        VoceraProfile.init();
        IPList.init("127.0.0.1", "127.0.0.1");
    }

    @After
    public void tearDown() {
        out.close();
    }

    private static String run(String... saArgs) throws Exception {
        // Four fixed entries come first (the java binary, -cp, the class path and the main class),
        // then saArgs are copied from index 4. For example, three arguments give a seven-entry
        // command.
        String[] saCommand = new String[saArgs.length + 4];
        saCommand[0] = System.getProperty("java.home") + "/bin/java";
        saCommand[1] = "-cp";
        saCommand[2] = System.getProperty("java.class.path");
        saCommand[3] = VoceraHttpClient.class.getName();
        System.arraycopy(saArgs, 0, saCommand, 4, saArgs.length);
        // Stderr is merged into stdout, and all output is read before waitFor, so the child cannot
        // stall on a full pipe. Every call here expects exit code 1.
        Process p = new ProcessBuilder(saCommand).redirectErrorStream(true).start();
        String sOut = new String(Util.streamToBytes(p.getInputStream()));
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        return sOut;
    }

    @Test
    public void badArgumentsPrintTheHelpAndExit() throws Exception {
        // The three cases are a flag with no value at the end, an unknown flag, and a URL file
        // that does not exist; for the last one only the help text is checked.
        assertTrue(run("-serverip", "127.0.0.1", "-deviceip").contains("Argument missing at end\narguments:"));
        assertTrue(run("-serverip", "127.0.0.1", "-user", "alice").contains("Unknown argument: -user\narguments:"));
        assertTrue(run("-serverip", "127.0.0.1", "-deviceip", "127.0.0.1", "-urlfilepath", "no-such.properties")
                .contains("arguments:"));
    }

    private static String element(String sXml, String sName) {
        // The lazy group takes the content of the first element with that name; the assertion
        // message shows the text that was searched.
        Matcher m = Pattern.compile("<" + sName + ">(.*?)</" + sName + ">").matcher(sXml);
        assertTrue(sName + " in " + sXml, m.find());
        return m.group(1);
    }

    @Test
    public void pollsEachURLWithAuthAndSession() throws Exception {
        File f = tf.newFile("client.properties");
        FileWriter fw = new FileWriter(f);
        // Two URLs are polled with an execute interval of 10, and both carry the password in their
        // query.
        fw.write("URL.httpExecuteInterval=10\n"
                + "URL.0.urlPath=" + sURL + "getSites&userid=alice&userpassword=secret\n"
                + "URL.1.urlPath=" + sURL + "getWeather&userid=alice&userpassword=secret\n");
        fw.close();
        VoceraHttpClient vhc = new VoceraHttpClient(new String[] {"-serverip", "127.0.0.1", "-deviceip", "127.0.0.1", "-urlfilepath", f.getPath()});
        vhc.startHttpClient();
        String sFirst = out.await("</response>");
        assertTrue(sFirst.contains("In process Http data"));
        // The expected authorization is the hex SHA-1 of nonce + authdatetime + action + user +
        // PKCrypto's fingerprint of the password, with nonce and authdatetime taken from the same
        // printed text.
        String sAuth = Util.byteArrayToHex(MessageDigest.getInstance("SHA-1").digest((element(sFirst, "nonce")
                + element(sFirst, "authdatetime") + "getSites" + "alice" + PKCrypto.makeFingerPrint("secret")).getBytes("UTF-8")));
        assertEquals(sAuth, element(sFirst, "authorization"));
        assertEquals("alice", element(sFirst, "user"));
        // The second URL, getWeather, gets an error element back, and the client prints its
        // processing error.
        assertTrue(out.await("</error>").contains("Error processing Http request"));

        // The second run must send the session cookie that HttpConnect kept from the first run,
        // and the service echoes it in a session element.
        vhc.startHttpClient();
        String sSecond = out.await("</response>");
        assertEquals(HttpConnect.getSessionCookie(), element(sSecond, "session"));
        // Printed URLs show the password as *****, while the request itself uses the real one.
        assertTrue(out.all().contains("Starting URL: " + sURL + "getSites&userid=alice&userpassword=*****\n"));
        assertTrue(out.all().contains("sURL:" + sURL + "getWeather&userid=alice&userpassword=*****\n"));
    }

    @Test
    public void cometReadsCompressedSignals() throws Exception {
        // compress=true asks for deflated signal frames. waitForConnection makes the signals below
        // be sent only after the comet stream is open.
        HttpCometConnection hcc = new HttpCometConnection(new HttpURL(sURL + "comet&compress=true", true));
        hcc.setDaemon(true);
        hcc.start();
        hcc.waitForConnection();
        // Each plain request to the service pushes a signal naming its action to the open comet
        // stream.
        new HttpConnect(new HttpURL(sURL + "getSites", false), null).run();
        out.await("UnCompress:true Received Signal: <signal>getSites</signal>");
        new HttpConnect(new HttpURL(sURL + "getBuddies", false), null).run();
        out.await("UnCompress:true Received Signal: <signal>getBuddies</signal>");
        // bStop alone would not end a blocking read, so the underlying request is also aborted.
        hcc.bStop = true;
        hcc.hm.abort();
    }

    @Test
    public void cometReadsPlainSignalsAndReconnects() throws Exception {
        // Without waitForConnection, the "got response" line is what shows that the stream is
        // open.
        HttpCometConnection hcc = new HttpCometConnection(new HttpURL(sURL + "comet", false));
        hcc.setDaemon(true);
        hcc.start();
        out.await("got response ---->");
        new HttpConnect(new HttpURL(sURL + "getSites", false), null).run();
        // Uncompressed, the response ends after one signal and the connection reopens; the next
        // await waits for that reconnection before the second signal.
        out.await("UnCompress:false Received Signal: <signal>getSites</signal>", "Response ended, reconnecting");
        out.await("got response ---->");
        new HttpConnect(new HttpURL(sURL + "getBuddies", false), null).run();
        out.await("UnCompress:false Received Signal: <signal>getBuddies</signal>");
        hcc.bStop = true;
        hcc.hm.abort();
    }

    @Test
    public void movesToTheNextServer() throws Exception {
        IPList.init("127.0.0.2,127.0.0.1", "127.0.0.1");
        HttpConnect hc = new HttpConnect(new HttpURL(sURL + "getSites", false), null);
        assertTrue(hc.getHttpResponse().contains("<action>getSites</action>"));
        assertEquals("127.0.0.1", IPList.getCurrentIP());
        assertEquals(sURL + "getSites", hc.huURL.getURLPath());
    }

    @Test
    public void noServerLeftEndsWithoutAnswer() throws Exception {
        final List<String> lErrors = new ArrayList<String>();
        // Nothing listens on 18081, and the list holds no other server. Each of the two calls
        // below reports the error to the listener once, and processHttpData is never called.
        HttpConnect hc = new HttpConnect(new HttpURL(sURL.replace("18080", "18081") + "getSites", false), new HttpConnect.WebServiceListener() {
            public void processHttpData(int iAction, String sData) {
                lErrors.add("data " + sData);
            }
            public void processError(int iAction, String sMessage) {
                lErrors.add(sMessage);
            }
        });
        assertNull(hc.getHttpResponse());
        out.await("[SystemError] HttpServer is down...");
        hc.run();
        assertEquals(Arrays.asList("HttpServer is down...", "HttpServer is down..."), lErrors);
    }

    @Test(timeout = 10000)
    public void emptyOrCutCompressedSignalsFail() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(bos);
        dos.write("<signal>getSites</signal>".getBytes());
        dos.close();
        byte[] by = bos.toByteArray();
        // The two frames are four zero bytes, and 0,0,0,4 followed by only the first four
        // compressed bytes. Both must fail with the inflater's end-of-data message; the timeout
        // catches a read that would hang instead.
        for (byte[] byFrame : new byte[][] {{0, 0, 0, 0}, {0, 0, 0, 4, by[0], by[1], by[2], by[3]}}) {
            try {
                Util.streamToInflatedBytes(new DataInputStream(new ByteArrayInputStream(byFrame)));
                fail("read a signal from " + Arrays.toString(byFrame));
            } catch (IOException e) {
                assertEquals("Unexpected end of compressed data", e.getMessage());
            }
        }
    }

    @Test
    public void changeIPKeepsPortPathAndQuery() {
        // The two cases are a URL without a port and one with port and query; in both only the
        // host is replaced.
        HttpURL hu = new HttpURL("http://127.0.0.1/console/SmartphoneService", false);
        hu.changeIP("127.0.0.2");
        assertEquals("http://127.0.0.2/console/SmartphoneService", hu.getURLPath());
        hu = new HttpURL(sURL + "getSites", false);
        hu.changeIP("127.0.0.2");
        assertEquals("http://127.0.0.2:18080/console/SmartphoneService?formAction=getSites", hu.getURLPath());
    }
}
