package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ScrollOffsetJson extends JSONObject {
    ScrollOffsetJson(final View view) throws JSONException {
        super();
        put("", view.getScrollX());
        put("", view.getScrollY());
    }
}
