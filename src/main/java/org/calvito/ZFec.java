/*
 * Loads the native zfec library and exposes its erasure-decoding call.
 */
package org.calvito;

import java.nio.ByteBuffer;

public class ZFec {
    static {
        System.loadLibrary("zfec");
    }

    public native int zfec_decode(int m, ByteBuffer[] fragments, int[] fragidxs, ByteBuffer data);
}
