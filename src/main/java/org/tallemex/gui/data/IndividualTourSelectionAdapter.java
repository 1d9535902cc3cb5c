/*
 * Shows the tour selection as alternating rows: a header at position 0, a distance separator at
 * every odd position, and a POI at every even position from 2. A selection of n POIs therefore
 * gives 2n+1 rows. The selection is both the data source and the change signal, because a
 * registered observer calls notifyDataSetChanged. getView ignores convertView and inflates a fresh
 * layout each time, so header, separator and POI rows never share a recycled view.
 */
package org.tallemex.gui.data;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.tallemex.BCGApp;
import org.tallemex.IndividualTourActivity;
import org.tallemex.data.IndividualTourSelection;
import org.tallemex.data.model.PoiModel;
import org.tallemex.util.FormatUtil;
import org.bikenatureguide.R;

public class IndividualTourSelectionAdapter extends BaseAdapter
{
	
	protected IndividualTourSelection selection;
	private Context context;
	
	public IndividualTourSelectionAdapter(Context context, IndividualTourSelection selection)
	{
		this.context = context;
		this.selection = selection;
		
		// refresh the list whenever the selection has changed
		this.selection.registerObserver (new DataSetObserver() 
		{
	        @Override 
	        public void onChanged()
	        {
	        	notifyDataSetChanged();
	        }
		});
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	@Override
	public int getCount() {
		//List before and after each entry + first element = 2*entries + 1
		return 2 * selection.getPois().size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// With two POIs, positions 2 and 4 map to POIs 0 and 1. The header and the separators give
		// null.
		return (position == 0 || position % 2 == 1) ? null : selection.getPois().get((position / 2) - 1);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	private int getGPSTextResource()
	{
    	// Outside-city is tested first, so it wins over both the set and the fetching states.
    	if (selection.isCurrentPositionOutsideCity())
    		return R.string.outside_city_bounds_short;
    	return selection.isCurrentPositionSet() ? R.string.current_position : R.string.fetching_position;
    }
    
	private int getGPSImageResource()
	{
    	return selection.isCurrentPositionSet() ? R.drawable.icon_position : R.drawable.icon_position_disabled;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View result;
		/* display current position */
		if (position == 0)
		{
			result = LayoutInflater.from(context).inflate(R.layout.individual_poi_selection_item, null);
			TextView text = (TextView) result.findViewById(R.id.poiName);
			ImageView image = (ImageView) result.findViewById(R.id.poiImage);
			
			/* when no items selected */
			if (getCount() < 2)
			{
				text.setLayoutParams(new LinearLayout.LayoutParams((int) BCGApp.dpToPixel(context, 300), LinearLayout.LayoutParams.WRAP_CONTENT));
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.individual_selection_text_size));
				int note = ((IndividualTourActivity) context).activeCategory == null ? R.string.tour_create_intro : R.string.select_poi;
				text.setText (note);
				image.setVisibility(View.GONE);
			} else /* when there are some items selected */
			{
				text.setText(getGPSTextResource());
				image.setImageResource(getGPSImageResource());
			}
			
			result.setClickable(false);
		}
		else if (position % 2 == 1)
		{
            // draw separator
			result = LayoutInflater.from(context).inflate(R.layout.individual_poi_selection_switcher, null);
			TextView distanceText = (TextView) result.findViewById(R.id.poiDistance);
			
			// distance-string without arrows pointing to up/down
			int dist = selection.getDistanceToPoiItem((position - 1) / 2); /* all items in selection */
			String distString = FormatUtil.getHumanReadableDistance(dist, BCGApp.useImperialUnits());
			
			// add arrows
			if (dist == 0) /* no distance to position */
				distanceText.setText (" ›"); /* only arrow */
			/* calculated from predecessor */
			else if (position == 1)
				distanceText.setText (distString + " ›");
			/* calculated from and to position */
			else
				distanceText.setText ("‹ " + distString + " ›");
			
			// The tag is the POI above the separator: position 3 gets POI 0, and position 1 has
			// none above it, so it gets null.
			if (position > 1)
				result.setTag(selection.getPois().get((position - 3) / 2));
			else
				result.setTag(null);
		}
		else 
		{
			// For even positions, (position - 1) / 2 equals position / 2 - 1, the same index
			// getItem uses.
			PoiModel poi = selection.getPois().get((position - 1) / 2);
			result = LayoutInflater.from(context).inflate(R.layout.individual_poi_selection_item, null);
			TextView text = (TextView) result.findViewById(R.id.poiName);
			text.setText(poi.name);
			
			ImageView image = (ImageView) result.findViewById(R.id.poiImage);
			image.setImageBitmap(BCGApp.getPoiCategoryIcon(poi.category_id));
			result.setTag(poi); /* POI */
		}
		return result;
	}
}
