package org.galdera.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galdera.GbaNative;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game engine (libmain.so), which can't run here: a Robolectric shadow of
 * GbaNative serving the calls that the app makes. It keeps an in-memory mod list and imports
 * .gbamod files (a UTF-8 JSON object with id, name, version and optional author and description),
 * keeps the values the app hands it, and reports the achievement snapshot and challenge status
 * from fields that a run sets as the game would. Tests clear it with reset().
 */
@Implements(GbaNative.class)
public final class NativeEngine {
    /** completed_levels, perfect_levels, transformations, red_coins, flowers, stars, events. */
    public static final long[] metrics = new long[7];
    /** Yo shi pude attempt: status 0..4, save slot 0..3 and main levels cleared 0..48. */
    public static long challengeStatus, challengeSlot, challengeLevels;
    public static boolean yoshiActive, optionsOpen, interpolation;
    public static int yoshiRgb = -1;
    private static final Map<String, JSONObject> mods = new LinkedHashMap<>();

    public static void reset() {
        Arrays.fill(metrics, 0);
        challengeStatus = challengeSlot = challengeLevels = 0;
        yoshiActive = optionsOpen = interpolation = false;
        yoshiRgb = -1;
        mods.clear();
    }

    @Implementation
    protected static long[] getLocalAchievements() {
        long[] snapshot = new long[8];
        snapshot[0] = 2;
        System.arraycopy(metrics, 0, snapshot, 1, metrics.length);
        return snapshot;
    }

    @Implementation
    protected static long[] getYoShiPudeStatus() {
        return new long[] {1, challengeStatus, challengeSlot, challengeLevels};
    }

    @Implementation
    protected static void setYoshiColor(boolean active, int rgb) {
        yoshiActive = active;
        yoshiRgb = rgb;
    }

    @Implementation
    protected static void setOptionsOpen(boolean opened) { optionsOpen = opened; }

    @Implementation
    protected static void setInterpolationEnabled(boolean enabled) { interpolation = enabled; }

    @Implementation
    protected static String listMods() { return reply(null); }

    @Implementation
    protected static String importMod(String path) {
        JSONObject mod;
        try {
            JSONObject file = new JSONObject(
                    new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            mod = new JSONObject().put("id", text(file, "id", true))
                    .put("name", text(file, "name", true)).put("version", text(file, "version", true))
                    .put("author", text(file, "author", false))
                    .put("description", text(file, "description", false)).put("enabled", false);
        } catch (IOException | JSONException error) {
            return reply("Not a .gbamod package: " + error.getMessage());
        }
        mods.put(mod.optString("id"), mod);
        return reply(null);
    }

    @Implementation
    protected static String setModEnabled(String key, boolean enabled) {
        if (!mods.containsKey(key)) return reply("Unknown mod: " + key);
        try {
            // One image profile at a time: enabling one disables the others.
            for (Map.Entry<String, JSONObject> mod : mods.entrySet())
                mod.getValue().put("enabled", mod.getKey().equals(key) ? enabled
                        : !enabled && mod.getValue().getBoolean("enabled"));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return reply(null);
    }

    @Implementation
    protected static String removeMod(String key) {
        return mods.remove(key) == null ? reply("Unknown mod: " + key) : reply(null);
    }

    private static String text(JSONObject file, String key, boolean required) throws JSONException {
        if (!required && !file.has(key)) return "";
        Object value = file.get(key);
        if (!(value instanceof String) || (required && ((String) value).isEmpty()))
            throw new JSONException("field " + key);
        return (String) value;
    }

    /** The reply that ModsUi reads: ok, an error text when refused, and the whole list. */
    private static String reply(String error) {
        try {
            return new JSONObject().put("ok", error == null).put("error", error == null ? "" : error)
                    .put("mods", new JSONArray(mods.values())).toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
