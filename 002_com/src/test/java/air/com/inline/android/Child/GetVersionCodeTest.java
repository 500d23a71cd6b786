/*
 * Captures System.out while GetVersionCode.main runs with no arguments, then checks that the
 * trimmed output is "1.00". The finally block restores the real stream even if main throws.
 */
package air.com.inline.android.Child;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job 24: GetVersionCode's main prints the version. */
public class GetVersionCodeTest {

    @Test
    public void printsTheVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            GetVersionCode.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("1.00", printed.toString().trim());
    }
}
