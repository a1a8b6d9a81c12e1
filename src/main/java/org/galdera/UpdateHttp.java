/*
 * Fetches release metadata and downloads an update package over HTTP, following redirects by hand
 * and checking every hop against UpdatePolicy before connecting. Both metadata and download go
 * through open, which turns error statuses into Failure kinds, some with a retry time. One Cancel
 * object is shared with the caller: open stores the live connection in it so cancel() on another
 * thread can disconnect it, and both paths clear it when they finish. download streams into a
 * partial file while hashing it with SHA-256, and deletes that file unless every check passes.
 */
package org.galdera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class UpdateHttp {
    interface ConnectionFactory { HttpURLConnection open(URL url) throws IOException; }
    interface Progress { void bytes(long received, long total); }

    static final class Cancel {
        /**
         * Both fields are volatile so a cancel() from another thread is seen by the reading
         * thread; cancel() copies the connection into a local first, so a concurrent reset to null
         * cannot throw.
         */
        private volatile boolean cancelled; private volatile HttpURLConnection connection;
        void cancel() { cancelled = true; HttpURLConnection c = connection; if (c != null) c.disconnect(); }
        /**
         * An interrupt of the current thread also counts as cancellation.
         */
        void check() throws Failure { if (cancelled || Thread.currentThread().isInterrupted()) throw new Failure("cancelled"); }
    }

    static final class Metadata {
        final byte[] bytes; final String etag; final boolean unchanged;
        Metadata(byte[] bytes, String etag, boolean unchanged) { this.bytes = bytes; this.etag = etag; this.unchanged = unchanged; }
    }

    static final class Failure extends IOException {
        /**
         * retryAt is epoch milliseconds, or 0 when the failure carries no retry time.
         */
        final String kind; final long retryAt;
        Failure(String kind) { this(kind, 0); }
        Failure(String kind, long retryAt) { super(kind); this.kind = kind; this.retryAt = retryAt; }
    }

    private final ConnectionFactory factory;
    UpdateHttp() { this(url -> (HttpURLConnection)url.openConnection()); }
    UpdateHttp(ConnectionFactory factory) { this.factory = factory; }

    private HttpURLConnection open(String initial, boolean metadata, String allowedName, String etag, Cancel cancel) throws IOException {
        URL url = new URL(initial);
        for (int count = 0; count <= 5; count++) {
            cancel.check();
            if (!UpdatePolicy.safeRedirect(url.toExternalForm(), metadata, allowedName)) throw new Failure("source");
            HttpURLConnection c = factory.open(url); cancel.connection = c;
            // Automatic redirects are off so each Location can be validated at the top of the loop
            // before it is opened.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(15000); c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "SMA3-Android-Updater");
            c.setRequestProperty("Accept", metadata ? "application/vnd.github+json" : "application/octet-stream");
            c.setRequestProperty("Accept-Encoding", "identity");
            if (metadata) {
                c.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
                c.setRequestProperty("Cache-Control", "no-cache");
                // The stored ETag is sent only if it is at most 256 characters with no CR or LF,
                // so it cannot add header lines.
                if (etag != null && etag.length() <= 256 && etag.indexOf('\n') < 0 && etag.indexOf('\r') < 0) c.setRequestProperty("If-None-Match", etag);
            }
            int code;
            try { code = c.getResponseCode(); }
            catch (IOException error) {
                c.disconnect();
                cancel.check();
                throw error;
            }
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = c.getHeaderField("Location"); c.disconnect();
                if (location == null || count == 5) throw new Failure("source");
                // Resolving against the current URL lets relative Location values work.
                url = new URL(url, location); continue;
            }
            // 304 is accepted only for metadata requests.
            if (code == HttpURLConnection.HTTP_OK || (metadata && code == HttpURLConnection.HTTP_NOT_MODIFIED)) {
                cancel.check();
                return c;
            }
            long retry = 0;
            if (code == HttpURLConnection.HTTP_FORBIDDEN || code == 429) {
                long now = System.currentTimeMillis(); retry = now + 30L * 60000L;
                // Retry-After seconds are clamped to 60..21600, so "10" waits 60 s. Otherwise
                // X-RateLimit-Reset epoch seconds are clamped to now+1 min..now+6 h. A missing or
                // bad header makes parseLong throw, which keeps the 30-minute default.
                try { String header = c.getHeaderField("Retry-After"); if (header != null) retry = now + 1000L * Math.min(21600L, Math.max(60L, Long.parseLong(header))); else { long reset = Long.parseLong(c.getHeaderField("X-RateLimit-Reset")) * 1000L; retry = Math.min(now + 6L * 3600000L, Math.max(now + 60000L, reset)); } } catch (NumberFormatException ignored) {}
            }
            c.disconnect();
            // 404 maps to "missing"; 403 and 429 always have retry > 0 and map to "rate"; any
            // other status maps to "network".
            throw new Failure(code == HttpURLConnection.HTTP_NOT_FOUND ? "missing" : (retry > 0 ? "rate" : "network"), retry);
        }
        throw new Failure("source");
    }

    Metadata metadata(String etag, Cancel cancel) throws IOException {
        HttpURLConnection c = open(UpdatePolicy.RELEASE_API, true, "", etag, cancel);
        try {
            // An unusable ETag becomes "" rather than null.
            String next = c.getHeaderField("ETag"); if (next == null || next.length() > 256 || next.indexOf('\n') >= 0 || next.indexOf('\r') >= 0) next = "";
            if (c.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) return new Metadata(null, next, true);
            // An unknown length (-1) passes here; the loop below enforces the cap.
            if (c.getContentLengthLong() > UpdatePolicy.MAX_METADATA_BYTES) throw new Failure("metadata");
            ByteArrayOutputStream body = new ByteArrayOutputStream(); long deadline = System.nanoTime() + 60_000_000_000L;
            try (InputStream input = c.getInputStream()) {
                byte[] buffer = new byte[16 * 1024]; int count;
                // Writing the check as size > MAX - count avoids overflow. A zero-byte read or
                // passing the 60-second deadline counts as a network failure.
                while ((count = input.read(buffer)) != -1) { cancel.check(); if (System.nanoTime() > deadline || count == 0) throw new Failure("network"); if (body.size() > UpdatePolicy.MAX_METADATA_BYTES - count) throw new Failure("metadata"); body.write(buffer, 0, count); }
            }
            return new Metadata(body.toByteArray(), next, false);
        } finally { c.disconnect(); cancel.connection = null; }
    }

    String download(UpdatePolicy.Asset asset, File partial, Cancel cancel, Progress progress) throws IOException {
        HttpURLConnection c = open(asset.url, false, asset.name, null, cancel);
        boolean finished = false;
        try {
            long declared = c.getContentLengthLong();
            // A declared length must match the asset size exactly; an unknown length is checked
            // after the stream ends.
            if (declared >= 0 && declared != asset.size) throw new Failure("size");
            MessageDigest digest = sha256(); long total = 0, deadline = System.nanoTime() + 600_000_000_000L;
            try (InputStream input = c.getInputStream(); FileOutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024]; int count;
                // With size 100, total 96 and count 8, 96 > 92 throws "size" before writing.
                while ((count = input.read(buffer)) != -1) { cancel.check(); if (System.nanoTime() > deadline || count == 0) throw new Failure("network"); if (total > asset.size - count || total > UpdatePolicy.MAX_APK_BYTES - count) throw new Failure("size"); out.write(buffer, 0, count); digest.update(buffer, 0, count); total += count; progress.bytes(total, asset.size); }
                cancel.check(); if (total != asset.size) throw new Failure("size");
                // Forces the bytes to disk before the digest is checked and the path is reported
                // as finished.
                out.getFD().sync();
            } catch (IOException error) { cancel.check(); throw error; }
            String actual = hex(digest.digest());
            // An empty expected digest skips the comparison, but the computed hash is still
            // returned.
            if (!asset.digest.isEmpty() && !asset.digest.equals(actual)) throw new Failure("digest");
            // finished is set only here, so any earlier throw makes the finally block delete the
            // partial file.
            finished = true; return actual;
        } finally { c.disconnect(); cancel.connection = null; if (!finished && partial.exists()) partial.delete(); }
    }

    static MessageDigest sha256() { try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); } }
    /**
     * Masking with 0xff keeps negative bytes as two lowercase hex digits, e.g. -1 becomes "ff".
     */
    static String hex(byte[] bytes) { StringBuilder value = new StringBuilder(bytes.length * 2); for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff)); return value.toString(); }
}
