/*
 * Shows one tour passed in by the launching Intent: its HTML description, name, length and
 * elevation totals, and a list of the POIs along it built by a TourPoiListAdapter. The "city" and
 * "tour" extras read in onCreate are kept in fields and passed on when the user opens a POI or
 * starts the tour. Starting the tour hands DisclaimerActivity the tour, the ids of every POI the
 * adapter holds and a routing profile taken from the app settings.
 */
package org.tallemex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiModel;
import org.tallemex.data.model.TourModel;
import org.tallemex.gui.NonScrollingAdapterView;
import org.tallemex.gui.StatusBar;
import org.tallemex.gui.data.TourPoiListAdapter;
import org.tallemex.util.FormatUtil;
import org.bikenatureguide.R;

/**
 * Displays details on a tour and start a tour.
 */
public class TourDetailActivity extends BCGActivity
{
	private static final String TAG = "TourDetailActivity";

	private TourPoiListAdapter adapter;
	private StatusBar statusBar;
	private City city;
	private TourModel tour;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_detail);

		// read passed intent
		Bundle intentBundle = getIntent().getExtras();
		// The Intent must carry both extras as a City and a TourModel, since tour is dereferenced
		// below without a null check.
		city = (City) intentBundle.getSerializable("city");
		tour = (TourModel) intentBundle.getSerializable("tour");

		statusBar = (StatusBar) findViewById(R.id.detailStatusBar);
		statusBar.modifyForMenus(false);
		statusBar.setStatusText(getString(R.string.tour_details_title));

		TextView tv = ((TextView) findViewById(R.id.description));
		// With a null description the TextView is left untouched.
		if (tour.description != null)
		{
			tv.setText(Html.fromHtml(tour.description));
		}

		TextView tourTitle = (TextView) findViewById(R.id.tourTitel);
		tourTitle.setText(tour.name);

		colorIconToStatusBarColor(new TextView[] { tourTitle }, 0);

		// show total length of the tour
		TextView infoLength = (TextView) findViewById(R.id.tourInfoLength);
		// FormatUtil gets the app-wide imperial setting to pick units, and the result is shown in
		// bold after the localized label.
		String lengthStr = FormatUtil.getHumanReadableDistance(tour.length, BCGApp.useImperialUnits());
		infoLength.setText(Html.fromHtml(getString(R.string.length) + " <b>" + lengthStr + "</b>"));

		// show total climb & descent
		TextView infoClimb = (TextView) findViewById(R.id.tourInfoClimb);
		TextView infoDescent = (TextView) findViewById(R.id.tourInfoDescent);
		// Only both totals being exactly zero counts as missing elevation data, so a tour with
		// climb 120.4 and descent 0 still shows "120m" and "0m".
		if (tour.total_climb == 0. && tour.total_descent == 0.)
		{
			// no elevation data - simply display nothing
			infoClimb.setText("");
			infoDescent.setText("");
		}
		else
		{
			infoClimb.setText(Html.fromHtml(getString(R.string.climb_total) + " <b>" + Math.round(tour.total_climb) + "m</b>"));
			infoDescent.setText(Html.fromHtml(getString(R.string.descent_total) + " <b>" + Math.round(tour.total_descent) +
					"m</b>"));
		}

		// The adapter's item list is reused by onStartTourClicked to collect POI ids, and its
		// count hides the POI heading when it is zero.
		adapter = new TourPoiListAdapter(TourDetailActivity.this, city, tour);
		NonScrollingAdapterView poiList = (NonScrollingAdapterView) findViewById(android.R.id.list);
		poiList.setAdapter(adapter);

		// hide Poi title if no Poi found (can be just a tour!)
		findViewById(R.id.title_small).setVisibility((adapter.getCount() == 0) ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Called when a Poi has been clicked
	 * 
	 * @param v
	 */
	public void onPoiListItemClicked(View v)
	{
		// The clicked view's tag must hold a PoiModel, otherwise this cast throws.
		PoiModel poi = (PoiModel) v.getTag();
		Intent intent = new Intent(this, PoiDetailActivity.class);
		intent.putExtra("city", city);
		intent.putExtra("poi", poi);
		startActivity(intent);
	}

	/**
	 * Called when a route start button has been clicked.
	 * 
	 * @param v
	 */
	public void onStartTourClicked(View v)
	{
		Intent intent = new Intent(this, DisclaimerActivity.class);
		intent.putExtra("city", city);
		intent.putExtra("tour", tour);
		intent.putExtra("show_poi", true);

		// put a reference to all POIs along the route
		List<PoiModel> poisOnTour = adapter.getItems();
		// Ids are copied in adapter order into a long array, so three POIs with ids 4, 9 and 2
		// give [4, 9, 2], and a tour without POIs sends an empty array.
		long[] poiIds = new long[poisOnTour.size()];
		int i = 0;
		for (PoiModel p : poisOnTour)
		{
			poiIds[i++] = p.id;
		}
		intent.putExtra("filtered_poi_list", poiIds);

		int routingProfile = BCGApp.getSettings().getRoutingProfile();
		// Profile values below 1 are raised to 1, so a stored 0 is sent as 1, while higher values
		// pass unchanged.
		routingProfile = Math.max(routingProfile, 1);
		intent.putExtra("routingProfile", routingProfile);

		startActivity(intent);

	}

	@Override
	public void onStatusBarBackClicked(View v)
	{
		super.onBackPressed();
	}

	@Override
	public void onStatusBarMenuClicked(View v)
	{
	}

	@Override
	public void onStatusBarHomeClicked(View v)
	{
		super.onBackPressed();
	}

	@Override
	public void onDialogPositiveButtonClicked(int dialogId)
	{
	}

}
