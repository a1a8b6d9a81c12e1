/*
 * Holds the in-game Yoshi color as a 24-bit 0xRRGGBB value plus an enabled flag. A Draft collects
 * edits from hex text, presets or single channels, and keeps the last valid color while typed text
 * is incomplete. save publishes a Selection before storing it and rolls both back to the previous
 * Selection if storing fails.
 */
package org.galdera;

import java.util.Locale;

/** Pure choices, validation and synchronization for the in-game Yoshi color setting. */
final class YoshiColorModel {
    static final int DEFAULT_RGB = 3794745;
    /**
     * presets() hands out a copy, so callers cannot alter this table.
     */
    private static final int[] PRESETS = {
            3794745, 8454016, 2144344, 1342786, 553040, 11923297, 58800,
            7665104, 2475454, 36761, 24435, 12058623, 2733823, 9492735,
            3374591, 3561160, 1518720, 13953279, 8871167, 12820735, 7946441,
            10829777, 5907066, 15257599, 16732092, 16754908, 14890119, 16739983,
            10494548, 16766181, 16728385, 16749202, 14429240, 16742953, 12141087,
            16762010, 16768819, 16773785, 15183400, 13138997, 9393198, 16769978,
            16777215, 14212579, 10595000, 6911366, 3423563, 0
    };
    interface Store { boolean save(Selection selection); }
    interface Publisher { void publish(Selection selection); }

    enum SaveResult { SAVED, NATIVE_UNAVAILABLE, SAVE_FAILED, RESTORE_FAILED }

    static final class Selection {
        final boolean enabled;
        final int rgb;

        /**
         * Rejects any value outside 0 to 0xFFFFFF, so every Selection holds a valid color.
         */
        Selection(boolean enabled, int rgb) {
            if (!validRgb(rgb)) throw new IllegalArgumentException("RGB must have 24 bits");
            this.enabled = enabled;
            this.rgb = rgb;
        }
    }

    static final class Draft {
        private final Selection initial;
        private int rgb;
        /**
         * Becomes false after unparseable hex input; rgb then keeps the last valid value, but
         * applySelection refuses until a valid edit arrives.
         */
        private boolean valid = true;

        Draft(Selection initial) {
            this.initial = initial;
            this.rgb = initial.rgb;
        }

        int rgb() { return rgb; }
        boolean canApply() { return valid; }
        Selection initial() { return initial; }

        boolean editHex(String value) {
            Integer parsed = parseHex(value);
            valid = parsed != null;
            if (valid) rgb = parsed;
            return valid;
        }

        void choose(int value) {
            if (!validRgb(value)) throw new IllegalArgumentException("RGB must have 24 bits");
            rgb = value;
            valid = true;
        }

        void channel(int index, int value) {
            if (index < 0 || index > 2 || value < 0 || value > 255)
                throw new IllegalArgumentException("Invalid RGB channel");
            // Index 0 is red (shift 16) and 2 is blue (shift 0); rgb 0x123456 with channel(1, 255)
            // becomes 0x12FF56.
            int shift = (2 - index) * 8;
            choose((rgb & ~(0xFF << shift)) | (value << shift));
        }

        Selection applySelection() {
            if (!valid) throw new IllegalStateException("Incomplete color code");
            return new Selection(true, rgb);
        }

        Selection originalSelection() {
            // Reverting keeps the starting color but marks it disabled, whatever the initial flag
            // was.
            return new Selection(false, initial.rgb);
        }
    }

    private YoshiColorModel() {}
    static boolean validRgb(int value) { return value >= 0 && value <= 0xFFFFFF; }

    static Integer parseHex(String value) {
        if (value == null) return null;
        String text = value.trim();
        if (text.startsWith("#")) text = text.substring(1);
        if (text.length() != 3 && text.length() != 6) return null;
        int result = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int digit;
            if (c >= '0' && c <= '9') digit = c - '0';
            else if (c >= 'a' && c <= 'f') digit = c - 'a' + 10;
            else if (c >= 'A' && c <= 'F') digit = c - 'A' + 10;
            else return null;
            // A three-digit code repeats each digit, so "#abc" gives 0xAABBCC; six digits are
            // accumulated one nibble at a time.
            result = text.length() == 3 ? (result << 8) | (digit * 0x11) : (result << 4) | digit;
        }
        return result;
    }

    static String hex(int value) {
        if (!validRgb(value)) throw new IllegalArgumentException("RGB must have 24 bits");
        return String.format(Locale.ROOT, "#%06X", value);
    }

    static int[] presets() { return PRESETS.clone(); }

    /** Approximates the color at 5 bits per channel; shade is -1, 0 or 1. */
    static int previewRgb(int rgb, int shade) {
        if (!validRgb(rgb) || shade < -1 || shade > 1)
            throw new IllegalArgumentException("Invalid color preview");
        int result = 0;
        int[] shifts = {16, 8, 0};
        for (int shift : shifts) {
            // Each 8-bit channel is rounded to 5 bits (255 gives 31, 128 gives 16). Darker scales
            // it by 18/25, and lighter moves it 7/25 of the way toward 31.
            int component = (((rgb >> shift) & 0xFF) * 31 + 127) / 255;
            if (shade < 0) component = (component * 18 + 12) / 25;
            if (shade > 0) component += ((31 - component) * 7 + 12) / 25;
            // The 5-bit value is widened back to 8 bits by repeating its top bits: 16 becomes 132
            // and 31 becomes 255.
            result |= ((component << 3) | (component >> 2)) << shift;
        }
        return result;
    }

    static SaveResult save(Selection requested, Selection previous, Store store,
            Publisher publisher) {
        try {
            // Publishing comes first; if it fails, nothing has been stored and the result is
            // NATIVE_UNAVAILABLE.
            publisher.publish(requested);
        } catch (RuntimeException | LinkageError ignored) {
            return SaveResult.NATIVE_UNAVAILABLE;
        }
        try {
            // A false return or an exception from the store falls through to the rollback below.
            if (store.save(requested)) return SaveResult.SAVED;
        } catch (RuntimeException ignored) {}
        boolean restored = true;
        try {
            publisher.publish(previous);
        } catch (RuntimeException | LinkageError ignored) {
            restored = false;
        }
        try {
            // The result is RESTORE_FAILED if either re-publishing or re-storing the previous
            // selection fails; otherwise it is SAVE_FAILED.
            restored &= store.save(previous);
        } catch (RuntimeException ignored) {
            restored = false;
        }
        return restored ? SaveResult.SAVE_FAILED : SaveResult.RESTORE_FAILED;
    }
}
