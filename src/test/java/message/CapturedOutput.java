package message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Test helper: captures System.out until close(), and waits for a text to be printed.
 */
public class CapturedOutput {
    /**
     * Whatever System.out is at construction is what close() puts back, so nested captures must be
     * closed in reverse order.
     */
    private final PrintStream psOld = System.out;
    private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    private int iMark;

    public CapturedOutput() {
        System.setOut(new PrintStream(bos, true));
    }

    public void close() {
        System.setOut(psOld);
    }

    public String all() {
        return bos.toString();
    }

    /**
     * Waits up to 10 s for each of saTexts to be printed after the previous match, in any order
     * (threads print them), and returns what was printed from there up to the last of them.
     */
    public String await(String... saTexts) throws InterruptedException {
        long lEnd = System.currentTimeMillis() + 10000;
        while (true) {
            String sOut = all();
            int iEnd = iMark;
            for (String sText : saTexts) {
                int i = sOut.indexOf(sText, iMark);
                // One missing text makes iEnd -1 for good; otherwise it is the furthest end, e.g.
                // mark 0, "ab" at 3, "c" at 10 gives max(5, 11) = 11.
                iEnd = i < 0 || iEnd < 0 ? -1 : Math.max(iEnd, i + sText.length());
            }
            if (iEnd >= 0) {
                String sSeen = sOut.substring(iMark, iEnd);
                // Later awaits search only after this, so each printed text is matched once.
                iMark = iEnd;
                return sSeen;
            }
            if (System.currentTimeMillis() > lEnd) {
                throw new AssertionError(String.join(", ", saTexts) + ": not printed; after the last match came:\n" + sOut.substring(iMark));
            }
            Thread.sleep(20);
        }
    }
}
