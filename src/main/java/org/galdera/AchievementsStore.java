/*
 * Keeps achievement progress in a JSON file and merges native counters into it, doing all work on
 * one background thread. Each poll or notifications call queues a task that loads the file once,
 * changes the in-memory state, writes only when the state differs from the last saved one or an
 * older file format needs rewriting, and then posts a Result to the main thread. Disk writes
 * through AtomicFile, reads each commit back to check it, and decodes three schema versions,
 * expanding the older two. After construction, current, saved, loaded and needsRewrite are touched
 * only inside worker tasks, while the volatile latest can be read from any thread.
 */
package org.galdera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class AchievementsStore {
    static final int FILE_SCHEMA = 3;
    private static AchievementsStore instance;
    private static File instanceDirectory;

    /**
     * Returns one shared store per files directory. If the application's files directory differs
     * from the cached one, a new store with its own single worker thread replaces it. The method
     * is synchronized so that two concurrent callers cannot build separate stores.
     */
    static synchronized AchievementsStore get(Context context) {
        File directory = context.getApplicationContext().getFilesDir();
        if (instance == null || !directory.equals(instanceDirectory)) {
            instanceDirectory = directory;
            instance = new AchievementsStore(
                    new Disk(new File(directory, "achievements/progress-v1.json")),
                    Executors.newSingleThreadExecutor(task -> new Thread(task, "SMA3 achievements")),
                    new Handler(Looper.getMainLooper()));
        }
        return instance;
    }

    /**
     * Supplies the native counters that poll merges, and is called on the worker thread.
     */
    interface NativeSnapshot { long[] read(); }

    /**
     * LOADING appears only in the initial value of latest, before any task has published a result.
     */
    enum Problem { NONE, LOADING, READ, WRITE, NATIVE }

    static final class Result {
        /**
         * newUnlocks counts achievements newly unlocked by the write that produced this result,
         * and is zero when nothing was written or the write failed.
         */
        final AchievementsModel.State state; final Problem problem; final int newUnlocks;
        Result(AchievementsModel.State state, Problem problem, int newUnlocks) {
            this.state = state; this.problem = problem; this.newUnlocks = newUnlocks; }
    }

    interface Listener { void updated(Result result); }

    private final Persistence disk;
    private final Executor worker;
    private final Handler main;
    private AchievementsModel.State current = AchievementsModel.empty();
    private AchievementsModel.State saved = current;
    /**
     * Starts as LOADING with the empty state, and is replaced by every publish.
     */
    private volatile Result latest = new Result(current, Problem.LOADING, 0);
    /**
     * Set only after a successful read, so a failed read is retried by the next task.
     */
    private boolean loaded;
    /**
     * True when the file was decoded from schema 1 or 2, which forces finish to write it back as
     * schema 3 even if nothing changed.
     */
    private boolean needsRewrite;

    AchievementsStore(Persistence disk, Executor worker, Handler main) {
        this.disk = disk; this.worker = worker; this.main = main;
    }

    Result latest() { return latest; }

    /**
     * A link error or runtime exception from the native read leaves current unmerged and reports
     * NATIVE, but finish still runs so a pending format rewrite is saved and a result is
     * published.
     */
    void poll(NativeSnapshot source, Listener listener) {
        worker.execute(() -> {
            // When loading fails, a READ result has already been published, so the task stops
            // without merging.
            if (!load(listener)) return;
            Problem problem = Problem.NONE;
            try {
                current = AchievementsModel.merge(current, source.read(),
                        System.currentTimeMillis());
            } catch (UnsatisfiedLinkError | RuntimeException ignored) {
                problem = Problem.NATIVE;
            }
            finish(problem, listener);
        });
    }

    void notifications(boolean enabled, Listener listener) {
        worker.execute(() -> {
            if (!load(listener)) return;
            current = current.notifications(enabled);
            finish(Problem.NONE, listener);
        });
    }

    /**
     * The file is read only on the first successful call, and both current and saved take the
     * decoded state so the next comparison starts from what is on disk.
     */
    private boolean load(Listener listener) {
        if (loaded) return true;
        try {
            ReadResult result = disk.read();
            current = result.state; saved = current;
            needsRewrite = result.needsRewrite; loaded = true;
            return true;
        } catch (IOException | RuntimeException ignored) {
            // Publishes the still-unloaded state with READ, and loaded stays false.
            publish(new Result(current, Problem.READ, 0), listener);
            return false;
        }
    }

    /**
     * The new-unlock count is computed against saved before saved is replaced, so it covers only
     * changes since the last successful write. On a write failure, saved and needsRewrite keep
     * their values, so the next task tries the write again.
     */
    private void finish(Problem problem, Listener listener) {
        int unlocked = 0;
        if (needsRewrite || !current.same(saved)) {
            try {
                disk.write(current); unlocked = AchievementsModel.newUnlocks(saved, current);
                saved = current; needsRewrite = false;
            } catch (IOException | RuntimeException ignored) { problem = Problem.WRITE; }
        }
        publish(new Result(current, problem, unlocked), listener);
    }

    private void publish(Result result, Listener listener) {
        // latest always stores zero new unlocks, and only the listener receives the real count.
        latest = new Result(result.state, result.problem, 0);
        // The listener runs on the main looper, and a null listener still gets latest updated.
        if (listener != null) main.post(() -> listener.updated(result));
    }

    static final class ReadResult {
        final AchievementsModel.State state; final boolean needsRewrite;
        ReadResult(AchievementsModel.State state, boolean needsRewrite) {
            this.state = state; this.needsRewrite = needsRewrite;
        }
    }

    interface Persistence {
        ReadResult read() throws IOException;
        void write(AchievementsModel.State state) throws IOException;
    }

    static final class Disk implements Persistence {
        /**
         * Reads that exceed 65,536 bytes fail instead of being decoded.
         */
        private static final int MAX_BYTES = 64 * 1024;
        private final AtomicFile file;

        Disk(File file) { this.file = new AtomicFile(file); }

        @Override
        public ReadResult read() throws IOException {
            File base = file.getBaseFile();
            // AtomicFile can fall back to its backup copy, so a fresh empty state without a
            // rewrite is returned only when neither file exists.
            if (!base.exists() && !new File(base.getPath() + ".bak").exists()) {
                return new ReadResult(AchievementsModel.empty(), false);
            }
            try (FileInputStream input = file.openRead()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // The size is checked before appending, so a file over the limit fails without
                    // buffering past it.
                    if (bytes.size() + count > MAX_BYTES)
                        throw new IOException("Achievement file too large");
                    bytes.write(buffer, 0, count);
                }
                // The current time is passed on for schema 1 expansion.
                return decode(new String(bytes.toByteArray(), StandardCharsets.UTF_8),
                        System.currentTimeMillis());
            }
        }

        @Override
        public void write(AchievementsModel.State state) throws IOException {
            // Creates the achievements directory on first use.
            File directory = file.getBaseFile().getParentFile();
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Achievement directory unavailable");
            byte[] bytes = encode(state).getBytes(StandardCharsets.UTF_8);
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                // The data is synced before finishWrite commits it, so the committed file holds
                // the full bytes.
                output.write(bytes); output.getFD().sync(); file.finishWrite(output);
                // Reads the committed file back, where a schema 3 decode always gives needsRewrite
                // false. The remaining check is whether the state round-trips unchanged.
                ReadResult committed = read();
                if (committed.needsRewrite || !state.same(committed.state))
                    throw new IOException("Achievement commit verification failed");
            } catch (IOException | RuntimeException error) {
                // output is null only when startWrite itself threw.
                if (output != null) file.failWrite(output);
                throw new IOException("Achievement write failed", error);
            }
        }

        /**
         * Always emits schema 3, with evidence keyed by METRIC_KEYS and unlock times keyed by each
         * definition id, followed by a trailing newline.
         */
        static String encode(AchievementsModel.State state) throws IOException {
            try {
                JSONObject root = new JSONObject();
                root.put("schema", FILE_SCHEMA);
                root.put("notifications", state.notifications);
                root.put("recognized_on_upgrade", state.recognizedOnUpgrade);
                JSONObject evidence = new JSONObject();
                JSONObject dates = new JSONObject();
                for (int index = 0; index < AchievementsModel.METRICS; index++)
                    evidence.put(AchievementsModel.METRIC_KEYS[index], state.metrics[index]);
                for (int index = 0; index < AchievementsModel.DEFINITIONS.length; index++)
                    dates.put(AchievementsModel.DEFINITIONS[index].id, state.unlockedAt[index]);
                root.put("evidence", evidence);
                root.put("unlocked_at", dates);
                return root.toString() + '\n';
            } catch (JSONException error) {
                throw new IOException("Achievement encoding failed", error);
            }
        }

        /**
         * Accepts only Integer or Long values, so a string such as "5", a boolean or a nested
         * object is rejected as an IOException.
         */
        private static long integer(JSONObject object, String key)
                throws JSONException, IOException {
            Object value = object.get(key);
            if (!(value instanceof Integer || value instanceof Long))
                throw new IOException("Achievement value is not an integer");
            return ((Number) value).longValue();
        }

        /**
         * Requires the exact key set: the count must match and every expected key must be present,
         * so any extra key fails the count check.
         */
        private static void keys(JSONObject object, String... expected)
                throws IOException {
            if (object.length() != expected.length)
                throw new IOException("Unexpected achievement fields");
            for (String key : expected) {
                if (!object.has(key)) throw new IOException("Missing achievement field");
            }
        }

        static ReadResult decode(String json, long now) throws IOException {
            try {
                JSONObject root = new JSONObject(json);
                long schema = integer(root, "schema");
                // Schema 1 lacks recognized_on_upgrade, and each schema stores unlock dates for a
                // different prefix of DEFINITIONS.
                if (schema != 1 && schema != 2 && schema != FILE_SCHEMA)
                    throw new IOException("Unsupported achievement file");
                if (schema == 1)
                    keys(root, "schema", "notifications", "evidence", "unlocked_at");
                else
                    keys(root, "schema", "notifications", "recognized_on_upgrade",
                            "evidence", "unlocked_at");
                Object notifications = root.get("notifications");
                if (!(notifications instanceof Boolean))
                    throw new IOException("Invalid notification setting");
                JSONObject evidence = root.getJSONObject("evidence");
                JSONObject dates = root.getJSONObject("unlocked_at");
                keys(evidence, AchievementsModel.METRIC_KEYS);
                long[] metrics = new long[AchievementsModel.METRICS];
                // For example, a schema 2 file must contain exactly the first PREVIOUS_COUNT
                // definition ids in unlocked_at, while a schema 3 file must contain all of them.
                int legacyTotal = schema == 1 ? AchievementsModel.LEGACY_COUNT
                        : (schema == 2 ? AchievementsModel.PREVIOUS_COUNT
                                : AchievementsModel.DEFINITIONS.length);
                String[] legacyKeys = new String[legacyTotal];
                for (int index = 0; index < legacyTotal; index++)
                    legacyKeys[index] = AchievementsModel.DEFINITIONS[index].id;
                keys(dates, legacyKeys);
                long[] legacy = new long[legacyTotal];
                for (int index = 0; index < metrics.length; index++)
                    metrics[index] = integer(evidence, AchievementsModel.METRIC_KEYS[index]);
                for (int index = 0; index < legacy.length; index++)
                    legacy[index] = integer(dates, AchievementsModel.DEFINITIONS[index].id);
                // Schema 1 is expanded using the current time and marked for rewrite.
                if (schema == 1)
                    return new ReadResult(AchievementsModel.expandLegacy(
                            metrics, legacy, (Boolean) notifications, now), true);
                long recognized = integer(root, "recognized_on_upgrade");
                // The upgrade mask must lie between 0 and ALL_IDS_MASK before it is narrowed to
                // int.
                if (recognized < 0 || recognized > AchievementsModel.ALL_IDS_MASK)
                    throw new IOException("Invalid expanded achievement mask");
                if (schema == 2)
                    return new ReadResult(AchievementsModel.expandPrevious(
                            metrics, legacy, (Boolean) notifications, (int) recognized), true);
                return new ReadResult(new AchievementsModel.State(metrics, legacy,
                        (Boolean) notifications, (int) recognized), false);
            } catch (JSONException | IllegalArgumentException error) {
                throw new IOException("Invalid achievement file", error);
            }
        }
    }
}
