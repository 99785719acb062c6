// Stand-in for com.blankj.utilcode.utils.CloseUtils (AndroidUtilCode 1.3): quiet closing.
package com.blankj.utilcode.utils;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtils {

    /** Closes each non-null closeable, ignoring failures. */
    public static void closeIO(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // Nothing to do: the caller is done with the stream.
                }
            }
        }
    }
}
