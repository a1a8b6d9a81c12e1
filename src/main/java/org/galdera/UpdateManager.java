/*
 * Runs the app's self-update cycle as one shared instance: a metadata check picks a newer release
 * asset, a download stores and verifies it, and prepareInstall re-verifies the stored package
 * before handing it to the caller. check, download and prepareInstall each set the shared
 * operation flag under the object lock and run their work on one background thread, which clears
 * the flag through finishOperation, so only one of them runs at a time. Progress and results go
 * out as immutable State snapshots, both to the volatile state field and to listeners on the main
 * thread. SharedPreferences persist the candidate asset, the check schedule, the ETag, the rate
 * limit and the verified package's description and hash.
 */
package org.galdera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;

final class UpdateManager {
    /**
     * Immutable snapshot. phase is one of idle, available, checking, current, downloading,
     * verifying, ready or error. error holds a failure kind in the error phase and is empty
     * otherwise, and received counts downloaded bytes.
     */
    static final class State {
        final UpdatePolicy.Asset asset;
        final String phase;
        final String error;
        final long received;
        final long checkedAt;
        State(UpdatePolicy.Asset a, String p, String e, long r, long c) { asset = a; phase = p; error = e; received = r; checkedAt = c; }
        /**
         * True only for the phases a running background operation publishes; available, current,
         * ready and error are settled phases.
         */
        boolean busy() { return phase.equals("checking") || phase.equals("downloading") || phase.equals("verifying"); }
    }
    interface Listener { void changed(State state); }
    /**
     * Receives accepted true with a null error when the stored package passed re-verification;
     * otherwise it receives false and a failure kind such as busy.
     */
    interface InstallReady { void ready(boolean accepted, String error); }

    private static volatile UpdateManager instance;
    private final Context context; private final SharedPreferences prefs;
    /**
     * A single thread runs all checks, downloads and verifications one after another, at
     * background priority.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(() -> {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); r.run();
    }, "sma3-updates"));
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final UpdateHttp http = new UpdateHttp();
    private final PackageInfo installed; private final UpdatePolicy.Version installedVersion;
    /**
     * operation is read and written only in synchronized methods. transfer holds the cancel token
     * of the running download so cancelDownload can reach it from another thread.
     */
    private volatile State state; private volatile UpdateHttp.Cancel transfer; private boolean operation;

