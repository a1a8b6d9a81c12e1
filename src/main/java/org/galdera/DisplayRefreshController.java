/*
 * Requests a display refresh rate suited to the game speed and reports what the device actually
 * offers. apply converts the display's supported modes for RefreshRatePolicy, lets it choose a
 * mode and judge 120 Hz support, and updates the window's preferred mode and rate only when they
 * change. On API 30 and newer it also sets the surface frame rate, caching the last surface and
 * rate so that an unchanged request is not sent again.
 */
package org.galdera;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

final class DisplayRefreshController {

    /**
     * requestedFps is 60 or 120, physicalHz comes from the current mode, appHz is the display's
     * reported rate, and requestApplied says whether the surface request is in effect.
     */
    static final class State {
        final int requestedFps;
        final float physicalHz, appHz;
        final boolean supports120, doubleRateActive, requestApplied;

        State(int requestedFps, float physicalHz, float appHz,
              boolean supports120, boolean doubleRateActive,
              boolean requestApplied) {
            this.requestedFps = requestedFps;
            this.physicalHz = physicalHz;
            this.appHz = appHz;
            this.supports120 = supports120;
            this.doubleRateActive = doubleRateActive;
            this.requestApplied = requestApplied;
        }
    }

    private final Activity activity;
    private Surface lastSurface;
    /**
     * NaN compares unequal to every float, so the first apply after a reset always sends the
     * request.
     */
    private float lastRate = Float.NaN;

    DisplayRefreshController(Activity activity) {
        this.activity = activity;
    }

    /** Forgets the last surface frame-rate request so the next apply re-sends it. */
    void invalidateSurface() {
        lastSurface = null;
        lastRate = Float.NaN;
    }

    State apply(boolean running, boolean doubleSpeed, Surface surface) {
        int requestedFps = doubleSpeed ? 120 : 60;
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Without a display, a state with zero rates and all flags false is returned.
        if (display == null) {
            return new State(requestedFps, 0f, 0f, false, false, false);
        }
        Display.Mode current = display.getMode();
        Display.Mode[] modes = display.getSupportedModes();
        RefreshRatePolicy.Mode[] policyModes =
                new RefreshRatePolicy.Mode[modes.length];
        for (int index = 0; index < modes.length; index++) {
            Display.Mode mode = modes[index];
            policyModes[index] = new RefreshRatePolicy.Mode(
                    mode.getModeId(), mode.getPhysicalWidth(),
                    mode.getPhysicalHeight(), mode.getRefreshRate());
        }
        boolean supports120 = RefreshRatePolicy.supportsDouble(
                current.getPhysicalWidth(), current.getPhysicalHeight(),
                policyModes);
        float physicalHz = current.getRefreshRate();
        float appHz = display.getRefreshRate();
        // When not running, mode id 0 and rate 0 clear the window preference.
        int modeId = running ? RefreshRatePolicy.selectMode(requestedFps,
                current.getPhysicalWidth(), current.getPhysicalHeight(),
                policyModes) : 0;
        float preferredHz = running ? requestedFps : 0f;
        WindowManager.LayoutParams attributes =
                activity.getWindow().getAttributes();
        // setAttributes is called only when a value actually changes.
        if (attributes.preferredDisplayModeId != modeId
                || attributes.preferredRefreshRate != preferredHz) {
            attributes.preferredDisplayModeId = modeId;
            attributes.preferredRefreshRate = preferredHz;
            activity.getWindow().setAttributes(attributes);
        }
        boolean surfaceValid = surface != null && surface.isValid();
        // Below API 30 there is no surface frame-rate call, so the request counts as applied.
        boolean requestApplied = Build.VERSION.SDK_INT < 30;
        if (Build.VERSION.SDK_INT >= 30 && surfaceValid) {
            // For example, running at double speed with 120 support requests 2 × GBA_HZ, while
            // double speed without that support falls back to 1 × GBA_HZ.
            float frameRate = running
                    ? (doubleSpeed && supports120 ? 2f : 1f) * RefreshRatePolicy.GBA_HZ
                    : 0f;
            if (lastSurface != surface || lastRate != frameRate) {
                try {
                    // API 31 adds the change strategy, and only seamless switches are allowed.
                    if (Build.VERSION.SDK_INT >= 31) {
                        surface.setFrameRate(frameRate,
                                Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                                Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
                    } else {
                        surface.setFrameRate(frameRate,
                                Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                    }
                    lastSurface = surface;
                    lastRate = frameRate;
                    requestApplied = true;
                } catch (IllegalArgumentException | IllegalStateException error) {
                    // A rejected request clears the cache so that the next apply retries it.
                    invalidateSurface();
                }
            } else {
                // The same surface already holds this rate.
                requestApplied = true;
            }
        } else if (!surfaceValid) {
            // An invalid or missing surface clears the cache, so a replacement surface receives
            // the request.
            invalidateSurface();
        }
        return new State(requestedFps, physicalHz, appHz, supports120,
                RefreshRatePolicy.doubleRateActive(
                        running, surfaceValid, doubleSpeed,
                        physicalHz, appHz), requestApplied);
    }
}
