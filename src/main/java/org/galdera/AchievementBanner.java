/*
 * Shows unlocked achievements one at a time as a non-interactive card laid over the activity's
 * decor view. Callers pass a bitmask to enqueue, which adds each bit not yet seen to a FIFO queue.
 * showNext pops one index, attaches a BannerView and drives it with ValueAnimator through enter,
 * expand, a handler-timed hold, collapse and exit. finishCurrent then detaches the card and
 * schedules the next one after a gap. resume, pause, enabled and close gate all of this, and
 * pause, close and disabling drop whatever is queued or on screen.
 */
package org.galdera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayDeque;

final class AchievementBanner {
    /**
     * Chooses one of three localized strings; the call sites pass Spanish, English and Portuguese
     * in that order.
     */
    interface Translator { String text(String es, String en, String pt); }

    static final int ENTER_MILLIS = 220, MEDALLION_MILLIS = 160, EXPAND_MILLIS = 320,
            COLLAPSE_MILLIS = 260, EXIT_MILLIS = 180, GAP_MILLIS = 180, HOLD_MILLIS = 3400;
    /**
     * Total animated time without the hold: 220 + 160 + 320 + 260 + 180 = 1140 ms.
     */
    static final long MOTION_MILLIS = ENTER_MILLIS + MEDALLION_MILLIS + EXPAND_MILLIS
            + COLLAPSE_MILLIS + EXIT_MILLIS;

    private final Activity activity; private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Integer> pending = new ArrayDeque<>(); private final Translator translator;
    private ViewGroup host; private BannerView banner; private ValueAnimator animator;
    /**
     * nextScheduled is true only while the gap before the next banner is pending, so enqueue does
     * not start a banner during that gap.
     */
    private Runnable leave; private boolean active, enabled = true, closed, nextScheduled;
    /**
     * Bits already queued during this object's life; an achievement is announced at most once,
     * even after pause clears the queue.
     */
    private int seenMask;
    /**
     * Clears the flag before showNext so a showNext that returns early cannot leave enqueue
     * blocked.
     */
    private final Runnable next = () -> { nextScheduled = false; showNext(); };
    private final Runnable finish = this::finishCurrent;

    AchievementBanner(Activity activity, Translator translator) { this.activity = activity; this.translator = translator; }
    void resume() { if (!closed) active = true; }
    void pause() { active = false; clear(); }
    void enabled(boolean value) { enabled = value; if (!value) clear(); }
    void close() { closed = true; pause(); }

    /**
     * Silently drops the mask when the banner is inactive, disabled, closed or the activity is
     * going away.
     */
    void enqueue(int mask) {
        if (!active || !enabled || closed || activity.isFinishing() || activity.isDestroyed()) return;
        // Only bits inside ALL_IDS_MASK and not yet seen count; for example mask 0b101 with
        // seenMask 0b001 gives fresh 0b100, so only index 2 is queued.
        int fresh = mask & (AchievementsModel.ALL_IDS_MASK & ~seenMask); seenMask |= fresh;
        for (int i = 0; i < AchievementsModel.DEFINITIONS.length; i++) if ((fresh & (1 << i)) != 0) pending.addLast(i);
        // If a card is already showing or the gap is pending, the new indices simply wait in the
        // queue.
        if (banner == null && !nextScheduled) showNext();
    }

    // Longer hold when accessibility services ask for more reading time.
    private int recommendedHold() {
        AccessibilityManager accessibility = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // On API 29+ the system's recommended timeout is used but never below the 3400 ms default.
        if (Build.VERSION.SDK_INT >= 29 && accessibility != null) return Math.max(HOLD_MILLIS,
                accessibility.getRecommendedTimeoutMillis(HOLD_MILLIS, AccessibilityManager.FLAG_CONTENT_ICONS
                        | AccessibilityManager.FLAG_CONTENT_TEXT));
        // Older releases only double the hold when touch exploration is on.
        return accessibility != null && accessibility.isTouchExplorationEnabled() ? HOLD_MILLIS * 2 : HOLD_MILLIS;
    }

