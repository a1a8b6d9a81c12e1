/*
 * Builds one settings page as a column: a body inside a ScrollView that takes the spare height,
 * above a right-aligned row of buttons. Callers append cards, toggles, sections, paragraphs,
 * notices and plain views, which appear in the body in call order with fixed dp spacing. dialog
 * wires the main navigation button and wraps the page in an AlertDialog that taps outside cannot
 * close. All sizes are given in dp or sp and converted with the activity's display density.
 */
package org.galdera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Builds one settings page: a header, a scrolling column of content and a row of buttons. The
 * buttons are views of the page, so a click never dismisses the dialog by itself; the screens
 * decide what replaces it.
 */
final class SettingsPanel {
    /**
     * Called with the switch's new state for changes made after the toggle is built.
     */
    interface Listener { void changed(boolean checked); }

    private final Activity activity;
    /**
     * Root column that holds the scroll area above the button row.
     */
    private final LinearLayout page;
    /**
     * Column inside the scroll view that every content method appends to.
     */
    private final LinearLayout body;
    /**
     * Right-aligned row holding the main navigation button and any secondary buttons inserted
     * before it.
     */
    private final LinearLayout buttons;
    /**
     * The main button; dialog sets its click action and setNavigationEnabled greys it out.
     */
    private final Button navigation;

    SettingsPanel(Activity activity, String title, String subtitle, String navigation) {
        this.activity = activity;
        page = column();
        page.setBackgroundColor(0xFF111B18);
        body = column();
        body.setPadding(dp(20), dp(18), dp(20), dp(12));
        TextView heading = text(title, 22, 0xFFF2F7EF);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setAccessibilityHeading(true);
        body.addView(heading);
        // AchievementsUi passes no subtitle.
        if (subtitle != null) body.addView(text(subtitle, 14, 0xFFB5C8BA), spaced(4, 12));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        // A height of 0 with weight 1 gives the scroll view whatever height the button row leaves,
        // so long pages scroll while the buttons stay visible.
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(dp(16), dp(8), dp(16), dp(12));
        this.navigation = button(navigation, true);
        buttons.addView(this.navigation);
        page.addView(buttons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private int dp(int value) {
        // For example, 20 dp at density 2.0 is 40 px, and 14 dp at density 1.5 rounds to 21 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private TextView text(String value, int spSize, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        // With a single argument, setTextSize takes scaled pixels.
        view.setTextSize(spSize);
        view.setTextColor(color);
        // Adds 2 dp between lines and keeps the line height multiplier at 1.
        view.setLineSpacing(dp(2), 1f);
        return view;
    }

    private GradientDrawable shape(int fill, int stroke, int radiusDp) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(radiusDp));
        value.setStroke(dp(1), stroke);
        return value;
    }

    private LinearLayout.LayoutParams spaced(int top, int bottom) {
        LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Full-width rows with vertical margins only; the horizontal inset comes from the body's
        // padding.
        value.setMargins(0, dp(top), 0, dp(bottom));
        return value;
    }

