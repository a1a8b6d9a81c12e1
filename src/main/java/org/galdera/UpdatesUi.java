/*
 * Builds the in-game updates screen from the shared UpdateManager state and rebuilds it whenever
 * the manager reports a change. The flow runs from download, to verification, to handing the APK
 * to the Android installer. The unknown-sources permission round trip and the asynchronous
 * verification result are parked in fields while the activity is paused, then replayed on resume.
 * They are replayed only if the page that started them is still the one showing. The hosting code
 * drives the class through onResume, onPause, onActivityResult and close.
 */
package org.galdera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

final class UpdatesUi {
    /**
     * Receives the Spanish, English and Portuguese wording of a message and returns the one to
     * display; every user-visible string goes through tr to reach it.
     */
    interface Translator { String text(String es, String en, String pt); }
    /**
     * Shows a built dialog; the runnable is what the back action should run.
     */
    interface Presenter { void open(AlertDialog page, Runnable backHandler); }

    /**
     * Request code passed to startActivityForResult for the unknown-sources settings screen;
     * onActivityResult matches on it and returns false for any other code.
     */
    static final int INSTALL_PERMISSION = 4702;
    private final Activity activity;
    private final Translator translator;
    private final Presenter presenter;
    private final Runnable parent;
    private final UpdateManager manager;
    /**
     * Kept as one field so close removes the same listener instance the constructor registered.
     */
    private final UpdateManager.Listener listener = this::changed;
    /**
     * Dialog currently presented by this class; callbacks compare against it to tell whether they
     * still belong to the visible screen.
     */
    private AlertDialog page;
    private AlertDialog installPage;
    private TextView progressLabel;
    /**
     * Phase the current page was built for; the values "install_check" and "notice" mark pages
     * that state changes and onResume must not rebuild.
     */
    private String shownPhase = "";
    private boolean resumed;
    private boolean closed;
    /**
     * Set when verification finished while paused; finishInstallCheck consumes it together with
     * installFailure, which is null on success.
     */
    private boolean installResultPending;
    private String installFailure;
    /**
     * Set when a permission result arrives without a remembered page; show then adds a notice
     * telling the user to tap Install again.
     */
    private boolean confirmInstallAgain;
    /**
     * Page that launched the permission settings screen, compared on return to make sure the user
     * is still on it.
     */
    private AlertDialog permissionPage;
    private AlertDialog permissionReturnPage;
    /**
     * Deferred action from the permission round trip, one of the PERMISSION_ constants, applied by
     * finishPermissionReturn once resumed.
     */
    private int permissionReturn = PERMISSION_NONE;
    private static final int PERMISSION_NONE = 0;
    private static final int PERMISSION_SHOW = 1;
    private static final int PERMISSION_INSTALL = 2;
    private static final int PERMISSION_DENIED = 3;

    UpdatesUi(Activity activity, Translator translator, Presenter presenter, Runnable parent) {
        this.activity = activity; this.translator = translator; this.presenter = presenter; this.parent = parent;
        manager = UpdateManager.get(activity);
        manager.addListener(listener);
    }
    private String tr(String es, String en, String pt) { return translator.text(es, en, pt); }
    /**
     * False after close or while the activity is finishing or destroyed; every entry point checks
     * it before touching dialogs.
     */
    private boolean alive() { return !closed && !activity.isFinishing() && !activity.isDestroyed(); }

