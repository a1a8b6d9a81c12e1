/*
 * Builds and refreshes a local achievements dialog: a summary with an overall progress bar, a card
 * for the "Yo shi pude" run challenge, three filter tabs, one card per achievement definition, and
 * a switch for unlock animations. While the host activity is resumed, a main-looper handler
 * samples the store about once a second. Each sample reads the native challenge status and
 * achievement snapshot through the store and refreshes the dialog. New unlocks go to the banner
 * only if no pause, resume or switch toggle happened since the sample began. The host must forward
 * onResume, onPause and close.
 */
package org.galdera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lives on the main thread: the handler uses the main looper, and view fields are written only
 * from show, update and its helpers. The view fields stay null until show runs. update is guarded
 * by the shown dialog.
 */
final class AchievementsUi {
    /**
     * Delay between the tick's self-reposts while the activity is resumed.
     */
    private static final long POLL_MILLIS = 1_000L;

    /**
     * Picks one of three language variants. Callers always pass Spanish, English and Portuguese in
     * that order.
     */
    interface Translator { String text(String es, String en, String pt); }
    /**
     * Receives the built dialog plus the runnable to run on cancel; show passes the parent
     * runnable for both the dialog and cancel.
     */
    interface Presenter { void open(AlertDialog dialog, Runnable cancel); }

    private final Activity activity;
    private final Translator translator;
    private final Presenter presenter;
    private final Runnable parent;
    private final AchievementsStore store;
    private final AchievementsStore.NativeSnapshot source;
    private final AchievementsStore.NativeSnapshot challengeSource;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set while a store poll started by sample is outstanding, so a tick that fires before the
     * poll calls back skips instead of starting a second poll.
     */
    private final AtomicBoolean sampling = new AtomicBoolean();
    private TextView summary;
    private TextView problem;
    private TextView challenge;
    private LinearLayout records;
    private ProgressBar total;
    private Switch notifications;
    private final Button[] filters = new Button[3];
    private AlertDialog shown;
    /**
     * State and filter that the records list was last built from; update compares against them so
     * it can skip rebuilding the cards.
     */
    private AchievementsModel.State rendered;
    /**
     * Last challenge status that passed validatedStatus, or null when the read failed or was out
     * of range; index 1 is the attempt phase, 2 the file slot, 3 the completed level count.
     */
    private long[] challengeStatus;
    /**
     * Starts at -1, which no real filter equals, so the first update after show always rebuilds
     * the records.
     */
    private int renderedFilter = -1;
    /**
     * 0 shows all, 1 only unlocked, 2 only pending achievements.
     */
    private int filter;
    private boolean resumed;
    /**
     * True only while update writes the switch from stored state, so the change listener can tell
     * that write apart from a user toggle.
     */
    private boolean binding;
    private boolean closed;
    /**
     * Increased on every resume, pause and switch toggle. sample captures it at start and enqueues
     * banners only if it is unchanged when the result arrives. For example, a sample starts at
     * epoch 3, then the user toggles the switch to make it 4, so the late result shows no banner.
     */
    private long foregroundEpoch;
    private final AchievementBanner banner;
    /**
     * Self-rescheduling poll: each run samples and reposts itself, and the chain stops at the
     * first run after a pause or close.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (alive() && resumed) {
                sample();
                handler.postDelayed(this, POLL_MILLIS);
            }
        }
    };

    /**
     * Default wiring uses the shared store and the two native readers from GbaNative.
     */
    AchievementsUi(Activity activity, Translator translator, Presenter presenter,
            Runnable parent) {
        this(activity, translator, presenter, parent, AchievementsStore.get(activity),
            GbaNative::getLocalAchievements, GbaNative::getYoShiPudeStatus);
    }

    /**
     * Without a challenge reader, a fixed {1, 0, 0, 0} status is used. It passes validation with
     * phase 0, so the card reads "No active attempt".
     */
    AchievementsUi(Activity activity, Translator translator, Presenter presenter,
            Runnable parent, AchievementsStore store,
            AchievementsStore.NativeSnapshot source) {
        this(activity, translator, presenter, parent, store, source,
                () -> new long[] {1, 0, 0, 0});
    }

