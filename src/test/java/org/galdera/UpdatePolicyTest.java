/*
 * Checks the rules UpdatePolicy applies to updates: version parsing and ordering, which release
 * assets are accepted, which download and redirect addresses pass, when a check is due, how the
 * newest asset is chosen, the order of identity errors for a downloaded package, and the header
 * test for arm64 libraries. NAME, URL and DIGEST form an asset that passes every rule, and most
 * rejecting assertions change only one of its parts.
 */
package org.galdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UpdatePolicyTest {
    private static final String NAME = "sma3-recomp-1.2.0-arm64.apk";
    private static final String URL = UpdatePolicy.DOWNLOAD_PREFIX + NAME;
    /**
     * 64 upper-case hex digits behind a sha256: prefix; checked keeps them lower-cased without the
     * prefix.
     */
    private static final String DIGEST = "sha256:" + "AB".repeat(32);

    private static int compare(String left, String right) {
        return Integer.signum(UpdatePolicy.Version.parse(left).compareTo(UpdatePolicy.Version.parse(right)));
    }

    @Test
    public void versionsOrderByNumbersThenSuffixes() {
        // A missing third number equals .0, numbers compare numerically (10 beats 9), a release
        // outranks its rc, numeric suffix parts compare as numbers (10 beats 2, 007 equals 7), an
        // extra part wins when the rest is equal, and a numeric part sorts before text.
        assertEquals(0, compare("1.2", "1.2.0"));
        assertEquals(1, compare("1.10.0", "1.9.9"));
        assertEquals(1, compare("1.0.0", "1.0.0-rc.10"));
        assertEquals(1, compare("1.0.0-rc.10", "1.0.0-rc.2"));
        assertEquals(-1, compare("1.0.0-alpha", "1.0.0-alpha.1"));
        assertEquals(-1, compare("1.0.0-1", "1.0.0-alpha"));
        assertEquals(0, compare("1.0.0-rc.007", "1.0.0-rc.7"));
        // Rejected: a single number, a leading zero, four numbers, an upper-case suffix, a
        // seven-digit number, an empty suffix and null.
        for (String bad : new String[] {"1", "01.2", "1.2.3.4", "1.2-RC", "1234567.0", "1.2-", null})
            assertNull(bad, UpdatePolicy.Version.parse(bad));
    }

    @Test
    public void assetsPassOnlyEveryRule() {
        // The version is taken from the file name, so NAME yields 1.2.0.
        UpdatePolicy.Asset asset = UpdatePolicy.Asset.checked(7, 100, NAME, URL, DIGEST, "uploaded");
        assertEquals("ab".repeat(32), asset.digest);
        assertEquals("1.2.0", asset.version.text);
        // A null digest becomes empty instead of rejecting the asset; id 0, size 0, a size above
        // MAX_APK_BYTES, a state other than uploaded, an x86 name, a query on the URL or an md5
        // digest each give null.
        assertEquals("", UpdatePolicy.Asset.checked(7, 100, NAME, URL, null, "uploaded").digest);
        assertNull(UpdatePolicy.Asset.checked(0, 100, NAME, URL, DIGEST, "uploaded"));
        assertNull(UpdatePolicy.Asset.checked(7, 0, NAME, URL, DIGEST, "uploaded"));
        assertNull(UpdatePolicy.Asset.checked(7, UpdatePolicy.MAX_APK_BYTES + 1, NAME, URL, DIGEST, "uploaded"));
        assertNull(UpdatePolicy.Asset.checked(7, 100, NAME, URL, DIGEST, "new"));
        assertNull(UpdatePolicy.Asset.checked(7, 100, "sma3-recomp-1.2.0-x86.apk",
            UpdatePolicy.DOWNLOAD_PREFIX + "sma3-recomp-1.2.0-x86.apk", DIGEST, "uploaded"));
        assertNull(UpdatePolicy.Asset.checked(7, 100, NAME, URL + "?x=1", DIGEST, "uploaded"));
        assertNull(UpdatePolicy.Asset.checked(7, 100, NAME, URL, "md5:" + "ab".repeat(16), "uploaded"));
    }

    @Test
    public void downloadsAndRedirectsStayOnTheRelease() {
        assertTrue(UpdatePolicy.safeDownloadUrl(URL, NAME));
        // This address differs only in the tag segment; http, an explicit port, user info, a
        // fragment, or a name that is not the URL's last segment each fail.
        assertTrue(UpdatePolicy.safeDownloadUrl(
            "https://github.com/sample-owner/sma3-recomp-android/releases/download/Descarga/" + NAME, NAME));
        assertFalse(UpdatePolicy.safeDownloadUrl(URL.replace("https:", "http:"), NAME));
        assertFalse(UpdatePolicy.safeDownloadUrl(URL.replace("github.com", "github.com:444"), NAME));
        assertFalse(UpdatePolicy.safeDownloadUrl(URL.replace("https://", "https://user@"), NAME));
        assertFalse(UpdatePolicy.safeDownloadUrl(URL + "#top", NAME));
        assertFalse(UpdatePolicy.safeDownloadUrl(URL, "other.apk"));
        // An API redirect must match RELEASE_API exactly, so a trailing slash fails; a download
        // redirect may reach the release URL or a path with a query on the asset host, but not
        // that host's bare root, another host or another path on the release host.
        assertTrue(UpdatePolicy.safeRedirect(UpdatePolicy.RELEASE_API, true, ""));
        assertFalse(UpdatePolicy.safeRedirect(UpdatePolicy.RELEASE_API + "/", true, ""));
        assertTrue(UpdatePolicy.safeRedirect(URL, false, NAME));
        assertTrue(UpdatePolicy.safeRedirect("https://release-assets.githubusercontent.com/a?sig=1", false, NAME));
        assertFalse(UpdatePolicy.safeRedirect("https://release-assets.githubusercontent.com/", false, NAME));
        assertFalse(UpdatePolicy.safeRedirect("https://example.com/" + NAME, false, NAME));
        assertFalse(UpdatePolicy.safeRedirect("https://github.com/other/" + NAME, false, NAME));
    }

    @Test
    public void checksRunWhenDueOrWhenTheClockMovedBack() {
        long now = 1_000_000_000L;
        // With equal times the check runs; it is skipped while the second time exceeds the first
        // by 1 ms up to exactly CHECK_INTERVAL_MS, runs one millisecond past that, and a false
        // third argument blocks it.
        assertTrue(UpdatePolicy.shouldCheck(now, now, true));
        assertFalse(UpdatePolicy.shouldCheck(now, now + 1, true));
        assertFalse(UpdatePolicy.shouldCheck(now, now + UpdatePolicy.CHECK_INTERVAL_MS, true));
        assertTrue(UpdatePolicy.shouldCheck(now, now + UpdatePolicy.CHECK_INTERVAL_MS + 1, true));
        assertFalse(UpdatePolicy.shouldCheck(now, 0, false));
    }

    @Test
    public void newestIsStrictlyNewerWithTiesToTheLargerId() {
        UpdatePolicy.Version installed = UpdatePolicy.Version.parse("1.1.0");
        UpdatePolicy.Asset old = UpdatePolicy.Asset.checked(9, 1, "sma3-recomp-1.1.0-arm64.apk",
            UpdatePolicy.DOWNLOAD_PREFIX + "sma3-recomp-1.1.0-arm64.apk", "", "uploaded");
        UpdatePolicy.Asset first = UpdatePolicy.Asset.checked(3, 1, NAME, URL, "", "uploaded");
        UpdatePolicy.Asset second = UpdatePolicy.Asset.checked(4, 1, NAME, URL, "", "uploaded");
        // Assets 3 and 4 share version 1.2.0, so the tie goes to the larger id 4; 1.1.0 is not
        // newer than the installed 1.1.0, null entries are skipped, and a null installed version
        // gives null.
        assertEquals(4, UpdatePolicy.newest(Arrays.asList(first, old, second, null), installed).id);
        assertNull(UpdatePolicy.newest(Collections.singletonList(old), installed));
        assertNull(UpdatePolicy.newest(Collections.singletonList(first), null));
    }

    private static String identity(String archivePackage, long code, List<String> signers,
            String versionName, int minSdk, boolean arm64) {
        // The installed side is fixed as package app, code 5 and signers a and b, with 1.2.0 as
        // the expected version; the other arguments describe the downloaded package.
        return UpdatePolicy.identityError("app", 5, Arrays.asList("a", "b"), archivePackage, code, signers,
            versionName, UpdatePolicy.Version.parse("1.2.0"), minSdk, 34, arm64);
    }

    @Test
    public void identityErrorsComeInOrder() {
        List<String> same = Arrays.asList("b", "a");
        // Signers match in any order and 1.2 equals 1.2.0. Later cases still carry bad later
        // inputs, such as null signers and minSdk 99, yet report the earlier rule, so the checks
        // run package, older (code 5 is not above 5), version, platform, signature; minSdk 35
        // fails where 28 passes, as does a non-arm64 package, and empty or duplicated signers
        // fail.
        assertNull(identity("app", 6, same, "1.2", 28, true));
        assertEquals("package", identity("other", 1, null, "x", 99, false));
        assertEquals("older", identity("app", 5, null, "x", 99, false));
        assertEquals("version", identity("app", 6, null, "1.2.1", 99, false));
        assertEquals("platform", identity("app", 6, null, "1.2.0", 35, true));
        assertEquals("platform", identity("app", 6, null, "1.2.0", 28, false));
        assertEquals("signature", identity("app", 6, Collections.emptyList(), "1.2.0", 28, true));
        assertEquals("signature", identity("app", 6, Arrays.asList("a", "a"), "1.2.0", 28, true));
    }

    @Test
    public void onlyArm64ElfHeadersPass() {
        // Per the ELF format, bytes 0 to 3 are the magic, byte 4 set to 2 marks 64-bit, byte 5 set
        // to 1 little-endian, and bytes 18 and 19 the machine field, where 183 is AArch64 and 62
        // is x86-64; a 19-byte array cannot hold that field.
        byte[] header = new byte[20];
        header[0] = 0x7f; header[1] = 'E'; header[2] = 'L'; header[3] = 'F'; header[4] = 2; header[5] = 1;
        header[18] = (byte) 183;
        assertTrue(UpdatePolicy.isArm64LibraryHeader(header));
        header[18] = 62;
        assertFalse(UpdatePolicy.isArm64LibraryHeader(header));
        assertFalse(UpdatePolicy.isArm64LibraryHeader(new byte[19]));
    }
}
