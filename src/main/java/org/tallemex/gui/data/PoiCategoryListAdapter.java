/*
 * Lists the touristic POI categories of a city, each row showing the category icon and name. The
 * category list is loaded from the database wrapper when the adapter is built, and the base class
 * filters it.
 */
package org.tallemex.gui.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.tallemex.BCGApp;
import org.tallemex.data.DBWrapper;
import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiCategory;
import org.bikenatureguide.R;

@SuppressWarnings("rawtypes")
public class PoiCategoryListAdapter extends GenericBaseAdapter<PoiCategory>
{
	
	@SuppressWarnings("unchecked")
	public PoiCategoryListAdapter(Activity activity, City city)
	{
		super (activity, city);
		this.items = BCGApp.getDBWrapper().getPoiCategories(city, false, DBWrapper.PoiCategoryType.TOURISTIC);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		if (result == null) 
			result = inflater.inflate(R.layout.tour_poi_list_item, null);

		ImageView imageView = (ImageView)result.findViewById(R.id.categoryIcon);
		TextView text = (TextView)result.findViewById(R.id.poiName);
		
    	PoiCategory poi = items.get(position);
        // The icon is looked up by the category's own id. The tag carries the category for click
        // handling.
        imageView.setImageBitmap(BCGApp.getPoiCategoryIcon(poi.id));
        text.setText(poi.name);
        result.setTag(poi);
        return result;
	}
}
