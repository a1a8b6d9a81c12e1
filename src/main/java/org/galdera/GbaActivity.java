/*
 * Hosts the native game on a full-screen surface with a Settings button overlaid at the top end,
 * and builds the settings menu and touch-controls page as SettingsPanel dialogs. The refresh rate
 * is recomputed through DisplayRefreshController when the surface is created or changed, when a
 * display changes, on resume and pause, and when the 120 fps switch flips. The controller's
 * doubleRateActive result decides whether the engine interpolates frames. Every page goes through
 * open, which dismisses the previous dialog, records the new one in shown and sets the engine's
 * options-open flag; closeMenu undoes both. Frame statistics arrive through the window title and
 * are parsed into stats, which the menu reads each time it is built. The achievements, mods and
 * updates screens receive tr, open and showMenu, so they show their pages the same way and can
 * return to this menu.
 */
package org.galdera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Launcher activity: the game surface with a Settings button, and the settings menu that opens
 * every screen. Only one settings page shows at a time; the engine is told while one does.
 */
public final class GbaActivity extends Activity {
    /**
     * Name of the shared preferences file for these options; the touch page also writes
     * "touch-style" and "touch-opacity" here.
     */
    static final String OPTIONS = "sma3-options";
    /**
     * Preference key for the 120 fps switch; every read here defaults it to false.
     */
    static final String DOUBLE_SPEED_KEY = "double-speed";

