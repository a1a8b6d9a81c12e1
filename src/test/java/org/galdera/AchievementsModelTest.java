/*
 * Unit tests for AchievementsModel: merging snapshots into a State, refusing malformed snapshots,
 * expanding legacy and previous records, and the State constructor's checks that dates agree with
 * the evidence. The metrics helper builds the seven evidence values in the order of the store's
 * JSON keys (completed levels, perfect levels, transformations, red coins, flowers, stars,
 * events), leaving three of them zero. snapshot puts AchievementsModel.SCHEMA in slot 0 and copies
 * the metrics after it into eight slots. A date of 0 means not unlocked, which is why a merge at
 * time 0 is expected to record 1.
 */
package org.galdera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AchievementsModelTest {
    /**
     * Indices into unlockedAt and bit positions in unlock masks; 1 << FIVE_RED_COINS is 2048, the
     * value the store tests read as recognized_on_upgrade.
     */
    private static final int FIRST_FLOWER = 0, FIRST_RED_COIN = 2, FIRST_CLEAR = 7, FIVE_RED_COINS = 11;

    /** Metrics in METRIC_KEYS order. */
    private static long[] metrics(long completed, long perfect, long redCoins, long flowers) {
        // Transformations, stars and events stay zero; a caller that needs them sets them
        // directly, as with events[6] below.
        return new long[] {completed, perfect, 0, redCoins, flowers, 0, 0};
    }

    private static long[] snapshot(long... metrics) {
        // Schema in slot 0 and metrics from slot 1; passing fewer than seven metrics leaves
        // trailing zeros.
        long[] value = new long[8];
        value[0] = AchievementsModel.SCHEMA;
        System.arraycopy(metrics, 0, value, 1, metrics.length);
        return value;
    }

    @Test
    public void mergeKeepsMaximaCombinesBitsAndDatesOnce() {
        // Completed bit 0b01 and three red coins unlock first clear and first red coin, both dated
        // 1 even though the time passed is 0.
        AchievementsModel.State first = AchievementsModel.merge(AchievementsModel.empty(),
            snapshot(metrics(0b01, 0, 3, 0)), 0);
        assertEquals(1, first.unlockedAt[FIRST_RED_COIN]);
        assertEquals(1, first.unlockedAt[FIRST_CLEAR]);
        // Merged evidence: completed 0b01 | 0b10 = 0b11, perfect 0b10, red coins max(3, 1) = 3 and
        // flowers 1.
        AchievementsModel.State second = AchievementsModel.merge(first, snapshot(metrics(0b10, 0b10, 1, 1)), 500);
        assertArrayEquals(metrics(0b11, 0b10, 3, 1), second.metrics);
        // Dates that are already set stay; only the newly unlocked first flower takes the time
        // 500.
        assertEquals(1, second.unlockedAt[FIRST_RED_COIN]);
        assertEquals(500, second.unlockedAt[FIRST_FLOWER]);
        // The new unlocks are first flower and index 9, a mask of 1 | 512 = 513.
        assertEquals(1 << FIRST_FLOWER | 1 << 9, AchievementsModel.newUnlocks(first, second));
        // Comparing a state with itself gives no new unlocks.
        assertEquals(0, AchievementsModel.newUnlocks(second, second));
    }

    @Test
    public void mergeRefusesForeignSnapshotsAndImpossibleEvidence() {
        AchievementsModel.State empty = AchievementsModel.empty();
        long[] wrongSchema = snapshot(metrics(0, 0, 0, 0));
        // Any schema other than AchievementsModel.SCHEMA is refused.
        wrongSchema[0] = 1;
        assertThrows(IllegalArgumentException.class, () -> AchievementsModel.merge(empty, wrongSchema, 1));
        // Seven slots, one fewer than the eight a snapshot has.
        assertThrows(IllegalArgumentException.class, () -> AchievementsModel.merge(empty, new long[7], 1));
        assertThrows(IllegalArgumentException.class,
            () -> AchievementsModel.merge(empty, snapshot(metrics(0b01, 0b10, 0, 0)), 1));
        assertThrows(IllegalArgumentException.class,
            () -> AchievementsModel.merge(empty, snapshot(metrics(0, 0, 21, 0)), 1));
        assertThrows(IllegalArgumentException.class,
            () -> AchievementsModel.merge(empty, snapshot(0, 0, 0x20, 0, 0, 0, 0), 1));
    }

    @Test
    public void legacyRecordsExpandAndMarkRecognizedIds() {
        long[] legacy = new long[AchievementsModel.LEGACY_COUNT];
        // First red coin already has its legacy date, 40.
        legacy[FIRST_RED_COIN] = 40;
        AchievementsModel.State state = AchievementsModel.expandLegacy(metrics(0, 0, 5, 0), legacy, false, 900);
        assertEquals(40, state.unlockedAt[FIRST_RED_COIN]);
        // Five red coins has no legacy date, but the evidence earns it, so it takes the upgrade
        // time 900 and is flagged in recognizedOnUpgrade.
        assertEquals(900, state.unlockedAt[FIVE_RED_COINS]);
        assertEquals(1 << FIVE_RED_COINS, state.recognizedOnUpgrade);
        long[] missing = new long[AchievementsModel.LEGACY_COUNT];
        // All-zero legacy dates while five red coins are recorded: the evidence earns first red
        // coin, but it has no date.
        assertThrows(IllegalArgumentException.class,
            () -> AchievementsModel.expandLegacy(metrics(0, 0, 5, 0), missing, false, 900));
        long[] events = metrics(0, 0, 0, 0);
        // Slot 6 is events.
        events[6] = 2;
        assertThrows(IllegalArgumentException.class,
            () -> AchievementsModel.expandLegacy(events, missing, false, 900));
        // Eleven legacy dates is the wrong length.
        assertThrows(IllegalArgumentException.class,
            () -> AchievementsModel.expandLegacy(metrics(0, 0, 0, 0), new long[11], false, 900));
    }

    @Test
    public void previousRecordsArePaddedAndChecked() {
        // The previous record already dates five red coins at 6.
        long[] previous = new long[AchievementsModel.PREVIOUS_COUNT];
        previous[FIRST_RED_COIN] = 5;
        previous[FIVE_RED_COINS] = 6;
        AchievementsModel.State state =
            AchievementsModel.expandPrevious(metrics(0, 0, 5, 0), previous, true, 1 << FIVE_RED_COINS);
        // The result is padded out to one date for each definition.
        assertEquals(AchievementsModel.DEFINITIONS.length, state.unlockedAt.length);
        // First red coin and five red coins are the two unlocked.
        assertEquals(2, state.unlocked());
        assertThrows(IllegalArgumentException.class,
            () -> AchievementsModel.expandPrevious(metrics(0, 0, 5, 0), previous, true, 1 << FIRST_RED_COIN));
        assertThrows(IllegalArgumentException.class,
            () -> AchievementsModel.expandPrevious(metrics(0, 0, 1, 0), previous, true, 0));
    }

    @Test
    public void stateRefusesDatesThatDisagreeWithEvidence() {
        long[] dates = new long[AchievementsModel.DEFINITIONS.length];
        // One red coin but no dates: the evidence earns an achievement that has no date.
        assertThrows(IllegalArgumentException.class,
            () -> new AchievementsModel.State(metrics(0, 0, 1, 0), dates, true));
        // A first flower date while no flowers are recorded.
        dates[FIRST_FLOWER] = 3;
        assertThrows(IllegalArgumentException.class,
            () -> new AchievementsModel.State(metrics(0, 0, 0, 0), dates, true));
        assertThrows(IllegalArgumentException.class,
            () -> new AchievementsModel.State(metrics(0, 0, 0, 1), new long[5], true));
        // A negative date is refused even though the evidence supports the unlock.
        dates[FIRST_FLOWER] = -3;
        assertThrows(IllegalArgumentException.class,
            () -> new AchievementsModel.State(metrics(0, 0, 0, 1), dates, true));
        assertThrows(IllegalArgumentException.class,
            () -> new AchievementsModel.State(metrics(0, 0, 0, 0), new long[26], true, 1));
    }
}