    String summary() {
        UpdateManager.State state = manager.state();
        if (state.asset != null) return tr("Disponible: ", "Available: ", "Disponível: ") + state.asset.version.text;
        return tr("Buscar nuevas versiones en GitHub", "Check GitHub for new versions", "Buscar novas versões no GitHub");
    }
    void onResume() {
        if (!alive()) return;
        resumed = true;
        // Deferred permission and verification results are replayed first, because they may
        // replace the page before the refresh below decides whether to rebuild it.
        finishPermissionReturn();
        if (installResultPending) finishInstallCheck();
        maybeNotify(manager.state());
        manager.maybeCheck();
        // Refreshes a visible page so it reflects state that changed while paused, but leaves
        // verification and notice pages alone.
        if (page != null && page.isShowing() && !shownPhase.equals("install_check") && !shownPhase.equals("notice")) show();
    }
    void onPause() { resumed = false; }
    void close() {
        // After this, alive() is false, so late manager callbacks, activity results and install
        // callbacks all return without acting.
        closed = true; resumed = false; manager.removeListener(listener);
        page = null; installPage = null; permissionPage = null;
        permissionReturnPage = null; progressLabel = null; permissionReturn = PERMISSION_NONE;
    }
    private void maybeNotify(UpdateManager.State state) {
        // A toast is shown only while resumed, with automatic checking on, an asset known and the
        // manager idle; takeNotification returning false suppresses it.
        if (!alive() || !resumed || !manager.automatic() || state.asset == null || state.busy()) return;
        if (!manager.takeNotification(state.asset.id)) return;
        Toast.makeText(activity, tr("Nueva versión ", "New version ", "Nova versão ") + state.asset.version.text + tr(" disponible. Abre Ajustes → Actualizar.", " available. Open Settings → Updates.", " disponível. Abra Configurações → Atualizar."), Toast.LENGTH_LONG).show();
    }
    private void changed(UpdateManager.State state) {
        if (!alive() || !resumed) return;
        maybeNotify(state);
        if (page != null && page.isShowing()) {
            if (!shownPhase.equals("install_check") && !shownPhase.equals("notice")) {
                // While a download keeps reporting progress, only the label text is updated
                // instead of rebuilding the whole dialog on every tick; any other phase change
                // rebuilds.
                if (state.phase.equals("downloading") && shownPhase.equals("downloading") && progressLabel != null) {
                    progressLabel.setText(progress(state));
                } else show();
            }
        }
    }
    private String progress(UpdateManager.State state) {
        long total = state.asset == null ? 0 : state.asset.size;
        // A missing asset or a size of 0 gives 0% rather than dividing by zero; received 2,500,000
        // of 10,000,000 bytes gives 25 and "2.5 / 10.0 MB" with decimal megabytes.
        int percent = total == 0 ? 0 : (int) (state.received * 100 / total);
        return tr("Descargando… ", "Downloading… ", "Baixando… ") + percent + "%\n" +
                String.format(Locale.getDefault(), "%.1f / %.1f MB", state.received / 1_000_000.0, total / 1_000_000.0);
    }
    void show() {
        if (!alive()) return;
        UpdateManager.State state = manager.state();
        SettingsPanel panel = new SettingsPanel(activity, tr("Actualizaciones", "Updates", "Atualizações"),
                tr("Versión instalada: ", "Installed version: ", "Versão instalada: ") + manager.installedName(), tr("Volver", "Back", "Voltar"));
        // The label is cleared so changed never writes to a label from a previous dialog; only the
        // downloading branch sets it again.
        shownPhase = state.phase; progressLabel = null;
        panel.toggle(tr("Buscar automáticamente", "Check automatically", "Buscar automaticamente"),
                tr("Comprueba GitHub al abrir o volver al juego, como máximo cada 6 horas.", "Checks GitHub when opening or returning to the game, at most every 6 hours.", "Verifica o GitHub ao abrir ou voltar ao jogo, no máximo a cada 6 horas."),
                manager.automatic(), manager::automatic);
        if (confirmInstallAgain) panel.notice(tr("Continuar actualización", "Continue update", "Continuar atualização"),
                tr("La pantalla se ha vuelto a crear. Pulsa Instalar actualización para continuar.", "This screen was recreated. Tap Install update to continue.", "A tela foi recriada. Toque em Instalar atualização para continuar."));
        if (state.phase.equals("checking")) panel.paragraph(tr("Buscando nuevas versiones…", "Checking for new versions…", "Buscando novas versões…"));
        else if (state.phase.equals("downloading")) {
            // notice returns the TextView that changed later updates in place.
            progressLabel = panel.notice(tr("Descarga en curso", "Download in progress", "Download em andamento"), "");
            progressLabel.setText(progress(state));
            panel.card(6, tr("Cancelar descarga", "Cancel download", "Cancelar download"), tr("Se eliminará el archivo parcial.", "The partial file will be removed.", "O arquivo parcial será removido."), manager::cancelDownload);
            panel.paragraph(tr("Puedes volver al juego mientras se descarga. Regresa aquí para instalarla.", "You can return to the game while downloading. Come back here to install it.", "Você pode voltar ao jogo durante o download. Volte aqui para instalar."));
        }
        else if (state.phase.equals("verifying")) panel.paragraph(tr("Verificando archivo, versión y firma…", "Verifying file, version and signature…", "Verificando arquivo, versão e assinatura…"));
        else {
            // An empty error string means no error; otherwise error() turns the kind into text.
            if (!state.error.isEmpty()) panel.notice(tr("Aviso", "Notice", "Aviso"), error(state.error));
            if (state.asset != null) {
                panel.section(tr("Nueva versión disponible", "New version available", "Nova versão disponível"));
                panel.paragraph(state.asset.version.text + " · " + String.format(Locale.getDefault(), "%.1f MB", state.asset.size / 1_000_000.0));
            } else if (state.phase.equals("current")) panel.paragraph(tr("No hay un APK compatible más nuevo en Descarga.", "There is no newer compatible APK in Descarga.", "Não há um APK compatível mais recente em Descarga."));
            // The install card depends on the manager having a verified-ready file, independently
            // of whether a newer asset is currently advertised.
            UpdatePolicy.Asset ready = manager.readyAsset();
            if (ready != null) panel.card(6, tr("Instalar actualización", "Install update", "Instalar atualização"),
                    ready.version.text + " · " + tr("Android pedirá confirmar la instalación. Tus datos se conservan al actualizar.", "Android will ask you to confirm installation. Updating preserves your data.", "O Android pedirá confirmação da instalação. A atualização mantém seus dados."),
                    this::requestInstall);
            if (state.asset != null) panel.card(6, tr("Descargar actualización", "Download update", "Baixar atualização"), state.asset.name, manager::download);
            panel.card(6, tr("Buscar ahora", "Check now", "Buscar agora"), tr("Consultar la release Descarga en GitHub.", "Check the Descarga release on GitHub.", "Consultar a release Descarga no GitHub."), manager::checkNow);
        }
        // checkedAt is an epoch-millisecond time; 0 or less means no check has completed yet, so
        // the line is left out.
        if (state.checkedAt > 0) panel.paragraph(tr("Última comprobación: ", "Last checked: ", "Última verificação: ") + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(state.checkedAt)));
        panel.section(tr("Origen de las actualizaciones", "Update source", "Origem das atualizações"));
        panel.paragraph("GitHub · " + UpdatePolicy.REPOSITORY + " · Descarga");
        panel.paragraph(tr("La detección es automática; la descarga y la instalación se inician desde este apartado. Android puede pedir permitir instalaciones desde esta aplicación y siempre muestra su confirmación.", "Detection is automatic; start the download and installation here. Android may ask you to allow installs from this app and always shows its confirmation.", "A detecção é automática; inicie o download e a instalação aqui. O Android pode pedir permissão para instalar por este aplicativo e sempre mostra a confirmação."));
        // The page's back action runs parent, returning to the enclosing settings.
        page = panel.dialog(parent); presenter.open(page, parent);
    }
    @SuppressWarnings("deprecation")
    private void requestInstall() {
        // Install can only be started from the visible page while resumed, so a tap on a stale
        // dialog does nothing.
        if (!alive() || !resumed || page == null || !page.isShowing()) return;
        confirmInstallAgain = false;
        // Without install permission, the user is sent to the system screen for this package. The
        // current page is remembered so the result can be matched to it.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            permissionPage = page;
            try {
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // If the settings screen cannot be opened, the remembered page is dropped and the
                // permission notice is shown instead.
                permissionPage = null;
                notice("install_permission");
            }
            return;
        }
        verifyThenInstall();
    }

    @SuppressWarnings("deprecation")
    boolean onActivityResult(int request, int result, Intent data) {
        if (request != INSTALL_PERMISSION) return false;
        if (!alive()) return true;
        // The remembered page is cleared at once so a repeated result cannot trigger a second
        // install.
        AlertDialog origin = permissionPage;
        permissionPage = null;
        if (origin != null) {
            // A result is ignored if the user has since left the page that requested it; otherwise
            // the permission is read now and the matching action is queued.
            if (origin != page || !origin.isShowing()) return true;
            permissionReturnPage = origin;
            permissionReturn = activity.getPackageManager().canRequestPackageInstalls()
                    ? PERMISSION_INSTALL : PERMISSION_DENIED;
        } else {
            // With no remembered page and nothing showing, the updates screen is reopened with the
            // continue notice; if another page is up, the result is dropped.
            if (page != null) return true;
            permissionReturn = PERMISSION_SHOW;
        }
        // When not yet resumed, onResume runs finishPermissionReturn later.
        if (resumed) finishPermissionReturn();
        return true;
    }

    private void finishPermissionReturn() {
        if (!alive() || !resumed) return;
        int action = permissionReturn;
        permissionReturn = PERMISSION_NONE;
        AlertDialog origin = permissionReturnPage;
        permissionReturnPage = null;
        // Install and denied actions need their origin page to still be the visible one;
        // PERMISSION_SHOW runs regardless, and PERMISSION_NONE falls through doing nothing.
        if (action != PERMISSION_NONE && action != PERMISSION_SHOW
                && (origin == null || origin != page || !origin.isShowing())) return;
        if (action == PERMISSION_INSTALL) verifyThenInstall();
        else if (action == PERMISSION_DENIED) notice("install_permission");
        else if (action == PERMISSION_SHOW) { confirmInstallAgain = true; show(); }
    }

    private void verifyThenInstall() {
        if (!alive() || !resumed) return;
        SettingsPanel checking = new SettingsPanel(activity,
                tr("Actualizaciones", "Updates", "Atualizações"),
                tr("Verificando antes de instalar…", "Verifying before installation…",
                        "Verificando antes de instalar…"), tr("Volver", "Back", "Voltar"));
        // The checking dialog becomes both page and installPage, and the "install_check" phase
        // stops state changes from replacing it while verification runs.
        AlertDialog expected = checking.dialog(parent);
        page = expected;
        installPage = expected;
        shownPhase = "install_check";
        // Results from any earlier verification are cleared so they cannot be applied to this one.
        installResultPending = false;
        installFailure = null;
        presenter.open(expected, parent);
        manager.prepareInstall((verified, error) -> {
            // A result arriving after the checking dialog was dismissed is discarded; otherwise it
            // is stored and applied now, or in onResume if paused.
            if (!alive() || !expected.isShowing()) return;
            installResultPending = true;
            installFailure = verified ? null : error;
            if (resumed) finishInstallCheck();
        });
    }

    private void finishInstallCheck() {
        if (!installResultPending || !alive() || !resumed) return;
        installResultPending = false;
        // The pending flag is consumed first, so a result whose checking page is no longer showing
        // is dropped for good.
        if (installPage == null || page != installPage || !installPage.isShowing()) return;
        installPage = null;
        if (installFailure != null) {
            notice(installFailure);
            return;
        }
        // The APK is offered to the installer through a content URI with a read grant; the same
        // URI is also set as clip data.
        Uri uri = UpdateApkProvider.uri(activity);
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setClipData(ClipData.newRawUri("SMA3 update", uri));
        try {
            activity.startActivity(install);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            notice("installer");
            return;
        }
        // After the installer is launched, the updates page is rebuilt so it is present when the
        // user comes back.
        show();
    }
    private void notice(String kind) {
        if (!alive()) return;
        SettingsPanel panel = new SettingsPanel(activity, tr("Actualizaciones", "Updates", "Atualizações"), error(kind), tr("Volver", "Back", "Voltar"));
        // Going back from a notice reopens the updates screen through show rather than returning
        // to parent.
        shownPhase = "notice"; page = panel.dialog(this::show); presenter.open(page, this::show);
    }
    /**
     * Maps both manager error kinds and local kinds to user text; any unrecognised kind gets the
     * connection message.
     */
    private String error(String kind) {
        if ("cancelled".equals(kind)) return tr("Descarga cancelada. Puedes volver a intentarlo.", "Download cancelled. You can try again.", "Download cancelado. Você pode tentar novamente.");
        if ("rate".equals(kind)) return tr("GitHub ha limitado temporalmente las consultas. Vuelve a intentarlo más tarde.", "GitHub temporarily limited requests. Try again later.", "O GitHub limitou as consultas temporariamente. Tente mais tarde.");
        if ("missing".equals(kind)) return tr("No se encontró la release Descarga o su archivo. El mantenedor puede estar reemplazándolo.", "The Descarga release or its file was not found. The maintainer may be replacing it.", "A release Descarga ou seu arquivo não foi encontrado. O mantenedor pode estar substituindo-o.");
        if ("digest".equals(kind) || "size".equals(kind)) return tr("La descarga está incompleta o no coincide con el archivo publicado. No se instalará; vuelve a descargarla.", "The download is incomplete or does not match the published file. It will not be installed; download again.", "O download está incompleto ou não corresponde ao arquivo publicado. Não será instalado; baixe novamente.");
        if ("signature".equals(kind)) return tr("La firma del APK no coincide con esta aplicación. La actualización se ha rechazado.", "The APK signature does not match this app. The update was rejected.", "A assinatura do APK não corresponde a este aplicativo. A atualização foi rejeitada.");
        if ("package".equals(kind) || "platform".equals(kind) || "version".equals(kind) || "older".equals(kind)) return tr("El APK no es una actualización compatible de esta aplicación: comprueba el paquete, la versión, Android y ARM64.", "The APK is not a compatible update for this app: check its package, version, Android requirement and ARM64 support.", "O APK não é uma atualização compatível deste aplicativo: confira pacote, versão, Android e ARM64.");
        if ("install_permission".equals(kind)) return tr("Permite instalar aplicaciones desde SMA3 en la pantalla de Android y pulsa Instalar actualización otra vez. Puedes cancelar y seguir jugando.", "Allow installs from SMA3 in Android settings and tap Install update again. You can cancel and keep playing.", "Permita instalar por SMA3 nas configurações do Android e toque em Instalar atualização novamente. Você pode cancelar e continuar jogando.");
        if ("installer".equals(kind)) return tr("No se pudo abrir el instalador de Android. Comprueba las restricciones del dispositivo.", "The Android installer could not be opened. Check device restrictions.", "Não foi possível abrir o instalador do Android. Confira as restrições do dispositivo.");
        if ("storage".equals(kind) || "permission".equals(kind)) return tr("No se pudo guardar la descarga. Comprueba el espacio disponible y vuelve a intentarlo.", "The download could not be saved. Check free space and try again.", "Não foi possível salvar o download. Confira o espaço livre e tente novamente.");
        if ("metadata".equals(kind) || "source".equals(kind)) return tr("La respuesta de GitHub o la dirección de descarga no es válida. No se ha instalado ningún archivo.", "The GitHub response or download address is invalid. No file was installed.", "A resposta do GitHub ou o endereço de download não é válido. Nenhum arquivo foi instalado.");
        if ("busy".equals(kind)) return tr("Espera a que termine la operación actual y vuelve a intentarlo.", "Wait for the current operation and try again.", "Espere a operação atual terminar e tente novamente.");
        if ("missing_download".equals(kind)) return tr("El archivo descargado ya no está disponible. Descarga la actualización otra vez.", "The downloaded file is no longer available. Download the update again.", "O arquivo baixado não está mais disponível. Baixe a atualização novamente.");
        return tr("No se pudo conectar con GitHub. Comprueba Internet y vuelve a intentarlo.", "Could not connect to GitHub. Check your connection and try again.", "Não foi possível conectar ao GitHub. Confira a conexão e tente novamente.");
    }
}
