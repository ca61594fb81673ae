/*
 * Keeps an in-memory map from string keys to thumbnails that are centre-cropped to a square and
 * masked to a circle or a rounded square. cacheCircularThumbnail builds and stores the masked
 * bitmap, while getBitmap and removeBitmap read and evict entries by key. calculateInSampleSize
 * gives a power-of-two downsampling factor for BitmapFactory, and setGrayscale toggles a
 * desaturated, faded look on an ImageView.
 */
package com.norrarix.fobobridge.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.widget.ImageView;

import com.norrarix.fobobridge.FoboApplication;

import java.util.HashMap;

public class ThumbnailCache implements FoboApplication.ActivityListener {

    /**
     * A plain HashMap: putting a key again replaces the older bitmap, and entries leave only
     * through removeBitmap.
     */
    private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    private Activity activity;

    public ThumbnailCache(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityChanged(Activity activity) {
        this.activity = activity;
    }

    /**
     * Expects options filled by a bounds-only decode. Example: a 2000x1500 image with a 300x300
     * request has halves 1000x750. The factor goes 1 to 2 to 4 and stops at 250 < 300, so 4
     * decodes to 500x375, still no smaller than requested.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within both limits keeps 1, meaning no downsampling.
        if (height > reqHeight || width > reqWidth) {

            // Half of the raw height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize while both halved dimensions, divided by it,
            // stay larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public Bitmap getBitmap(String key) {
        return bitmapCache.get(key);
    }

    public Bitmap removeBitmap(String key) {
        return bitmapCache.remove(key);
    }

    public void cacheCircularThumbnail(Bitmap thumb, String key, boolean square) {
        // The shorter side sets the square, and extractThumbnail crops the centre; for example,
        // 640x480 gives a 480x480 bitmap.
        final int thumbSize = Math.min(thumb.getWidth(), thumb.getHeight());
        Bitmap output = ThumbnailUtils.extractThumbnail(thumb, thumbSize, thumbSize);

        // ARGB_8888 keeps an alpha channel, so the area outside the mask stays transparent.
        Bitmap clippedOutput = Bitmap.createBitmap(output.getWidth(), output.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clippedOutput);

        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, output.getWidth(), output.getHeight());
        Log.e("BB", output.getHeight() + " VS " + output.getWidth());
        final RectF rectF = new RectF(rect);

        // Integer division happens before the float conversion, so a 482-pixel side gives a corner
        // radius of 60.
        final float radius = output.getHeight() / 8;

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        // The mask is drawn in opaque red; only its alpha matters for the next step.
        if(square) {
            canvas.drawRoundRect(rectF, radius, radius, paint);
        }
        else {
            canvas.drawOval(rectF, paint);
        }

        paint.setColor(0xff0000ff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        // SRC_IN keeps the photo only where the mask is opaque, cutting it to the circle or
        // rounded square.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(output, rect, rect, paint);

        bitmapCache.put(key, clippedOutput);
    }

    public void setGrayscale(ImageView imageView, boolean grayScale) {
        if(grayScale) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
            imageView.setColorFilter(colorFilter);
            // Alpha 80 of 255 leaves the greyed image about a third opaque; the else branch
            // restores full colour and full opacity.
            imageView.setImageAlpha(80);
        }
        else {
            imageView.setColorFilter(null);
            imageView.setImageAlpha(255);
        }
    }

}
