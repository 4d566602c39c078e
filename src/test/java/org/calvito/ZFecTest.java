/*
 * Checks ZFec.zfec_decode against six blocks that python3-zfec made from a 30-byte text with k 3
 * and m 6. Any three distinct block numbers must yield the text, and inputs it cannot decode must
 * give a negative size.
 */
package org.calvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in Robolectric's sandbox, the one class loader that loads the native library. */
@RunWith(RobolectricTestRunner.class)
public class ZFecTest {
    // k = 3, m = 6, as python3-zfec codes "abcdefghij", "klmnopqrst", "uvwxyz0123"
    private static final String[] BLOCKS = {"6162636465666768696a", "6b6c6d6e6f7071727374",
            "75767778797a30313233", "496a6b7c7d9e38737e51", "31f2f3d4d5ac3ac0f902", "c16564232273766796c2"};

    /**
     * Block numbers select BLOCKS modulo 6, so number 6 reuses block 0's bytes while still being
     * passed as 6; the data buffer is sized for every fragment given.
     */
    private static int decode(int m, int... blocknums) {
        ByteBuffer[] fragments = new ByteBuffer[blocknums.length];
        for (int i = 0; i < blocknums.length; i++) {
            fragments[i] = ByteBuffer.allocateDirect(10).put(HexFormat.of().parseHex(BLOCKS[blocknums[i] % 6]));
        }
        ByteBuffer data = ByteBuffer.allocateDirect(10 * blocknums.length);
        int size = new ZFec().zfec_decode(m, fragments, blocknums, data);
        if (size > 0) {
            byte[] decoded = new byte[size];
            data.get(decoded);
            assertEquals("abcdefghijklmnopqrstuvwxyz0123", new String(decoded, StandardCharsets.US_ASCII));
        }
        return size;
    }

    @Test
    public void decodesFromAnyKOfTheMBlocks() {
        assertEquals(30, decode(6, 1, 4, 5));
        assertEquals(30, decode(6, 3, 4, 5));
        assertEquals(30, decode(6, 5, 0, 2));
        assertEquals(30, decode(6, 0, 1, 2));
    }

    @Test
    public void rejectsWhatItCannotDecode() {
        // The cases are: no fragments; m of 2, below the three given; m of 257, beyond what
        // GF(2^8) codes allow; block number 6, not below m; and block 4 given twice.
        assertTrue(decode(6) < 0);
        assertTrue(decode(2, 0, 1, 2) < 0);
        assertTrue(decode(257, 0, 1, 2) < 0);
        assertTrue(decode(6, 0, 1, 6) < 0);
        assertTrue(decode(6, 4, 1, 4) < 0);
    }
}
