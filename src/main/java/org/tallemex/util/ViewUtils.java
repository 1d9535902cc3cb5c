package org.tallemex.util;

import android.view.View;
import android.view.ViewParent;

public class ViewUtils {
    /**
     * instead of view.getTop() this function will also include the top position
     * of the ancestors between view and parent i.e. when scrolling
     * 
     * @param parent the ancestor to measure against
     * @param view the view whose top is measured
     * @return the top offset of view within parent
     */
    public static int getTopInParent(View parent, View view) {
        int top = 0;
        View current = view;
        // Adds the top of the view and of each ancestor below parent; parent's own top is not
        // included.
        while (current != parent) {
            ViewParent viewParent = current.getParent();
            // If parent is not reached before a non-View parent, the sum collected so far is
            // returned.
            if (viewParent == null || !(viewParent instanceof View)) {
                break;
            }
            top += current.getTop();
            current = (View) viewParent;
        }
        return top;
    }

    public static int getTopInParent(View parent, int viewId) {
        View view = parent.findViewById(viewId);
        // A missing view gives 0, the same result as a view at the very top.
        return view == null ? 0 : getTopInParent(parent, view);
    }
}
