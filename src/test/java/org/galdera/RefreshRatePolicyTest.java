/*
 * Checks RefreshRatePolicy: selectMode picks a display mode id for a content rate at the current
 * size, supportsDouble asks whether a mode near 120 Hz exists at that size, and doubleRateActive
 * needs three true flags plus a finite target that the current rate matches. The mode helper
 * builds modes 1080 high with the given id, width and rate.
 */
package org.galdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RefreshRatePolicyTest {
    private static RefreshRatePolicy.Mode mode(int id, int width, float hz) {
        return new RefreshRatePolicy.Mode(id, width, 1080, hz);
    }

    @Test
    public void selectsTheLowestWholeMultipleAtTheCurrentSize() {
        RefreshRatePolicy.Mode[] modes = {mode(1, 2400, 120f), mode(2, 2400, 59.94f), mode(3, 2400, 90f),
            mode(4, 1200, 60f), mode(0, 2400, 60f), null};
        // For 60 at 2400 by 1080 the candidates of that width are 120, 59.94, 90 and 60; 90 is no
        // whole multiple, and 59.94 is the lowest remaining, so mode 2 is chosen, with the
        // 1200-wide mode and the null entry ignored.
        assertEquals(2, RefreshRatePolicy.selectMode(60, 2400, 1080, modes));
        // A content rate of 0 gives the same mode 2 as 60.
        assertEquals(2, RefreshRatePolicy.selectMode(0, 2400, 1080, modes));
        // At 120 only the 120 Hz mode counts as a whole multiple, giving mode 1.
        assertEquals(1, RefreshRatePolicy.selectMode(120, 2400, 1080, modes));
        assertEquals(4, RefreshRatePolicy.selectMode(60, 1200, 1080, modes));
        // When no mode is a multiple, as 50 Hz for 60, the result is 0, and a width of 0 also
        // gives 0.
        assertEquals(0, RefreshRatePolicy.selectMode(60, 2400, 1080, new RefreshRatePolicy.Mode[] {mode(5, 2400, 50f)}));
        assertEquals(0, RefreshRatePolicy.selectMode(60, 0, 1080, modes));
        // Two equal 60 Hz modes give id 5.
        assertEquals(5, RefreshRatePolicy.selectMode(60, 2400, 1080,
            new RefreshRatePolicy.Mode[] {mode(6, 2400, 60f), mode(5, 2400, 60f)}));
        // 240 and 119.9 both count as multiples of 120, and the lower, 119.9, wins with id 7.
        assertEquals(7, RefreshRatePolicy.selectMode(120, 2400, 1080,
            new RefreshRatePolicy.Mode[] {mode(8, 2400, 240f), mode(7, 2400, 119.9f)}));
    }

    @Test
    public void doubleRateNeedsAHundredTwentyHertzModeAtThisSize() {
        // 119.5 Hz counts as 120, but a 120 Hz mode of another width, a NaN rate or a null array
        // does not.
        assertTrue(RefreshRatePolicy.supportsDouble(2400, 1080, new RefreshRatePolicy.Mode[] {mode(1, 2400, 119.5f)}));
        assertFalse(RefreshRatePolicy.supportsDouble(2400, 1080, new RefreshRatePolicy.Mode[] {mode(1, 1200, 120f)}));
        assertFalse(RefreshRatePolicy.supportsDouble(2400, 1080, new RefreshRatePolicy.Mode[] {mode(1, 2400, Float.NaN)}));
        assertFalse(RefreshRatePolicy.supportsDouble(2400, 1080, null));
    }

    @Test
    public void doubleRateIsActiveOnlyWhenEverythingHolds() {
        assertTrue(RefreshRatePolicy.doubleRateActive(true, true, true, 120f, 119.5f));
        assertFalse(RefreshRatePolicy.doubleRateActive(false, true, true, 120f, 120f));
        assertFalse(RefreshRatePolicy.doubleRateActive(true, false, true, 120f, 120f));
        assertFalse(RefreshRatePolicy.doubleRateActive(true, true, false, 120f, 120f));
        assertFalse(RefreshRatePolicy.doubleRateActive(true, true, true, 120f, 60f));
        // An infinite target fails even though the current rate is 120.
        assertFalse(RefreshRatePolicy.doubleRateActive(true, true, true, Float.POSITIVE_INFINITY, 120f));
    }
}
