package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

public class UriBitmapForwarder {
    final ImageLoader2 imageLoader;

    private UriBitmapForwarder(ImageLoader2 imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void saveBitmap(URI url, Bitmap bitmap, int requestId) {
        imageLoader.onBitmapLoaded(url, bitmap, requestId);
    }

    UriBitmapForwarder(ImageLoader2 imageLoader, ConstructorAccess access) {
        this(imageLoader);
    }
}
