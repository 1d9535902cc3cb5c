/*
 * Feeds a list view of cities. setCities filters the incoming cities. getView fills each recycled
 * row with details loaded per city from the database wrapper: a name that for a sub city also
 * carries its parent's name, POI and tour counts, and one of three price states. The states are
 * purchased; free with an optional sponsor banner; or paid, with an optional free or trial label.
 * getItemFromId finds the parent both while filtering and while drawing, so both steps rely on
 * cityList still holding the parent cities.
 */
package org.tallemex.gui.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.tallemex.BCGApp;
import org.tallemex.billing.GooglePlayBilling;
import org.tallemex.billing.Promotions;
import org.tallemex.data.model.City;
import org.tallemex.util.FakeXMLParser;
import org.tallemex.util.Filter;
import org.tallemex.util.FormatUtil;
import org.bikenatureguide.R;

public class CityListAdapter extends BaseAdapter {

	// ChildViewHolder used for caching Views of each row for performance
	class ChildViewHolder 
	{
		/**
		 * The holder is stored as the row's tag on first inflation and read back for recycled
		 * rows, so findViewById runs once per row view.
		 */
		TextView pois, tours, name, price, reducedPrice, priceFree, skMapsAvailable;
		ImageView sponser;
		View installed;
	}
	
	/**
	 * Replaced, not copied, by setCities; starts empty, so getCount is 0 before the first call.
	 */
	private List<City> cityList = new ArrayList<City>();
	private LayoutInflater inflater;
	private Context context;
	
