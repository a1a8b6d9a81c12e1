/*
 * Copies a mod archive stream with a byte limit, checking for thread interruption on each chunk.
 */
package org.galdera;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

final class ModArchiveCopy {
    private ModArchiveCopy() {
    }

    static final class TooLargeException extends IOException {
        TooLargeException() {
            super("Mod archive exceeds the import limit");
        }
    }

    static long copy(InputStream input, OutputStream output, long maximum)
            throws IOException {
        if (input == null || output == null || maximum < 0)
            throw new IllegalArgumentException("Invalid mod copy request");
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        // An interrupted thread ends the loop with an InterruptedIOException.
        while (!Thread.currentThread().isInterrupted()) {
            int count = input.read(buffer);
            if (count < 0) return copied;
            // A zero-length read falls back to a single-byte read, so the loop keeps making
            // progress.
            if (count == 0) {
                int value = input.read();
                if (value < 0) return copied;
                buffer[0] = (byte) value;
                count = 1;
            }
            // Comparing against the remaining room avoids overflow. With maximum 100, copied 90
            // and count 20, the check 20 > 10 throws before anything is written.
            if (count > maximum - copied) throw new TooLargeException();
            output.write(buffer, 0, count);
            copied += count;
        }
        throw new InterruptedIOException("Mod import cancelled");
    }
}