    AchievementsUi(Activity activity, Translator translator, Presenter presenter,
            Runnable parent, AchievementsStore store,
            AchievementsStore.NativeSnapshot source,
            AchievementsStore.NativeSnapshot challengeSource) {
        this.activity = activity;
        this.translator = translator;
        this.presenter = presenter;
        this.parent = parent;
        this.store = store;
        this.source = source;
        this.challengeSource = challengeSource;
        // The banner gets the same translator through a method reference, so it shows text in the
        // same language as the dialog.
        banner = new AchievementBanner(activity, translator::text);
    }

    private String tr(String es, String en, String pt) { return translator.text(es, en, pt); }
    private String tr(String[] value) { return tr(value[0], value[1], value[2]); }
    /**
     * A closed, finishing or destroyed activity counts as dead. Every callback that touches views
     * checks this first.
     */
    private boolean alive() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }
    /**
     * Converts density-independent pixels to rounded pixels; at density 2.75, dp(8) is 22.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Line for a menu entry, built from the store's latest result without polling the native
     * source.
     */
    String summary() {
        return store.latest().state.unlocked() + " / "
            + AchievementsModel.DEFINITIONS.length
            + tr(" desbloqueados · guardados en este dispositivo",
                " unlocked · saved on this device",
                " desbloqueados · salvos neste dispositivo");
    }

    /**
     * Ignored if already resumed or dead, so repeated resumes never start a second tick chain.
     */
    void onResume() {
        if (!alive() || resumed) return;
        resumed = true;
        foregroundEpoch += 1;
        banner.resume();
        // Clearing pending ticks before posting keeps exactly one chain alive, and the immediate
        // post samples without waiting a full second.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Bumping the epoch here drops banners from any sample still in flight.
     */
    void onPause() {
        if (!resumed) return;
        resumed = false;
        foregroundEpoch += 1;
        handler.removeCallbacks(tick);
        banner.pause();
        // One last poll of the native source with no callback, since the views may not be
        // refreshed after pausing.
        store.poll(source, null);
    }

    /**
     * Runs the pause path first, so the tick and the banner stop the same way as on a normal
     * pause, and only then marks the object closed.
     */
    void close() {
        if (closed) return;
        onPause();
        closed = true;
        handler.removeCallbacks(tick);
        banner.close();
        // With shown cleared, update returns at once for any store callback that arrives later.
        shown = null;
        rendered = null;
    }

    private void sample() {
        // Skips if dead or if a previous poll has not yet called back; compareAndSet both checks
        // and claims the flag in one step.
        if (!alive() || !sampling.compareAndSet(false, true)) return;
        long epoch = foregroundEpoch;
        // One-element holder, since the lambda cannot assign a local; the supplier fills it before
        // the callback reads it.
        long[][] status = new long[1][];
        store.poll(() -> {
            // A missing native method or a runtime failure only blanks the challenge status.
            // source.read still runs, so the achievement snapshot is unaffected.
            try { status[0] = validatedStatus(challengeSource.read()); }
            catch (UnsatisfiedLinkError | RuntimeException ignored) { status[0] = null; }
            return source.read();
        }, result -> {
            // Released before the alive check, so a closed UI does not leave the flag stuck.
            sampling.set(false);
            if (!alive()) return;
            challengeStatus = status[0];
            update(result);
            // Turning the banner off whenever stored state has notifications disabled keeps it
            // consistent even when the switch is changed elsewhere.
            if (!result.state.notifications) banner.enabled(false);
            // Banners are shown only if the sample started in the current foreground period with
            // no toggle since then, and the store reports at least one new unlock.
            if (resumed && epoch == foregroundEpoch && result.state.notifications
                    && result.newUnlocks != 0) {
                banner.enabled(true);
                banner.enqueue(result.newUnlocks);
            }
        });
    }

    /**
     * Rebuilds every view from scratch on each call, replacing the view fields, then presents the
     * dialog, paints it from the cached result and starts a fresh sample.
     */
    void show() {
        if (!alive()) return;
        SettingsPanel panel = new SettingsPanel(activity,
            tr("Logros locales", "Local achievements", "Conquistas locais"), null,
            tr("Volver", "Back", "Voltar"));
        // Overview changes between stacked and side-by-side layouts as it is measured. It expects
        // exactly the summary and the progress bar as children, in that order.
        LinearLayout overview = new Overview();
        overview.setPadding(dp(16), dp(14), dp(16), dp(14));
        overview.setBackground(shape(0xFF263D29, 0xFF46613D, 16));
        summary = text("", 21, 0xFFF2F7EF);
        summary.setTypeface(Typeface.DEFAULT_BOLD);
        summary.setAccessibilityHeading(true);
        overview.addView(summary);
        // The bar's maximum equals the number of definitions, so its progress is the unlocked
        // count.
        total = progress(AchievementsModel.DEFINITIONS.length);
        LinearLayout.LayoutParams track = new LinearLayout.LayoutParams(MATCH_PARENT, dp(8));
        track.setMargins(0, dp(12), 0, dp(2));
        overview.addView(total, track);
        panel.content(overview);

        LinearLayout challengeCard = column();
        challengeCard.setPadding(dp(12), dp(10), dp(12), dp(10));
        challengeCard.setBackground(shape(0xFF1D2C25, 0xFF35483C, 14));
        TextView challengeHeading = text(
            tr("Yo shi pude · Reto de partida",
                "Yo shi pude · Run challenge",
                "Yo shi pude · Desafio da partida"), 12, 0xFFA5E775);
        challengeHeading.setTypeface(Typeface.DEFAULT_BOLD);
        challengeHeading.setAccessibilityHeading(true);
        challengeCard.addView(challengeHeading);
        challenge = text("", 14, 0xFFF2F7EF);
        // Tag gives tests and lookups a fixed handle on the status line.
        challenge.setTag("yo-shi-pude-status");
        challenge.setPadding(0, dp(4), 0, 0);
        // Polite live region so screen readers announce phase changes without interrupting.
        challenge.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        challengeCard.addView(challenge);
        panel.content(challengeCard);

        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBaselineAligned(false);
        String[] names = {tr("Todos", "All", "Todas"),
            tr("Logrados", "Unlocked", "Obtidas"),
            tr("Pendientes", "Pending", "Pendentes")};
        for (int i = 0; i < filters.length; i++) {
            // Copy of the loop index, since the click lambda needs an effectively final value.
            int selected = i;
            Button button = new Button(activity);
            filters[i] = button;
            button.setTag("achievement-filter-" + i);
            button.setText(names[i]);
            button.setAllCaps(false);
            button.setTextSize(12);
            button.setMinHeight(dp(48));
            button.setMinimumWidth(0);
            button.setMinWidth(0);
            button.setPadding(dp(4), dp(8), dp(4), dp(8));
            // A tap only changes the filter and re-renders from the cached result; it does not
            // poll.
            button.setOnClickListener(view -> {
                filter = selected;
                update(store.latest());
            });
            LinearLayout.LayoutParams size =
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            if (i != 0) size.setMargins(dp(6), 0, 0, 0);
            tabs.addView(button, size);
        }
        panel.content(tabs);

        problem = text("", 13, 0xFFFFD48A);
        problem.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.content(problem);
        records = column();
        panel.content(records);

        panel.section(tr("Reglas del reto", "Challenge rules",
            "Regras do desafio"));
        panel.paragraph(tr(
            "Empieza una partida nueva y completa los 48 niveles principales hasta derrotar a Bebé Bowser. Si un golpe o enemigo separa a Bebé Mario de Yoshi, el intento termina aunque lo recuperes. Los relevos y las transformaciones normales no cuentan como pérdida. Puedes continuar con el guardado automático verificado del port; cargar un estado manual o una partida antigua no sirve para este reto.",
            "Start a new game and complete all 48 main levels through Baby Bowser's defeat. If a hit or enemy separates Baby Mario from Yoshi, the attempt ends even if you rescue him. Normal handoffs and transformations do not count as a loss. You can continue using the port's verified automatic save; manual states or old saves cannot qualify for this challenge.",
            "Comece um jogo novo e conclua as 48 fases principais até derrotar Baby Bowser. Se um golpe ou inimigo separar Baby Mario de Yoshi, a tentativa termina mesmo se você o resgatar. As trocas de Yoshi e transformações normais não contam como perda. Você pode continuar pelo salvamento automático verificado do port; estados manuais ou partidas antigas não valem para este desafio."));
        panel.section(tr("Preferencias", "Preferences", "Preferências"));
        notifications = new Switch(activity);
        notifications.setText(tr("Animación al desbloquear",
            "Unlock animation", "Animação ao desbloquear"));
        notifications.setTextColor(0xFFF2F7EF);
        notifications.setTextSize(16);
        notifications.setMinHeight(dp(56));
        notifications.setSwitchPadding(dp(14));
        notifications.setPadding(dp(14), dp(10), dp(14), dp(10));
        notifications.setBackground(shape(0xFF1D2C25, 0xFF35483C, 14));
        notifications.setThumbTintList(new ColorStateList(new int[][] {
            new int[] {android.R.attr.state_checked}, new int[0]
        }, new int[] {0xFFA5E775, 0xFFB5C8BA}));
        notifications.setTrackTintList(ColorStateList.valueOf(0xFF4A5C50));
        // User toggles bump the epoch so a sample already in flight cannot show a banner. The
        // banner changes right away, and the store persists the choice and reports back through
        // update.
        notifications.setOnCheckedChangeListener((view, enabled) -> {
            if (binding) return;
            foregroundEpoch += 1;
            banner.enabled(enabled);
            store.notifications(enabled, result -> {
                if (alive()) update(result);
            });
        });
        panel.content(notifications);
        panel.paragraph(tr(
            "Los logros se guardan en este dispositivo y no requieren cuenta ni conexión. Al ampliar el catálogo se reconocen los retos ya cumplidos según tu registro local. Esos retos muestran cuándo se reconocieron. Cargar una partida avanzada no importa sus récords.",
            "Achievements are saved on this device and need no account or connection. The expanded catalog recognizes goals already supported by your local record. Those goals show when they were recognized. Loading an advanced game save does not import its records.",
            "As conquistas são salvas neste dispositivo e não exigem conta nem conexão. A ampliação reconhece objetivos já comprovados pelo seu registro local. Esses objetivos mostram quando foram reconhecidos. Carregar uma partida avançada não importa seus recordes."));
        // The records container is new, so the cached render markers are reset to force the cards
        // to be rebuilt.
        rendered = null; renderedFilter = -1;
        shown = panel.dialog(parent);
        // The parent runnable is passed as the cancel action, matching panel.dialog(parent).
        presenter.open(shown, parent);
        update(store.latest());
        // Samples at once so the dialog does not wait for the next tick.
        sample();
    }

    /**
     * Cheap parts (challenge, summary, problem line, switch, tab styles) refresh on every call.
     * The achievement cards are rebuilt only when the state or the filter changed.
     */
    private void update(AchievementsStore.Result result) {
        // Covers calls before show, after close and after the dialog is dismissed.
        if (shown == null || !shown.isShowing()) return;
        AchievementsModel.State state = result.state;
        updateChallenge(state);
        summary.setText(state.unlocked() + " / " + AchievementsModel.DEFINITIONS.length
            + tr(" desbloqueados", " unlocked", " desbloqueadas"));
        total.setProgress(state.unlocked());
        // An empty message means no problem, and the line below hides the view in that case.
        String message = "";
        if (result.problem == AchievementsStore.Problem.LOADING) {
            message = tr("Cargando logros…", "Loading achievements…",
                "Carregando conquistas…");
        } else if (result.problem == AchievementsStore.Problem.READ) {
            message = tr("No se pudo leer el progreso local. Se conserva el archivo y se reintentará.",
                "Local progress could not be read. The file is preserved and will be retried.",
                "Não foi possível ler o progresso local. O arquivo foi preservado e haverá nova tentativa.");
        } else if (result.problem == AchievementsStore.Problem.WRITE) {
            message = tr("Hay progreso pendiente de guardar. Se reintentará automáticamente.",
                "Some progress is waiting to be saved. Saving will retry automatically.",
                "Há progresso aguardando para ser salvo. Uma nova tentativa será feita automaticamente.");
        } else if (result.problem == AchievementsStore.Problem.NATIVE) {
            message = tr("El registro comenzará cuando el juego esté listo. Tus logros guardados siguen disponibles.",
                "Tracking starts when the game is ready. Your saved achievements remain available.",
                "O registro começará quando o jogo estiver pronto. Suas conquistas salvas continuam disponíveis.");
        }
        problem.setText(message);
        problem.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        // setChecked fires the change listener, and the flag makes that listener return without
        // touching the store or the epoch.
        binding = true;
        notifications.setChecked(state.notifications);
        // The switch is locked while loading or after a read failure, when the stored preference
        // is not known.
        notifications.setEnabled(result.problem != AchievementsStore.Problem.LOADING
            && result.problem != AchievementsStore.Problem.READ);
        binding = false;
        for (int i = 0; i < filters.length; i++) {
            filters[i].setSelected(i == filter);
            filters[i].setTextColor(i == filter ? 0xFF111B18 : 0xFFF2F7EF);
            // A new drawable for each tab on every call, because the fill depends on which tab is
            // selected.
            filters[i].setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22A5E775),
                shape(i == filter ? 0xFFA5E775 : 0xFF1D2C25, 0xFF35483C, 12),
                null));
        }
        // With an equal state and an unchanged filter, the card list is left as it is, which keeps
        // scroll and focus during the one-second polls.
        if (state.same(rendered) && renderedFilter == filter) return;
        rendered = state;
        renderedFilter = filter;
        records.removeAllViews();
        for (int i = 0; i < AchievementsModel.DEFINITIONS.length; i++) {
            // An unlock time of zero or less means locked.
            boolean unlocked = state.unlockedAt[i] > 0;
            if (filter == 1 && !unlocked) continue;
            if (filter == 2 && unlocked) continue;
            addRecord(i, state);
        }
        // An empty list under filter 1 means nothing is unlocked yet. Under filter 2 it means
        // nothing is pending, so the "completed all" line is shown; filter 0 also falls into that
        // branch.
        if (records.getChildCount() == 0) {
            records.addView(text(filter == 1
                    ? tr("Todavía no hay logros desbloqueados. Tu próxima aventura puede ser la primera.",
                    "No achievements unlocked yet. Your next adventure could be the first.",
                    "Ainda não há conquistas desbloqueadas. Sua próxima aventura pode ser a primeira.")
                    : tr("¡Completaste todos los logros disponibles!",
                    "You completed all available achievements!",
                    "Você completou todas as conquistas disponíveis!"), 15,
                0xFFB5C8BA));
        }
    }

    // Returns a copy of a well-formed challenge status, or null when it is out of range.
    static long[] validatedStatus(long[] status) {
        // Accepted ranges: index 0 exactly 1, phase 0 to 4, slot 0 to 3, completed levels 0 to 48.
        // Anything else, including a wrong length, yields null.
        if (status == null || status.length != 4 || status[0] != 1
                || status[1] < 0 || status[1] > 4 || status[2] < 0
                || status[2] > 3 || status[3] < 0 || status[3] > 48) {
            return null;
        }
        return status.clone();
    }

    /**
     * Does nothing before show has built the challenge view.
     */
    private void updateChallenge(AchievementsModel.State state) {
        if (challenge == null) return;
        // Because && binds tighter than ||, completion shows when either the achievement at index
        // 25 is unlocked or the validated phase is 4.
        if (state.unlockedAt[25] > 0 || challengeStatus != null && challengeStatus[1] == 4) {
            challenge.setText(tr("¡Yo shi pude! Reto completado.",
                "Yo shi pude! Challenge completed.",
                "Yo shi pude! Desafio concluído."));
            return;
        }
        if (challengeStatus == null) {
            challenge.setText(tr("El estado del reto estará disponible cuando el juego esté listo.",
                "Challenge status will be available when the game is ready.",
                "O estado do desafio estará disponível quando o jogo estiver pronto."));
            return;
        }
        // Validated phases here are 0 to 3, since 4 returned above. Phases 1, 2 and 3 have their
        // own text, and the final else handles 0.
        int status = (int) challengeStatus[1];
        // Slot 0 adds nothing; slot 2 appends " · File 2" in English.
        String slot = challengeStatus[2] == 0 ? ""
            : tr(" · Archivo ", " · File ", " · Arquivo ") + challengeStatus[2];
        if (status == 1) {
            challenge.setText(tr("Intento en curso", "Attempt in progress",
                    "Tentativa em andamento") + slot + "\n"
                + challengeStatus[3] + tr(" / 48 niveles principales completados",
                    " / 48 main levels completed",
                    " / 48 fases principais concluídas"));
        } else if (status == 2) {
            challenge.setText(tr("Intento terminado: Bebé Mario se separó de Yoshi.",
                "Attempt ended: Baby Mario was separated from Yoshi.",
                "Tentativa encerrada: Baby Mario se separou de Yoshi.") + slot + "\n"
                + tr("Empieza una partida nueva para volver a intentarlo.",
                    "Start a new game to try again.",
                    "Comece um jogo novo para tentar novamente."));
        } else if (status == 3) {
            challenge.setText(tr("Este intento no se puede verificar.",
                "This attempt cannot be verified.",
                "Esta tentativa não pode ser verificada.") + slot + "\n"
                + tr("Empieza una partida nueva para registrar el recorrido completo.",
                    "Start a new game to track the whole run.",
                    "Comece um jogo novo para registrar o percurso completo."));
        } else {
            challenge.setText(tr("Sin intento activo. Empieza una partida nueva para comenzar.",
                "No active attempt. Start a new game to begin.",
                "Nenhuma tentativa ativa. Comece um jogo novo para iniciar."));
        }
    }

    /**
     * Builds one card and appends it to records. Progress comes from the definition's own progress
     * function and is capped visually by its target.
     */
    private void addRecord(int index, AchievementsModel.State state) {
        AchievementsModel.Definition def = AchievementsModel.DEFINITIONS[index];
        boolean unlocked = state.unlockedAt[index] > 0;
        LinearLayout card = column();
        // Tag based on the definition id, giving tests a fixed handle per card.
        card.setTag("achievement-" + def.id);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(shape(0xFF1D2C25, unlocked ? 0xFF5D7E4B : 0xFF35483C, 16));
        card.setFocusable(true);
        LinearLayout heading = new LinearLayout(activity);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        Badge badge = new Badge(unlocked);
        heading.addView(badge, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView title = text(tr(def.title), 17, 0xFFF2F7EF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams name = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        name.setMargins(dp(10), 0, 0, 0);
        heading.addView(title, name);
        card.addView(heading);
        TextView description = text(tr(def.description), 14, 0xFFB5C8BA);
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        gap.setMargins(0, dp(8), 0, dp(10));
        card.addView(description, gap);
        int value = def.progress(state);
        String status = unlocked
            ? tr("Desbloqueado", "Unlocked", "Desbloqueada")
            : tr("Progreso", "Progress", "Progresso") + ": " + value + " / " + def.target;
        card.addView(text(status, 13, unlocked ? 0xFFA5E775 : 0xFFB5C8BA));
        ProgressBar progress = progress(def.target);
        progress.setProgress(value);
        LinearLayout.LayoutParams track = new LinearLayout.LayoutParams(MATCH_PARENT, dp(6));
        track.setMargins(0, dp(7), 0, 0);
        card.addView(progress, track);
        String date = "";
        if (unlocked) {
            // The date locale follows the translator: tr returns the language code of the active
            // language, so dates are formatted in the same language as the text.
            DateFormat format = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT,
                new Locale(tr("es", "en", "pt")));
            // Bit number index of the mask marks an unlock credited when the catalog expanded
            // rather than earned live, which changes only the date label.
            boolean recognized = (state.recognizedOnUpgrade & (1 << index)) != 0;
            date = (recognized
                ? tr("Reconocido al ampliar los logros: ",
                    "Recognized when achievements expanded: ",
                    "Reconhecida ao ampliar as conquistas: ")
                : tr("Obtenido: ", "Earned: ", "Obtida: "))
                + format.format(new Date(state.unlockedAt[index]));
            TextView when = text(date, 12, 0xFFB5C8BA);
            LinearLayout.LayoutParams dateGap = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            dateGap.setMargins(0, dp(8), 0, 0);
            card.addView(when, dateGap);
        }
        // The whole card is read as one sentence. The date stays empty for locked cards, so the
        // text then ends with the status.
        card.setContentDescription(tr(def.title) + ". " + tr(def.description) + ". "
            + status + ". " + date);
        // Hiding the children keeps screen readers from also reading each line of the focusable
        // card.
        for (int i = 0; i < card.getChildCount(); i++) {
            card.getChildAt(i).setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        margin.setMargins(0, 0, 0, dp(10));
        records.addView(card, margin);
    }

    /**
     * Measured width decides the layout: 480dp or more puts the summary and bar in one row,
     * anything narrower stacks them.
     */
    private final class Overview extends LinearLayout {
        /**
         * Null until the first measure, so the first pass always applies a layout. After that,
         * params change only when the mode flips, to avoid a new layout request on every measure.
         */
        private Boolean wide;

        Overview() {
            super(AchievementsUi.this.activity);
            setOrientation(VERTICAL);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            boolean next = MeasureSpec.getSize(widthSpec) >= dp(480);
            if (wide == null || wide != next) {
                wide = next;
                setOrientation(next ? HORIZONTAL : VERTICAL);
                setGravity(Gravity.CENTER_VERTICAL);
                setPadding(dp(16), dp(next ? 10 : 14), dp(16), dp(next ? 10 : 14));
                // Child params are rebuilt only when both children exist. In the row, the summary
                // and the bar share the width 1.2 to 1, and the bar gets a left margin instead of
                // a top margin.
                if (getChildCount() == 2) {
                    getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(
                        next ? 0 : MATCH_PARENT, WRAP_CONTENT, next ? 1.2f : 0));
                    LinearLayout.LayoutParams track = new LinearLayout.LayoutParams(
                        next ? 0 : MATCH_PARENT, dp(8), next ? 1 : 0);
                    track.setMargins(dp(next ? 16 : 0), dp(next ? 0 : 12), 0,
                        dp(next ? 0 : 2));
                    getChildAt(1).setLayoutParams(track);
                }
            }
            // Runs after any change to the children's params, so this same pass measures with the
            // new layout.
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private TextView text(String value, int spSize, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(spSize);
        view.setTextColor(color);
        // Adds 2dp of extra spacing between lines, with the multiplier kept at 1.
        view.setLineSpacing(dp(2), 1f);
        return view;
    }

    /**
     * Rounded rectangle with a 1dp border; the radius is given in dp and converted.
     */
    private GradientDrawable shape(int fill, int stroke, int radiusDp) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(radiusDp));
        value.setStroke(dp(1), stroke);
        return value;
    }

    private ProgressBar progress(int maximum) {
        ProgressBar value = new ProgressBar(activity, null,
            android.R.attr.progressBarStyleHorizontal);
        value.setMax(maximum);
        value.setProgressTintList(ColorStateList.valueOf(0xFFA5E775));
        value.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF35483C));
        // Bars carry no text, so the cards and the summary speak for them.
        value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return value;
    }

    /**
     * Decorative star badge, hidden from accessibility because the card's description already
     * states whether it is unlocked.
     */
    private final class Badge extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean earned;

        Badge(boolean earned) {
            super(AchievementsUi.this.activity);
            this.earned = earned;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.save();
            // Scales the canvas so drawing can use a fixed 34-unit square whatever the real view
            // size is; the circle at 17 with radius 17 fills it.
            canvas.scale(getWidth() / 34f, getHeight() / 34f);
            paint.setColor(earned ? 0xFF324B2A : 0xFF29382F);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(17, 17, 17, paint);
            Path star = new Path();
            // Ten points alternate between radius 11 and 4.7, starting straight up at -π/2 and
            // stepping 36° (π/5), which traces a five-pointed star.
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2 + i * Math.PI / 5;
                float radius = i % 2 == 0 ? 11 : 4.7f;
                float x = 17 + (float) Math.cos(angle) * radius;
                float y = 17 + (float) Math.sin(angle) * radius;
                if (i == 0) star.moveTo(x, y);
                else star.lineTo(x, y);
            }
            star.close();
            paint.setColor(earned ? 0xFFA5E775 : 0xFF738B79);
            // Earned badges get a filled star; locked ones get only an outline of the same shape.
            paint.setStyle(earned ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f);
            canvas.drawPath(star, paint);
            // Restores the unscaled canvas saved above, so later drawing on the same canvas is not
            // affected by the scale.
            canvas.restore();
        }
    }
}