	public CityListAdapter (Context context)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return cityList.size();
	}

	public Object getItem(int position) {
		return cityList.get(position);
	}

	public long getItemId(int position) {
		return cityList.get(position).id;
	}

	/**
	 * The caller's list becomes this adapter's storage and both filters run over it. The second
	 * pass runs after the first, so a sub city whose parent was dropped for lacking map data is
	 * dropped too. A parentId of -1 marks a top-level city.
	 */
	public void setCities(List<City> list)
	{
		this.cityList = list;
		// keep only cities with map data and sub cities
		Filter.removeNonMatching(cityList, new Filter.Predicate<City>() {
			@Override
			public boolean matches(City item) {
				return item.mapDataAvailable || item.parentId != -1;
			}
		});
		// a sub city stays only with its parent, which names its row and opens for it
		Filter.removeNonMatching(cityList, new Filter.Predicate<City>() {
			@Override
			public boolean matches(City item) {
				return item.parentId == -1 || getItemFromId(item.parentId) != null;
			}
		});
		notifyDataSetChanged();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) 
	{	
		ChildViewHolder holder;
		if (convertView == null)
		{			
			convertView = inflater.inflate(R.layout.city_list_item, null);
			
			holder = new ChildViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.cityName);
			holder.pois = (TextView)convertView.findViewById(R.id.cityPois);
			holder.price = (TextView)convertView.findViewById(R.id.cityPrice);
			holder.tours = (TextView)convertView.findViewById(R.id.cityTours);
			holder.reducedPrice = (TextView)convertView.findViewById(R.id.cityReducedPrice);
			holder.priceFree = (TextView)convertView.findViewById(R.id.cityPriceFree);
			holder.sponser = (ImageView)convertView.findViewById(R.id.cityListSponsor);
			holder.skMapsAvailable = (TextView)convertView.findViewById(R.id.skMapAvailable);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ChildViewHolder)convertView.getTag();
		}
		
		// The row shows the detailed copy from getCityDetail, while ids and parent lookups still
		// use the entries in cityList.
		City c = cityList.get(position);

		// add more details
		City city2 = BCGApp.getDBWrapper().getCityDetail(c);
		final City city = city2;
		
		final String strPois = 
				city.pois + " " + context.getString(R.string.poi_selection);
		// The count in the tours text comes from parsing the description, while the visibility of
		// that text below tests city.tours.
		final int toursCount = getToursSize(city);
		final boolean isSubCity = city.isSubCity();
		
		final String strTours =
				toursCount + " " + context.getString(R.string.route_selection);

		// Reset on every bind so a recycled row keeps no banner from a previous free city when
		// this city has none.
		holder.sponser.setClickable(false);
		holder.sponser.setImageBitmap(null);
		
		// For a sub city, setCities keeps the parent in the list, so getItemFromId finds it.
		holder.name.setText(city.name + (isSubCity ? " (" + getItemFromId(city.parentId).name + ")" : ""));
		holder.pois.setVisibility(city.pois == 0 || isSubCity ? View.GONE : View.VISIBLE);
		holder.tours.setVisibility(city.tours == 0 || isSubCity ? View.GONE : View.VISIBLE);
		holder.pois.setText(strPois);
		holder.tours.setText(strTours);
		
		// Purchase status is checked before price, so a purchased city shows the purchased label
		// even if its price is 0.
		if (GooglePlayBilling.isCityPurchased(city))
		{
			holder.price.setBackgroundResource(R.drawable.price_nonfree);
			holder.price.setText(R.string.price_purchased);
			holder.price.setEnabled(true);
			holder.reducedPrice.setVisibility(View.GONE);
			holder.priceFree.setVisibility(View.GONE);
			holder.sponser.setVisibility(View.GONE);
			
			// remove crossed through marking of the price (for sale price)
			holder.price.setPaintFlags(holder.price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
		else if (city.price == 0)
		{
			/* if the city is for free */
			
			holder.priceFree.setBackgroundResource(R.drawable.price_free);
			holder.priceFree.setText(R.string.price_free);
			holder.priceFree.setVisibility(View.VISIBLE);
			holder.reducedPrice.setVisibility(View.GONE);
			holder.price.setVisibility(View.GONE);
			
			Bitmap bm = BCGApp.getDBWrapper().getCityBannersBitmap(city);
			if (bm != null)
			{
				holder.sponser.setImageBitmap(bm);
				holder.sponser.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			holder.price.setBackgroundResource(R.drawable.price_nonfree);
			// Prices are held in cents and may be negative: 499 becomes 4.99 and -299 becomes 2.99
			// before formatting, and the euro sign is then appended.
			String formattedPrice = FormatUtil.getFormattedPrice((double)Math.abs(city.price) / 100);
			String currency = "€";
			
			holder.price.setText (formattedPrice + " " + currency);
			holder.priceFree.setVisibility(View.GONE);
			holder.sponser.setVisibility(View.GONE);
			holder.price.setVisibility(View.VISIBLE);
			
			boolean reducedTrial = BCGApp.getCycleToFree().isCycleToFreeDownloadAllowed (city);
			// A negative price always counts as reduced; otherwise Promotions decides. A reduced
			// price is struck through and disabled, and its label reads free. With only the
			// cycle-to-free download allowed, the label reads trial. With neither, the label is
			// hidden. The strike flag is set or cleared in every case because recycled rows keep
			// their old paint flags.
			boolean reducedPrice = city.price < 0 ? true : Promotions.isPriceReduced(city);
			boolean disableButton = !reducedTrial && !reducedPrice;
			
			holder.reducedPrice.setText(reducedPrice ? R.string.price_free : R.string.price_trial);
			holder.reducedPrice.setBackgroundResource(R.drawable.price_free);

			holder.price.setEnabled(!reducedPrice);
			holder.reducedPrice.setVisibility(disableButton ? View.GONE : View.VISIBLE);
			
			// crossed through marking of the price for reduced
			if (reducedPrice)
				holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			else
				holder.price.setPaintFlags(holder.price.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		return convertView;
	}

	/**
	 * Linear search by id over the current list; returns the first match, or null when no city has
	 * that id.
	 */
	public City getItemFromId(int itemId)
	{
		for (City city : cityList)
			if (city.id == itemId)
				return city;
		
		return null;
	}

	/**
	 * Counts route entries. It finds the first "<routes>" in the description, passes the rest to
	 * FakeXMLParser.parseFirstLevel and returns how many items came back. A null description or a
	 * missing tag gives 0.
	 */
	private int getToursSize(City city)
	{
		ArrayList<String> list = new ArrayList<String>();
		 // check if there is tour-data
        {
	        if (city.description != null)
	        {
		        int routeIndex = city.description.indexOf("<routes>");
			    if (routeIndex != -1) {				 // found route keyword -> parse from here
				     String tours = city.description.substring(routeIndex);
				     list.addAll(FakeXMLParser.parseFirstLevel(tours, "routes", "route"));
			    }	
	        }
        }
		return list.size();
	}

}
