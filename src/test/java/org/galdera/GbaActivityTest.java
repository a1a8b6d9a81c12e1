/*
 * Drives GbaActivity through the Screens helpers and checks what it passes to the engine and the
 * window: the saved Yoshi colour at start, the settings pages and how Back and cancel close them,
 * the touch-control style and opacity with their redraw, the 120 Hz display mode while double
 * speed runs, and the frame-rate figures taken from the activity title. Each test starts from
 * reset engine fields through the @Before in Screens and reads NativeEngine's static fields
 * afterwards. draw renders a view into a fixed 128 by 128 bitmap, and seekBar finds the first
 * SeekBar depth-first.
 */
package org.galdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.galdera.stubs.NativeEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class GbaActivityTest extends Screens {
    @Test
    public void startHandsTheSavedColourToTheEngine() {
        // The colour is stored before start so the activity finds it at launch; commit writes
        // synchronously, so the value is in place before setup runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("sma3-options", Context.MODE_PRIVATE)
                .edit().putBoolean(YoshiColorUi.ENABLED_KEY, true).putInt(YoshiColorUi.RGB_KEY, 0x123456).commit();
        start();
        assertTrue(NativeEngine.yoshiActive);
        assertEquals(0x123456, NativeEngine.yoshiRgb);
        // Starting alone must not open the settings dialog.
        assertNull(page());
    }

    @Test
    public void settingsMenuOpensEachPageAndBackReturns() {
        GbaActivity activity = start().get();
        openMenu(activity);
        assertTrue(NativeEngine.optionsOpen);
        assertTrue(shows("0 / 26 unlocked"));
        String[][] cards = {{"Achievements", "Local achievements"}, {"Mods", "Import mod"},
            {"Updates", "Check now"}, {"Touch controls", "Symbols"}};
        for (String[] card : cards) {
            tap(card[0]);
            // waitUntil idles the looper and sleeps between tries, so each page can fill in before
            // the test looks for a label only that page shows.
            waitUntil(() -> find(card[1]) != null);
            tap("Back");
            // The card name is the assertion message, so a failure names the page whose Back did
            // not return to the menu.
            assertTrue(card[0], find("Back to game") != null);
        }
        tap("Achievements");
        // Cancelling the Achievements dialog must also lead back to the menu rather than closing
        // the settings.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(find("Back to game") != null);
        tap("Back to game");
        assertNull(page());
        assertFalse(NativeEngine.optionsOpen);
        // Back on the game reopens the menu, and cancelling that dialog then closes it.
        activity.onBackPressed();
        assertTrue(find("Back to game") != null);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertNull(page());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchPageSavesStyleAndOpacityAndRedraws() {
        GbaActivity activity = start().get();
        openMenu(activity);
        tap("Touch controls");
        // The lambda returns its second argument, the en form of each action name, and each must
        // appear on the page.
        for (String name : TouchAppearance.actionNames((es, en, pt) -> en)) assertTrue(name, shows(name));
        assertTrue(shows("Up arrow: jump."));
        // The first child of the label's parent is the control preview; draw lays it out at 128 by
        // 128 before rendering it.
        View a = ((ViewGroup) containing("A · Jump").getParent()).getChildAt(0);
        Bitmap symbols = draw(a);
        tap("Symbols");
        assertEquals(TouchAppearance.CLASSIC, TouchAppearance.style(activity));
        Bitmap classic = draw(a);
        // After tapping Symbols the stored style is CLASSIC and the redrawn preview must differ
        // pixel-wise from the first rendering.
        assertFalse(symbols.sameAs(classic));
        seekBar(page()).setProgress(30);
        assertEquals(30, TouchAppearance.opacity(activity));
        assertTrue(shows("Opacity · 30%"));
        // getPixel returns ARGB, and the unsigned shift keeps the alpha byte as 0 to 255 even when
        // it is 128 or more; at opacity 30 the centre must be more transparent than before.
        int centre = classic.getPixel(classic.getWidth() / 2, classic.getHeight() / 2) >>> 24;
        Bitmap faint = draw(a);
        assertTrue(faint.getPixel(faint.getWidth() / 2, faint.getHeight() / 2) >>> 24 < centre);
    }

    @Test
    public void doubleSpeedRequestsTheHundredTwentyHertzModeWhileRunning() {
        // The display offers mode 1 at 60 Hz and mode 2 at 120 Hz at the same 320 by 470 size; at
        // start the window asks for mode 1.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(320).setHeight(470).setRefreshRate(60).build(),
            ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(320).setHeight(470).setRefreshRate(120).build());
        ActivityController<GbaActivity> controller = start();
        GbaActivity activity = controller.get();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertEquals(1, attributes.preferredDisplayModeId);
        openMenu(activity);
        assertTrue(shows("This screen supports 120 Hz."));
        tap("120 fps");
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(120f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
        // Pausing resets both preferences to 0, meaning no preference, and the engine's
        // interpolation flag must stay off.
        controller.pause();
        assertEquals(0, activity.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(0f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
        assertFalse(NativeEngine.interpolation);
    }

    @Test
    public void displayGainingTheHundredTwentyHertzModeAppliesAgain() {
        ShadowDisplayManager.ModeBuilder sixty = ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(320).setHeight(470).setRefreshRate(60);
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, sixty.build());
        GbaActivity activity = start().get();
        // The 120 Hz mode appears only after start; idle lets the activity see the changed modes
        // before the menu is opened.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, sixty.build(),
            ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(320).setHeight(470).setRefreshRate(120).build());
        idle();
        openMenu(activity);
        assertTrue(shows("This screen supports 120 Hz."));
        tap("120 fps");
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void menuShowsTheEnginePresentationStats() {
        GbaActivity activity = start().get();
        // The title carries the figures in the form PresentationStats.parse reads; the menu shows
        // them with labels and ms units, keeping the comma in 59,7 as written.
        activity.setTitle("Game — 60 fps [base=59,7 extra=0 prep=1.2 swap=0.4]");
        openMenu(activity);
        assertTrue(shows("60 fps · base 59,7 · extra 0 · preparation 1.2 ms · swap 0.4 ms"));
        tap("Back to game");
        // A title with only a rate and no bracket gives no timing row, so no text contains base.
        activity.setTitle("Game — 119.9 fps");
        openMenu(activity);
        assertTrue(shows("119.9 fps"));
        assertFalse(shows("base"));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 128, 128);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Depth-first search that returns the first SeekBar it meets, or null; a null root fails both
     * instanceof tests and also gives null.
     */
    private static SeekBar seekBar(View root) {
        if (root instanceof SeekBar) return (SeekBar) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                SeekBar found = seekBar(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
