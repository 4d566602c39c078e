package org.calvito;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Util {
    /**
     * Two lowercase hex digits per byte, separated by spaces.
     */
    public static String dumpHex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            s.append(String.format("%02x ", b & 0xFF));
        }
        // The trim drops the trailing space. An empty array gives "".
        return s.toString().trim();
    }

    /**
     * Inflates the zlib stream that starts at offset. Bytes after the end of the stream (padding
     * from the erasure code) are ignored.
     */
    public static byte[] inflate(byte[] data, int offset) throws DataFormatException {
        Inflater inflater = new Inflater();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            inflater.setInput(data, offset, data.length - offset);
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Output of 0 while the inflater wants more input or a preset dictionary means the
                // data ended before the stream did. Without this throw the loop would never end.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("Truncated zlib stream");
                out.write(buf, 0, n);
            }
        } finally {
            // This frees the inflater's native memory, on the exception path as well.
            inflater.end();
        }
        return out.toByteArray();
    }
}
