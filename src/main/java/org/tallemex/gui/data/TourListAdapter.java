/*
 * Builds list rows for the tours of one city. The constructor loads that city's tours from the
 * database wrapper into the inherited items list. getView then turns the tour at each position
 * into a row showing its name, a formatted length and an elevation line. The unit system for the
 * length is read from the app again for every row.
 */
package org.tallemex.gui.data;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.tallemex.BCGApp;
import org.tallemex.data.model.City;
import org.tallemex.data.model.TourModel;
import org.tallemex.util.FormatUtil;
import org.bikenatureguide.R;

public class TourListAdapter extends GenericBaseAdapter<TourModel>
{
	private static final String TAG = "TourListAdapter";

	/**
	 * get all available tours of a selected city
	 * @param activity
	 * @param city - selected city
	 */
	public TourListAdapter(Activity activity, City city)
	{
		super(activity, city);
		// The list fetched here is the one getView indexes by position, so row order follows the
		// order the database wrapper returns.
		items = BCGApp.getDBWrapper().getToursOfCity(city);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		Log.d(TAG, "getView " + position);
		// The recycled view passed in as v is ignored, so every call inflates a fresh row.
		v = inflater.inflate(R.layout.tour_list_item, null);

		TextView tvName = (TextView) v.findViewById(R.id.name);
		TextView tvLength = (TextView) v.findViewById(R.id.length);
        TextView tvClimbDescent = (TextView) v.findViewById(R.id.climb_descent);

		TourModel route = items.get(position);

		tvName.setText(route.name);

        // format the length of the route
        String lengthStr = FormatUtil.getHumanReadableDistance(route.length, BCGApp.useImperialUnits());
        tvLength.setText(lengthStr);

        // get climb/descent info
        if (route.total_climb == 0  && route.total_descent == 0) {
            // When both totals are zero the field is blanked, so a tour without elevation data
            // shows nothing instead of "↑0m  ↓0m".
            tvClimbDescent.setText("");
        } else {
            // Both values are rounded to whole metres; for example, a climb of 123.6 and a descent
            // of 80.2 display as "↑124m  ↓80m".
            tvClimbDescent.setText("↑" + Math.round(route.total_climb) + "m  ↓" + Math.round(route.total_descent) + "m");
        }
        return v;
    }
}
