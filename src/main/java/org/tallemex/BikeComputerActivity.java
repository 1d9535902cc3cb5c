package org.tallemex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import java.util.List;

import org.tallemex.data.TrackingHelper;
import org.tallemex.gui.StatusBar;
import org.tallemex.kraken.model.Track;
import org.tallemex.util.FormatUtil;
import org.bikenatureguide.R;

/**
 * This activity presents the user with the interface for the bike-computer. It manages everything from tracking by
 * a Fragment to animation and showing of stats(like total distance, average speed, ...).
 */
public class BikeComputerActivity extends BCGActivity {

    private static final long ANIMATION_DURATION_IN_MS = 400;//duration of animation for Activity animation from top to top
    private static final String FRAGMENT_TAG = "tracking_fragment";//TAG for FragmentManager

    private List<Track> storedTracks;//tracks stored in the local database
    private TrackingHelper trackingHelper;//helper to access the local database
    private TrackingFragment bikeComputer;//fragment for actually tracking the activity
    private MyTracksFragment myTracks;//sub-Fragment for reviewing stored Tracks

    private TextView distanceView;//representing the Text of the total distance cycled
    private TextView speedView;//representing the Text of the mean speed of all tracks
    private TextView timeView;//representing the Text of the total bike-time

    private StatusBar statusBar;//statusbar at the top of this Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bike_computer_main);//set the layout for this activity
        trackingHelper = new TrackingHelper(this);//initialise database helper
        // a recreated activity gets back the tracking fragment it had added
        bikeComputer = (TrackingFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (bikeComputer == null) {
            bikeComputer = new TrackingFragment();//initialise fragment with main tracking logic
        }
        initView();//initialise the portion of the layout lying under the statusbar
        setStatValues();//get the stored stats from the database

        boolean notificationStart = getIntent().getBooleanExtra("notification_start", false);
        if (notificationStart) {//if the activity was started from the notification, we directly show the Fragment
            addTrackingFragment();
        }

        setActivityButtonsClickable(!notificationStart);//if the notification was used to start this activity, the
        // buttons cannot be pressed

        TextView[] tvs = new TextView[]{(TextView) findViewById(R.id.textView2), (TextView) findViewById(R.id.textView3),
            (TextView) findViewById(R.id.textView4)};
        colorIconToStatusBarColor(tvs, 0);
    }

