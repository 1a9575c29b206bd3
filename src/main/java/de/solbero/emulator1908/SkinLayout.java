/*
 * Lays out the emulator screen and its controls at fixed rectangles on a skin image, scaling them
 * from the skin's reference size to the view's inner area. onMeasure decides the orientation by
 * comparing the available width and height, and swaps the skin drawables when that orientation
 * changes. It then measures each known child to an exact size. onLayout reuses that orientation
 * and those measured sizes to place the children, so it depends on onMeasure having run first.
 * Portrait stretches X and Y separately, while landscape scales uniformly and centres the skin
 * with letterboxing.
 */
package de.solbero.emulator1908;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class SkinLayout extends FrameLayout {
    // Reference sizes of the skin images that the child rectangles are given in
    private static final float P_REF_W = 941f;
    private static final float P_REF_H = 1672f;
    /**
     * The landscape pair also fixes the aspect ratio that onLayout keeps when it letterboxes the
     * skin.
     */
    private static final float L_REF_W = 1812f;
    private static final float L_REF_H = 864f;

    /**
     * Set on every onMeasure. onLayout reads whatever the latest measure pass left here.
     */
    private boolean landscape;
    /**
     * Together with appliedLandscape, this lets applySkinIfNeeded skip reloading drawables on
     * repeated measure passes in the same orientation.
     */
    private boolean skinApplied;
    private boolean appliedLandscape;

    public SkinLayout(Context context) {
        super(context);
        setClipToPadding(false);
    }

    public SkinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    public SkinLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipToPadding(false);
    }

    /**
     * Position and size of one child, in pixels of the reference skin image rather than screen
     * pixels.
     */
    private static final class Rect {
        final float x;
        final float y;
        final float w;
        final float h;

        Rect(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Returns null for any id not listed, which makes the caller fall back to normal FrameLayout
     * measuring for that child.
     */
    private Rect portraitRectFor(int id) {
        if (id == R.id.screen) return new Rect(58, 197, 825, 468);
        if (id == R.id.infoButton) return new Rect(533, 40, 102, 96);
        if (id == R.id.fullscreenButton) return new Rect(651, 40, 102, 96);
        if (id == R.id.versionLabel) return new Rect(748, 42, 145, 90);
        if (id == R.id.runPauseButton) return new Rect(112, 700, 704, 90);
        if (id == R.id.runtimeStatus) return new Rect(250, 800, 440, 44);
        if (id == R.id.muteButton) return new Rect(97, 842, 285, 68);
        if (id == R.id.volumeLabel) return new Rect(405, 844, 245, 32);
        if (id == R.id.volumeSeek) return new Rect(285, 856, 375, 52);
        if (id == R.id.dpadView) return new Rect(74, 934, 320, 287);
        if (id == R.id.bButton) return new Rect(526, 1024, 166, 166);
        if (id == R.id.aButton) return new Rect(679, 946, 176, 176);
        if (id == R.id.selectButton) return new Rect(329, 1134, 111, 52);
        if (id == R.id.startButton) return new Rect(451, 1134, 111, 52);
        if (id == R.id.gamepadStatus) return new Rect(286, 1200, 372, 30);
        if (id == R.id.openRomButton) return new Rect(42, 1215, 450, 78);
        if (id == R.id.resetButton) return new Rect(501, 1215, 398, 78);
        if (id == R.id.saveStateButton) return new Rect(42, 1301, 450, 70);
        if (id == R.id.loadStateButton) return new Rect(501, 1301, 398, 70);
        if (id == R.id.diagnoseButton) return new Rect(42, 1378, 857, 72);
        if (id == R.id.statusText) return new Rect(145, 1547, 710, 68);
        // The background covers the whole reference area, so it fills the inner area exactly, just
        // as the controls are scaled.
        if (id == R.id.skinBackground) return new Rect(0, 0, P_REF_W, P_REF_H);
        return null;
    }

    private Rect landscapeRectFor(int id) {
        if (id == R.id.screen) return new Rect(757, 179, 1013, 592);
        if (id == R.id.infoButton) return new Rect(1384, 28, 108, 84);
        if (id == R.id.fullscreenButton) return new Rect(1508, 28, 108, 84);
        if (id == R.id.versionLabel) return new Rect(1608, 34, 160, 70);

        if (id == R.id.runPauseButton) return new Rect(112, 161, 503, 72);
        if (id == R.id.runtimeStatus) return new Rect(147, 250, 435, 38);
        // These two shrink to one reference unit at the skin's origin. After scaling and Math.max
        // they end up at least 1 px, in the top-left corner of the drawn skin.
        if (id == R.id.muteButton) return new Rect(0, 0, 1, 1);
        if (id == R.id.volumeLabel) return new Rect(0, 0, 1, 1);
        if (id == R.id.volumeSeek) return new Rect(142, 294, 450, 42);

        if (id == R.id.dpadView) return new Rect(85, 362, 229, 243);
        if (id == R.id.bButton) return new Rect(408, 438, 119, 141);
        if (id == R.id.aButton) return new Rect(517, 372, 126, 149);
        if (id == R.id.selectButton) return new Rect(267, 531, 80, 44);
        if (id == R.id.startButton) return new Rect(354, 531, 80, 44);
        if (id == R.id.gamepadStatus) return new Rect(128, 576, 455, 30);

        if (id == R.id.openRomButton) return new Rect(41, 614, 321, 62);
        if (id == R.id.resetButton) return new Rect(390, 614, 284, 62);
        if (id == R.id.saveStateButton) return new Rect(41, 682, 321, 56);
        if (id == R.id.loadStateButton) return new Rect(390, 682, 284, 56);
        if (id == R.id.diagnoseButton) return new Rect(41, 744, 633, 57);
        if (id == R.id.statusText) return new Rect(755, 812, 990, 42);

        if (id == R.id.skinBackground) return new Rect(0, 0, L_REF_W, L_REF_H);
        return null;
    }

    /**
     * Depends on the landscape flag from the most recent onMeasure.
     */
    private Rect rectFor(int id) {
        return landscape ? landscapeRectFor(id) : portraitRectFor(id);
    }

    /**
     * Switches the background image, the version badge background and the gamepad label text size
     * to match the current orientation. Views that are missing or of another type are skipped.
     */
    private void applySkinIfNeeded() {
        // Runs the first time, and afterwards only when the orientation differs from the one last
        // applied.
        if (skinApplied && appliedLandscape == landscape) return;
        View skin = findViewById(R.id.skinBackground);
        if (skin instanceof ImageView) {
            ((ImageView) skin).setImageResource(landscape
                    ? R.drawable.skin_v2413_landscape
                    : R.drawable.skin_v23);
        }
        View version = findViewById(R.id.versionLabel);
        if (version != null) {
            version.setBackgroundResource(landscape
                    ? R.drawable.version_badge_dynamic
                    : R.drawable.version_badge_plain);
        }
        View gamepad = findViewById(R.id.gamepadStatus);
        if (gamepad instanceof TextView) {
            TextView tv = (TextView) gamepad;
            // Uses smaller text in landscape, 9sp against 11sp, because the gamepad status
            // rectangle there is narrower relative to the skin.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, landscape ? 9f : 11f);
        }
        appliedLandscape = landscape;
        skinApplied = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes whatever the mode. An UNSPECIFIED spec may give 0, which the
        // Math.max below turns into a 1 px inner area.
        int availableW = MeasureSpec.getSize(widthMeasureSpec);
        int availableH = MeasureSpec.getSize(heightMeasureSpec);
        // A square area counts as portrait.
        landscape = availableW > availableH;
        applySkinIfNeeded();
        setMeasuredDimension(availableW, availableH);

        // Clamped to 1 so the scale stays positive even when padding is larger than the view.
        int innerW = Math.max(1, availableW - getPaddingLeft() - getPaddingRight());
        int innerH = Math.max(1, availableH - getPaddingTop() - getPaddingBottom());

        if (landscape) {
            // Example: an inner area of 906x600 gives min(0.5, 0.694) = 0.5. The screen rectangle
            // 1013x592 then measures as round(506.5) = 507 by 296.
            float scale = Math.min(innerW / L_REF_W, innerH / L_REF_H);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Rect r = rectFor(child.getId());
                // Children without a rectangle are measured with the parent's own specs, but
                // onLayout skips them.
                if (r == null) {
                    measureChild(child, widthMeasureSpec, heightMeasureSpec);
                    continue;
                }
                int childW = Math.max(1, Math.round(r.w * scale));
                int childH = Math.max(1, Math.round(r.h * scale));
                child.measure(MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childH, MeasureSpec.EXACTLY));
            }
        } else {
            // Example: an inner area of 941x836 gives sx = 1 and sy = 0.5, so the 176x176 A button
            // measures 176x88. Portrait does not keep the aspect ratio.
            float scaleX = innerW / P_REF_W;
            float scaleY = innerH / P_REF_H;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Rect r = rectFor(child.getId());
                if (r == null) {
                    measureChild(child, widthMeasureSpec, heightMeasureSpec);
                    continue;
                }
                int childW = Math.max(1, Math.round(r.w * scaleX));
                int childH = Math.max(1, Math.round(r.h * scaleY));
                child.measure(MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childH, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Reads the final view size instead of l, t, r and b. It is clamped the same way as in
        // onMeasure, so the scales match the ones used for measuring.
        int innerW = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        int innerH = Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom());

        if (landscape) {
            float scale = Math.min(innerW / L_REF_W, innerH / L_REF_H);
            float drawW = L_REF_W * scale;
            float drawH = L_REF_H * scale;
            // Centres the uniformly scaled skin in the inner area. Example: with innerH 600 and
            // drawH 432, offsetY is the top padding plus 84.
            float offsetX = getPaddingLeft() + (innerW - drawW) * 0.5f;
            float offsetY = getPaddingTop() + (innerH - drawH) * 0.5f;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Rect rr = rectFor(child.getId());
                if (rr == null) continue;
                // Continuing the example, the screen's left is round(757 × 0.5 + 0) = 379 and its
                // top is round(89.5 + 84) = 174. The size comes from the measured values, not from
                // scaling x + w again.
                int left = Math.round(rr.x * scale + offsetX);
                int top = Math.round(rr.y * scale + offsetY);
                int right = left + child.getMeasuredWidth();
                int bottom = top + child.getMeasuredHeight();
                child.layout(left, top, right, bottom);
            }
        } else {
            // Portrait needs no centring offset, because the stretched skin fills the inner area
            // exactly.
            float sx = innerW / P_REF_W;
            float sy = innerH / P_REF_H;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Rect rr = rectFor(child.getId());
                if (rr == null) continue;
                // Here only the scaled offset is rounded and padding is added afterwards. The
                // rounded width is then added to it, so the right edge can differ by a pixel from
                // round((x + w) × sx).
                int left = getPaddingLeft() + Math.round(rr.x * sx);
                int top = getPaddingTop() + Math.round(rr.y * sy);
                int right = left + child.getMeasuredWidth();
                int bottom = top + child.getMeasuredHeight();
                child.layout(left, top, right, bottom);
            }
        }
    }
}
