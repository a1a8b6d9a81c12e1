/*
 * Declares the static native entry points that the Java side calls into a native library,
 * exchanging only primitives, primitive arrays and strings. getLocalAchievements returns a long
 * array, the same shape that NativeSnapshot.read supplies to AchievementsStore.poll.
 */
package org.galdera;

public final class GbaNative {
    /**
     * The private constructor prevents instantiation, since all members are static.
     */
    private GbaNative() {
    }

    public static native boolean setTouchDesign(float[] buttons, boolean confirm);
    public static native float[] getTouchDesign(boolean defaults);
    public static native String setModEnabled(String key, boolean enabled);
    public static native String removeMod(String key);
    public static native String importMod(String path);
    public static native void setYoshiColor(boolean active, int rgb);
    public static native long[] getYoShiPudeStatus();
    public static native long[] getLocalAchievements();
    public static native String listMods();

    public static native void resetPresentationTiming();
    public static native void setInterpolationEnabled(boolean enabled);

    public static native void setTouchEditing(boolean editing);

    public static native void setLanguage(int language);
    public static native void setDisplayDpi(float dpiX, float dpiY);
    public static native void setVideoFilter(int filter);
    public static native void setOptionsOpen(boolean opened);
    public static native void setVideoOptions(int resolutionScale, int layout);
    public static native void setSafeInsets(int top, int left, int bottom, int right);
    public static native void setTouchAppearance(int scalePercent, int opacityPercent);
    public static native void setTouchControlsVisible(boolean visible);

    public static native void setControllerButton(int player, int bit);
}
