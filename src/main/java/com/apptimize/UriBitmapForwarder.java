/*
 * Passes a loaded bitmap, its URI and request id straight to the ImageManager given at
 * construction. The package-level constructor ignores its ConstructorAccess argument.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

public class UriBitmapForwarder {
    final ImageManager imageManager;

    private UriBitmapForwarder(ImageManager imageManager) {
        this.imageManager = imageManager;
    }

    public void saveBitmap(URI url, Bitmap bitmap, int requestId) {
        imageManager.onBitmapLoaded(url, bitmap, requestId);
    }

    UriBitmapForwarder(ImageManager imageManager, ConstructorAccess access) {
        this(imageManager);
    }
}
