/*
 * Runs ObdDataReader against an ElmDevice over two pipes. evaluate turns the bytes after a
 * positive reply into a number, and readPids returns a units row and a values row for the chosen
 * table rows. readPids stops on an interrupt and throws on a closed link.
 */
package obdreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import host.ElmDevice;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader's rules: formulas on the reply bytes, the "none" row, no data, a broken link, an interrupt. */
@RunWith(RobolectricTestRunner.class)
public class ObdDataReaderTest {
    private final ElmDevice ecu = new ElmDevice();
    private final PipedOutputStream toEcu = new PipedOutputStream();
    private final PipedInputStream fromEcu = new PipedInputStream();

    /**
     * This connects toEcu to the device's input, and a pipe can be connected only once, so read
     * can be called only once per test.
     */
    private String[][] read(int... rows) throws IOException {
        PipedInputStream ecuIn = new PipedInputStream(toEcu);
        ecu.serve(ecuIn, new PipedOutputStream(fromEcu));
        return new ObdDataReader().readPids(RuntimeEnvironment.getApplication(), rows, toEcu, fromEcu);
    }

    @Test
    public void formulasTakeTheBytesAfterThePositiveReply() {
        // After 410C, A=1A (26) and B=F8 (248), so (26*256+248)/4 = 1726. In the third case, 4142
        // is found past the SEARCHING line, and 30D4 gives 12500/1000 = 12.5.
        assertEquals(1726, ObdDataReader.evaluate("((A*256)+B)/4", "010C", "410C1AF8"), 0);
        assertEquals(-20, ObdDataReader.evaluate("A-40", "0105", "41 05 14"), 0);
        assertEquals(12.5, ObdDataReader.evaluate("((A*256)+B)/1000", "0142", "SEARCHING...\r4142 30D4"), 0);
        // No data for the PID, or the 7F negative reply, reads as 0.
        assertEquals(0, ObdDataReader.evaluate("A-40", "0105", "NO DATA"), 0);
        assertEquals(0, ObdDataReader.evaluate("A", "010D", "7F0112"), 0);
    }

    @Test
    public void theNoneRowSendsNothingAndReadsZero() throws IOException {
        ecu.pidData.put("0C", "1AF8");
        String[][] result = read(2, 10, 3);
        assertArrayEquals(new String[]{"rpm", "", "km/h"}, result[0]);
        // Row 10 sends no request and gives "0". 010D gets NO DATA and gives 0.0.
        assertArrayEquals(new String[]{"1726.0", "0", "0.0"}, result[1]);
        assertEquals(List.of("010C", "010D"), ecu.log);
    }

    @Test
    public void aBrokenLinkThrowsAndAnInterruptEndsTheReadWithItsFlagKept() throws IOException {
        ecu.pidData.put("0C", "1AF8");
        Thread.currentThread().interrupt();
        String[][] result = read(2, 2);
        // Thread.interrupted also clears the flag, so the runner's thread is not left interrupted.
        // Both rows keep "0".
        assertTrue(Thread.interrupted());
        assertArrayEquals(new String[]{"0", "0"}, result[1]);

        toEcu.close();
        assertThrows(IOException.class, () -> new ObdDataReader().readPids(RuntimeEnvironment.getApplication(), new int[]{2}, toEcu, fromEcu));
    }
}
