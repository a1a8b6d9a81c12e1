/*
 * Checks UpdateRelease, which reads a release's JSON into the one asset to offer over the
 * installed 1.0.0, and which encodes an asset to a string and decodes it back. The helpers build
 * asset objects and release bodies. The first test covers refused releases and skipped entries,
 * and the second covers the round trip and its empty and malformed cases.
 */
package org.galdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class UpdateReleaseTest {
    private static final UpdatePolicy.Version INSTALLED = UpdatePolicy.Version.parse("1.0.0");

    /**
     * Each asset is built as uploaded, with size 10, a URL made from DOWNLOAD_PREFIX plus the
     * name, and a JSON null digest; tests replace state or digest with a later put.
     */
    private static JSONObject asset(long id, String version) throws JSONException {
        String name = "sma3-recomp-" + version + "-arm64.apk";
        return new JSONObject().put("id", id).put("size", 10).put("name", name).put("state", "uploaded")
            .put("browser_download_url", UpdatePolicy.DOWNLOAD_PREFIX + name).put("digest", JSONObject.NULL);
    }

    private static String release(String tag, boolean draft, JSONArray assets) throws JSONException {
        return new JSONObject().put("tag_name", tag).put("draft", draft).put("assets", assets).toString();
    }

    @Test
    public void parseRefusesOtherReleasesAndSkipsBadAssets() throws Exception {
        // Asset 1 is newer, "text" is not an object, asset 2 is not uploaded and asset 3 is older,
        // so only asset 1 is left and parse returns id 1.
        JSONArray assets = new JSONArray().put(asset(1, "1.1.0")).put("text")
            .put(asset(2, "1.2.0").put("state", "starter")).put(asset(3, "0.9.0"));
        assertEquals(1, UpdateRelease.parse(release("Descarga", false, assets), INSTALLED).id);
        // An asset equal to the installed version is not newer, so parse returns null instead of
        // throwing.
        assertNull(UpdateRelease.parse(release("Descarga", false, new JSONArray().put(asset(3, "1.0.0"))), INSTALLED));
        // A tag other than "Descarga" is refused with an exception, and so is a draft, on the next
        // line.
        assertThrows(JSONException.class, () -> UpdateRelease.parse(release("v1", false, assets), INSTALLED));
        assertThrows(JSONException.class, () -> UpdateRelease.parse(release("Descarga", true, assets), INSTALLED));
        JSONArray many = new JSONArray();
        // Plain numbers would be skipped like "text" and give null, so the exception comes from
        // the 1001 entries.
        for (int i = 0; i < 1001; i++) many.put(i);
        assertThrows(JSONException.class, () -> UpdateRelease.parse(release("Descarga", false, many), INSTALLED));
        assertThrows(JSONException.class, () -> UpdateRelease.parse(null, INSTALLED));
    }

    @Test
    public void encodeAndDecodeRoundTrip() throws Exception {
        // The digest is "sha256:" followed by 64 hex characters, and decoding gives it back
        // without the prefix.
        UpdatePolicy.Asset asset = UpdateRelease.readAsset(asset(5, "1.3.0-rc.1").put("digest", "sha256:" + "0f".repeat(32)));
        UpdatePolicy.Asset back = UpdateRelease.decode(UpdateRelease.encode(asset));
        assertEquals(5, back.id);
        assertEquals(asset.url, back.url);
        assertEquals("0f".repeat(32), back.digest);
        assertEquals(0, back.version.compareTo(asset.version));
        // Encoding null gives "", and decoding "" or broken JSON such as "{" gives null.
        assertEquals("", UpdateRelease.encode(null));
        assertNull(UpdateRelease.decode(""));
        assertNull(UpdateRelease.decode("{"));
        // A JSON null digest comes back as an empty string.
        assertEquals("", UpdateRelease.decode(UpdateRelease.encode(UpdateRelease.readAsset(asset(6, "1.1.0")))).digest);
    }
}
