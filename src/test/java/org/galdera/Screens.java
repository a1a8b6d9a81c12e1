package org.galdera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.galdera.stubs.NativeEngine;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the job tests: drives GbaActivity as a person would, through the page on screen, its
 * texts and its buttons, with a fresh engine stand-in for each test.
 */
abstract class Screens {
    @Before
    public void freshEngine() { NativeEngine.reset(); }

    static ActivityController<GbaActivity> start() {
        ActivityController<GbaActivity> controller = Robolectric.buildActivity(GbaActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Runs the main looper until the condition holds; the workers run on their own threads. Counts
     * real sleeps, since Robolectric's clock stands still.
     */
    static void waitUntil(BooleanSupplier condition) {
        for (int tries = 0; tries < 1500; tries++) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out; page shows " + texts());
    }

    /** The settings page on screen, or null. */
    static View page() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    static List<TextView> views(View root, List<TextView> found) {
        if (root instanceof TextView) found.add((TextView) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                views(((ViewGroup) root).getChildAt(i), found);
        return found;
    }

    static List<String> texts() {
        List<String> values = new ArrayList<>();
        if (page() != null) for (TextView view : views(page(), new ArrayList<>())) values.add(view.getText().toString());
        return values;
    }

    static boolean shows(String part) { return containing(part) != null; }

    static TextView containing(String part) {
        if (page() != null)
            for (TextView view : views(page(), new ArrayList<>()))
                if (view.getText().toString().contains(part)) return view;
        return null;
    }

    /** The view on the page whose text is exactly {@code label}. */
    static TextView find(String label) {
        if (page() != null)
            for (TextView view : views(page(), new ArrayList<>()))
                if (view.getText().toString().equals(label)) return view;
        return null;
    }

    /** Taps the button, switch or card that carries {@code label}. */
    static void tap(String label) {
        View view = find(label);
        assertNotNull(label + " not on " + texts(), view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void openMenu(GbaActivity activity) {
        tap(activity, "Settings");
    }

    /** Taps a view of the activity itself, outside the settings pages. */
    static void tap(GbaActivity activity, String label) {
        for (TextView view : views(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (view.getText().toString().equals(label)) { view.performClick(); idle(); return; }
        fail(label + " not on the game screen");
    }
}