    private void showNext() {
        // Any failed lifecycle check also discards the queue and any current card.
        if (!active || !enabled || closed || activity.isFinishing() || activity.isDestroyed()) { clear(); return; }
        if (banner != null || pending.isEmpty()) return;
        // Without a ViewGroup decor there is nowhere to attach, so the whole queue is dropped
        // rather than retried.
        View decor = activity.getWindow().getDecorView(); if (!(decor instanceof ViewGroup)) { pending.clear(); return; }
        host = (ViewGroup) decor;
        int index = pending.removeFirst(); AchievementsModel.Definition definition = AchievementsModel.DEFINITIONS[index];
        String title = translator.text(definition.title[0], definition.title[1], definition.title[2]);
        String heading = translator.text("Logro desbloqueado", "Achievement unlocked", "Conquista desbloqueada");
        banner = new BannerView(activity, definition.id, heading, title);
        host.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Uses the decor's current insets at once so the first measure already avoids bars and
        // cutouts, and also asks for a fresh inset dispatch.
        banner.applySafeInsets(decor.getRootWindowInsets()); banner.requestApplyInsets();
        banner.announceForAccessibility(heading + ": " + title); BannerView current = banner;
        int hold = recommendedHold();
        // With animations turned off system-wide the card appears fully expanded and is removed
        // after the hold with no motion.
        if (!ValueAnimator.areAnimatorsEnabled()) { current.setFrame(1, 1, 1); handler.postDelayed(finish, hold); return; }
        // Timeline position where collapse begins; with a 3400 ms hold this is 700 + 3400 = 4100.
        final int exit = ENTER_MILLIS + MEDALLION_MILLIS + EXPAND_MILLIS + hold;
        // The exit run covers 4100 to 4540 on that timeline, ending with opacity 0, then finishes
        // the card.
        leave = () -> animate(current, exit, exit + COLLAPSE_MILLIS + EXIT_MILLIS, hold, this::finishCurrent);
        // The first run covers 0 to 700 ms; its end snaps to the final frame and waits out the
        // hold on the handler, so no frames run during the hold.
        animate(current, 0, ENTER_MILLIS + MEDALLION_MILLIS + EXPAND_MILLIS, hold,
                () -> { current.setFrame(1, 1, 1); handler.postDelayed(leave, hold); });
    }

