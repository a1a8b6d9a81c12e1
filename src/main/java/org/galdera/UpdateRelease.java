/*
 * Converts between release JSON and UpdatePolicy.Asset. parse validates a release response and
 * returns the newest acceptable asset. encode and decode store one asset as a compact JSON string
 * in preferences under the same field names, so decoded assets pass the same Asset.checked rules
 * again.
 */
package org.galdera;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UpdateRelease {
    private UpdateRelease() {}

    static UpdatePolicy.Asset parse(String json, UpdatePolicy.Version installed) throws JSONException {
        if (json == null || json.length() > UpdatePolicy.MAX_METADATA_BYTES)
            throw new JSONException("metadata");
        JSONObject release = new JSONObject(json);
        // Only the fixed release tag is accepted, and drafts are rejected; a missing field makes
        // getString or getBoolean throw.
        if (!"Descarga".equals(release.getString("tag_name")) || release.getBoolean("draft"))
            throw new JSONException("release");
        JSONArray assets = release.getJSONArray("assets");
        if (assets.length() > 1000) throw new JSONException("assets");
        List<UpdatePolicy.Asset> candidates = new ArrayList<>();
        for (int index = 0; index < assets.length(); index++) {
            // Non-object entries and assets that fail validation are skipped rather than failing
            // the whole release.
            JSONObject item = assets.optJSONObject(index); if (item == null) continue;
            UpdatePolicy.Asset asset = readAsset(item); if (asset != null) candidates.add(asset);
        }
        return UpdatePolicy.newest(candidates, installed);
    }

    static UpdatePolicy.Asset readAsset(JSONObject item) {
        return UpdatePolicy.Asset.checked(item.optLong("id", -1), item.optLong("size", -1),
                item.optString("name", ""), item.optString("browser_download_url", ""),
                item.isNull("digest") ? "" : item.optString("digest", ""), item.optString("state", ""));
    }

    /**
     * null encodes as an empty string, which decode turns back into null. The digest gets its
     * prefix back and state is written as uploaded so that decoding accepts it.
     */
    static String encode(UpdatePolicy.Asset asset) {
        if (asset == null) return "";
        try { return new JSONObject().put("id", asset.id).put("size", asset.size)
                .put("name", asset.name).put("browser_download_url", asset.url)
                .put("digest", asset.digest.isEmpty() ? "" : "sha256:" + asset.digest)
                .put("state", "uploaded").toString(); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    static UpdatePolicy.Asset decode(String json) {
        // Empty, over-long or malformed input yields null instead of an exception.
        if (json == null || json.length() > 4096 || json.isEmpty()) return null;
        try { return readAsset(new JSONObject(json)); } catch (JSONException ignored) { return null; }
    }
}
