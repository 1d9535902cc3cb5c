package org.tallemex.gui;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

/**
 * Creates a sliding transition animation between two views specified by their id's or view objects.
 */
public class ViewTransitionAnimation {
    /** Activity containing the views */
    private Activity activity;
    /** First view */
    private View firstView;
    /** Second view */
    private View scndView;
    /** Whether the views are ListViews, for disabling the scrollbars, and the last finished direction. */
    private boolean firstViewIsListView, scndViewIsListView, firstToScnd;

    /**
     * Constructor
     * @param activity Activity containing the views
     * @param firstViewId id of the first view
     * @param scndViewId id of the second view
     */
    public ViewTransitionAnimation(Activity activity, int firstViewId, int scndViewId) {
        // Views are looked up once, so the activity's content view must already be set.
        this.activity = activity;
        this.firstView = activity.findViewById(firstViewId);
        this.scndView = activity.findViewById(scndViewId);
        detectListViews();
    }

    /**
     * Constructor
     * @param activity Activity containing the views
     * @param firstView first view
     * @param scndView second view
     */
    public ViewTransitionAnimation(Activity activity, View firstView, View scndView) {
        this.activity = activity;
        this.firstView = firstView;
        this.scndView = scndView;
        detectListViews();
    }

    /**
     * Checks which of the views are ListViews.
     */
    private void detectListViews() {
        // instanceof is false for a null view.
        firstViewIsListView = firstView instanceof ListView;

        scndViewIsListView = scndView instanceof ListView;
    }

    /**
     * Creates the sliding animation between two views using the native android view animation framework
     *
     * @param direction if {@code true} {@code firstView} slides in from the left while
     *                  {@code scndView} slides out to the right and is hidden afterwards; if
     *                  {@code false} {@code firstView} slides out to the left and is hidden
     *                  afterwards while {@code scndView} slides in from the right.
     *
     * @return the value of {@code firstToScnd} as set when a previous animation ended.
     */
    public boolean animateView(final boolean direction) {
        // Disable scrollbars during the animation
        if (firstViewIsListView)
            firstView.setVerticalScrollBarEnabled(false);

        if (scndViewIsListView)
            scndView.setVerticalScrollBarEnabled(false);

        // Both views must be visible while they slide. Only the view that slides out is set to
        // GONE, in its own end listener.
        firstView.setVisibility(View.VISIBLE);

        scndView.setVisibility(View.VISIBLE);

        // Create the new animations and attach a listener to them.
        Animation firstAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, direction ? -1 : 0, Animation.RELATIVE_TO_SELF,
                direction ? 0 : -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0
        );

        // The first view slides out only when direction is false. Only then is it hidden and
        // firstToScnd set to true, meaning the second view is showing.
        firstAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // not needed
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // not needed
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (firstViewIsListView) {
                    // Enable the ListView scroll bar again
                    firstView.setVerticalScrollBarEnabled(true);
                }
                if (!direction) {
                    // Hide the first view once it has slid out
                    firstView.setVisibility(View.GONE);
                    firstToScnd = true;
                }
            }
        });

        // Offsets are fractions of each view's own width. With direction true, the second view
        // moves from 0 to 1, one full width to the right. With false, it comes in from 1 to 0.
        Animation scndAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, direction ? 0 : 1, Animation.RELATIVE_TO_SELF,
                direction ? 1 : 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0
        );
        // Handles the direction true case, where the second view has left. It hides that view and
        // records firstToScnd as false.
        scndAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // not needed
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // not needed
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (scndViewIsListView) {
                    // Enable the ListView scroll bar again
                    scndView.setVerticalScrollBarEnabled(true);
                }
                if (direction) {
                    // Hide the second view once it has slid out
                    scndView.setVisibility(View.GONE);
                    firstToScnd = false;
                }
            }
        });

        // Equal durations keep both views moving edge to edge, so no gap opens between them.
        firstAnim.setDuration(300);
        scndAnim.setDuration(300);
        // setAnimation attaches the animations without calling start. With the default start time
        // they run from each view's next drawn frame.
        firstView.setAnimation(firstAnim);
        scndView.setAnimation(scndAnim);
        // The end listeners have not fired yet, so this is the state left by an earlier
        // transition. It is false until one completes.
        return firstToScnd;
    }
}
