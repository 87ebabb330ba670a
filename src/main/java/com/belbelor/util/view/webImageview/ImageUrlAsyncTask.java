/*
 * Cuts a source bitmap to the mask's aspect ratio, scales it to the mask's size and erases it
 * wherever the mask is opaque, returning a new bitmap; a callback type pairing an ImageView with a
 * Bitmap is declared beside it.
 */
package com.belbelor.util.view.webImageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.widget.ImageView;

public class ImageUrlAsyncTask {

    public static Bitmap maskingImage(Bitmap vSrc, Bitmap mMask) {
        // The result always has the mask's dimensions, and if cropping throws it is returned
        // without anything drawn.
        Bitmap vResult = Bitmap.createBitmap(mMask.getWidth(), mMask.getHeight(), Bitmap.Config.ARGB_4444);

        // Center-crop the source to the mask's aspect ratio
        Bitmap src = null;
        try {

            if (vSrc.getWidth() > vSrc.getHeight()) {
                int h = vSrc.getHeight();
                // For a 400x300 source and a 100x100 mask, w=300 and x=50, keeping the middle
                // square.
                int w = h * vResult.getWidth() / vResult.getHeight();
                int y = 0;
                int x = (vSrc.getWidth() - w) / 2;
                if (x < 0) {
                    x = 0;
                }
                // A mask wider than the source's ratio, say 200x100 on 400x300, gives w=600 and
                // x=-100, so both are clamped and the full width is kept, then stretched when
                // drawn.
                if (w > vSrc.getWidth()) {
                    w = vSrc.getWidth();
                }
                src = Bitmap.createBitmap(vSrc, x, y, w, h);
            } else {
                int w = vSrc.getWidth();
                // For a 300x400 source and a 200x100 mask, h=150 and y=125.
                int h = w * vResult.getHeight() / vResult.getWidth();
                int x = 0;
                int y = (vSrc.getHeight() - h) / 2;
                if (y < 0) {
                    y = 0;
                }
                if (h > vSrc.getHeight()) {
                    h = vSrc.getHeight();
                }
                src = Bitmap.createBitmap(vSrc, x, y, w, h);
            }
        } catch (Exception e) {}
        if (src != null) {
            Canvas mCanvas = new Canvas(vResult);
            Paint vPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The mask's opaque pixels cut away the drawn image
            vPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            // The crop is scaled to fill the whole result first, so the mask drawn next has pixels
            // to erase.
            mCanvas.drawBitmap(
                    src, new Rect(0, 0, src.getWidth(), src.getHeight()),
                    new Rect(0, 0, vResult.getWidth(), vResult
                            .getHeight()), null);
            mCanvas.drawBitmap(mMask, 0, 0, vPaint);
            vPaint.setXfermode(null);
        }

        return vResult;
    }

    /**
     * Callback that pairs an ImageView with a Bitmap.
     */
    public static interface OnImageLoadedListener {
        public void onImageLoaded(ImageView v, Bitmap downloadedBitmap);

    }
}
