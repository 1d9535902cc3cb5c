/*
 * Lists countries, each row showing the country's name with its flag drawn in front. The
 * constructor drops countries that have no cities and keeps the rest in the order the map's key
 * set yields them. Flags are resolved by drawable name at bind time, with a generic flag when no
 * matching drawable exists.
 */
package org.tallemex.gui.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tallemex.data.model.City;
import org.tallemex.data.model.Country;
import org.tallemex.util.Filter;
import org.bikenatureguide.R;

public class CountryListAdapter extends BaseAdapter {

	private ArrayList<Country> countries = new ArrayList<Country>();
	private Context context;
	private LayoutInflater inflater;
	
	private static final String FLAGPREFIX = "flag_";
	
	public CountryListAdapter(Context context, final Map<Country, List<City>> countries)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// Filtering goes through the caller's key set, so a country mapped to an empty city list
		// never reaches this.countries; every key must map to a non-null list.
		Filter.removeNonMatching(countries.keySet(), new Filter.Predicate<Country>() {
			@Override
			public boolean matches(Country item) {
				return countries.get(item).size() > 0;
			}
		});
		this.countries.addAll(countries.keySet());
	}
	
	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Object getItem(int position) {
		return countries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return countries.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;
		if (convertView == null) {
			result = inflater.inflate(R.layout.country_list_item, null);
		} else {
			result = convertView;
		}
		
		Country country = countries.get(position);
		// For a country code xx this looks up the drawable flag_xx; getIdentifier returns 0 when
		// no such drawable exists, which selects the unknown flag.
		int resID = getResourceID (FLAGPREFIX + country.code);
		if (resID == 0)
			resID = R.drawable.flag_unknown;
		
		// add country-flag in front of country-name
		TextView tv = (TextView)result.findViewById(R.id.countryName);
		Drawable flag = context.getResources().getDrawable(resID);
		tv.setCompoundDrawablesWithIntrinsicBounds(flag, null, null, null);
		tv.setText(country.name);
		
		// The tag carries the Country so a click handler can read the chosen country from the row
		// view.
		result.setTag(country);
		return result;
	}

	private int getResourceID (String name)
	{
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
	
	@Override
	public boolean isEmpty() {
		return countries.isEmpty();
	}
	
}
