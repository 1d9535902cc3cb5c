/*
 * Lays out one child view per adapter item inside a LinearLayout, optionally separated by divider
 * views, so a list can sit in a ScrollView without scrolling itself. The Observer rebuilds the
 * children whenever the adapter reports a change, and setAdapter triggers a rebuild at once. When
 * a divider is set, children alternate item and divider, so item i sits at child index i*step with
 * step 2, otherwise 1. onClick and updateViewClickListeners rely on this to map between children
 * and adapter positions.
 */
package org.tallemex.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import org.bikenatureguide.R;

/**
 * Android container view, that displays a list of items. Items are extracted from a {@link android.widget.Adapter}. This View
 * is designed for use within a {@link android.widget.ScrollView}.
 *
 */
public class NonScrollingAdapterView extends LinearLayout implements View.OnClickListener {

    private Adapter                          adapter;
    private Observer                         observer           = new Observer();
    private int                              dividerId;
    /**
     * Thickness in pixels of each divider: its width in a horizontal layout, its height in a
     * vertical one.
     */
    private int dividerHeight;

    private AdapterView.OnItemClickListener  onItemClickListener;
    private AdapterView<?>                   adapterViewDelegate;

    public NonScrollingAdapterView(Context context) {
        super(context);
    }

    public NonScrollingAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NonScrollingAdapter);
        // The divider's size is read only when a divider is set.
        dividerId = a.getResourceId(R.styleable.NonScrollingAdapter_android_divider, 0);
        if (dividerId != 0) {
            dividerHeight = a.getDimensionPixelSize(R.styleable.NonScrollingAdapter_android_dividerHeight, 0);
        }
        a.recycle();
    }

    /**
     * Set the adapter, which will be observed for changes
     *
     * @param adapter the adapter providing the items
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            // Detaches from the old adapter, so its changes no longer rebuild this view.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(observer);
            // Builds the children for the new adapter immediately rather than waiting for a change
            // notification.
            observer.onChanged();
        }
    }

    /**
     * Returns the adapter actually assigned to this view.
     */
    public Adapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        updateViewClickListeners();
    }

    @Override
    public void onClick(View view) {
        if (this.onItemClickListener != null) {
            int step = dividerId == 0 ? 1 : 2;
            for (int i = 0; i < getChildCount(); i += step) {
                if (view == getChildAt(i)) {
                    // Example: with a divider, step is 2, so the child at index 4 is item 4 / 2 =
                    // 2, and its id comes from adapter.getItemId(2).
                    int j = i / step;
                    onItemClickListener.onItemClick(adapterViewDelegate, view, j, adapter.getItemId(j));
                    return;
                }
            }
        }
    }

    /**
     * Updates the click listener assigned to the items
     */
    private void updateViewClickListeners() {
        int step = dividerId == 0 ? 1 : 2;
        // With no item listener, items get a null click listener; the step skips divider children.
        View.OnClickListener onClickListener = onItemClickListener == null ? null : this;
        for (int i = 0; i < getChildCount(); i += step) {
            getChildAt(i).setOnClickListener(onClickListener);
        }
    }

    /**
     * Adapter data set observer
     *
     */
    public class Observer extends DataSetObserver {
        @Override
        public void onChanged() {
            int step = dividerId == 0 ? 1 : 2;
            // Update views
            removeAllViews();
            // Children are appended in order, each item followed by a divider when one is set, so
            // item i ends up at index i*step.
            for (int i = 0; i < adapter.getCount(); ++i) {
                View child = getChildAt(i * step);
                if (child != null) {
                    child = adapter.getView(i, child, NonScrollingAdapterView.this);
                    addView(child, i * step);
                } else {
                    child = adapter.getView(i, null, NonScrollingAdapterView.this);
                    addView(child);
                    if (dividerId != 0) {
                        addView(newDivider());
                    }
                }
            }
            // Remove additional views
            if (getChildCount() > adapter.getCount() * step) {
                removeViews(adapter.getCount() * step, getChildCount() - (adapter.getCount() * step));
            }
            // Update click listeners
            if (onItemClickListener != null) {
                // The rebuilt item views have no listeners yet, so the item click listener must be
                // attached again.
                updateViewClickListeners();
            }
            // Requests a redraw; postInvalidate may also be called from a non-UI thread.
            postInvalidate();
        }

        /**
         * A plain view filled with the divider resource, dividerHeight thick along the layout's
         * orientation and spanning the full cross axis.
         */
        private View newDivider() {
            View v = new View(getContext());
            v.setBackgroundResource(dividerId);
            LayoutParams lp;
            if (getOrientation()== HORIZONTAL){
                lp = new LinearLayout.LayoutParams(dividerHeight, LayoutParams.MATCH_PARENT);
            }
            else{
                lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight);
            }
            v.setLayoutParams(lp);
            return v;
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            postInvalidate();
        }
    }
}
