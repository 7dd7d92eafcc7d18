/*
 * Decodes the image twice: once for its bounds only, then subsampled by a power of two. The matrix
 * then scales it to the exact pixel budget and rotates it in one copy. The JPEG loop retries at
 * lower quality until the output fits.
 */
package com.jalberix.mobile.office.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Scales a JPEG or PNG down to at most maxPixels, turns it by the rotation, and writes it as JPEG,
 * lowering the quality step by step while the result is over the size aim.
 */
public class ImageCompressor {

    private final byte[] bytes;
    private final int maxPixels;
    private final int quality;
    private final int sizeAim;
    private final int rotation;

    public ImageCompressor(byte[] bytes, int maxPixels, int quality, int sizeAim, int rotation) {
        this.bytes = bytes;
        this.maxPixels = maxPixels;
        this.quality = quality;
        this.sizeAim = sizeAim;
        this.rotation = rotation;
    }

    public byte[] compress() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Halves the sides until the image is within four times maxPixels; the long casts keep
        // large products from overflowing. Example: 4000x3000 (12M) with maxPixels 1M gives a
        // sample size of 2, which decodes to 2000x1500 (3M).
        while ((long) options.outWidth * options.outHeight / ((long) options.inSampleSize * options.inSampleSize) > 4L * maxPixels) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            // Bytes that do not decode into a bitmap are returned unchanged.
            return bytes;
        }

        // Continuing the example, sqrt(1M/3M) ≈ 0.577 gives about 1155x866; an image already
        // within maxPixels keeps scale 1, so it is never enlarged.
        float scale = (float) Math.min(1.0, Math.sqrt((double) maxPixels / ((long) bitmap.getWidth() * bitmap.getHeight())));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int currentQuality = quality;
        do {
            out.reset();
            result.compress(Bitmap.CompressFormat.JPEG, currentQuality, out);
            currentQuality -= 10;
        } while (out.size() > sizeAim && currentQuality > 0);
        return out.toByteArray();
    }
}