    /**
     * Uses double-checked locking: the volatile read skips the lock once the instance exists. Only
     * the application context is kept, so an activity passed in is not held.
     */
    static UpdateManager get(Context context) {
        UpdateManager local = instance;
        if (local == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) instance = new UpdateManager(context.getApplicationContext());
                local = instance;
            }
        }
        return local;
    }

    /**
     * Loads the installed package with its signing certificates, which verifyArchive compares
     * against. A saved candidate is restored only if it is still newer than the installed version,
     * so an update installed since the last run starts idle.
     */
    private UpdateManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("sma3-updates", Context.MODE_PRIVATE);
        PackageInfo info = null;
        try { info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES); }
        catch (PackageManager.NameNotFoundException ignored) {}
        installed = info;
        installedVersion = installed == null ? null : UpdatePolicy.Version.parse(installed.versionName);
        UpdatePolicy.Asset candidate = UpdateRelease.decode(prefs.getString("candidate", ""));
        if (candidate == null || installedVersion == null || candidate.version.compareTo(installedVersion) <= 0) candidate = null;
        state = new State(candidate, candidate == null ? "idle" : "available", "", 0, prefs.getLong("last-check", 0));
        // Drop leftovers from interrupted downloads and stale verified packages.
        worker.execute(() -> {
            partialFile().delete();
            UpdatePolicy.Asset ready = UpdateRelease.decode(prefs.getString("ready-asset", ""));
            if (ready == null || installedVersion == null || ready.version.compareTo(installedVersion) <= 0) {
                readyFile().delete(); prefs.edit().remove("ready-asset").remove("ready-hash").apply();
            }
        });
    }

    String installedName() { return installed == null ? "?" : installed.versionName; }
    State state() { return state; }
    boolean automatic() { return prefs.getBoolean("automatic", true); }
    void automatic(boolean value) { prefs.edit().putBoolean("automatic", value).apply(); if (value) maybeCheck(); }
    void addListener(Listener listener) { listeners.addIfAbsent(listener); }
    void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * Returns true only the first time a given asset id is passed, and records it, so each release
     * is announced once. An id of 0 equals the stored default and returns false.
     */
    boolean takeNotification(long asset) {
        if (prefs.getLong("notified-asset", 0) == asset) return false;
        prefs.edit().putLong("notified-asset", asset).apply(); return true;
    }

    /**
     * Leaves the schedule decision to UpdatePolicy.shouldCheck, which refuses whenever automatic
     * checks are off.
     */
    void maybeCheck() {
        if (UpdatePolicy.shouldCheck(System.currentTimeMillis(), prefs.getLong("next-check", 0), automatic())) check(false);
    }
    void checkNow() { check(true); }

    /**
     * A manual check publishes why it was skipped; an automatic one returns silently.
     */
    private synchronized void check(boolean manual) {
        if (operation) return;
        long now = System.currentTimeMillis(), rateUntil = prefs.getLong("rate-until", 0);
        // A stored rate limit blocks checks only while it lies at most six hours ahead. A value
        // further out is ignored, and the check proceeds.
        if (rateUntil > now && rateUntil - now <= 6 * 60 * 60 * 1000) {
            if (manual) publish(new State(state.asset, "error", "rate", 0, state.checkedAt));
            return;
        }
        if (installedVersion == null || installed == null) {
            if (manual) publish(new State(null, "error", "installed", 0, state.checkedAt)); return;
        }
        // previous is captured so that a failed check keeps showing the old candidate.
        operation = true; final UpdatePolicy.Asset previous = state.asset;
        publish(new State(previous, "checking", "", 0, state.checkedAt));
        worker.execute(() -> {
            State result; 
            try {
                // The ETag is sent only after a full response has been cached. A not-modified
                // reply without that cache has nothing to reuse, so it is reported as a metadata
                // failure.
                boolean valid = prefs.getBoolean("cache-valid", false);
                UpdateHttp.Metadata metadata = http.metadata(valid ? prefs.getString("etag", "") : null, new UpdateHttp.Cancel());
                if (metadata.unchanged && !valid) throw new UpdateHttp.Failure("metadata");
                // On not-modified the previous candidate is kept. Otherwise the body is parsed,
                // and newest picks the highest asset above the installed version; null means up to
                // date.
                UpdatePolicy.Asset next = metadata.unchanged ? previous : UpdateRelease.parse(
                        new String(metadata.bytes, StandardCharsets.UTF_8), installedVersion);
                long checked = System.currentTimeMillis();
                SharedPreferences.Editor edit = prefs.edit().putString("candidate", UpdateRelease.encode(next))
                        .putBoolean("cache-valid", true).putLong("last-check", checked)
                        .putLong("next-check", checked + UpdatePolicy.CHECK_INTERVAL_MS).remove("rate-until");
                // A not-modified reply without an ETag leaves the stored one alone. A fresh body
                // always replaces it, even with an empty value.
                if (!metadata.unchanged || !metadata.etag.isEmpty()) edit.putString("etag", metadata.etag);
                edit.apply();
                result = new State(next, next == null ? "current" : "available", "", 0, checked);
            } catch (Exception error) {
                // The next automatic check waits at least fifteen minutes, or until the failure's
                // retryAt if that is later. For example, a failure at 12:00 with retryAt 12:30
                // schedules 12:30 and records rate-until, so manual checks are refused until then.
                String kind = failure(error); long until = error instanceof UpdateHttp.Failure
                        ? ((UpdateHttp.Failure) error).retryAt : 0;
                SharedPreferences.Editor edit = prefs.edit().putLong("next-check",
                        Math.max(until, System.currentTimeMillis() + UpdatePolicy.FAILURE_BACKOFF_MS));
                if (until > 0) edit.putLong("rate-until", until); edit.apply();
                result = new State(previous, "error", kind, 0, state.checkedAt);
            }
            finishOperation(result);
        });
    }

    /**
     * Returns silently while another operation runs or when there is no candidate.
     */
    synchronized void download() {
        UpdatePolicy.Asset asset = state.asset;
        if (operation || asset == null) return;
        // The cancel token is stored before the job is queued, so cancelDownload works even before
        // the transfer starts.
        operation = true; UpdateHttp.Cancel cancellation = new UpdateHttp.Cancel(); transfer = cancellation;
        publish(new State(asset, "downloading", "", 0, state.checkedAt));
        worker.execute(() -> {
            State result; File partial = partialFile();
            try {
                directory(); partial.delete(); long[] lastUi = {0};
                // The returned string is saved as ready-hash. prepareInstall compares it with a
                // SHA-256 hex digest of the stored file.
                String sha = http.download(asset, partial, cancellation, (done, total) -> {
                    long nowNs = System.nanoTime();
                    // Throttle progress updates to roughly four per second.
                    if (nowNs - lastUi[0] > 250 * 1_000_000L || done == total) {
                        // lastUi is a one-element array because the lambda cannot assign a
                        // captured local.
                        lastUi[0] = nowNs; publish(new State(asset, "downloading", "", done, state.checkedAt));
                    }
                });
                // Cancellation is checked between stages, so a cancel during verification still
                // aborts before the package is promoted.
                cancellation.check(); publish(new State(asset, "verifying", "", asset.size, state.checkedAt));
                verifyArchive(partial, asset); cancellation.check();
                // The verified file replaces readyFile in one atomic rename, or the move fails as
                // storage, so readyFile never holds a half-moved package.
                try { Files.move(partial.toPath(), readyFile().toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE); }
                catch (IOException error) { throw new UpdateHttp.Failure("storage"); }
                // commit is synchronous, so the moved file can be deleted right away if its
                // description cannot be saved. This keeps the file and the preferences in step.
                if (!prefs.edit().putString("ready-asset", UpdateRelease.encode(asset))
                        .putString("ready-hash", sha).commit()) {
                    readyFile().delete();
                    throw new UpdateHttp.Failure("storage");
                }
                result = new State(asset, "ready", "", asset.size, state.checkedAt);
            } catch (Exception error) {
                result = new State(asset, "error", failure(error), 0, state.checkedAt);
            } finally { partial.delete(); transfer = null; }
            finishOperation(result);
        });
    }

    void cancelDownload() { UpdateHttp.Cancel current = transfer; if (current != null) current.cancel(); }
    /**
     * Reports the stored package only while it is newer than the installed version and its file
     * exists; it does not re-hash the file.
     */
    UpdatePolicy.Asset readyAsset() {
        UpdatePolicy.Asset asset = UpdateRelease.decode(prefs.getString("ready-asset", ""));
        return asset != null && installedVersion != null && asset.version.compareTo(installedVersion) > 0
                && readyFile().isFile() ? asset : null;
    }

    synchronized void prepareInstall(InstallReady callback) {
        // A busy manager answers busy on the main thread instead of queueing the request.
        if (operation) { main.post(() -> callback.ready(false, "busy")); return; }
        operation = true; worker.execute(() -> {
            String error = null; UpdatePolicy.Asset asset = UpdateRelease.decode(prefs.getString("ready-asset", ""));
            try {
                if (asset == null || !readyFile().isFile()) throw new UpdateHttp.Failure("missing_download");
                // Before install, the stored file is checked again for size, for its SHA-256
                // against the hash saved at download time, and for package identity.
                if (readyFile().length() != asset.size) throw new UpdateHttp.Failure("size");
                MessageDigest digest = UpdateHttp.sha256(); try (FileInputStream in = new FileInputStream(readyFile())) {
                    byte[] buffer = new byte[65536]; for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
                }
                if (!UpdateHttp.hex(digest.digest()).equals(prefs.getString("ready-hash", ""))) throw new UpdateHttp.Failure("digest");
                verifyArchive(readyFile(), asset);
            } catch (Exception throwable) { error = failure(throwable); }
            // Any failure discards the stored package and its record, so the next attempt needs a
            // fresh download.
            if (error != null) { readyFile().delete(); prefs.edit().remove("ready-asset").remove("ready-hash").apply(); }
            // On success the current state is republished unchanged, which only clears the
            // operation flag.
            finishOperation(error == null ? state : new State(state.asset, "error", error, 0, state.checkedAt));
            // The callback runs on the main thread after the operation flag is cleared.
            String result = error; main.post(() -> callback.ready(result == null, result));
        });
    }

    /**
     * Reads the archive's package data and signers and checks that both native libraries are
     * AArch64 ELF files. UpdatePolicy.identityError then decides, and any non-null answer becomes
     * a Failure of that kind.
     */
    private void verifyArchive(File file, UpdatePolicy.Asset asset) throws IOException {
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || archive.applicationInfo == null || installed == null) throw new UpdateHttp.Failure("package");
        boolean libraries; try (ZipFile zip = new ZipFile(file)) {
            libraries = arm64Library(zip, "lib/arm64-v8a/libmain.so") && arm64Library(zip,
                    "lib/arm64-v8a/libSDL2.so");
        }
        String error = UpdatePolicy.identityError(context.getPackageName(), installed.getLongVersionCode(),
                signers(installed), archive.packageName, archive.getLongVersionCode(), signers(archive),
                archive.versionName, asset.version, archive.applicationInfo.minSdkVersion, Build.VERSION.SDK_INT,
                libraries);
        if (error != null) throw new UpdateHttp.Failure(error);
    }

    /**
     * Returns false for a missing entry, a directory entry, an entry under 20 bytes, or a stream
     * that ends early.
     */
    private static boolean arm64Library(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name); if (entry == null || entry.isDirectory() || entry.getSize() < 20) return false;
        // Read just the ELF header needed to check class and machine type.
        byte[] header = new byte[20]; try (InputStream in = zip.getInputStream(entry)) {
            for (int offset = 0; offset < header.length; ) {
                // Loops because read may return fewer bytes than asked.
                int read = in.read(header, offset, header.length - offset); if (read <= 0) return false; offset += read;
            }
        }
        return UpdatePolicy.isArm64LibraryHeader(header);
    }

    /**
     * Builds the hex SHA-256 of each APK content signer. Without signing info the list is empty,
     * which identityError rejects.
     */
    private static List<String> signers(PackageInfo info) {
        List<String> result = new ArrayList<>(); if (info.signingInfo == null) return result;
        Signature[] signatures = info.signingInfo.getApkContentsSigners(); if (signatures == null) return result;
        for (Signature signature : signatures) result.add(UpdateHttp.hex(UpdateHttp.sha256().digest(signature.toByteArray())));
        return result;
    }

    /**
     * Maps an exception to the error kind shown in State; anything unrecognised counts as network.
     */
    private static String failure(Exception error) {
        if (error instanceof UpdateHttp.Failure) return ((UpdateHttp.Failure) error).kind;
        if (error instanceof JSONException) return "metadata";
        if (error instanceof SecurityException) return "permission";
        return "network";
    }

    private File directory() throws IOException {
        File directory = new File(context.getCacheDir(), "sma3-updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new UpdateHttp.Failure("storage");
        return directory;
    }
    private File partialFile() { return new File(context.getCacheDir(), "sma3-updates/update.part"); }
    File readyFile() { return new File(context.getCacheDir(), "sma3-updates/verified-update.apk"); }
    /**
     * Clears the flag under the same lock that check, download and prepareInstall use to set it,
     * then publishes the result.
     */
    private synchronized void finishOperation(State result) { operation = false; publish(result); }
    /**
     * state changes at once for callers of state(), but listeners get the value later on the main
     * thread. The copy-on-write list lets listeners be added or removed during delivery.
     */
    private void publish(State value) { state = value; main.post(() -> { for (Listener l : listeners) l.changed(value); }); }
}
