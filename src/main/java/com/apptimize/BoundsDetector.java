/*
 * Scans the bitmap one row at a time into a reused buffer, widening the bounds for each pixel
 * whose alpha is nonzero.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Finds the smallest rectangle holding every pixel of a bitmap that is not fully transparent.
 */
class BoundsDetector {
    Rect findBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] row = new int[width];
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                // The top byte of an ARGB pixel is its alpha; any nonzero alpha counts as visible.
                if ((row[x] >>> 24) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    // Rows are scanned top to bottom, so the latest visible row is always the
                    // lowest.
                    bottom = y;
                }
            }
        }
        // A bitmap with no visible pixel, including one of zero width or height, gives null.
        if (right < 0) {
            return null;
        }
        // Right and bottom are exclusive: visible pixels at x 2..5 and y 1..3 give Rect(2, 1, 6,
        // 4).
        return new Rect(left, top, right + 1, bottom + 1);
    }
}
