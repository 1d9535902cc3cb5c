/*
 * Shows a list of POIs passed in by the caller. It uses the same row layout as the category list,
 * with the POI's category icon and its name, and the base class filters the list.
 */
package org.tallemex.gui.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.tallemex.BCGApp;
import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiModel;
import org.bikenatureguide.R;

@SuppressWarnings("rawtypes")
public class PoiListAdapter extends GenericBaseAdapter<PoiModel>
{
    
    public PoiListAdapter(Activity activity, City city, List<PoiModel> items)
    {
        super (activity, city);
        // The list must be assigned before any filtering, because the filter takes its source from
        // items on its first run.
        this.items = items;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View result = convertView;
        if (result == null) 
        {            
            result = inflater.inflate(R.layout.tour_poi_list_item, null);
        }

        ImageView imageView = (ImageView)result.findViewById(R.id.categoryIcon);
        TextView text = (TextView)result.findViewById(R.id.poiName);
        
        // The tag carries the POI so a click handler can read the chosen POI from the row view.
        PoiModel poi = items.get(position);
        imageView.setImageBitmap(BCGApp.getPoiCategoryIcon(poi.category_id));
        text.setText(poi.name);
        result.setTag(poi);
        return result;
    }  
}
