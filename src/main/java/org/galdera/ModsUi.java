/*
 * Builds the mod settings screens and runs each mod operation on one background thread: listing,
 * enabling or disabling, removing, and importing from a picked document or the bundled example.
 * runTask shows a waiting panel, runs a Task that returns native JSON, parses it into a Result and
 * redraws the catalog on the UI thread. showCatalog, showDetails and confirmRemoval build panels
 * whose actions call runTask again. lastMods, pendingWarning and shownWarning carry state between
 * runs, so the catalog can be redrawn after a failure. The host must route picker results to
 * onActivityResult and call close when done; after that alive() is false and no further panel
 * opens.
 */
package org.galdera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ModsUi {
    /**
     * Request code for the document picker; onActivityResult handles only results carrying this
     * code, so the host activity has to forward its results there.
     */
    static final int PICK_MOD = 4701;
    /**
     * 2 MiB (2 × 1024 × 1024 bytes), the copy limit passed to ModArchiveCopy.copy and the figure
     * quoted in the import card and size error text.
     */
    private static final long MAX_ARCHIVE_BYTES = 2097152L;
    private static final String EXAMPLE_ASSET = "mod-examples/tono-calido.gbamod";

    private final Activity activity;
    private final Translator translator;
    private final Presenter presenter;
    private final Runnable parent;
    /**
     * A single thread runs tasks one at a time in submission order; close calls shutdownNow, which
     * interrupts the running task and rejects later ones.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the worker thread reads it in runTask and importStream while close writes
     * it from another thread.
     */
    private volatile boolean closed;
    /**
     * Last successfully parsed list, written only inside the UI-thread callback; failed tasks
     * redraw the catalog from it instead of showing an empty list.
     */
    private List<Mod> lastMods = Collections.emptyList();
    /**
     * Warning waiting for the next catalog; shownWarning remembers the last one displayed so an
     * identical warning returned again is not queued a second time.
     */
    private String pendingWarning = "";
    private String shownWarning = "";
    /**
     * Current Yoshi color screen, closed before a new one replaces it and when this screen closes.
     */
    private YoshiColorUi yoshiColor;

    /**
     * Takes Spanish, English and Portuguese variants, in that order at every call site here, and
     * returns the text to display.
     */
    interface Translator { String text(String es, String en, String pt); }
    interface Presenter { void open(AlertDialog dialog, Runnable back); }

    ModsUi(Activity activity, Translator translator, Presenter presenter, Runnable parent) {
        this.activity = activity;
        this.translator = translator;
        this.presenter = presenter;
        this.parent = parent;
    }

    private String tr(String es, String en, String pt) { return translator.text(es, en, pt); }
    /**
     * Checked before any dialog is built, so nothing is shown after close or once the activity is
     * finishing or destroyed.
     */
    private boolean alive() { return !closed && !activity.isFinishing() && !activity.isDestroyed(); }
    private SettingsPanel panel(String title, String subtitle) {
        return new SettingsPanel(activity, title, subtitle, tr("Volver", "Back", "Voltar"));
    }
    /**
     * Returns the dialog so runTask can later check whether its waiting panel is still on screen.
     */
    private AlertDialog open(SettingsPanel panel, Runnable back) {
        AlertDialog dialog = panel.dialog(back);
        presenter.open(dialog, back);
        return dialog;
    }

    /**
     * A null success notice means a plain listing redraws the catalog without any message.
     */
    void show() {
        runTask(tr("Cargando mods…", "Loading mods…", "Carregando mods…"),
                GbaNative::listMods, null);
    }

    private interface Task { String run() throws Exception; }

    private static final class Mod {
        final String id, name, version, author, description, status;
        final boolean enabled, compatible;
        Mod(String id, String name, String version, String author, String description,
                boolean enabled, boolean compatible, String status) {
            this.id = id; this.name = name; this.version = version; this.author = author;
            this.description = description; this.enabled = enabled; this.compatible = compatible;
            this.status = status;
        }
    }

    /**
     * Parsed native reply: error and warning are empty strings when absent, and mods is an
     * unmodifiable list.
     */
    private static final class Result {
        final boolean ok;
        final String error, warning;
        final List<Mod> mods;
        Result(boolean ok, String error, String warning, List<Mod> mods) {
            this.ok = ok; this.error = error; this.warning = warning; this.mods = mods;
        }
    }

    private void runTask(String progress, Task task, String success) {
        if (!alive()) return;
        SettingsPanel wait = panel("Mods", progress);
        wait.paragraph(tr("Puedes volver a Ajustes mientras termina la operación.",
                "You can return to Settings while the operation finishes.",
                "Você pode voltar às configurações enquanto a operação termina."));
        // The waiting panel's back action is the parent, so the user can leave while the task
        // runs; the result still updates state but opens nothing.
        AlertDialog pending = open(wait, parent);
        try {
            worker.execute(() -> {
                Result result = null;
                String error = null;
                try {
                    // Skips work once closed or interrupted by shutdownNow; returning here posts
                    // no UI callback at all.
                    if (closed || Thread.currentThread().isInterrupted()) return;
                    // Failures map to kinds: TooLargeException to "size", SecurityException to
                    // "permission", UnsatisfiedLinkError (an Error, so caught separately) to
                    // "native", and any other exception, including a JSONException from parse, to
                    // "read".
                    result = parse(task.run());
                } catch (ModArchiveCopy.TooLargeException e) { error = "size";
                } catch (SecurityException e) { error = "permission";
                } catch (UnsatisfiedLinkError e) { error = "native";
                } catch (Exception e) { error = "read"; }
                // Effectively final copies so the UI-thread lambda can capture them.
                Result finished = result;
                String failure = error;
                activity.runOnUiThread(() -> {
                    if (!alive()) return;
                    // State is updated even when the waiting panel was dismissed, so the next
                    // catalog reflects this result.
                    if (finished != null) {
                        lastMods = finished.mods;
                        if (!finished.warning.isEmpty() && !finished.warning.equals(shownWarning))
                            pendingWarning = finished.warning;
                    }
                    // If the user has left the waiting panel, the catalog is not pushed over
                    // whatever they opened next.
                    if (!pending.isShowing()) return;
                    // Three outcomes: an exception shows the message for its kind; ok=false shows
                    // the native error text, or the generic message when it is empty; ok=true
                    // shows the success text as a plain paragraph.
                    if (finished == null) showCatalog(lastMods, failureMessage(failure), false);
                    else if (!finished.ok) showCatalog(lastMods,
                            finished.error.isEmpty() ? failureMessage("read") : finished.error, false);
                    else showCatalog(lastMods, success, true);
                });
            });
        } catch (RejectedExecutionException shutdown) {
            // execute is rejected after close has shut the executor down; the generic failure is
            // shown only if the screen is still alive.
            if (alive()) showCatalog(lastMods, failureMessage("read"), false);
        }
    }

    /**
     * Unknown kinds, including "read", fall through to the generic message.
     */
    private String failureMessage(String kind) {
        if ("size".equals(kind)) {
            return tr("El archivo supera el límite de 2 MiB. Elige un paquete .gbamod más pequeño.",
                "The file exceeds the 2 MiB limit. Choose a smaller .gbamod package.",
                "O arquivo ultrapassa o limite de 2 MiB. Escolha um pacote .gbamod menor.");
        }
        if ("permission".equals(kind)) {
            return tr("No se pudo abrir el archivo elegido. Vuelve a seleccionarlo y permite su lectura.",
                "The selected file could not be opened. Select it again and allow read access.",
                "Não foi possível abrir o arquivo escolhido. Selecione-o novamente e permita a leitura.");
        }
        if ("native".equals(kind)) {
            return tr("Espera a que aparezca el juego y vuelve a abrir Mods.",
                "Wait for the game to appear, then open Mods again.",
                "Espere o jogo aparecer e abra Mods novamente.");
        }
        return tr("No se pudo completar la operación. Comprueba el archivo y vuelve a intentarlo.",
            "The operation could not be completed. Check the file and try again.",
            "Não foi possível concluir a operação. Confira o arquivo e tente novamente.");
    }

    private void showCatalog(List<Mod> mods, String notice, boolean success) {
        if (!alive()) return;
        SettingsPanel page = panel("Mods", tr("Personaliza a Yoshi y los colores de la imagen.",
                "Customize Yoshi and the colors of the image.",
                "Personalize o Yoshi e as cores da imagem."));
        if (notice != null && !notice.isEmpty()) {
            // success selects a plain paragraph; otherwise the text goes into a "could not
            // complete" notice.
            if (success) page.paragraph(notice);
            else page.notice(tr("No se pudo completar", "Could not complete", "Não foi possível concluir"), notice);
        }
        // A queued warning is displayed once and then moved to shownWarning, so redraws from other
        // screens do not repeat it.
        if (!pendingWarning.isEmpty()) {
            page.notice(tr("Aviso de compatibilidad", "Compatibility notice", "Aviso de compatibilidade"), pendingWarning);
            shownWarning = pendingWarning;
            pendingWarning = "";
        }
        page.section(tr("Incorporado", "Built-in", "Integrado"));
        // Reads the stored Yoshi selection only to label the card: the HEX code when enabled,
        // "original color" otherwise.
        YoshiColorModel.Selection stored = YoshiColorUi.read(activity);
        page.card(5, tr("Color de Yoshi", "Yoshi color", "Cor do Yoshi"),
            (stored.enabled
                    ? tr("Activo · ", "Active · ", "Ativo · ") + YoshiColorModel.hex(stored.rgb)
                    : tr("Color original", "Original color", "Cor original"))
                + tr(" · Paleta ampliada, RGB y códigos HEX", " · Expanded palette, RGB and HEX codes",
                    " · Paleta ampliada, RGB e códigos HEX"),
            this::showYoshiColor);

        page.section(tr("Perfiles de toda la imagen", "Whole-image profiles",
                "Perfis de toda a imagem"));
        page.card(5, tr("Importar mod", "Import mod", "Importar mod"),
            tr("Elegir un archivo .gbamod · máximo 2 MiB", "Choose a .gbamod file · up to 2 MiB",
                "Escolher um arquivo .gbamod · até 2 MiB"), this::pickDocument);
        page.card(5, tr("Instalar ejemplo", "Install example", "Instalar exemplo"),
            tr("Tono cálido · se añade desactivado para que puedas probarlo.",
                "Warm tone · added disabled so you can try it when ready.",
                "Tom quente · adicionado desativado para você experimentar."), this::installExample);

        page.section(tr("Instalados", "Installed", "Instalados") + " · " + mods.size());
        if (mods.isEmpty()) page.paragraph(tr(
            "Todavía no hay mods instalados. Importa un paquete o instala el ejemplo.",
            "No mods are installed yet. Import a package or install the example.",
            "Ainda não há mods instalados. Importe um pacote ou instale o exemplo."));
        // An incompatible mod shows "Incompatible" whatever its enabled flag; the author is
        // appended only when it is not empty.
        for (Mod mod : mods) {
            page.card(5, mod.name,
                (!mod.compatible ? tr("No compatible", "Incompatible", "Incompatível")
                    : (mod.enabled ? tr("Activo", "Active", "Ativo")
                                   : tr("Desactivado", "Disabled", "Desativado")))
                + " · " + mod.version + (mod.author.isEmpty() ? "" : " · " + mod.author),
                    () -> showDetails(mod));
        }

        page.section(tr("Compatibilidad", "Compatibility", "Compatibilidade"));
        page.paragraph(tr(
 "Color de Yoshi viene incorporado y no necesita importar un archivo. Los paquetes .gbamod admiten perfiles de toda la imagen para SMA3. Los parches de ROM y los mods de otros juegos no son compatibles.",
 "Yoshi color is built in and needs no imported file. The .gbamod packages support whole-image profiles for SMA3. ROM patches and mods for other games are not compatible.",
 "Cor do Yoshi vem integrado e não precisa importar um arquivo. Os pacotes .gbamod aceitam perfis de toda a imagem para SMA3. Patches de ROM e mods de outros jogos não são compatíveis."));
        page.paragraph(tr(
 "Solo se usa un perfil de imagen a la vez. Activar otro sustituye al anterior. Color de Yoshi se puede usar junto con ese perfil; se configura y desactiva por separado. Los cambios se aplican sin reiniciar y quedan guardados.",
 "One image profile is used at a time. Enabling another replaces the previous one. Yoshi color can be used alongside that profile; configure or disable it separately. Changes apply without restarting and are saved.",
 "Um perfil de imagem é usado por vez. Ativar outro substitui o anterior. Cor do Yoshi pode ser usado junto com esse perfil; configure ou desative separadamente. As mudanças são aplicadas sem reiniciar e ficam salvas."));
        open(page, parent);
    }

    /**
     * Both callbacks return to the catalog; the second passes the Yoshi screen's message as a
     * success notice.
     */
    private void showYoshiColor() {
        if (!alive()) return;
        if (yoshiColor != null) yoshiColor.close();
        yoshiColor = new YoshiColorUi(activity, translator, presenter,
                () -> showCatalog(lastMods, null, true),
                message -> showCatalog(lastMods, message, true));
        yoshiColor.show();
    }

    /**
     * Incompatible mods get a notice instead of the toggle, using the native status text or a
     * default message when status is empty.
     */
    private void showDetails(Mod mod) {
        if (!alive()) return;
        SettingsPanel page = panel(mod.name, tr("Versión ", "Version ", "Versão ") + mod.version
                + (mod.author.isEmpty() ? "" : " · " + mod.author));
        if (!mod.description.isEmpty()) page.paragraph(mod.description);
        if (!mod.compatible) {
            page.notice(tr("Mod no compatible", "Incompatible mod", "Mod incompatível"),
                mod.status.isEmpty()
                ? tr("Este perfil no puede activarse. Puedes eliminarlo e importar un paquete compatible.",
                "This profile cannot be enabled. You can remove it and import a compatible package.",
                "Este perfil não pode ser ativado. Você pode removê-lo e importar um pacote compatível.")
                : mod.status);
        } else {
            // Each toggle change runs setModEnabled through runTask, whose returned list replaces
            // lastMods and redraws the catalog with the matching success text.
            page.toggle(tr("Activar mod", "Enable mod", "Ativar mod"),
                tr("Se aplica al momento. Solo puede haber un perfil de color activo.",
                "Applies immediately. Only one color profile can be active.",
                "Aplicado imediatamente. Apenas um perfil de cor pode ficar ativo."), mod.enabled,
                enabled -> runTask(enabled
                    ? tr("Activando mod…", "Enabling mod…", "Ativando mod…")
                    : tr("Desactivando mod…", "Disabling mod…", "Desativando mod…"),
                    () -> GbaNative.setModEnabled(mod.id, enabled),
                    enabled ? tr("Mod activado.", "Mod enabled.", "Mod ativado.")
                            : tr("Mod desactivado.", "Mod disabled.", "Mod desativado.")));
        }
        page.section(tr("Administrar", "Manage", "Gerenciar"));
        page.card(5, tr("Eliminar mod", "Remove mod", "Excluir mod"),
            tr("Quita este paquete de la aplicación.", "Remove this package from the app.",
            "Remove este pacote do aplicativo."), () -> confirmRemoval(mod));
        open(page, () -> showCatalog(lastMods, null, true));
    }

    /**
     * Cancel returns to this mod's details; confirming runs removeMod through runTask, which ends
     * on the catalog.
     */
    private void confirmRemoval(Mod mod) {
        SettingsPanel confirm = new SettingsPanel(activity, tr("Eliminar mod", "Remove mod", "Excluir mod"),
                "«" + mod.name + "»", tr("Cancelar", "Cancel", "Cancelar"));
        confirm.paragraph(tr(
 "Este perfil se desactivará y se quitará de la aplicación. Puedes volver a importarlo cuando quieras.",
 "This profile will be disabled and removed from the app. You can import it again whenever you want.",
 "Este perfil será desativado e removido do aplicativo. Você poderá importá-lo novamente quando quiser."));
        confirm.card(5, tr("Eliminar este mod", "Remove this mod", "Excluir este mod"), mod.name,
            () -> runTask(tr("Eliminando mod…", "Removing mod…", "Excluindo mod…"),
                () -> GbaNative.removeMod(mod.id), tr("Mod eliminado.", "Mod removed.", "Mod excluído.")));
        open(confirm, () -> showDetails(mod));
    }

    private void pickDocument() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered, so the picker does not limit the choice to .gbamod files.
        intent.setType("*/*");
        try {
            activity.startActivityForResult(intent, PICK_MOD);
        } catch (ActivityNotFoundException e) {
            showCatalog(lastMods, tr("No hay un selector de archivos disponible.",
                "No file picker is available.", "Não há um seletor de arquivos disponível."), false);
        }
    }

    /**
     * Returns true for every PICK_MOD result, even when the screen is no longer alive, so the host
     * treats it as handled; a cancelled pick or missing URI just reloads the list.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_MOD) return false;
        if (!alive()) return true;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            show();
            return true;
        }
        Uri uri = data.getData();
        runTask(tr("Importando mod…", "Importing mod…", "Importando mod…"), () -> {
            // The stream is opened on the worker thread inside the Task; a SecurityException here
            // becomes the "permission" message.
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                // A provider returning no stream becomes an IOException, which runTask reports
                // with the generic message.
                if (in == null) throw new IOException("Document provider returned no stream");
                return importStream(in);
            }
        }, tr("Mod importado y desactivado. Toca su nombre para activarlo.",
            "Mod imported and disabled. Tap its name to enable it.",
            "Mod importado e desativado. Toque no nome para ativá-lo."));
        return true;
    }

    private void installExample() {
        runTask(tr("Instalando ejemplo…", "Installing example…", "Instalando exemplo…"), () -> {
            try (InputStream in = activity.getAssets().open(EXAMPLE_ASSET)) {
                return importStream(in);
            }
        }, tr("Ejemplo instalado y desactivado. Toca su nombre para probarlo.",
            "Example installed and disabled. Tap its name to try it.",
            "Exemplo instalado e desativado. Toque no nome para experimentar."));
    }

    /**
     * Copies the archive into a temp file in the cache directory, stopping with TooLargeException
     * past MAX_ARCHIVE_BYTES, then hands its path to the native importer and returns the JSON
     * reply.
     */
    private String importStream(InputStream input) throws IOException {
        File temporary = File.createTempFile("sma3-mod-", ".gbamod", activity.getCacheDir());
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                ModArchiveCopy.copy(input, output, MAX_ARCHIVE_BYTES);
            }
            // Checked between the copy and the native call so a closed screen does not import; the
            // resulting "read" failure is never shown because alive() is false.
            if (closed || Thread.currentThread().isInterrupted()) {
                throw new IOException("Import cancelled");
            }
            return GbaNative.importMod(temporary.getAbsolutePath());
        } finally {
            // The temp file is removed in every case, or left for deletion at VM exit if an
            // immediate delete fails.
            if (!temporary.delete()) temporary.deleteOnExit();
        }
    }

    /**
     * Rejects a null reply or one longer than 1,048,576 chars and any list of more than 1024 mods;
     * ok, mods and each mod's id, name, version and enabled are required, and compatible defaults
     * to true.
     */
    private static Result parse(String json) throws JSONException {
        if (json == null || json.length() > 1048576) throw new JSONException("Invalid mod response");
        JSONObject root = new JSONObject(json);
        boolean ok = root.getBoolean("ok");
        String error = bounded(root.optString("error", ""), 2048);
        String warning = bounded(root.optString("warning", ""), 2048);
        JSONArray array = root.getJSONArray("mods");
        if (array.length() > 1024) throw new JSONException("Too many mods");
        List<Mod> mods = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String id = item.getString("id");
            // The id must hold 1 to 128 chars and is never truncated, because it is passed back
            // unchanged to setModEnabled and removeMod.
            if (id.isEmpty() || id.length() > 128) throw new JSONException("Invalid mod ID");
            mods.add(new Mod(id,
                bounded(item.getString("name"), 160),
                bounded(item.getString("version"), 80),
                bounded(item.optString("author", ""), 160),
                bounded(item.optString("description", ""), 4096),
                item.getBoolean("enabled"), item.optBoolean("compatible", true),
                bounded(item.optString("status", ""), 2048)));
        }
        return new Result(ok, error, warning, Collections.unmodifiableList(mods));
    }

    /**
     * Keeps at most max chars plus "…", backing off one char so a surrogate pair is not split:
     * with max 160 and a high surrogate at index 159, 159 chars are kept.
     */
    private static String bounded(String value, int max) {
        if (value.length() <= max) return value;
        int end = max;
        if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) end--;
        return value.substring(0, end) + "…";
    }

    /**
     * closed is set first so in-flight tasks and pending UI callbacks stop, then shutdownNow
     * interrupts the worker.
     */
    void close() {
        closed = true;
        if (yoshiColor != null) yoshiColor.close();
        worker.shutdownNow();
    }
}
