/*
 * A view-tree node that identifies its view by an optional integer id. The path element it builds
 * pairs a fixed marker kind with the view's runtime class and that id.
 */
package com.apptimize;

import android.view.View;

public class ViewIdBinding extends ViewNode {
    private static final String markerKind;

    static {
        // Restored once when the class initializes and shared by every instance.
        markerKind = decode("");
    }

    private Integer viewId;

    public ViewIdBinding(View view, BoundElement parent, Integer viewId, ViewBinder binder) {
        super(view, parent, null, binder);
        this.viewId = viewId;
        // Runs after the id is assigned so that it sees the current id; setViewId keeps the same
        // order.
        this.refreshState();
    }

    /**
     * Restores an obfuscated string literal.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public void setViewId(Integer viewId) {
        this.viewId = viewId;
        this.refreshState();
    }

    @Override
    protected PathElement createPathElement(View view) {
        // The third argument is always null, and viewId may be null too because it is a boxed
        // Integer.
        return MarkerFactory.createIndexed(markerKind, view.getClass(), null, this.viewId);
    }
}
