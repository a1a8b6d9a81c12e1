package org.galdera;

final class RefreshRatePolicy {
    /** Emulator cadence. */
    static final float GBA_HZ = 59.7275f;
    /**
     * Slightly below 120, so panels reporting rates such as 119.9 Hz still count as double rate.
     */
    static final float MIN_DOUBLE_HZ = 119f;

    static final class Mode {
        final int id;
        final int width;
        final int height;
        final float hz;

        Mode(int id, int width, int height, float hz) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.hz = hz;
        }
    }

    private RefreshRatePolicy() {}

    /**
     * Rejects NaN, infinities, zero and negative rates.
     */
    static boolean validRate(float hz) { return Float.isFinite(hz) && hz > 0f; }

    static boolean supportsDouble(int width, int height, Mode[] modes) {
        if (modes == null) return false;
        // Exact current-size support only; never infer 120 from another size.
        for (Mode mode : modes) {
            if (mode == null || mode.width != width || mode.height != height
                    || !validRate(mode.hz)) continue;
            if (mode.hz >= MIN_DOUBLE_HZ) return true;
        }
        return false;
    }

    /** Select the mode whose rate is closest to a whole multiple of the
        requested fps; returns 0 when no mode fits. */
    static int selectMode(int requestedFps, int width, int height, Mode[] modes) {
        if (modes == null || width <= 0 || height <= 0) return 0;
        // Any request other than 120, including 0 or negative values, targets 60.
        final int target = requestedFps == 120 ? 120 : 60;
        int best = 0;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Mode mode : modes) {
            // Id 0 is the "no mode" return value, so non-positive ids are never selectable.
            if (mode == null || mode.id <= 0 || mode.width != width
                    || mode.height != height || !validRate(mode.hz)) continue;
            // Examples with target 60: 59.94 Hz gives multiple 1, delta 0.06 and score 0.06. 120
            // Hz gives score 1000, so 60 Hz wins. 90 Hz rounds to 2 with delta 30 and is rejected.
            int multiple = Math.round(mode.hz / target);
            if (multiple < 1 || multiple > 8) continue;
            double delta = Math.abs(mode.hz - multiple * target);
            if (delta > 1d) continue; // no renamed 50 Hz output for 60 fps
            // Lowest multiple first, then the closest rate; ties go to the lower id.
            double score = (multiple - 1) * 1000d + delta;
            if (score < bestScore || (score == bestScore && mode.id < best)) {
                bestScore = score;
                best = mode.id;
            }
        }
        return best;
    }

    /** Physical and app rates must both have crossed the double-rate
        threshold while resumed with a valid surface and 120 requested. */
    static boolean doubleRateActive(boolean resumed, boolean validSurface,
            boolean requested120, float physicalHz, float appHz) {
        return resumed && validSurface && requested120
                && validRate(physicalHz) && validRate(appHz)
                && physicalHz >= MIN_DOUBLE_HZ && appHz >= MIN_DOUBLE_HZ;
    }
}
