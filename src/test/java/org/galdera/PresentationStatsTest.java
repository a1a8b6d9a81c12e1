/*
 * Checks PresentationStats.parse: a title with a dash, a rate ending in fps and a full bracket of
 * base, extra, prep and swap gives every field as a string, and a bare rate gives fps only. null,
 * a title with no rate, a name joined to the rate without the dash, trailing words, or a bracket
 * missing prep and swap all give null.
 */
package org.galdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PresentationStatsTest {
    @Test
    public void titlesWithAndWithoutTimings() {
        PresentationStats full = PresentationStats.parse("Game — 60 fps [base=59,7 extra=0 prep=1.2 swap=0.4]");
        assertTrue(full.hasTimings());
        assertEquals("60", full.fps);
        // Values stay as written, so the comma in 59,7 is kept rather than read as a number.
        assertEquals("59,7", full.baseFps);
        assertEquals("0", full.extraFps);
        assertEquals("1.2", full.preparationMs);
        assertEquals("0.4", full.swapMs);
        PresentationStats bare = PresentationStats.parse("119,9 fps");
        assertFalse(bare.hasTimings());
        assertEquals("119,9", bare.fps);
    }

    @Test
    public void otherTitlesAreIgnored() {
        assertNull(PresentationStats.parse(null));
        assertNull(PresentationStats.parse("Game"));
        assertNull(PresentationStats.parse("Game 60 fps"));
        assertNull(PresentationStats.parse("Game — 60 fps paused"));
        assertNull(PresentationStats.parse("Game — 60 fps [base=59 extra=0]"));
    }
}
