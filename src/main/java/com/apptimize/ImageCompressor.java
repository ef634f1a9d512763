/*
 * Scales a Bitmap so that its longer side becomes 700 pixels, JPEG-encodes it, and returns a
 * CompressedImage that records the scale, the crop rectangle and whether the whole frame was kept.
 * compressWithQuality encodes the full scaled image at quality 30 or 80. compressCropped lets
 * BoundsDetector pick a region of the scaled image and encodes only that region at quality 80, or
 * returns null when no region is found.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ImageCompressor {
    private BoundsDetector boundsDetector;

    public ImageCompressor() {
        this.boundsDetector = new BoundsDetector();
    }

    private double getScaleFactor(Bitmap bitmap) {
        // Example: a 1400x1000 bitmap gives 700/1400 = 0.5, while a 350x200 bitmap gives 2.0, so
        // small images are enlarged as well as large ones shrunk.
        return 700.0d / ((double) Math.max(bitmap.getWidth(), bitmap.getHeight()));
    }

    private Bitmap scaleBitmap(Bitmap bitmap, double scaleFactor) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive sizes. For
        // example, 333 * 0.5 + 0.5 = 167.0 becomes 167, and 1000 * 0.5 + 0.5 becomes 500.
        int height = (int) ((((double) bitmap.getHeight()) * scaleFactor) + 0.5d);
        return Bitmap.createScaledBitmap(bitmap, (int) ((((double) bitmap.getWidth()) * scaleFactor) + 0.5d), height, true);
    }

    /**
     * The crop rectangle is in the scaled bitmap's coordinates. Dividing by the stored scale maps
     * it back to the original: a crop edge at 350 with scale 0.5 lies at 700 in the source.
     */
    private CompressedImage encodeJpeg(Bitmap bitmap, double scaleFactor, Rect scaledCrop, boolean isFullSize, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        CompressedImage result = new CompressedImage(this);
        result.output = stream;
        result.crop = scaledCrop;
        result.scale = scaleFactor;
        result.fullSize = isFullSize;
        return result;
    }

    public CompressedImage compressWithQuality(Bitmap original, boolean isLowQuality) {
        int flag = CompressedImage.flag;
        double scaleFactor = getScaleFactor(original);
        int quality = isLowQuality ? 30 : 80;
        Bitmap scaled = scaleBitmap(original, scaleFactor);
        CompressedImage result = encodeJpeg(scaled, scaleFactor, new Rect(0, 0, scaled.getWidth(), scaled.getHeight()), true, quality);
        if (flag != 0) {
            CompletionCallback.counter++;
        }
        return result;
    }

    public CompressedImage compressCropped(Bitmap original) {
        double scaleFactor = getScaleFactor(original);
        Bitmap scaled = scaleBitmap(original, scaleFactor);
        Rect crop = this.boundsDetector.findBounds(scaled);
        if (crop == null) {
            return null;
        }
        Bitmap cropped = cropBitmap(scaled, crop);
        return encodeJpeg(cropped, scaleFactor, crop, false, 80);
    }

    private Bitmap cropBitmap(Bitmap source, Rect r) {
        // A Rect's right and bottom edges are exclusive, so width and height are right minus left
        // and bottom minus top. For example, Rect(10, 20, 110, 70) crops 100 by 50 pixels.
        return Bitmap.createBitmap(source, r.left, r.top, r.right - r.left, r.bottom - r.top);
    }
}