    /** The main button is filled with the accent; the secondary one is outlined. */
    private Button button(String label, boolean main) {
        Button value = new Button(activity);
        value.setText(label);
        value.setAllCaps(false);
        value.setTextSize(15);
        value.setTypeface(Typeface.DEFAULT_BOLD);
        value.setTextColor(main ? 0xFF111B18 : 0xFFF2F7EF);
        value.setMinHeight(dp(48));
        value.setPadding(dp(18), dp(8), dp(18), dp(8));
        // Translucent accent ripple over the rounded shape; with a null mask, the ripple is
        // clipped to that shape.
        value.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33A5E775),
            shape(main ? 0xFFA5E775 : 0xFF1D2C25, main ? 0xFFA5E775 : 0xFF35483C, 14), null));
        return value;
    }

    void content(View view) {
        // Every content item gets a 10 dp gap below it.
        body.addView(view, spaced(0, 10));
    }

    void section(String title) {
        TextView value = text(title, 13, 0xFFA5E775);
        value.setTypeface(Typeface.DEFAULT_BOLD);
        value.setAccessibilityHeading(true);
        // The 12 dp above a section title sets it apart from the content before it.
        body.addView(value, spaced(12, 8));
    }

    void paragraph(String value) {
        body.addView(text(value, 14, 0xFFB5C8BA), spaced(0, 10));
    }

    /** Returns the body so callers can keep writing into it, as the download progress does. */
    TextView notice(String title, String value) {
        LinearLayout block = column();
        block.setPadding(dp(14), dp(12), dp(14), dp(12));
        block.setBackground(shape(0xFF2E2C1F, 0xFFFFD48A, 14));
        TextView heading = text(title, 15, 0xFFFFD48A);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        block.addView(heading);
        TextView content = text(value, 14, 0xFFF2F7EF);
        // A polite live region makes accessibility services announce later changes to this text.
        content.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        block.addView(content, spaced(4, 0));
        // Added through content, so the notice gets the same 10 dp gap as other items.
        content(block);
        return content;
    }

    /** Icon 4 marks achievements, 5 mods and 6 updates; any other kind is grey. */
    void card(int icon, String title, String subtitle, Runnable action) {
        LinearLayout card = new LinearLayout(activity);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setMinimumHeight(dp(56));
        card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22A5E775),
            shape(0xFF1D2C25, 0xFF35483C, 14), null));
        View marker = new View(activity);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        // Example: icon 7, used for touch controls, gets the grey dot.
        dot.setColor(icon == 4 ? 0xFFFFD48A : icon == 5 ? 0xFFA5E775 : icon == 6 ? 0xFF8DBDFF : 0xFFB5C8BA);
        marker.setBackground(dot);
        // The dot is decorative; the card's content description carries the text.
        marker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(marker, new LinearLayout.LayoutParams(dp(14), dp(14)));
        LinearLayout words = column();
        TextView name = text(title, 16, 0xFFF2F7EF);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        words.addView(name);
        // A null or empty subtitle adds no second line.
        if (subtitle != null && !subtitle.isEmpty()) words.addView(text(subtitle, 13, 0xFFB5C8BA));
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        fill.setMargins(dp(14), 0, 0, 0);
        card.addView(words, fill);
        // Only a null subtitle is dropped here; an empty one gives "Title. ".
        card.setContentDescription(subtitle == null ? title : title + ". " + subtitle);
        // Clicking only runs the action; the page stays until the action replaces or dismisses it.
        card.setOnClickListener(view -> action.run());
        content(card);
    }

    void toggle(String title, String description, boolean checked, Listener listener) {
        Switch value = new Switch(activity);
        value.setText(title);
        value.setTextColor(0xFFF2F7EF);
        value.setTextSize(16);
        value.setMinHeight(dp(56));
        value.setSwitchPadding(dp(14));
        value.setPadding(dp(14), dp(10), dp(14), dp(10));
        value.setBackground(shape(0xFF1D2C25, 0xFF35483C, 14));
        // The first matching state wins: checked gets the accent, and the empty state set matches
        // every other state.
        value.setThumbTintList(new ColorStateList(new int[][] {
            new int[] {android.R.attr.state_checked}, new int[0]
        }, new int[] {0xFFA5E775, 0xFFB5C8BA}));
        value.setTrackTintList(ColorStateList.valueOf(0xFF4A5C50));
        value.setChecked(checked);
        // Set after the initial state, so building the page reports nothing.
        value.setOnCheckedChangeListener((view, enabled) -> listener.changed(enabled));
        body.addView(value, spaced(0, 4));
        // The description is added as a paragraph, so it brings its own 10 dp gap below.
        paragraph(description);
    }

    void secondaryNavigation(String label, Runnable action) {
        Button value = button(label, false);
        value.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        gap.setMargins(0, 0, dp(10), 0);
        // Index 0 puts the button before those already in the row, so the main navigation button
        // stays rightmost; the margin leaves 10 dp between them.
        buttons.addView(value, 0, gap);
    }

    void setNavigationEnabled(boolean enabled) {
        navigation.setEnabled(enabled);
        // Faded to 45% so a disabled button looks inactive.
        navigation.setAlpha(enabled ? 1f : 0.45f);
    }

    /** Builds the dialog without showing it; the screens hand it to their Presenter. */
    AlertDialog dialog(Runnable navigation) {
        // The main button runs the action each time it is pressed; like the cards, it does not
        // dismiss the dialog.
        this.navigation.setOnClickListener(view -> navigation.run());
        AlertDialog value = new AlertDialog.Builder(activity).setView(page).create();
        // Taps outside do nothing, so only the buttons and system back leave the page.
        value.setCanceledOnTouchOutside(false);
        return value;
    }
}
