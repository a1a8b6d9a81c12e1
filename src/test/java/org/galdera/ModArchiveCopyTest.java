/*
 * Checks ModArchiveCopy.copy against its byte limit: it returns the number of bytes copied, throws
 * TooLargeException once the input passes the limit, rejects a negative limit, and still completes
 * when read(byte[]) keeps returning 0.
 */
package org.galdera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class ModArchiveCopyTest {
    @Test
    public void copiesUpToTheLimitAndRefusesMore() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Input exactly at the limit passes: 5 bytes under limit 5 returns 5, while 6 bytes throw;
        // with limit 0 only empty input passes.
        assertEquals(5, ModArchiveCopy.copy(new ByteArrayInputStream(new byte[5]), output, 5));
        assertEquals(5, output.size());
        assertThrows(ModArchiveCopy.TooLargeException.class,
            () -> ModArchiveCopy.copy(new ByteArrayInputStream(new byte[6]), new ByteArrayOutputStream(), 5));
        assertEquals(0, ModArchiveCopy.copy(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), 0));
        assertThrows(ModArchiveCopy.TooLargeException.class,
            () -> ModArchiveCopy.copy(new ByteArrayInputStream(new byte[1]), new ByteArrayOutputStream(), 0));
        assertThrows(IllegalArgumentException.class,
            () -> ModArchiveCopy.copy(new ByteArrayInputStream(new byte[0]), output, -1));
    }

    @Test
    public void zeroLengthReadsStillMakeProgress() throws Exception {
        // Only read(byte[]) is overridden to return 0; the stream's other read methods still
        // deliver the three bytes, so copy must neither stop early nor loop forever on a zero
        // count.
        InputStream stalling = new ByteArrayInputStream(new byte[] {1, 2, 3}) {
            @Override public int read(byte[] buffer) { return 0; }
        };
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        assertEquals(3, ModArchiveCopy.copy(stalling, output, 10));
        assertArrayEquals(new byte[] {1, 2, 3}, output.toByteArray());
    }
}
