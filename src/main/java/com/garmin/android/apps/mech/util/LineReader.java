/*
 * Feeds a stream to a callback one line at a time, lets the callback stop early, and then closes
 * the stream.
 */
package com.garmin.android.apps.mech.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LineReader {

    public interface LineHandler {
        /**
         * @param line the line read, without its terminator.
         * @return {@code true} to read on, {@code false} to stop.
         */
        public boolean onReadLine(String line);
    }

    /**
     * Hands each line of the stream to the handler until the end or until it returns false. The
     * stream is always closed.
     */
    public static void readAndClose(InputStream in, LineHandler handler) throws IOException {
        try {
            // No charset is given, so bytes are decoded with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!handler.onReadLine(line)) {
                    break;
                }
            }
        } finally {
            // This runs even when reading or the handler throws; it closes the underlying stream,
            // not the reader.
            in.close();
        }
    }
}
