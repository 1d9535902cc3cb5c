package org.tallemex.gui.data;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.tallemex.BCGActivity;
import org.tallemex.BCGApp;
import org.tallemex.data.IndividualTourSelection;
import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiCategory;
import org.tallemex.data.model.PoiModel;
import org.tallemex.util.FormatUtil;
import org.bikenatureguide.R;

/**
 * List adapter for the POIs of a category, marking those contained in the active selection
 */
@SuppressWarnings("rawtypes")
public class IndividualTourPoiListAdapter extends GenericBaseAdapter<PoiModel>
{
	protected IndividualTourSelection selection;
	private BCGActivity activity;

	/**
	 * Shows a category's POIs; POIs already in the selection are marked and get no distance.
	 */
	@SuppressWarnings("unchecked")
	public IndividualTourPoiListAdapter(Activity activity, City city, PoiCategory cat, IndividualTourSelection selection)
	{
		super(activity, city);
		this.items = BCGApp.getDBWrapper().getPoisInCategory(city, cat);
		this.selection = selection;
		// The activity must be a BCGActivity, or this cast throws.
		this.activity = (BCGActivity) activity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View result = convertView;
		if (result == null)
			result = inflater.inflate(R.layout.individual_poi_list_item, null);

    	TextView text = (TextView) result.findViewById(R.id.poiName);

		ImageView imageView = (ImageView) result.findViewById(R.id.poiInfo);
		// The info icon is tinted again on every bind.
		activity.colorIconToStatusBarColor(new Drawable[] { imageView.getDrawable() });

		PoiModel poi = items.get(position);
		text.setText(poi.name); /* set correct POI-name */

    	TextView distanceText = (TextView) result.findViewById(R.id.poiDistance);
    	
    	// A POI that is already selected is shown unselected, without distance.
    	if (selection.contains (poi)) /* this POI is in the selection → disable the element */
    	{
			text.setSelected(false);
			distanceText.setVisibility(View.GONE);
		}
		else
		{
			text.setSelected(true);
			int distanceToLast = selection.getDistanceFromLast (poi);
			// The distance is shown only when it is positive; otherwise the view is hidden so a
			// recycled row shows no stale value.
			if (distanceToLast > 0) /* this POI is not in the selection → information: distance from last POI*/
			{
		    	String dist = FormatUtil.getHumanReadableDistance(distanceToLast, BCGApp.useImperialUnits());

		    	distanceText.setText("+ " + dist); /* "+" before distance-info and display it*/
		    	distanceText.setVisibility(View.VISIBLE);
			}
			else
				distanceText.setVisibility(View.GONE);
		}

    	// Both the row and the info icon carry the POI, so either click handler can read it.
    	result.setTag(poi);
    	result.findViewById(R.id.poiInfo).setTag(poi);
		return result;
	}

	/**
	 * This rebinds every row, which also refreshes the distances from the last selected POI.
	 */
	public void changed()
	{
		// TODO: improve: only do this if neccessary
		notifyDataSetChanged();
	}
}
