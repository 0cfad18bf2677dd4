/*
 * Helpers for copying byte streams. copy moves all bytes through one 8 KiB buffer and returns the
 * count, and copyAndClose wraps it to close both streams afterwards.
 */
package com.garmin.android.apps.mech.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies everything from in to out. Neither stream is closed.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        // Loops until read reports the end of the stream with -1; total counts the bytes written.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Copies everything from in to out, then closes both streams.
     */
    public static long copyAndClose(InputStream in, OutputStream out) throws IOException {
        try {
            return copy(in, out);
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
