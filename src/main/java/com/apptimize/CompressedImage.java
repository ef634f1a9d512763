package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * A JPEG made by ImageCompressor: its bytes, the part of the scaled image it shows, the scale and whether it is whole.
 */
public class CompressedImage {
    public static int flag;

    final ImageCompressor compressor;
    /**
     * All fields but compressor start as null, 0.0 or false until assigned.
     */
    ByteArrayOutputStream output;
    Rect crop;
    double scale;
    boolean fullSize;

    CompressedImage(ImageCompressor compressor) {
        this.compressor = compressor;
    }
}
