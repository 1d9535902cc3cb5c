/*
 * Lists the names of installed cities. The list comes from BCGApp.getInstalledCities at
 * construction and again on every notifyDataSetChanged, so callers refresh the rows by notifying
 * rather than by passing data in. getCityByCode finds an installed city by its country-city code.
 */
package org.tallemex.gui.data;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.tallemex.BCGApp;
import org.tallemex.data.model.City;
import org.tallemex.util.BNGStyriaBranding;
import org.bikenatureguide.R;

public class DownloadedCityListAdapter extends BaseAdapter {

	private static final String TAG = "DownloadedCityListAdapter";
	ArrayList<City> cities = new ArrayList<City>();
	LayoutInflater inflater;
	Activity activity;
	BNGStyriaBranding branding;
	
	public DownloadedCityListAdapter(Activity activity, BNGStyriaBranding branding) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		cities = BCGApp.getInstalledCities();
		this.branding = branding;
	}
	
	@Override
	public int getCount() {
		return cities.size();
	}

	@Override
	public Object getItem(int position) {
		return cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return cities.get(position).id;
	}
	
	/**
	 * Reloads the installed cities before telling observers, so the count and the rows match the
	 * fresh list.
	 */
	@Override
	public void notifyDataSetChanged() {
		cities = BCGApp.getInstalledCities();
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.downloaded_city_list_item, null);
		}
		
		TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
		City city = cities.get(position);
		tv.setText(city.name);

		return convertView;
	}
	
	/**
	 * Returns the first city whose code equals the argument; when none matches it logs an error
	 * and returns null.
	 */
	public City getCityByCode (String countryCityCode)
	{
		for (City city : cities) {
			if (city.getCountryCityCode().equals(countryCityCode))
				return city;
		}

		Log.e(TAG, "city " + countryCityCode + " not found");
		return null;
	}

}
