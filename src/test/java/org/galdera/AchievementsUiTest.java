/*
 * Robolectric tests that drive GbaActivity through the Screens helpers, with the NativeEngine
 * stub's metrics and challenge fields standing in for game progress. They cover the achievements
 * page and its Unlocked, Pending and All filters, tracking that saves dates and shows a banner,
 * the unlock animation switch, upgrading a schema 1 file and keeping an unreadable one. Progress
 * is read straight from achievements/progress-v1.json in the app's files directory, parsed as
 * JSON.
 */
package org.galdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.galdera.stubs.NativeEngine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AchievementsUiTest extends Screens {
    private static File progress() {
        // The file the store writes, at the same path as in the store tests.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "achievements/progress-v1.json");
    }

    private static JSONObject saved() throws Exception {
        // Read again on each call, so assertions see the latest write.
        return new JSONObject(new String(Files.readAllBytes(progress().toPath()), StandardCharsets.UTF_8));
    }

    private static GbaActivity openAchievements() {
        GbaActivity activity = start().get();
        openMenu(activity);
        tap("Achievements");
        return activity;
    }

    @Test
    public void pageListsRecordsAndFiltersThem() {
        // Slot 4 of the metrics is flowers.
        NativeEngine.metrics[4] = 5; // five flowers in one level
        openAchievements();
        waitUntil(() -> shows("3 / 26 unlocked"));
        assertTrue(shows("Progress: 0 / 1"));
        assertTrue(shows("No active attempt."));
        View page = page();
        // Unlocked shows five flowers and hides first red coin, which is still pending.
        tap("Unlocked");
        assertNotNull(page.findViewWithTag("achievement-five_flowers"));
        assertNull(page.findViewWithTag("achievement-first_red_coin"));
        assertTrue(shows("Earned: "));
        tap("Pending");
        assertNull(page.findViewWithTag("achievement-five_flowers"));
        assertNotNull(page.findViewWithTag("achievement-first_red_coin"));
        tap("All");
        assertNotNull(page.findViewWithTag("achievement-five_flowers"));
        assertNotNull(page.findViewWithTag("achievement-first_red_coin"));
    }

    @Test
    public void trackingSavesProgressAndShowsTheBanner() throws Exception {
        GbaActivity activity = start().get();
        // Waits until the store has read its file without a problem before any progress changes.
        waitUntil(() -> AchievementsStore.get(activity).latest().problem == AchievementsStore.Problem.NONE);
        // Slot 3 is red coins.
        NativeEngine.metrics[3] = 1; // a red coin
        NativeEngine.challengeStatus = 1;
        NativeEngine.challengeLevels = 12;
        // Advances the main looper by one second so scheduled main-thread work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> activity.getWindow().getDecorView().findViewWithTag("achievement-banner") != null);
        // Only the red coin achievement gets a date; first flower stays 0.
        assertTrue(saved().getJSONObject("unlocked_at").getLong("first_red_coin") > 0);
        assertEquals(0, saved().getJSONObject("unlocked_at").getLong("first_flower"));
        openMenu(activity);
        tap("Achievements");
        waitUntil(() -> shows("Attempt in progress"));
        // challengeLevels 12 appears as "12 / 48 main levels completed".
        assertTrue(shows("12 / 48 main levels completed"));
    }

    @Test
    public void unlockAnimationSwitchIsSavedAndHonoured() throws Exception {
        GbaActivity activity = openAchievements();
        // Waits for the switch to be enabled, since it stays disabled when progress cannot be
        // read.
        waitUntil(() -> find("Unlock animation") != null && find("Unlock animation").isEnabled());
        tap("Unlock animation");
        waitUntil(() -> progress().isFile());
        // Turning the switch off is saved as notifications false.
        assertFalse(saved().getBoolean("notifications"));
        NativeEngine.metrics[4] = 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> shows("1 / 26 unlocked"));
        // With notifications off, the new unlock shows no banner.
        assertNull(activity.getWindow().getDecorView().findViewWithTag("achievement-banner"));
    }

    @Test
    public void olderSchemaIsUpgradedAndRewritten() throws Exception {
        // A schema 1 file with five red coins, first red coin dated 7 and first clear dated 9.
        write("{\"schema\":1,\"notifications\":true,\"evidence\":{\"completed_levels\":1,"
            + "\"perfect_levels\":0,\"transformations\":0,\"red_coins\":5,\"flowers\":0,\"stars\":0,"
            + "\"events\":0},\"unlocked_at\":{\"first_flower\":0,\"five_flowers\":0,\"first_red_coin\":7,"
            + "\"twenty_red_coins\":0,\"thirty_stars\":0,\"first_transformation\":0,\"fuzzy_recovery\":0,"
            + "\"first_clear\":9,\"five_clears\":0,\"perfect_clear\":0}}");
        openAchievements();
        waitUntil(() -> shows("3 / 26 unlocked"));
        assertTrue(shows("Recognized when achievements expanded: "));
        // Polls because the rewrite can land after the page shows; a failed read counts as not
        // yet.
        waitUntil(() -> { try { return saved().getInt("schema") == 3; } catch (Exception e) { return false; } });
        JSONObject dates = saved().getJSONObject("unlocked_at");
        assertEquals(7, dates.getLong("first_red_coin"));
        // Five red coins takes the upgrade time rather than a stored date.
        assertTrue(dates.getLong("five_red_coins") > 0);
        // 1 << 11 flags index 11, five red coins.
        assertEquals(1 << 11, saved().getInt("recognized_on_upgrade"));
    }

    @Test
    public void unreadableFileIsKeptAndReported() throws Exception {
        // Truncated JSON that cannot be parsed.
        write("{\"schema\":3,");
        openAchievements();
        waitUntil(() -> shows("Local progress could not be read."));
        assertFalse(find("Unlock animation").isEnabled());
        // The unreadable file is left byte for byte.
        assertEquals("{\"schema\":3,", new String(Files.readAllBytes(progress().toPath()), StandardCharsets.UTF_8));
    }

    private static void write(String json) throws IOException {
        // Creates the folder so the write succeeds before the app has made it.
        progress().getParentFile().mkdirs();
        Files.write(progress().toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
