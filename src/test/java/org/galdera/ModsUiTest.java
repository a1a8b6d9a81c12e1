/*
 * Exercises the Mods settings page through its labels: the listed catalog, importing a picked
 * document, size and format errors, the example mod, enabling and then removing a mod after
 * confirmation, and the Yoshi colour editor. openMods starts the activity, opens the menu and
 * waits for the Import mod card, so every test begins on that page. importDocument answers the
 * document picker with a temp file holding the given bytes. Results appear later, so the tests
 * wait on the status text before checking counts and rows.
 */
package org.galdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.galdera.stubs.NativeEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ModsUiTest extends Screens {
    private GbaActivity openMods() {
        GbaActivity activity = start().get();
        openMenu(activity);
        tap("Mods");
        waitUntil(() -> find("Import mod") != null);
        return activity;
    }

    /** Picks {@code bytes} as a document through the Import mod card. */
    private void importDocument(GbaActivity activity, byte[] bytes) throws Exception {
        tap("Import mod");
        // The tap must have started an ACTION_OPEN_DOCUMENT request; its result is then delivered
        // back with the temp file as the picked document.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // createTempFile names a new file on each call, so two imports in one test do not
        // overwrite each other.
        File document = File.createTempFile("picked", ".gbamod");
        Files.write(document.toPath(), bytes);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(document)));
    }

    @Test
    public void catalogListsTheEngineMods() {
        openMods();
        assertTrue(shows("Installed · 0"));
        assertTrue(shows("No mods are installed yet."));
        assertTrue(shows("Original color · Expanded palette"));
    }

    @Test
    public void importThroughThePickerAddsTheModDisabled() throws Exception {
        GbaActivity activity = openMods();
        // A JSON package with an id installs disabled, and its row shows state, version and
        // author.
        importDocument(activity, ("{\"id\":\"blue\",\"name\":\"Blue night\",\"version\":\"2.1\","
            + "\"author\":\"Ana\"}").getBytes(StandardCharsets.UTF_8));
        waitUntil(() -> shows("Mod imported and disabled."));
        assertTrue(shows("Installed · 1"));
        assertNotNull(find("Disabled · 2.1 · Ana"));
    }

    @Test
    public void importRefusesLargeFilesAndShowsEngineErrors() throws Exception {
        GbaActivity activity = openMods();
        // One byte over 2 MiB, 2 × 1024 × 1024 + 1 = 2,097,153 zero bytes, must be refused by
        // size.
        importDocument(activity, new byte[2 * 1024 * 1024 + 1]);
        waitUntil(() -> shows("The file exceeds the 2 MiB limit."));
        // JSON with no id is rejected with the engine's message, and neither import raises the
        // installed count.
        importDocument(activity, "{\"name\":\"No id\"}".getBytes(StandardCharsets.UTF_8));
        waitUntil(() -> shows("Not a .gbamod package"));
        assertTrue(shows("Installed · 0"));
    }

    @Test
    public void exampleInstallsDisabled() {
        openMods();
        tap("Install example");
        waitUntil(() -> shows("Example installed and disabled."));
        assertNotNull(find("Tono cálido"));
        assertNotNull(find("Disabled · 1.0.0"));
    }

    @Test
    public void detailsEnableThenRemoveAfterConfirmation() {
        openMods();
        tap("Install example");
        waitUntil(() -> find("Tono cálido") != null);
        tap("Tono cálido");
        tap("Enable mod");
        waitUntil(() -> shows("Mod enabled."));
        assertTrue(shows("Active · 1.0.0"));
        tap("Tono cálido");
        tap("Remove mod");
        // The confirmation names the mod in «» quotes; Cancel keeps it installed, and the second
        // Remove mod opens the confirmation again.
        assertTrue(shows("«Tono cálido»"));
        tap("Cancel");
        tap("Remove mod");
        tap("Remove this mod");
        waitUntil(() -> shows("Mod removed."));
        assertTrue(shows("Installed · 0"));
    }

    @Test
    public void yoshiColourCodeApplyOriginalAndCopy() {
        GbaActivity activity = openMods();
        tap("Yoshi color");
        // The hex field is found by its preset text, #39E739.
        EditText hex = (EditText) containing("#39E739");
        // Two digits are neither 3 nor 6, so Apply is disabled and a hint asks for 3 or 6 digits.
        hex.setText("#12");
        assertFalse(find("Apply color").isEnabled());
        assertTrue(shows("Enter 3 or 6 hexadecimal digits"));
        // Tapping while the input is invalid must leave the engine colour at 0x39e739 and the
        // button still on the page.
        tap("Apply color");
        assertEquals(0x39e739, NativeEngine.yoshiRgb);
        assertNotNull(find("Apply color"));
        // Three digits expand one by one, so f80 becomes #FF8800, the form that is copied and then
        // applied.
        hex.setText("f80");
        tap("Copy");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("#FF8800", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap("Apply color");
        assertTrue(shows("Yoshi color applied: #FF8800"));
        assertTrue(NativeEngine.yoshiActive);
        assertEquals(0xFF8800, NativeEngine.yoshiRgb);
        tap("Yoshi color");
        // Using the original colour turns the flag off but keeps the last RGB, so 0xFF8800 stays
        // in the preferences.
        tap("Use original color");
        assertTrue(shows("Yoshi's original color restored."));
        assertFalse(NativeEngine.yoshiActive);
        SharedPreferences options = activity.getSharedPreferences("sma3-options", Context.MODE_PRIVATE);
        assertFalse(options.getBoolean(YoshiColorUi.ENABLED_KEY, true));
        assertEquals(0xFF8800, options.getInt(YoshiColorUi.RGB_KEY, 0));
    }
}
