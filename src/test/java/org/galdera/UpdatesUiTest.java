/*
 * Runs the update flow end to end under Robolectric, with ReleaseServer serving a temporary folder
 * as the release over loopback. Before each test, the process-wide UpdateManager is cleared and
 * the app's package is given a signature. publish writes an arm64 APK zip and registers matching
 * archive info for the updater's cache files. openUpdates then drives the Updates screen, and the
 * tests check the text, toasts, files and intents that follow. The tests cover a newer version,
 * the same version, no release, a verified download, cancellation, a changed file and the
 * install-permission round trip.
 */
package org.galdera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.galdera.stubs.ReleaseServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesUiTest extends Screens {
    /**
     * The files in this folder are what ReleaseServer lists as the release's assets.
     */
    private File folder;
    /**
     * It is closed after each test, and it stays null when a test never starts one.
     */
    private ReleaseServer server;
    private GbaActivity activity;

    @Before
    public void installedBuild() throws Exception {
        // The updater is process-wide; each test gets one for its own application.
        Field instance = UpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The host's part: the installed package's signature, which Robolectric doesn't invent.
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // publish gives the archive the same signer(), so the installed and downloaded signatures
        // hold equal bytes.
        packages().getInternalMutablePackageInfo(name).signingInfo = signer();
        folder = Files.createTempDirectory("release").toFile();
    }

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    /**
     * Each call builds a new SigningInfo with one signature over the bytes 1, 2, 3.
     */
    private static SigningInfo signer() {
        SigningInfo value = new SigningInfo();
        shadowOf(value).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        return value;
    }

    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** A release archive with both arm64 engine libraries, as the release ships it. */
    private File publish(String version) throws Exception {
        // The name follows the "sma3-recomp-<version>-arm64.apk" pattern that the release parser
        // matches.
        File apk = new File(folder, "sma3-recomp-" + version + "-arm64.apk");
        byte[] elf = new byte[64];
        // Only the ELF header fields are set: the magic, 64-bit class 2, little-endian 1 and
        // machine 183 (AArch64) at offset 18; the remaining bytes stay zero.
        elf[0] = 0x7f; elf[1] = 'E'; elf[2] = 'L'; elf[3] = 'F'; elf[4] = 2; elf[5] = 1; elf[18] = (byte) 183;
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk.toPath()))) {
            for (String library : new String[] {"libmain.so", "libSDL2.so"}) {
                zip.putNextEntry(new ZipEntry("lib/arm64-v8a/" + library));
                zip.write(elf);
                zip.closeEntry();
            }
        }
        // Android's archive parser belongs to the host: register what it would read from the file.
        PackageInfo archive = new PackageInfo();
        archive.packageName = RuntimeEnvironment.getApplication().getPackageName();
        archive.versionName = version;
        archive.setLongVersionCode(2);
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 28;
        archive.signingInfo = signer();
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sma3-updates");
        // Both files under sma3-updates get the same archive info, so whichever one the updater
        // reads reports this package, this version and this signer.
        for (String file : new String[] {"update.part", "verified-update.apk"})
            packages().setPackageArchiveInfo(new File(cache, file).getAbsolutePath(), archive);
        return apk;
    }

    /**
     * It starts the server and the activity, then waits until the manager is idle before opening
     * Updates. The last wait needs both an idle manager and a visible "Check now", since the check
     * runs in the background.
     */
    private void openUpdates(File release) throws Exception {
        server = ReleaseServer.start(release);
        activity = start().get();
        UpdateManager manager = UpdateManager.get(activity);
        waitUntil(() -> !manager.state().busy());
        openMenu(activity);
        tap("Updates");
        tap("Check now");
        waitUntil(() -> !manager.state().busy() && find("Check now") != null);
    }

    @Test
    public void newerAssetIsAvailableAndAnnouncedOnce() throws Exception {
        publish("1.1.0");
        openUpdates(folder);
        assertTrue(shows("New version available"));
        assertTrue(shows("Installed version: 1.0.0"));
        // The toast text and a count of one show that the newer version is announced a single
        // time.
        assertEquals("New version 1.1.0 available. Open Settings → Updates.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void sameVersionIsCurrent() throws Exception {
        publish("1.0.0");
        openUpdates(folder);
        // An asset at the installed 1.0.0 is not offered, so the screen reports nothing newer.
        assertTrue(shows("There is no newer compatible APK in Descarga."));
    }

    @Test
    public void noReleaseShowsTheMissingNotice() throws Exception {
        // The folder does not exist, so ReleaseServer answers 404 for the tag.
        openUpdates(new File(folder, "absent"));
        assertTrue(shows("The Descarga release or its file was not found."));
    }

    @Test
    public void downloadIsVerifiedAndReady() throws Exception {
        publish("1.1.0");
        openUpdates(folder);
        tap("Download update");
        // "Install update" appears only once the download has been verified, and then readyFile
        // exists.
        waitUntil(() -> find("Install update") != null);
        assertTrue(UpdateManager.get(activity).readyFile().isFile());
    }

    @Test
    public void cancelDuringTheTransferIsReportedAsCancelled() throws Exception {
        // This writes 1 << 20 = 1,048,576 zero bytes and registers no archive info, since the test
        // calls UpdateHttp directly and never reaches archive checks.
        Files.write(new File(folder, "sma3-recomp-1.1.0-arm64.apk").toPath(), new byte[1 << 20]);
        server = ReleaseServer.start(folder);
        UpdateHttp http = new UpdateHttp();
        // The served tag JSON is parsed into the 1.1.0 asset, which is newer than 1.0.0.
        UpdatePolicy.Asset asset = UpdateRelease.parse(new String(http.metadata(null, new UpdateHttp.Cancel()).bytes,
                StandardCharsets.UTF_8), UpdatePolicy.Version.parse("1.0.0"));
        UpdateHttp.Cancel cancel = new UpdateHttp.Cancel();
        try {
            // The progress callback cancels on its first call, so download must throw a Failure of
            // kind "cancelled"; fail() catches a normal return.
            http.download(asset, new File(folder, "update.part"), cancel, (done, total) -> cancel.cancel());
            fail();
        } catch (UpdateHttp.Failure failure) {
            assertEquals("cancelled", failure.kind);
        }
    }

    @Test
    public void replacedFileFailsTheDigest() throws Exception {
        File apk = publish("1.1.0");
        openUpdates(folder);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // Flipping the last bit after the check changes the bytes served, while the digest read
        // during the check stays the same.
        bytes[bytes.length - 1] ^= 1;
        Files.write(apk.toPath(), bytes);
        tap("Download update");
        waitUntil(() -> shows("does not match the published file"));
        // A failed digest leaves no install button.
        assertTrue(find("Install update") == null);
    }

    @Test
    public void installAsksForPermissionThenHandsTheProviderUriToTheInstaller() throws Exception {
        File apk = publish("1.1.0");
        openUpdates(folder);
        tap("Download update");
        waitUntil(() -> find("Install update") != null);
        // Without install permission, tapping Install first opens the unknown-sources settings
        // screen for a result.
        packages().setCanRequestPackageInstalls(false);
        tap("Install update");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        packages().setCanRequestPackageInstalls(true);
        // Granting permission and then returning RESULT_OK resumes the install, which starts
        // ACTION_VIEW in the background.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateApkProvider.uri(activity), install.getData());
        // The provider URI reports the APK MIME type and serves exactly the published bytes.
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(install.getData()));
        try (InputStream stream = activity.getContentResolver().openInputStream(install.getData())) {
            ByteArrayOutputStream served = new ByteArrayOutputStream();
            stream.transferTo(served);
            assertArrayEquals(Files.readAllBytes(apk.toPath()), served.toByteArray());
        }
    }
}
