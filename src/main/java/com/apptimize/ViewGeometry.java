package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

public class ViewGeometry {
    /** The scroll offset of the view's parents, to add to its position in its parent. */
    public static Point getOffset(View view) {
        Point offset = new Point();
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            // Only the direct parent's scroll is read, negated. For example, a parent scrolled 40
            // down gives y = -40.
            offset.x = -((View) parent).getScrollX();
            offset.y = -((View) parent).getScrollY();
        }
        return offset;
    }

    /**
     * A view set VISIBLE but not shown, such as one under a hidden ancestor, reports INVISIBLE.
     */
    public static int getVisibility(View view) {
        return view.isShown() ? View.VISIBLE : view.getVisibility() == View.VISIBLE ? View.INVISIBLE : view.getVisibility();
    }
}
