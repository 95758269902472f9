/*
 * Reads a stream to its end in 4096-byte chunks and throws IOException once the total would pass
 * limit, so at most limit bytes are ever buffered.
 */
package com.zalroria.remoteaccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BoundedInput {
    private BoundedInput() {}

    public static byte[] read(InputStream source, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = source.read(buffer)) != -1) {
            // The check runs before each write. With limit 10000, reads of 4096, 4096 and 4096
            // fail on the third, because 8192+4096 exceeds it; a total of exactly limit bytes
            // passes.
            if (output.size() + count > limit) throw new IOException("Input exceeds limit");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
