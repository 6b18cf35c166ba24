/*
 * Any Exception thrown by close, checked or not, is swallowed, so the caller never learns that
 * closing failed.
 */
package com.dalretro.utils;

import java.io.Closeable;

public class IOUtils {
    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }
}
