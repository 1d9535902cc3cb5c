/*
 * Builds an individual tour for one city: the user browses POI categories, opens a category's POI
 * list and taps POIs to add or remove them from an IndividualTourSelection. The selection is the
 * shared state; observers registered in onCreate keep the total length text, the POI rows, the
 * start button and the horizontal selection strip in step with it. Positions from the location
 * provider feed the current position into the selection, with an update lock registered only while
 * no position is known. Starting the tour sends the city, the selected POIs and the routing
 * profile on to DisclaimerActivity.
 */
package org.tallemex;

import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;

import org.tallemex.data.IndividualTourSelection;
import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiCategory;
import org.tallemex.data.model.PoiModel;
import org.tallemex.gui.NonScrollingAdapterView;
import org.tallemex.gui.StatusBar;
import org.tallemex.gui.ViewTransitionAnimation;
import org.tallemex.gui.data.IndividualTourPoiListAdapter;
import org.tallemex.gui.data.IndividualTourSelectionAdapter;
import org.tallemex.gui.data.PoiCategoryListAdapter;
import org.tallemex.kraken.KrakenLocationProvider;
import org.tallemex.kraken.LocationProviderListener;
import org.tallemex.util.App;
import org.tallemex.util.FormatUtil;
import org.bikenatureguide.R;

public class IndividualTourActivity extends BCGActivity implements LocationProviderListener {

    private KrakenLocationProvider locationProvider;

    private City city;

    private ViewTransitionAnimation listAnimation;

    private boolean inDetailMode = false;

    /**
     * Non-null while a category's POI list is showing; null means the category overview.
     */
    public PoiCategory activeCategory;

    private StatusBar statusBar;

    private IndividualTourSelection selection;

    private TextView totalLength;

    private Button startTour;

    /**
     * Token passed to the location provider in onResume when no position is known, and removed
     * again in onPause.
     */
    private Object locationUpdateLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The starting intent must carry the city as a serializable extra; missing extras throw
        // here.
        city = (City)getIntent().getExtras().getSerializable("city");

        setContentView(R.layout.pois);

        statusBar = (StatusBar)findViewById(R.id.individualTourStatusBar);
		statusBar.modifyForMenus(false).setStatusText(R.string.tour_create);

        // Slides between the category list and the POI detail list.
        listAnimation = new ViewTransitionAnimation(this, R.id.poiCategoryList, R.id.poiDetailList);
        statusBar.getStatusBarDivider().setMinimumHeight(BCGApp.dpToPixel(this, 2));
        totalLength = (TextView) findViewById(R.id.total_length);
        startTour = (Button) findViewById(R.id.startTour);
        
        selection = new IndividualTourSelection();
        
