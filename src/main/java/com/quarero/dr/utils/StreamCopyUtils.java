/*
 * Copies one stream into another with Commons IO. The second overload wraps the output in a
 * counting stream, so a listener hears the running byte total as each chunk is written.
 */
package com.quarero.dr.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;

public class StreamCopyUtils {
    private static final int BUFFER_SIZE = 64 * 1024;

    public static void copy(InputStream in, OutputStream out) throws IOException {
        IOUtils.copy(in, out);
    }

    /**
     * Each chunk is at most BUFFER_SIZE (65536) bytes, and the report includes the chunk about to
     * be written. For example, 100000 bytes read in full chunks report 65536, then 100000.
     */
    public static void copy(InputStream in, OutputStream out, final Listener listener) throws IOException {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null, if you don't want listener, use @copy(in,out) one");
        }
        IOUtils.copy(in, new CountingOutputStream(out) {
            @Override
            protected void beforeWrite(int n) {
                // The super call adds n to the count, so it must run first, or getByteCount would
                // lag one chunk behind.
                super.beforeWrite(n);
                listener.onBytesCopied(getByteCount());
            }
        }, BUFFER_SIZE);
    }

    public interface Listener {
        void onBytesCopied(long bytesCopied);
    }
}