    @Override
    protected void onPause() {
        Log.d("BCGApp", "BikeActivity paused");

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Called when the start button is clicked; starts the transition to the tracking fragment.
     *
     * @param v the clicked view
     */
    public void onStartButtonClicked(View v) {
        setActivityButtonsClickable(false); // disable buttons
        // make translation animation from stats to fragment with tracking
        // values
        startStopAnimation(true);
    }

    private void initView() {
        statusBar = (StatusBar) findViewById(R.id.bike_statusbar);
        statusBar.modifyForMenus(false);//tracking and statistics have no menus
        statusBar.setStatusText(getResources().getText(R.string.tracking_summary));
        distanceView = (TextView) findViewById(R.id.bikeDistance);
        speedView = (TextView) findViewById(R.id.bikeSpeed);
        timeView = (TextView) findViewById(R.id.bikeTime);
    }

    /**
     * Starts a animation transition from top to top.
     *
     * @param start true to proceed with the animation to show the fragment, false if the fragment should be stopped
     */
    public void startStopAnimation(final boolean start) {

        final View trackingLayout = findViewById(R.id.slideInContainer);
        final View computerLayout = findViewById(R.id.slideOutContainer);

        String unit = BCGApp.useImperialUnits() ? "mph" : "km/h";
        ((TextView) trackingLayout.findViewById(R.id.unitText)).setText(unit);

        final View stopButtonContainer = findViewById(R.id.stopButtonContainer);
        // Heights are read from views that are already laid out. This value is negative when the
        // stop button container is shorter than the stats layout, e.g. 100 - 600 = -500 px, moving
        // the layout up until only a stop-button-high strip is left.
        final float translateDistanceOut = stopButtonContainer.getHeight() - computerLayout.getHeight();
        final float translateDistanceIn = trackingLayout.getHeight() - findViewById(R.id.bike_values_container)
            .getHeight();

        // Entering starts one full tracking-layout height below and ends at translateDistanceIn.
        // Leaving starts just below the stats container plus 48dp and ends one tracking-layout
        // height down.
        Animation fragment_anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, start ?
            (float) trackingLayout.getHeight() :
            (float) (computerLayout.getHeight() - findViewById(R.id.bike_stats_container).getHeight()
                + BCGApp.dpToPixel(this, 48)),
            Animation.ABSOLUTE, start ? translateDistanceIn : trackingLayout.getHeight());

        fragment_anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (start) {
                    // The values status bar and stop button are hidden as soon as the slide-in
                    // begins and shown again only when the slide-out ends.
                    findViewById(R.id.bike_values_statusbar).setVisibility(View.GONE);
                    findViewById(R.id.stopButtonContainer).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (start) {
                    // The tracking fragment is attached only once the slide-in has finished.
                    addTrackingFragment();
                } else {
                    findViewById(R.id.bike_values_statusbar).setVisibility(View.VISIBLE);
                    findViewById(R.id.stopButtonContainer).setVisibility(View.VISIBLE);
                }
            }
        });

        // On leaving, the start offset is given relative to the view's own height so it matches
        // the pixel offset used on entering, e.g. -500 / 600 ≈ -0.83.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, start ? 0.0f : translateDistanceOut
            / computerLayout.getHeight(), Animation.ABSOLUTE, start ? translateDistanceOut : 0.0f);
        // Keeps the status bar drawn above both sliding layouts.
        statusBar.bringToFront();

        // The slide-out duration scales with the distance, e.g. 400 ms * |-500 / 250| = 800 ms.
        // Leaving always takes the plain 400 ms.
        anim.setDuration(start ? (long) (ANIMATION_DURATION_IN_MS * Math.abs(translateDistanceOut
            / findViewById(R.id.bike_values_container).getHeight())) : ANIMATION_DURATION_IN_MS);

        // TranslateAnimation does not move the view itself, so fillAfter is needed to keep both
        // layouts at their end positions.
        anim.setFillAfter(true);
        fragment_anim.setDuration(ANIMATION_DURATION_IN_MS);
        fragment_anim.setFillAfter(true);
        trackingLayout.startAnimation(fragment_anim);
        computerLayout.startAnimation(anim);
    }

    /**
     * Adds the Fragment responsible for the actual work of tracking the user
     */
    private void addTrackingFragment() {
        // A fragment already registered under the tag is reused instead of adding a second one.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (frag != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.bike_main_container, frag, FRAGMENT_TAG)
                .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                .add(R.id.bike_main_container, bikeComputer, FRAGMENT_TAG)//add the additional fragment
                .commit();
        }
        // Runs the commit right away so the fragment is attached when this method returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Updates the view of the bike-computer with the stored values of all stored tracks
     */
    public void setStatValues() {
        storedTracks = trackingHelper.getAllTracks();
        float bikedDistance = 0;
        int bikedTime = 0;
        double averageSpeed = 0;
        // An empty list leaves every sum at 0.
        for (Track track : storedTracks) {
            bikedDistance += track.distance;
            bikedTime += track.duration;
            averageSpeed += track.avg_speed;
        }
        // The division is skipped for an empty list to avoid dividing by zero. The result is a
        // plain mean of per-track averages, so tracks averaging 10 and 20 give 15 whatever their
        // lengths.
        if (!storedTracks.isEmpty()) {
            averageSpeed /= storedTracks.size();
        }
        // The summed distance is cut down to an int before formatting.
        distanceView.setText(FormatUtil.getHumanReadableDistanceCustom((int) bikedDistance, false, true, false,
            BCGApp.useImperialUnits()));
        speedView.setText(FormatUtil.toKPHorMPH(averageSpeed, BCGApp.useImperialUnits()));
        timeView.setText(FormatUtil.getHumanReadableDuration(bikedTime));
        BCGApp.getCycleToFree().isCycleToFreeUnlock(BCGApp.getInstance().getSelectedCity(), true);
    }

    /**
     * Show stored Tracks
     *
     * @param v the clicked view
     */
    public void onMyTracksButtonClicked(View v) {
        // Created once and reused. The back stack entry lets the back button close the list again.
        if (myTracks == null) {
            myTracks = new MyTracksFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.myTracksContainer, myTracks).addToBackStack(null)
            .commit();
    }

    @Override
    public void onStatusBarBackClicked(View v) {
        onBackPressed();
    }

    public void setActivityButtonsClickable(boolean clickable) {
        findViewById(R.id.toMyTracks).setClickable(clickable);
        findViewById(R.id.bikeStartButton).setClickable(clickable);
    }

    @Override
    public void onBackPressed() {
        // While the tracking fragment is attached, back asks for confirmation and "yes" stops
        // tracking. The status bar back and home buttons both end up here.
        if (bikeComputer.isAdded()) {
            new AlertDialog.Builder(this).setMessage(R.string.end_tracking)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bikeComputer.stopTracking();
                    }
                }).setNegativeButton(android.R.string.no, null).create().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStatusBarMenuClicked(View v) {
        // Does nothing until the track list has been opened once.
        if (myTracks != null) {
            myTracks.onSyncButtonClicked();
        }
    }

    @Override
    public void onStatusBarHomeClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onDialogPositiveButtonClicked(int id) {
        // unused
    }
}
