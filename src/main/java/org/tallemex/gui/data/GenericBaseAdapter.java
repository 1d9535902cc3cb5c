/*
 * Shared base for the POI and category lists. Subclasses assign items and supply getView, while
 * this class provides counting, lookup and a case-insensitive substring filter over each item's
 * collation string. The filter keeps the list it first sees as its source, so subclasses must set
 * items before any filtering starts, and later queries run against that full list rather than the
 * narrowed one.
 */
package org.tallemex.gui.data;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import org.tallemex.data.BaseModel;
import org.tallemex.data.model.City;

public abstract class GenericBaseAdapter<T extends BaseModel > extends BaseAdapter implements Filterable
{
    Filter filter;

    List<T> items = new ArrayList<T>();
    LayoutInflater inflater;
    Activity activity;
    City city;
    
    public GenericBaseAdapter(Activity activity, City city) 
    {
        this.activity = activity;
        this.city = city;
        this.inflater = LayoutInflater.from(activity);
        filter = new ItemFilter();
    }
        
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
    	// Out-of-range positions give null here, whereas getItemId does no range check.
    	return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }
    
    @Override
    public Filter getFilter() {
        return filter;
    }
    
    private class ItemFilter extends Filter 
    {
    	/**
    	 * Captured on the first performFiltering call and never replaced afterwards.
    	 */
    	List<T> unfilteredItems;
    	
        @Override
        protected FilterResults performFiltering(CharSequence constraint) 
        {
        	if (unfilteredItems == null)
        		unfilteredItems = items;

        	Log.d("BCGApp", "filtering: " + constraint);
        	FilterResults r;
            // An empty or null query returns the source list itself. Otherwise, for example, the
            // query "Ber" becomes "ber" and matches any item whose collation string contains it in
            // any case.
            if (constraint == null || constraint.length() == 0)
            {
                r = new FilterResults();
                r.values = unfilteredItems;
                r.count = unfilteredItems.size();
            }
            else
            {
	            ArrayList<T> filterList = new ArrayList<T>();
	            String normalizedConstraint = constraint.toString().toLowerCase();
	            for (T item : unfilteredItems)
	                if (item.getCollationString().toLowerCase().contains(normalizedConstraint))
	                	filterList.add (item);
	            r = new FilterResults();
	            r.values = filterList;
	            r.count = filterList.size();
            }
            return r;
        }
        
		@SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) 
        { 
			// Replaces the shown list with the result. The source list stays as it was, so
			// clearing the query restores every item.
			items = (List<T>)results.values;
			notifyDataSetChanged();
        }
    }
}
