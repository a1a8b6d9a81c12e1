/*
 * Holds the updater's rules without Android dependencies: release URLs and limits, version parsing
 * and ordering, asset validation and selection, URL and redirect checks, the check schedule and
 * the final identity comparison of a downloaded package. UpdateRelease uses Asset.checked and
 * newest to turn release JSON into a candidate. UpdateManager calls shouldCheck,
 * isArm64LibraryHeader and identityError.
 */
package org.galdera;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdatePolicy {
    static final String REPOSITORY = "sample-owner/sma3-recomp-android";
    static final String RELEASE_API = "https://api.github.com/repos/" + REPOSITORY
            + "/releases/tags/Descarga";
    static final String RELEASE_PAGE = "https://github.com/" + REPOSITORY + "/releases/tag/Descarga";
    static final String DOWNLOAD_PREFIX = "https://github.com/" + REPOSITORY
            + "/releases/download/Descarga/";
    static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    static final long FAILURE_BACKOFF_MS = 15L * 60L * 1000L;
    /**
     * UpdateRelease.parse compares MAX_METADATA_BYTES with the decoded string's length, so the
     * limit counts characters.
     */
    static final int MAX_METADATA_BYTES = 2 * 1024 * 1024;
    static final long MAX_APK_BYTES = 128L * 1024L * 1024L;

    /**
     * Accepts major.minor with an optional .patch and an optional lowercase pre-release suffix.
     * Numbers have no leading zeros and at most six digits, so Integer.parseInt cannot overflow.
     * For example, 1.4-beta.2 gives 1, 4, 0 and beta.2.
     */
    private static final Pattern VERSION =
            Pattern.compile("(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})"
                    + "(?:\\.(0|[1-9][0-9]{0,5}))?(?:-([a-z0-9]+(?:[.-][a-z0-9]+)*))?");
    /**
     * Group 1 is the version text between the fixed prefix and the -arm64.apk ending; it must
     * itself pass Version.parse.
     */
    private static final Pattern ASSET =
            Pattern.compile("sma3-recomp-(.+)-arm64\\.apk");

    final static class Version implements Comparable<Version> {
        final int major;
        final int minor;
        final int patch;
        final String suffix;
        final String text;

        private Version(int major, int minor, int patch, String suffix, String text) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
            this.suffix = suffix;
            this.text = text;
        }

        /**
         * Returns null for null, for more than 80 characters or for any non-matching input. A
         * missing patch becomes 0, so 1.2 and 1.2.0 compare equal.
         */
        static Version parse(String value) {
            if (value == null || value.length() > 80) return null;
            Matcher matcher = VERSION.matcher(value);
            if (!matcher.matches()) return null;
            return new Version(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                    matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3)),
                    matcher.group(4), value);
        }

        @Override public int compareTo(Version other) {
            int result = Integer.compare(major, other.major);
            if (result == 0) result = Integer.compare(minor, other.minor);
            if (result == 0) result = Integer.compare(patch, other.patch);
            if (result != 0) return result;
            // A release without suffix ranks above any pre-release of the same version.
            if (suffix == null || other.suffix == null) {
                return suffix == other.suffix ? 0 : suffix == null ? 1 : -1;
            }
            // Suffix parts split on dots and hyphens. Numeric parts compare by length after
            // stripping leading zeros, then by text, which avoids overflow; numeric parts rank
            // below text parts, and text parts compare by character. For example, beta.2 < beta.10
            // because 2 is shorter than 10.
            String[] left = suffix.split("[.-]"); String[] right = other.suffix.split("[.-]");
            for (int index = 0; index < Math.min(left.length, right.length); index++) {
                boolean leftNumber = left[index].matches("[0-9]+");
                boolean rightNumber = right[index].matches("[0-9]+");
                if (leftNumber && rightNumber) {
                    String a = left[index].replaceFirst("^0+(?!$)", "");
                    String b = right[index].replaceFirst("^0+(?!$)", "");
                    result = Integer.compare(a.length(), b.length());
                    if (result == 0) result = a.compareTo(b);
                } else if (leftNumber != rightNumber) {
                    result = leftNumber ? -1 : 1;
                } else {
                    result = left[index].compareTo(right[index]);
                }
                if (result != 0) return result;
            }
            // When all shared parts are equal, the shorter suffix ranks lower, so beta < beta.1.
            return Integer.compare(left.length, right.length);
        }
    }

    final static class Asset {
        final long id;
        final long size;
        final String name;
        final String url;
        /**
         * Holds 64 lowercase hex characters without the sha256: prefix, or is empty when the
         * release gave no digest.
         */
        final String digest;
        final Version version;

        private Asset(long id, long size, String name, String url, String digest, Version version) {
            this.id = id; this.size = size; this.name = name; this.url = url;
            this.digest = digest; this.version = version;
        }

        /**
         * Returns null unless the id and size are positive, the size is at most MAX_APK_BYTES, the
         * name matches ASSET with a parseable version, the URL is exactly the download URL for
         * that name and the state is uploaded. A present digest must be sha256: followed by 64 hex
         * digits.
         */
        static Asset checked(long id, long size, String name, String url, String digest, String state) {
            if (id <= 0 || size <= 0 || size > MAX_APK_BYTES || name == null || name.length() > 120
                    || !"uploaded".equals(state)) return null;
            Matcher asset = ASSET.matcher(name); if (!asset.matches()) return null;
            Version version = Version.parse(asset.group(1));
            if (version == null || !safeDownloadUrl(url, name)) return null;
            String normalizedDigest = "";
            if (digest != null && !digest.isEmpty()) {
                if (!digest.matches("sha256:[0-9a-fA-F]{64}")) return null;
                normalizedDigest = digest.substring(7).toLowerCase(Locale.ROOT);
            }
            return new Asset(id, size, name, url, normalizedDigest, version);
        }
    }

    private UpdatePolicy() {}

    /**
     * Picks the highest version above installed, and among equal versions the larger id wins. For
     * example, two 1.3 assets with ids 7 and 9 yield 9. Returns null when installed is null or
     * nothing is newer.
     */
    static Asset newest(List<Asset> assets, Version installed) {
        if (installed == null) return null;
        Asset chosen = null;
        for (Asset asset : assets) {
            if (asset == null || asset.version.compareTo(installed) <= 0) continue;
            if (chosen == null || asset.version.compareTo(chosen.version) > 0
                    || (asset.version.compareTo(chosen.version) == 0 && asset.id > chosen.id)) {
                chosen = asset;
            }
        }
        return chosen;
    }

    /**
     * Accepts only absolute https URIs that have a host, no user info, no fragment and the default
     * or 443 port. Any parse error yields null.
     */
    private static URI secure(String value) {
        try {
            if (value == null || value.length() > 8192) return null;
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) return null;
            return uri;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Requires the exact string DOWNLOAD_PREFIX plus the asset name, which fixes both host and
     * path and allows no query.
     */
    static boolean safeDownloadUrl(String value, String assetName) {
        URI uri = secure(value);
        return uri != null && value.equals(DOWNLOAD_PREFIX + assetName) && uri.getRawQuery() == null;
    }

    /**
     * Metadata requests may only land on RELEASE_API itself. Asset requests may go to the exact
     * download URL on github.com, or to any non-root path on the three listed content hosts.
     */
    static boolean safeRedirect(String value, boolean metadata, String assetName) {
        URI uri = secure(value); if (uri == null) return false;
        if (metadata) return RELEASE_API.equals(value);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (host.equals("github.com")) return safeDownloadUrl(value, assetName);
        return (host.equals("release-assets.githubusercontent.com")
                || host.equals("objects.githubusercontent.com")
                || host.equals("github-releases.githubusercontent.com"))
                && uri.getRawPath() != null && uri.getRawPath().startsWith("/")
                && uri.getRawPath().length() > 1;
    }

    // A next-check time further out than one interval means the clock moved back; check again.
    static boolean shouldCheck(long nowMs, long nextCheckMs, boolean automatic) {
        // With automatic on, a next-check seven hours ahead returns true and one three hours ahead
        // returns false.
        return automatic && (nextCheckMs <= nowMs || nextCheckMs - nowMs > CHECK_INTERVAL_MS);
    }

    // 64-bit little-endian ELF for machine 183 (AArch64).
    static boolean isArm64LibraryHeader(byte[] header) {
        // Byte 4 selects the 64-bit class and byte 5 little-endian data. Bytes 18 and 19 hold the
        // machine field, low byte first.
        return header != null && header.length >= 20
                && header[0] == 0x7f && header[1] == 'E' && header[2] == 'L' && header[3] == 'F'
                && header[4] == 2 && header[5] == 1
                && (header[18] & 0xff) == 183 && header[19] == 0;
    }

    /**
     * Checks in a fixed order and returns the first failing kind. It returns null when the archive
     * has the same package, a higher version code, a version name equal to the release's, a min
     * SDK the device meets, both arm64 libraries and the same signer set.
     */
    static String identityError(String installedPackage, long installedCode,
                                List<String> installedSigners, String archivePackage,
                                long archiveCode, List<String> archiveSigners,
                                String archiveVersionName, Version expectedReleaseVersion,
                                int archiveMinSdk, int deviceSdk, boolean compatibleArm64) {
        if (!installedPackage.equals(archivePackage)) return "package";
        if (archiveCode <= installedCode) return "older";
        Version archiveVersion = Version.parse(archiveVersionName);
        // Equality uses compareTo, so a version name of 1.2 matches a release version of 1.2.0.
        if (archiveVersion == null || expectedReleaseVersion == null
                || archiveVersion.compareTo(expectedReleaseVersion) != 0) return "version";
        if (archiveMinSdk > deviceSdk || !compatibleArm64) return "platform";
        if (installedSigners == null || archiveSigners == null || installedSigners.isEmpty()
                || archiveSigners.isEmpty()) return "signature";
        List<String> left = new ArrayList<>(installedSigners);
        List<String> right = new ArrayList<>(archiveSigners);
        // Signers are compared as sorted copies, so their order does not matter and the callers'
        // lists stay unchanged.
        Collections.sort(left); Collections.sort(right);
        return left.equals(right) ? null : "signature";
    }
}
