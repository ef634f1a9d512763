package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

public class UriBitmapForwarder {
    final ImageManager imageLoader;

    private UriBitmapForwarder(ImageManager imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void saveBitmap(URI url, Bitmap bitmap, int requestId) {
        imageLoader.onBitmapLoaded(url, bitmap, requestId);
    }

    UriBitmapForwarder(ImageManager imageLoader, ConstructorAccess access) {
        this(imageLoader);
    }
}
