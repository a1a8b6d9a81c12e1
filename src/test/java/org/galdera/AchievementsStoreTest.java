/*
 * Robolectric tests for AchievementsStore.Disk: decoding older schemas with the rewrite flag,
 * refusing malformed JSON with IOException, and writing a state that reads back unchanged.
 * EVIDENCE gives five red coins and zeros elsewhere. LEGACY_DATES lists ten legacy ids, with only
 * first red coin dated, at 4. previousDates extends them with the ids from LEGACY_COUNT up to
 * PREVIOUS_COUNT. The second argument to decode is the time used for achievements recognized
 * during an upgrade.
 */
package org.galdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AchievementsStoreTest {
    private static final String EVIDENCE = "\"evidence\":{\"completed_levels\":0,\"perfect_levels\":0,"
        + "\"transformations\":0,\"red_coins\":5,\"flowers\":0,\"stars\":0,\"events\":0}";
    private static final String LEGACY_DATES = "\"first_flower\":0,\"five_flowers\":0,\"first_red_coin\":4,"
        + "\"twenty_red_coins\":0,\"thirty_stars\":0,\"first_transformation\":0,\"fuzzy_recovery\":0,"
        + "\"first_clear\":0,\"five_clears\":0,\"perfect_clear\":0";

    private static String previousDates() {
        StringBuilder dates = new StringBuilder(LEGACY_DATES);
        // Appends ,"id":0 for each extra definition, except index 11, five red coins, which gets
        // the date 8.
        for (int i = AchievementsModel.LEGACY_COUNT; i < AchievementsModel.PREVIOUS_COUNT; i++)
            dates.append(",\"").append(AchievementsModel.DEFINITIONS[i].id).append("\":").append(i == 11 ? 8 : 0);
        return dates.toString();
    }

    @Test
    public void olderSchemasAreUpgradedAndFlaggedForRewrite() throws IOException {
        AchievementsStore.ReadResult first = AchievementsStore.Disk.decode("{\"schema\":1,\"notifications\":false,"
            + EVIDENCE + ",\"unlocked_at\":{" + LEGACY_DATES + "}}", 77);
        assertTrue(first.needsRewrite);
        assertFalse(first.state.notifications);
        // Index 11 is missing from schema 1, but five red coins earns it, so it takes the decode
        // time 77.
        assertEquals(77, first.state.unlockedAt[11]);
        AchievementsStore.ReadResult second = AchievementsStore.Disk.decode("{\"schema\":2,\"notifications\":true,"
            + "\"recognized_on_upgrade\":2048," + EVIDENCE + ",\"unlocked_at\":{" + previousDates() + "}}", 77);
        assertTrue(second.needsRewrite);
        // A schema 2 file keeps its own date, 8, instead of the upgrade time.
        assertEquals(8, second.state.unlockedAt[11]);
        assertEquals(2048, second.state.recognizedOnUpgrade);
    }

    @Test
    public void malformedFilesAreRefused() {
        String[] files = {
            "{\"schema\":4,\"notifications\":true," + EVIDENCE + ",\"unlocked_at\":{" + LEGACY_DATES + "}}",
            "{\"schema\":1,\"notifications\":\"yes\"," + EVIDENCE + ",\"unlocked_at\":{" + LEGACY_DATES + "}}",
            "{\"schema\":1,\"notifications\":true,\"extra\":1," + EVIDENCE + ",\"unlocked_at\":{" + LEGACY_DATES + "}}",
            "{\"schema\":1,\"notifications\":true," + EVIDENCE.replace("\"red_coins\":5", "\"red_coins\":5.0")
                + ",\"unlocked_at\":{" + LEGACY_DATES + "}}",
            "{\"schema\":1,\"notifications\":true," + EVIDENCE + ",\"unlocked_at\":{"
                + LEGACY_DATES.replace("\"first_red_coin\":4", "\"first_red_coin\":0") + "}}",
            "{\"schema\":2,\"notifications\":true,\"recognized_on_upgrade\":-1," + EVIDENCE
                + ",\"unlocked_at\":{" + previousDates() + "}}",
            "[]",
        };
        for (String file : files)
            assertThrows(file, IOException.class, () -> AchievementsStore.Disk.decode(file, 1));
    }

    @Test
    public void writtenStateReadsBackInTheCurrentSchema() throws IOException {
        // The same path the UI tests read.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "achievements/progress-v1.json");
        AchievementsStore.Disk disk = new AchievementsStore.Disk(file);
        // A missing file reads as the empty state and is not flagged for rewrite.
        AchievementsStore.ReadResult none = disk.read();
        assertFalse(none.needsRewrite);
        assertEquals(0, none.state.unlocked());
        AchievementsModel.State state = AchievementsModel.merge(AchievementsModel.empty(),
            new long[] {2, 1, 1, 0, 20, 0, 0, 0}, 12).notifications(false);
        disk.write(state);
        AchievementsStore.ReadResult back = disk.read();
        assertFalse(back.needsRewrite);
        assertTrue(state.same(back.state));
        // One byte over 64 KiB, which read refuses.
        Files.write(file.toPath(), new byte[64 * 1024 + 1]);
        assertThrows(IOException.class, disk::read);
    }
}