    /**
     * Animates timeline positions rather than a 0 to 1 fraction; the duration equals the span, so
     * values track real milliseconds and setTime can compare them with phase offsets.
     */
    private void animate(BannerView current, long from, long to, int hold, Runnable ended) {
        if (!ValueAnimator.areAnimatorsEnabled()) { finishCurrent(); return; }
        ValueAnimator value = ValueAnimator.ofFloat(from, to); animator = value;
        value.setInterpolator(new LinearInterpolator()); value.setDuration(to - from);
        value.addUpdateListener(update -> current.setTime(((Number) update.getAnimatedValue()).floatValue(), hold));
        value.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator finished) {
            // A card that was replaced, paused or closed must not trigger its follow-up step.
            if (banner == current && active && !closed) { animator = null; ended.run(); }
        }});
        value.start();
    }

    /**
     * Cancels every pending step of the current card; listeners are removed before cancel so
     * cancelling does not fire the end callback.
     */
    private void stopAnimation() {
        handler.removeCallbacks(finish); if (leave != null) handler.removeCallbacks(leave); leave = null;
        if (animator != null) { animator.removeAllListeners(); animator.removeAllUpdateListeners(); animator.cancel(); animator = null; }
    }
    private void detach() { if (banner != null && banner.getParent() instanceof ViewGroup) ((ViewGroup) banner.getParent()).removeView(banner); banner = null; host = null; }
    /**
     * Removes the finished card and, if more are queued, starts the next one after a 180 ms gap.
     */
    private void finishCurrent() {
        stopAnimation(); detach();
        if (active && enabled && !closed && !pending.isEmpty()) { nextScheduled = true; handler.postDelayed(next, GAP_MILLIS); }
    }
    private void clear() { handler.removeCallbacks(next); nextScheduled = false; stopAnimation(); pending.clear(); detach(); }

    /**
     * Draws a medallion that grows into a rounded card holding the heading and title; the owner
     * drives it through setTime or setFrame.
     */
    static final class BannerView extends View {
        private final String heading, title; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint headingPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF pill = new RectF(), scratch = new RectF(); private final Path egg = new Path();
        private StaticLayout headingLayout, titleLayout; private Shader fill;
        /**
         * scale, expansion and opacity are 0 to 1 animation values; the remaining fields are pixel
         * geometry computed in onMeasure.
         */
        private float cardLeft, cardWidth, cardHeight, centerY, scale, expansion, opacity;
        private int insetLeft, insetTop, insetRight;

        BannerView(Context context, String id, String heading, String title) {
            super(context); this.heading = heading; this.title = title; setTag("achievement-banner");
            setContentDescription(heading + ": " + title); setTooltipText(null); setClickable(false);
            setLongClickable(false); setFocusable(false); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setTransitionName("achievement-notice-" + id);
        }
        private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
        private float sp(float value) { return value * getResources().getDisplayMetrics().scaledDensity; }

        /**
         * Keeps the card clear of system bars and display cutouts; on API 30+ both are read in one
         * call, and older releases take the larger of the system window and cutout safe insets per
         * side.
         */
        void applySafeInsets(WindowInsets insets) {
            if (insets == null) return; int left, top, right;
            if (Build.VERSION.SDK_INT >= 30) { Insets value = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()); left = value.left; top = value.top; right = value.right; }
            else { left = insets.getSystemWindowInsetLeft(); top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    left = Math.max(left, cutout.getSafeInsetLeft());
                    top = Math.max(top, cutout.getSafeInsetTop());
                    right = Math.max(right, cutout.getSafeInsetRight());
                }
            }
            // Relayout only when an inset actually changed.
            if (left != insetLeft || top != insetTop || right != insetRight) { insetLeft = left; insetTop = top; insetRight = right; requestLayout(); }
        }
        /**
         * Insets are returned unconsumed so other views still receive them.
         */
        @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) { applySafeInsets(insets); return insets; }
        /**
         * Returning false lets touches fall through to the content beneath the card.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) { return false; }
        @Override public boolean onTouchEvent(MotionEvent event) { return false; }
        @Override public boolean onGenericMotionEvent(MotionEvent event) { return false; }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int parent = MeasureSpec.getSize(widthSpec), safeWidth = Math.max(1, parent - insetLeft - insetRight);
            // The card is at most 420 dp wide with 12 dp side margins, centered in the safe width;
            // at 1080 px and density 2.625 this gives min(1102.5, 1017) = 1017 px at left 31.5.
            cardWidth = Math.max(1f, Math.min(dp(420), safeWidth - dp(24))); cardLeft = insetLeft + (safeWidth - cardWidth) / 2f;
            headingPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); headingPaint.setTextSize(sp(11)); headingPaint.setColor(0xFFBFE6A4);
            titlePaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); titlePaint.setTextSize(sp(17)); titlePaint.setColor(Color.WHITE);
            // 86 dp of the card width is reserved for the medallion and padding, leaving the rest
            // for text.
            int width = Math.max(1, Math.round(cardWidth - dp(86)));
            headingLayout = layout(heading, headingPaint, width, 2); titleLayout = layout(title, titlePaint, width, 2);
            // The card is at least 68 dp tall, otherwise the text height plus 25 dp, and sits 12
            // dp below the top inset.
            cardHeight = Math.max(dp(68), headingLayout.getHeight() + titleLayout.getHeight() + dp(25)); centerY = insetTop + dp(12) + cardHeight / 2f;
            fill = new LinearGradient(cardLeft, 0, cardLeft + cardWidth, cardHeight, new int[] { 0xFF246B37, 0xFF123F27, 0xFF102E20 }, null, Shader.TileMode.CLAMP);
            // 12 dp of space above and below the card, plus the top inset.
            setMeasuredDimension(parent, resolveSize((int) Math.ceil(insetTop + dp(24) + cardHeight), heightSpec));
        }
        /**
         * Lines past the limit are cut off and the last visible line is ellipsized at the end.
         */
        private StaticLayout layout(String value, TextPaint paint, int width, int lines) {
            return StaticLayout.Builder.obtain(value, 0, value.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setMaxLines(lines)
                    .setEllipsize(TextUtils.TruncateAt.END).setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY).build();
        }
        private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }
        /**
         * Cubic ease-out after clamping to 0 to 1; for example 0.5 becomes 1 - 0.125 = 0.875.
         */
        private static float ease(float value) { value = clamp(value); return 1 - (1 - value) * (1 - value) * (1 - value); }
        // Maps elapsed time onto the enter, expand, hold, collapse and exit phases.
        void setTime(float value, int hold) {
            // Each phase measures progress from its own start offset; times before a phase clamp
            // to 0 and times after it clamp to 1.
            float enter = ease(value / ENTER_MILLIS);
            // Between 220 and 380 ms enter is complete but expand is still 0, so only the
            // medallion is shown.
            float expand = ease((value - ENTER_MILLIS - MEDALLION_MILLIS) / EXPAND_MILLIS);
            float collapse = ease((value - ENTER_MILLIS - MEDALLION_MILLIS - EXPAND_MILLIS - hold) / COLLAPSE_MILLIS);
            float exit = ease((value - ENTER_MILLIS - MEDALLION_MILLIS - EXPAND_MILLIS - hold - COLLAPSE_MILLIS) / EXIT_MILLIS);
            // Scale and opacity rise with enter and fall with exit; expansion rises with expand
            // and falls with collapse.
            setFrame(enter * (1 - exit), expand * (1 - collapse), enter * (1 - exit));
        }
        void setFrame(float newScale, float newExpansion, float newOpacity) {
            newScale = clamp(newScale); newExpansion = clamp(newExpansion); newOpacity = clamp(newOpacity);
            // Skips redraws when nothing changed.
            if (scale == newScale && expansion == newExpansion && opacity == newOpacity) return;
            scale = newScale; expansion = newExpansion; opacity = newOpacity; invalidate();
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); if (opacity <= 0 || cardWidth <= 0 || headingLayout == null) return;
            // The pill morphs from a square of side min(64 dp, cardWidth) to the full card; a
            // corner radius of half the height makes it a circle at first and a capsule when fully
            // open.
            final float start = Math.min(dp(64), cardWidth), width = start + (cardWidth - start) * expansion, height = start + (cardHeight - start) * expansion;
            final float centerX = cardLeft + cardWidth / 2f; pill.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
            // At scale 0 the card sits 8 dp higher and is shrunk to 78% around its center, so it
            // drops in and grows while fading in.
            canvas.save(); canvas.translate(0, -dp(8) * (1 - scale));
            float shell = .78f + .22f * scale; canvas.scale(shell, shell, centerX, centerY);
            // Shadow drawn 3 dp below the pill; setAlpha sets the final alpha, replacing the alpha
            // in the color.
            paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(0x44000000); paint.setAlpha((int) (68 * opacity));
            scratch.set(pill); scratch.offset(0, dp(3)); canvas.drawRoundRect(scratch, height / 2, height / 2, paint);
            paint.setShader(fill); paint.setAlpha((int) (255 * opacity)); canvas.drawRoundRect(pill, height / 2, height / 2, paint);
            paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(0xFF78BB69); paint.setAlpha((int) (180 * opacity));
            canvas.drawRoundRect(pill, height / 2, height / 2, paint); paint.setStyle(Paint.Style.FILL);
            // The medallion slides from the card center to 36 dp from its left edge as the card
            // expands.
            float iconX = centerX + (cardLeft + dp(36) - centerX) * expansion;
            paint.setColor(0xFF245A31); paint.setAlpha((int) (255 * opacity)); canvas.drawCircle(iconX, centerY, dp(25), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.4f)); paint.setColor(0xFFA9E477); paint.setAlpha((int) (255 * opacity));
            canvas.drawCircle(iconX, centerY, dp(25), paint); paint.setStyle(Paint.Style.FILL); drawEgg(canvas, iconX, centerY, opacity);
            // Text waits until expansion passes 0.4, then fades in linearly; at expansion 0.7 it
            // is at half of the card's opacity.
            float textOpacity = opacity * clamp((expansion - .4f) / .6f);
            if (textOpacity > 0) {
                // Clipping to the pill keeps text hidden under the still-narrow card while it
                // grows.
                canvas.save(); canvas.clipRect(pill.left, pill.top, pill.right - dp(10), pill.bottom);
                canvas.translate(iconX + dp(36),
                        centerY - (headingLayout.getHeight() + dp(3) + titleLayout.getHeight()) / 2f);
                headingPaint.setAlpha((int) (255 * textOpacity)); headingLayout.draw(canvas);
                canvas.translate(0, headingLayout.getHeight() + dp(3)); titlePaint.setAlpha((int) (255 * textOpacity)); titleLayout.draw(canvas);
                canvas.restore();
            }
            canvas.restore();
        }
        private void drawEgg(Canvas canvas, float x, float y, float alpha) {
            // Scaling by density lets the egg coordinates below be written in dp; the path spans
            // 28 by 35 dp around the medallion center.
            canvas.save(); canvas.translate(x, y); canvas.scale(dp(1), dp(1));
            egg.reset(); egg.moveTo(0, -17); egg.cubicTo(8, -17, 14, -3, 14, 5); egg.cubicTo(14, 14, 7, 18, 0, 18); egg.cubicTo(-8, 18, -14, 13, -14, 5); egg.cubicTo(-14, -3, -8, -17, 0, -17); egg.close();
            // The spots are clipped to the egg outline so they never spill past its edge.
            paint.setColor(0xFFF4FFF0); paint.setAlpha((int) (255 * alpha)); canvas.drawPath(egg, paint); canvas.save(); canvas.clipPath(egg);
            paint.setColor(0xFF65BA41); paint.setAlpha((int) (255 * alpha)); scratch.set(-4, -12, 5, -2); canvas.drawOval(scratch, paint);
            scratch.set(-15, 0, -5, 12); canvas.drawOval(scratch, paint); scratch.set(5, 3, 15, 14); canvas.drawOval(scratch, paint);
            canvas.restore(); canvas.restore();
        }
    }
}
