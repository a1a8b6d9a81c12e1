/*
 * Pulls frame-rate figures from a title ending in "N fps", with an optional bracketed base, extra,
 * prep and swap breakdown. Matched numbers stay text, and parse returns null when nothing matches.
 */
package org.galdera;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PresentationStats {
    private static final String NUMBER = "([0-9]+(?:[.,][0-9]+)?)";
    /**
     * The fps value must start the text or follow " — ", and the match is anchored at the end:
     * "Game — 59.7 fps [base=60 extra=0 prep=1.2 swap=3.4]" gives fps "59.7" and swapMs "3.4".
     */
    private static final Pattern TITLE = Pattern.compile(
            "(?:^| — )" + NUMBER + " fps"
            + "(?: \\[base=" + NUMBER + " extra=" + NUMBER + " prep=" + NUMBER
            + " swap=" + NUMBER + "\\])?$");

    final String fps;
    final String baseFps;
    final String extraFps;
    final String preparationMs;
    final String swapMs;

    private PresentationStats(Matcher match) {
        fps = match.group(1);
        baseFps = match.group(2);
        extraFps = match.group(3);
        preparationMs = match.group(4);
        swapMs = match.group(5);
    }

    static PresentationStats parse(CharSequence title) {
        if (title == null) return null;
        Matcher match = TITLE.matcher(title);
        return match.find() ? new PresentationStats(match) : null;
    }

    /**
     * The bracket group matches as a whole, so group 2 being set means all four timings are
     * present.
     */
    boolean hasTimings() { return baseFps != null; }
}
