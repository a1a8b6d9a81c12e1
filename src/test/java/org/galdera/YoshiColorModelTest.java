/*
 * Checks YoshiColorModel's hex parsing, Draft editing, preview shading and save with rollback. A
 * Selection pairs an active flag with an RGB value, and OLD and NEW are the current and wanted
 * selections.
 */
package org.galdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class YoshiColorModelTest {
    private static final YoshiColorModel.Selection OLD = new YoshiColorModel.Selection(false, 0x39e739);
    private static final YoshiColorModel.Selection NEW = new YoshiColorModel.Selection(true, 0xff8800);

    @Test
    public void hexCodesParseInShortAndLongForms() {
        // In the short form each digit is doubled, so f, 8, 0 give ff, 88, 00 and 0xff8800; the
        // next line shows that spaces and uppercase are accepted.
        assertEquals(Integer.valueOf(0xff8800), YoshiColorModel.parseHex("#f80"));
        assertEquals(Integer.valueOf(0x39e739), YoshiColorModel.parseHex(" 39E739 "));
        // Two, five or seven digits, non-hex letters, a doubled '#' and null all give null.
        for (String bad : new String[] {"#12", "12345", "#1234567", "#gg0000", "##fff", null})
            assertNull(bad, YoshiColorModel.parseHex(bad));
        YoshiColorModel.Draft draft = new YoshiColorModel.Draft(OLD);
        // A refused edit leaves rgb at OLD's value, and applySelection throws in this state.
        assertFalse(draft.editHex("#12"));
        assertEquals(0x39e739, draft.rgb());
        assertThrows(IllegalStateException.class, draft::applySelection);
        // Channel 1 is the middle byte, so setting it to 0xff turns 0x39e739 into 0x39ff39.
        draft.channel(1, 0xff);
        assertEquals(0x39ff39, draft.applySelection().rgb);
    }

    @Test
    public void previewApproximatesFiveBitShades() {
        // Shade 0 keeps the color, -1 darkens white to 0xb5b5b5 and +1 lightens 0x808080 to
        // 0xa5a5a5. Black stays black, and an rgb over 24 bits or a shade of 2 throws.
        assertEquals(0xffffff, YoshiColorModel.previewRgb(0xffffff, 0));
        assertEquals(0xb5b5b5, YoshiColorModel.previewRgb(0xffffff, -1));
        assertEquals(0xa5a5a5, YoshiColorModel.previewRgb(0x808080, 1));
        assertEquals(0x000000, YoshiColorModel.previewRgb(0x000000, -1));
        assertThrows(IllegalArgumentException.class, () -> YoshiColorModel.previewRgb(0x1000000, 0));
        assertThrows(IllegalArgumentException.class, () -> YoshiColorModel.previewRgb(0, 2));
    }

    @Test
    public void saveRollsBackAndReportsHowFarItGot() {
        List<YoshiColorModel.Selection> published = new ArrayList<>();
        List<YoshiColorModel.Selection> stored = new ArrayList<>();
        // On success, save stores NEW once and returns SAVED.
        assertEquals(YoshiColorModel.SaveResult.SAVED, YoshiColorModel.save(NEW, OLD,
            value -> stored.add(value), published::add));
        assertEquals(List.of(NEW), stored);
        stored.clear();
        // When publishing throws UnsatisfiedLinkError, stored stays empty, so publishing runs
        // before storing.
        assertEquals(YoshiColorModel.SaveResult.NATIVE_UNAVAILABLE, YoshiColorModel.save(NEW, OLD,
            stored::add, value -> { throw new UnsatisfiedLinkError(); }));
        assertEquals(List.of(), stored);
        published.clear();
        // The store accepts only OLD, so saving NEW fails, OLD is published back and the result is
        // SAVE_FAILED.
        assertEquals(YoshiColorModel.SaveResult.SAVE_FAILED, YoshiColorModel.save(NEW, OLD,
            value -> value == OLD, published::add));
        assertEquals(List.of(NEW, OLD), published);
        // When the store refuses everything, the rollback fails as well, which gives
        // RESTORE_FAILED.
        assertEquals(YoshiColorModel.SaveResult.RESTORE_FAILED, YoshiColorModel.save(NEW, OLD,
            value -> false, published::add));
        // Publishing OLD during rollback throws, so the result is also RESTORE_FAILED.
        assertEquals(YoshiColorModel.SaveResult.RESTORE_FAILED, YoshiColorModel.save(NEW, OLD,
            value -> value == OLD, value -> { if (value == OLD) throw new IllegalStateException(); }));
    }
}
