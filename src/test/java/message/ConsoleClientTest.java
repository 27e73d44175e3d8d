/*
 * Runs the console client's main loop on a daemon thread, feeds it typed lines through a pipe that
 * replaces System.in, and checks its printed replies with CapturedOutput.await. Each await
 * searches only the output printed after the previous match, so the awaits in a test must follow
 * the client's print order. Before each test, ConsoleStream.reload resets the server's data, and
 * the client has already printed its prompt. stopClient restores System.in and System.out.
 * quitEndsTheProgram alone starts the client in a child JVM, so that the exit value of the whole
 * program can be checked.
 */
package message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.ConsoleStream;

/**
 * MessageTest as a user runs it: commands typed on its standard input, answers read from its
 * output, against the stand-in server loaded from stubs/console-data.properties.
 */
public class ConsoleClientTest {
    private CapturedOutput out;
    private PipedOutputStream posIn;
    private InputStream isOld;

    @Before
    public void startClient() throws Exception {
        // Reload drops every registration and restarts sequence numbers, so each test sees the
        // same stored messages under the same SeqNo values, whatever earlier tests sent, changed
        // or deleted.
        ConsoleStream.reload();
        // Capture must start before the client thread does, or the prompt that startClient waits
        // for could be printed to the old stream.
        out = new CapturedOutput();
        isOld = System.in;
        posIn = new PipedOutputStream();
        // The pipe is installed before main starts, so the client reads exactly the bytes that
        // type() writes to posIn.
        System.setIn(new PipedInputStream(posIn));
        Thread t = new Thread(() -> MessageTest.main(new String[] {"", "127.0.0.1"}));
        // Daemon, so a client still blocked reading its input cannot keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
        // Matching the prompt also moves the capture mark past the banner, so later awaits only
        // see output that typed commands produced.
        out.await("Enter ? for command list");
    }

    @After
    public void stopClient() throws IOException {
        // Closing the writer end lets a client blocked on the pipe see end of input, before the
        // old streams are put back.
        posIn.close();
        System.setIn(isOld);
        out.close();
    }

    private void type(String... saLines) throws IOException {
        for (String s : saLines) {
            // Each line ends in a newline as if Enter was pressed; the flush afterwards hands the
            // bytes to the waiting reader.
            posIn.write((s + "\n").getBytes());
        }
        posIn.flush();
    }

    private void connectAndDownload() throws Exception {
        // The empty second line answers the connect command's follow-up prompt without a value.
        // The two awaited texts come from different threads and may appear in either order.
        type("c", "");
        out.await("[Registered successfully]", ">> Registered MessageListener");
        type("m");
        out.await("[OK]");
    }

