/*
 * Shows a 160×144 frame by copying pixels into a fixed bitmap and scaling it to the view without
 * smoothing. By default it keeps the frame's aspect ratio and centres it with bars. In stretch
 * mode it fills the whole view. setFrame and setStretchToFill both invalidate, so onDraw picks up
 * the change.
 */
package de.solbero.emulator1908;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class GameBoyScreen extends View {
    /**
     * Fixed frame size; setFrame writes rows with a stride of 160.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(160, 144, Bitmap.Config.ARGB_8888);
    private final Paint paint = new Paint();
    private final Rect dst = new Rect();
    /**
     * Clears anti-aliasing and bitmap filtering on the canvas; it is applied only in stretch mode.
     */
    private final PaintFlagsDrawFilter pixelDrawFilter = new PaintFlagsDrawFilter(
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG, 0);
    private boolean stretchToFill = false;

    public GameBoyScreen(Context c, AttributeSet a) {
        super(c, a);
        // DENSITY_NONE stops the system from rescaling the bitmap by screen density before
        // drawing.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        paint.setDither(false);
    }

    public void setStretchToFill(boolean stretch) {
        stretchToFill = stretch;
        invalidate();
    }

    public void setFrame(int[] pixels) {
        // pixels must hold at least 160 × 144 = 23040 ints, or setPixels throws.
        bitmap.setPixels(pixels, 0, 160, 0, 0, 160, 144);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }

        if (stretchToFill) {
            // Full view mode intentionally sacrifices the Game Boy's 10:9 aspect ratio.
            canvas.setDrawFilter(pixelDrawFilter);
            dst.set(0, 0, w, h);
            canvas.drawBitmap(bitmap, null, dst, paint);
            return;
        }

        // Example: a 1080×1920 view gives drawH = round(1080 / 1.111) = 972, which fits, so top =
        // 474. A 2000×900 view first gives drawH 1800, too tall, so drawH becomes 900, drawW
        // becomes 1000 and left becomes 500.
        float aspect = 160f / 144f;
        int drawW = w;
        int drawH = Math.round(drawW / aspect);
        if (drawH > h) {
            drawH = h;
            drawW = Math.round(drawH * aspect);
        }
        int left = (w - drawW) / 2;
        int top = (h - drawH) / 2;
        dst.set(left, top, left + drawW, top + drawH);
        // The paint has anti-aliasing and bitmap filtering disabled, so pixels stay sharp.
        canvas.drawBitmap(bitmap, null, dst, paint);
    }
}
