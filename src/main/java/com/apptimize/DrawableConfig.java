package com.apptimize;

import android.content.res.Resources;

/** What a drawable made for a view needs from the app: its resources. */
public class DrawableConfig {
    private final Resources resources;

    public DrawableConfig(Resources resources) {
        this.resources = resources;
    }

    public Resources getResources() {
        return resources;
    }
}
