package biz.c24.io.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class RewindableInputStreamTest {

    @Test
    public void rewindsToTheMarkPastTheReadLimit() throws Exception {
        // the underlying stream cannot mark
        InputStream raw = new FilterInputStream(new ByteArrayInputStream("{1:F01}\nrest".getBytes("US-ASCII"))) {
            public boolean markSupported() {
                return false;
            }
        };
        RewindableInputStream in = new RewindableInputStream(raw);
        assertTrue(in.markSupported());
        // The read limit is 0, yet the eight bytes read next can still be replayed after reset.
        in.mark(0);
        byte[] line = new byte[8];
        assertEquals(8, in.read(line, 0, 8));
        assertEquals("{1:F01}\n", new String(line, "US-ASCII"));
        in.reset();
        assertEquals('{', in.read());
        // a new mark inside replayed bytes keeps those still to be replayed
        in.mark(0);
        // The three bytes are skipped inside the replayed bytes, and reset goes back to the '1'
        // just after '{'.
        assertEquals(3, in.skip(3));
        in.reset();
        assertEquals("1:F01}\nrest", readAll(in));
        // The mark stays in place after reaching the end, so a second reset replays the same
        // bytes.
        in.reset();
        assertEquals("1:F01}\nrest", readAll(in));
    }

    @Test
    public void resetWithoutMarkFails() throws Exception {
        RewindableInputStream in = new RewindableInputStream(new ByteArrayInputStream(new byte[] {1, 2}));
        assertEquals(1, in.read());
        try {
            in.reset();
            fail();
        } catch (IOException expected) {
        }
        // A failed reset neither consumes nor moves the stream; the next byte is still 2.
        assertEquals(2, in.read());
        assertEquals(-1, in.read());
    }

    private static String readAll(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[4];
        int n;
        // The loop ends on -1 at end of stream; a read of 0 bytes would also end it.
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            sb.append(new String(buf, 0, n, "US-ASCII"));
        }
        return sb.toString();
    }
}