        locationProvider = BCGApp.getLocationProvider();
        locationProvider.addLocationProviderListener(this);
        // update the total length whenever the selection changes
        selection.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                int totalDistance = IndividualTourActivity.this.selection.getTotalDistance();
                // A total of 0 clears the text instead of showing a zero length.
                if (totalDistance == 0) {
                    IndividualTourActivity.this.totalLength.setText("");

                } else {
                    String totalLengthString = IndividualTourActivity.this.getString(
                                    R.string.total_length,
                                    FormatUtil.setNonBreakingSpaces(
                                            FormatUtil.getHumanReadableDistance(totalDistance,
                                                    BCGApp.useImperialUnits())
                                    )
                    );
                    IndividualTourActivity.this.totalLength.setText(totalLengthString);
                }
            }
        });
        
        // update the preview to reflect the calculated distances
        selection.registerObserver(new DataSetObserver() {
            // Looked up when the observer is created, which is after setContentView, so the view
            // exists.
            ListView list = (ListView) findViewById(R.id.poiDetailList);
            @Override
            public void onChanged() {
                // Only a detail list holding a POI adapter is refreshed; before the first category
                // is opened it has no adapter.
                if (null != list.getAdapter() && list.getAdapter() instanceof IndividualTourPoiListAdapter) {
                    ((IndividualTourPoiListAdapter) list.getAdapter()).changed();
                }
            }
        });
        selection.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The start button and the total length stay hidden until the selection allows a
                // tour.
                startTour.setVisibility(selection.canStartTour() ? View.VISIBLE : View.GONE);
                totalLength.setVisibility(selection.canStartTour() ? View.VISIBLE : View.GONE);
            }
        });

        IndividualTourSelectionAdapter selectionViewAdapter = new IndividualTourSelectionAdapter(this, selection);
        selectionViewAdapter.registerDataSetObserver(new DataSetObserver() {
            HorizontalScrollView selectionParent = (HorizontalScrollView)findViewById(R.id.poiSelection).getParent();
            int numberOfItems = 0;
            @Override
            public void onChanged() {
                // Scrolls only when the count grows: going from 2 to 3 POIs scrolls to the right
                // end, going from 3 to 2 does not.
                int oldNumberOfItems = numberOfItems;
                numberOfItems = selection.getPois().size();
                if (numberOfItems > oldNumberOfItems) {
                    // Posted so the scroll runs after the strip has laid out the new item.
                    selectionParent.post(new Runnable() {
                        @Override
                        public void run() {
                            selectionParent.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        }
                    });
                }
            }
        });
        ((NonScrollingAdapterView)findViewById(R.id.poiSelection)).setAdapter(selectionViewAdapter);

        // Also installs the category adapter, since the category list has none yet.
        setOverviewMode();
    }

    @Override
    protected void onDestroy() {
        locationProvider.removeLocationProviderListener(this);
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        // Removes the lock that onResume may have registered, so no lock is held while paused.
        locationProvider.removeLocationUpdateLock(locationUpdateLock, true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A known position is applied at once; otherwise the lock is registered with the provider
        // until a position arrives.
        final Location current = locationProvider.getCurrentBestLocation();
        if (current != null) {
            locationChanged(current);
        } else {
            locationProvider.addLocationUpdateLock(locationUpdateLock);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from a category's POI list returns to the overview; only from the overview does it
        // leave the activity.
        if (activeCategory != null) {
            setOverviewMode();
        } else {
            super.onBackPressed();
        }
    }

    public void onPoiInfoClicked(View view) {
        Object tag = view.getTag();
        if (tag instanceof PoiModel) {
            PoiModel poi = (PoiModel) tag;
            Intent intent = PoiDetailActivity.prepareIntent(IndividualTourActivity.this, city, poi);
            startActivity(intent);
        }
    }

    public void onPoiSwitcherClicked(View view) {
        Object tag = view.getTag();
        if (null != tag) {
            PoiModel poi = (PoiModel) tag;
            selection.swapWithNext(poi);
        }
    }

    public void onPoiListItemClicked(View view) {
        Object tag = view.getTag();
        if (tag instanceof PoiCategory) {
            final PoiCategory category = (PoiCategory) tag;
            App.log("selected category: " + category);
            setCategoryMode(category);
        }
        else if (tag instanceof PoiModel) {
            final PoiModel poi = (PoiModel)tag;
            // A tap toggles membership: a selected POI is removed and an unselected one is added.
            if (selection.contains(poi)) {
                App.log("removed POI " + poi + " from selection");
                selection.remove(poi);
            } else {
                App.log("added POI " + poi + " to selection");
                selection.add(poi);
            }
        }
    }

    public void onStartTourClicked(View view) {
        if (selection.canStartTour()) {
            // start disclaimer (which leads to actual tour) with selection
            Intent tourIntent = new Intent(IndividualTourActivity.this, DisclaimerActivity.class);
            tourIntent.putExtra("city", city);
            // The POI list must be Serializable at runtime, or this cast throws
            // ClassCastException.
            tourIntent.putExtra("pois", (Serializable) selection.getPois());

            tourIntent.putExtra("show_poi", true);

            // pass the current position along for a single POI
            if (selection.getPois().size() == 1) {
                tourIntent.putExtra("position", selection.getCurrentPosition());
            }

            // copy the routing profile, at least 0
            int routingProfile = BCGApp.getSettings().getRoutingProfile();
            // A negative profile is clamped, e.g. -1 becomes 0; 0 and above pass unchanged.
            routingProfile = routingProfile < 0 ? 0 : routingProfile;
            tourIntent.putExtra("routingProfile", routingProfile);

            startActivity(tourIntent);

        }
    }

    void setOverviewMode() {
        activeCategory = null;
        selection.notifyChanged();  // To force updating the selected icons
        final ListView list = (ListView) findViewById(R.id.poiCategoryList);

        // change the status bar labels
        statusBar.setStatusText(R.string.tour_create);

        // The category adapter is built once and reused on later returns to the overview.
        if (null == list.getAdapter()) {
            // initialize the category list to browse
            list.setAdapter(new PoiCategoryListAdapter(this, city));
        }
        if (inDetailMode) {
            // inDetailMode takes the negated return of animateView, and the animation is skipped
            // when the detail list is not showing.
            inDetailMode = !listAnimation.animateView(true);
        }
    }

    void setCategoryMode(final PoiCategory category) {
        activeCategory = category;
        selection.notifyChanged();  // To force updating the selected icons

        statusBar.setStatusText(category.name);
        // A fresh adapter is built for each category, sharing the selection so its rows reflect
        // what is selected.
        final ListView list = (ListView) findViewById(R.id.poiDetailList);

        // add the category's POIs to the list adapter
        list.setAdapter(new IndividualTourPoiListAdapter(this, city, category, selection));

        // switch view
        if (!inDetailMode) {
            inDetailMode = !listAnimation.animateView(false);
        }
    }

    @Override
    public void onLocationStateChanged(KrakenLocationProvider.LocationState newState) {
    }

    @Override
    public void locationChanged(Location newLocation) {
        // Degrees are scaled to integer units of 1e-7 degree, e.g. 47.0707 becomes 470707000; even
        // 180 degrees gives 1800000000, within int range.
        int lat = (int) (newLocation.getLatitude() * 1E7);
        int lon = (int) (newLocation.getLongitude() * 1E7);
        // Positions outside the city's bounds are recorded as outside rather than as coordinates.
        if (!BCGApp.getDBWrapper().isWithinBoundsOfCity(city, lat, lon)) {
            selection.setCurrentPositionOutsideCity();
        } else {
            selection.setCurrentPosition(lat, lon);
        }
    }

    @Override
    public void onStatusBarBackClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onStatusBarMenuClicked(View v) {

    }

    @Override
    public void onStatusBarHomeClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onDialogPositiveButtonClicked(int dialogId) {
        // nothing
    }
}