    /**
     * Previews on the most recently built touch page; showTouch clears and refills the list, and
     * redrawPreviews invalidates each entry.
     */
    private final List<View> previews = new ArrayList<>();
    private SurfaceView surface;
    private DisplayRefreshController refresh;
    /**
     * Result of the last refresh.apply call; it stays null until applyRefresh first runs, and
     * showMenu treats null as no 120 Hz support.
     */
    private DisplayRefreshController.State refreshState;
    /**
     * Parsed from the latest window title; while it is null the menu shows no frame-rate line.
     */
    private PresentationStats stats;
    private AchievementsUi achievements;
    private ModsUi mods;
    private UpdatesUi updates;
    /**
     * The page currently on screen, or null; open and closeMenu keep the engine's options-open
     * flag in step with it.
     */
    private AlertDialog shown;
    /**
     * True between onResume and onPause; every apply call receives it, so the controller knows
     * whether the activity is in the foreground.
     */
    private boolean resumed;
    /** A display that gains or loses modes changes what apply reads, so it applies again. */
    private final DisplayManager.DisplayListener displays = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int displayId) {}
        @Override public void onDisplayRemoved(int displayId) {}
        @Override public void onDisplayChanged(int displayId) { applyRefresh(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the surface callbacks and pages are set up, since they call into
        // GbaNative.
        System.loadLibrary("main");
        FrameLayout root = new FrameLayout(this);
        surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        Button settings = new Button(this);
        settings.setText(tr("Ajustes", "Settings", "Configurações"));
        settings.setAllCaps(false);
        settings.setOnClickListener(view -> showMenu());
        root.addView(settings, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        setContentView(root);
        refresh = new DisplayRefreshController(this);
        // With a null handler, callbacks arrive on the calling thread's looper, here the main
        // thread; onDestroy unregisters the listener.
        getSystemService(DisplayManager.class).registerDisplayListener(displays, null);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { applyRefresh(); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width,
                    int height) { applyRefresh(); }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                // A destroyed surface is only invalidated, not applied; the next surfaceCreated
                // applies again.
                refresh.invalidateSurface();
            }
        });
        YoshiColorUi.applySaved(this);
        // Each screen gets the translator, open to show its pages and showMenu to come back to
        // this menu.
        achievements = new AchievementsUi(this, this::tr, this::open, this::showMenu);
        mods = new ModsUi(this, this::tr, this::open, this::showMenu);
        updates = new UpdatesUi(this, this::tr, this::open, this::showMenu);
    }

    /** The device language picks the text: Spanish, Portuguese, else English. */
    private String tr(String es, String en, String pt) {
        String language = Locale.getDefault().getLanguage();
        // For example, a German device gets the English text.
        return "es".equals(language) ? es : "pt".equals(language) ? pt : en;
    }

    private SharedPreferences options() {
        return getSharedPreferences(OPTIONS, Context.MODE_PRIVATE);
    }

    /** Replaces the page shown before; the system back runs {@code back}. */
    private void open(AlertDialog dialog, Runnable back) {
        // Dismissing the earlier page keeps a single page on screen; passing the dialog that is
        // already shown skips the dismiss.
        if (shown != null && shown != dialog) shown.dismiss();
        shown = dialog;
        // System back cancels the dialog and runs back; taps outside do nothing, because
        // SettingsPanel turns that off.
        dialog.setOnCancelListener(cancelled -> back.run());
        dialog.show();
        // The flag stays set while pages replace one another, and only closeMenu clears it.
        GbaNative.setOptionsOpen(true);
    }

    private void closeMenu() {
        if (shown != null) shown.dismiss();
        shown = null;
        GbaNative.setOptionsOpen(false);
    }

    private void showMenu() {
        // A screen callback can ask for the menu after the activity is ending; no dialog is built
        // then.
        if (isFinishing() || isDestroyed()) return;
        SettingsPanel menu = new SettingsPanel(this, tr("Ajustes", "Settings", "Configurações"),
            null, tr("Volver al juego", "Back to game", "Voltar ao jogo"));
        // The first number picks the card's dot colour in SettingsPanel.card: 4, 5 and 6 are
        // coloured, and 7 falls through to grey.
        menu.card(4, tr("Logros", "Achievements", "Conquistas"), achievements.summary(),
            achievements::show);
        menu.card(5, "Mods", tr("Color de Yoshi y perfiles de imagen",
            "Yoshi color and image profiles", "Cor do Yoshi e perfis de imagem"), mods::show);
        menu.card(6, tr("Actualizaciones", "Updates", "Atualizações"), updates.summary(),
            updates::show);
        menu.card(7, tr("Controles táctiles", "Touch controls", "Controles de toque"),
            tr("Estilo y opacidad", "Style and opacity", "Estilo e opacidade"), this::showTouch);
        menu.section(tr("Pantalla", "Display", "Tela"));
        // Before the first apply there is no state, so the switch text reports that 120 Hz is not
        // supported.
        boolean supports120 = refreshState != null && refreshState.supports120;
        menu.toggle("120 fps", supports120
                ? tr("Esta pantalla admite 120 Hz.", "This screen supports 120 Hz.",
                    "Esta tela suporta 120 Hz.")
                : tr("Esta pantalla no admite 120 Hz; se mantienen 60 fps.",
                    "This screen does not support 120 Hz; 60 fps is kept.",
                    "Esta tela não suporta 120 Hz; mantém 60 fps."),
            options().getBoolean(DOUBLE_SPEED_KEY, false), enabled -> {
                // Saved before applyRefresh, because applyRefresh reads the preference back.
                options().edit().putBoolean(DOUBLE_SPEED_KEY, enabled).apply();
                applyRefresh();
            });
        if (stats != null) {
            // With timings, an English line reads like "120 fps · base 60 · extra 60 · preparation
            // 3 ms · swap 1 ms"; without timings it is just "120 fps".
            String line = stats.fps + " fps";
            if (stats.hasTimings()) {
                line += " · base " + stats.baseFps + " · extra " + stats.extraFps + " · "
                    + tr("preparación ", "preparation ", "preparação ") + stats.preparationMs
                    + " ms · " + tr("intercambio ", "swap ", "troca ") + stats.swapMs + " ms";
            }
            menu.paragraph(line);
        }
        // Both the Back to game button and system back close the menu and clear the options flag.
        open(menu.dialog(this::closeMenu), this::closeMenu);
    }

    private void showTouch() {
        SettingsPanel page = new SettingsPanel(this,
            tr("Controles táctiles", "Touch controls", "Controles de toque"),
            tr("Aspecto de los botones en pantalla", "Look of the on-screen buttons",
                "Aparência dos botões na tela"), tr("Volver", "Back", "Voltar"));
        page.toggle(tr("Símbolos", "Symbols", "Símbolos"),
            tr("Desactivado muestra las letras clásicas.", "Off shows the classic letters.",
                "Desativado mostra as letras clássicas."),
            TouchAppearance.style(this) == TouchAppearance.SYMBOLS, symbols -> {
                // The previews read the style back through TouchAppearance.style, so they are
                // redrawn only after it is saved.
                options().edit().putInt("touch-style",
                    symbols ? TouchAppearance.SYMBOLS : TouchAppearance.CLASSIC).apply();
                redrawPreviews();
            });
        TextView opacityLabel = new TextView(this);
        opacityLabel.setTextColor(0xFFF2F7EF);
        opacityLabel.setText(tr("Opacidad", "Opacity", "Opacidade") + " · "
            + TouchAppearance.opacity(this) + "%");
        page.content(opacityLabel);
        SeekBar opacity = new SeekBar(this);
        // The bar runs from TouchAppearance.MIN_OPACITY to 100 and is shown as a percentage in the
        // label above it.
        opacity.setMin(TouchAppearance.MIN_OPACITY);
        opacity.setMax(100);
        opacity.setProgress(TouchAppearance.opacity(this));
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Each step of a drag is saved and redraws the previews, so they follow the bar as
                // it moves.
                options().edit().putInt("touch-opacity", value).apply();
                opacityLabel.setText(tr("Opacidad", "Opacity", "Opacidade") + " · " + value + "%");
                redrawPreviews();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        page.content(opacity);
        page.section(tr("Controles", "Controls", "Controles"));
        // The list is rebuilt with each page, so previews from an earlier touch page are no longer
        // redrawn.
        previews.clear();
        String[] names = TouchAppearance.actionNames(this::tr);
        String[] descriptions = TouchAppearance.descriptions(this::tr);
        // One row for each action name; descriptions is read with the same id, so it needs at
        // least as many entries as names.
        for (int id = 0; id < names.length; id++) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            View preview = new ControlPreview(id);
            previews.add(preview);
            // 64 dp in pixels; for example, density 2.75 gives 176 px, and a quarter of that, 44
            // px, pads the text away from the preview.
            int size = Math.round(64 * getResources().getDisplayMetrics().density);
            row.addView(preview, new LinearLayout.LayoutParams(size, size));
            TextView words = new TextView(this);
            words.setTextColor(0xFFB5C8BA);
            words.setText(names[id] + "\n" + descriptions[id]);
            words.setPadding(size / 4, 0, 0, 0);
            row.addView(words, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            page.content(row);
        }
        // Back from this page returns to the settings menu, not to the game.
        open(page.dialog(this::showMenu), this::showMenu);
    }

    private void redrawPreviews() {
        // invalidate only schedules onDraw, which reads style and opacity from preferences again.
        for (View preview : previews) preview.invalidate();
    }

    /** One control drawn as the game draws it, with the saved style and opacity. */
    private final class ControlPreview extends View {
        /**
         * Index of the control to draw; ids below 3 are drawn square.
         */
        private final int id;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        ControlPreview(int id) {
            super(GbaActivity.this);
            this.id = id;
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            // The d-pad, A and B are square; the shoulder and menu buttons are half as tall.
            float tall = id < 3 ? height * 0.9f : height * 0.45f;
            // The box spans the middle 90% of the width and is centred vertically; for example, a
            // 176 px view gives a half-height control 79.2 px tall, from y 48.4 to 127.6 and x 8.8
            // to 167.2.
            box.set(width * 0.05f, (height - tall) / 2f, width * 0.95f, (height + tall) / 2f);
            TouchAppearance.drawControl(canvas, paint, id, box,
                TouchAppearance.style(getContext()), TouchAppearance.opacity(getContext()));
        }
    }

    private void applyRefresh() {
        // Passes the foreground state, the saved switch and the current Surface; interpolation
        // follows doubleRateActive, so a switch that is on does not interpolate unless the
        // controller reports double rate as active.
        refreshState = refresh.apply(resumed, options().getBoolean(DOUBLE_SPEED_KEY, false),
            surface.getHolder().getSurface());
        GbaNative.setInterpolationEnabled(refreshState.doubleRateActive);
    }

    /** The engine reports its frame rate and timings in the window title. */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Each title replaces the stats; an open menu does not change, and the new values show the
        // next time it is built.
        stats = PresentationStats.parse(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before applying, so the apply sees the activity as in the foreground.
        resumed = true;
        applyRefresh();
        achievements.onResume();
        updates.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared and applied before super.onPause, so the controller leaves the foreground state
        // as the activity pauses.
        resumed = false;
        applyRefresh();
        achievements.onPause();
        updates.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made in onCreate.
        getSystemService(DisplayManager.class).unregisterDisplayListener(displays);
        achievements.close();
        updates.close();
        mods.close();
        // Dismisses any page still open, so it does not stay attached to the ending activity.
        if (shown != null) shown.dismiss();
        shown = null;
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Back on the game opens the menu instead of leaving the activity; back inside a page goes
        // to that dialog's cancel listener.
        showMenu();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The mods screen sees the result first; it reaches the updates screen only when mods
        // returns false.
        if (!mods.onActivityResult(requestCode, resultCode, data)) {
            updates.onActivityResult(requestCode, resultCode, data);
        }
    }
}
