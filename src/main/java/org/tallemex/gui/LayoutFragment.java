package org.tallemex.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Fragment that display a view with the specified id. Optionally, this view can be centered horizontally
 * and vertically or stretched depending on the parent.
 */
public class LayoutFragment extends Fragment {
    public static final String ARGUMENT_LAYOUT_ID = "layoutId";
    public static final String ARGUMENT_CENTER = "center";
    
    public void setArguments(Bundle arguments) {
        super.setArguments (arguments);
    }

    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments or a layout id of 0 produce an empty placeholder View.
        int id = getArguments() == null ? 0 : getArguments().getInt(ARGUMENT_LAYOUT_ID, 0);
        boolean center = getArguments() == null ? false : getArguments().getBoolean(ARGUMENT_CENTER, false);
        View v;
        if (id != 0){
            // attachToRoot is false because the fragment's container adds the returned view
            // itself.
            v = inflater.inflate(id, container, false);
            if (center) {
                // The wrapper's CENTER gravity centres the inflated view within the fragment.
                LinearLayout l = new LinearLayout(inflater.getContext());
                l.setGravity(Gravity.CENTER);
                l.addView(v);
                v = l;
            }
        } else v = new View(inflater.getContext());
        return v;
    }

    /**
     * Constructs a new LayoutFragment. The specified LayoutFragment sub-class has to have a public
     * zero-arguments constructor.
     * @param fragmentClass the LayoutFragment class
     * @param layoutId the layout id to display
     * @param center center the specified layout inside the fragment
     * @param <T> generic type
     * @return a newly constructed and configured LayoutFragment object
     */
    public static <T extends LayoutFragment> T instanceWithLayout(Class<T> fragmentClass, int layoutId, boolean center) {
        T f;
        try {
            // Needs a public zero-argument constructor. Any failure is rethrown unchecked.
            f = fragmentClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The settings go into the arguments bundle, which is kept when the system recreates the
        // fragment.
        Bundle b = new Bundle();
        b.putInt(ARGUMENT_LAYOUT_ID, layoutId);
        b.putBoolean(ARGUMENT_CENTER, center);
        f.setArguments(b);
        return f;
    }
}