    /** Lists until the listing shows sExpected: the callbacks update the list on threads of their own. */
    private void assertListed(String sExpected) throws Exception {
        // Up to 50 rounds with a 100 ms pause. Each await returns everything printed since the
        // last match, up to the "Logged in user:" line of this listing, so the check sees the
        // messages this "l" listed.
        for (int i = 0; i < 50; i++) {
            type("l");
            if (out.await("Logged in user:").contains(sExpected)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("The list never showed " + sExpected);
    }

    @Test
    public void usageAndConnectFirst() throws Exception {
        type("?");
        out.await("q                  Quit");
        // An unknown command prints the same usage text as "?".
        type("x");
        out.await("q                  Quit");
        type("m");
        out.await("[Please connect first]");
    }

    @Test
    public void registersThePhoneAndFollowsItsLogins() throws Exception {
        type("c", "127.0.0.9");
        out.await("[Device with this IP is not known to the server]");
        type("c", "127.0.0.1");
        out.await("[Registered successfully]", "[User:alice]");
        // The logout is played from the phone's side and reaches the client through its IP
        // listener. The separate awaits require that the unregistering line is printed before the
        // user line that follows it.
        ConsoleStream.phoneLogout("127.0.0.1");
        out.await(">> Unregistering MessageListener");
        out.await("[User:alice]");
        ConsoleStream.phoneLogin("127.0.0.1", "bob");
        out.await(">> Registered MessageListener");
        out.await("[User:bob]");
    }

    @Test
    public void downloadsAndListsMessages() throws Exception {
        connectAndDownload();
        type("l");
        String s = out.await("Logged in user: alice");
        assertTrue(s.contains("SeqNo:   1  Status: New  From: bob FromUserName: bob\nSubject: Lunch"));
        // Message 2 has an empty From, so two spaces follow "From:".
        assertTrue(s.contains("SeqNo:   2  Status: New  From:  FromUserName: Nurse Call"));
        assertTrue(s.contains("Total Messages: 2  Unread Messages: 2"));
    }

    @Test
    public void sendsNewMessages() throws Exception {
        connectAndDownload();
        // The lines are: the recipient, an empty line, then the text. The message comes back to
        // alice through her own message listener.
        type("n", "alice", "", "Hello me");
        out.await("Incoming message for alice", "[OK]");
        assertListed("From: alice FromUserName: alice\nSubject: \nText:    Hello me");
        // zed is not a known user, so the server refuses the send.
        type("n", "zed", "", "Hi");
        out.await("[Failed]");
    }

    @Test
    public void repliesAndSendsResponses() throws Exception {
        connectAndDownload();
        type("b", "1", "", "Yes");
        out.await("Sending reply to bob");
        out.await("[OK]");
        // Message 2 carries response choices, so a plain reply is refused before any text is asked
        // for; "g" and "s" below use those choices.
        type("b", "2");
        out.await("[Cannot reply to VMI message. Please use the send response option]");
        type("g", "2");
        out.await("Responses: Accept,Decline]");
        type("s", "2", "Accept");
        out.await("[OK]");
        // For message 1 the refusal comes right after the SeqNo, so no response is typed.
        type("s", "1");
        out.await("[Cannot send response to non-VMI messages. Please use the send reply option]");
        type("g", "1");
        out.await("[Message responses. SeqNo=1 Responses: ]");
    }

    @Test
    public void changesStatusAndDeletes() throws Exception {
        connectAndDownload();
        // Status changes reach the client's list through callbacks on other threads, so the
        // listing is polled until it shows the change.
        type("r", "1");
        assertListed("SeqNo:   1  Status: Read");
        type("a", "2");
        assertListed("SeqNo:   2  Status: Archived");
        type("u", "2");
        assertListed("SeqNo:   2  Status: Read");
        type("d", "1");
        // Deleting 1 leaves message 2, which is no longer unread after the read, archive and
        // unarchive above.
        assertListed("Total Messages: 1  Unread Messages: 0");
    }

    @Test
    public void unknownMessagesAndChoicesFail() throws Exception {
        connectAndDownload();
        type("r", "99");
        assertTrue(out.await("[Failed]").contains("Error: No message with SeqNo 99 for alice"));
        type("b", "99");
        out.await("Message with that SeqNo not found");
        type("s", "2", "Maybe");
        assertTrue(out.await("[Failed]").contains("Error: Not a response of message 2: Maybe"));
    }

    @Test
    public void closeDisconnects() throws Exception {
        connectAndDownload();
        // After "k" every server call fails as not logged in. The listing still shows the two
        // messages downloaded before the close.
        type("k");
        out.await(">> Unregistering MessageListener");
        type("m");
        assertTrue(out.await("[Failed]").contains("Error: Not logged in to the server"));
        type("g", "2");
        assertTrue(out.await("[Failed]").contains("Error: Not logged in to the server"));
        type("s", "2");
        out.await("[Failed]");
        assertListed("Total Messages: 2");
        type("c", "");
        out.await("[Please make sure the server is running and restart the application]\n\n> ");
    }

    @Test
    public void quitEndsTheProgram() throws Exception {
        // The child JVM uses this JVM's java binary and class path. "q" is its only input, and the
        // test expects exit code 0 within 20 seconds.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "message.MessageTest", "", "127.0.0.1").start();
        p.getOutputStream().write("q\n".getBytes());
        p.getOutputStream().flush();
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }
}
