/*
 * Lets the user browse cities grouped by country: a country list and a city list share one screen,
 * and ViewTransitionAnimation slides between them while inCountryMode records which one is
 * showing. Tapping a country loads that country's cities from the database wrapper into the city
 * adapter and switches to city mode. Tapping a city opens CityDetailActivity for it, or for its
 * parent when the row is a sub city. A GooglePlayBilling instance is created in onCreate with an
 * inner listener that redraws the city list on purchase and restore events, and that listener is
 * unregistered in onDestroy. When the detail screen reports a finished download, the result is
 * handed back to this activity's caller and the activity closes.
 */
package org.tallemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.tallemex.billing.GooglePlayBilling;
import org.tallemex.billing.Promotions;
import org.tallemex.billing.PurchaseListener;
import org.tallemex.data.DownloadHelper;
import org.tallemex.data.model.City;
import org.tallemex.data.model.Country;
import org.tallemex.gui.StatusBar;
import org.tallemex.gui.ViewTransitionAnimation;
import org.tallemex.gui.data.CityListAdapter;
import org.tallemex.gui.data.CountryListAdapter;
import org.tallemex.util.App;
import org.tallemex.util.FormatUtil;
import org.tallemex.util.ShowOnceDialog;
import org.bikenatureguide.R;

public class CountryListActivity extends BCGActivity {
    private static final String TAG = "CountryListActivity";

    private CountryListAdapter countryAdapter;
    private CityListAdapter cityAdapter;
    private GooglePlayBilling billing;

    private ViewTransitionAnimation countryCityAnimation;

    private CityPurchaseListener listener;

    /**
     * True while the country list is the visible one; the back key and the status bar buttons
     * check it to decide whether to step back to the countries or leave.
     */
    private boolean inCountryMode = true;

    private StatusBar statusBar;

    private City selectedCity;

    /**
     * When set, both lists get a selectable vote footer whose click opens VOTE_FOR_CITY_URL in a
     * browser; when unset, no footer exists and every row is a country or a city.
     */
    private static boolean ENABLE_VOTE_FOR_CITY = false;
    private static final String VOTE_FOR_CITY_URL = "http://www.tourvote.example/vote";

    private android.widget.AdapterView.OnItemClickListener countryClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the vote line is a list footer
            if(ENABLE_VOTE_FOR_CITY && parent.getAdapter().getItemViewType(position) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                showVotingPage();
            }
            else {
                Country country = null;
                // Rows carry their Country in the view tag; any other tag is only logged and the
                // click does nothing.
                if(view.getTag() instanceof Country) {
                    country = (Country)view.getTag();
                }

                if(country == null) {
                    App.log("No valid Tag from Adapter");
                }
                else {
                    // add cities for this country to adapter
                    cityAdapter.setCities(BCGApp.getDBWrapper().getCitiesInCountry(country, true));
                    setCityMode(country);
                }
            }
        }
    };

    private android.widget.AdapterView.OnItemClickListener cityClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the vote line is a list footer
            if(ENABLE_VOTE_FOR_CITY && parent.getAdapter().getItemViewType(position) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                showVotingPage();
            }
            else {
                // position indexes the city adapter directly, which holds because the footer, when
                // present, comes after all city rows.
                selectedCity = (City)cityAdapter.getItem(position);
                // A tapped sub city is replaced by its parent, looked up by parentId in the same
                // adapter, so the detail screen is opened for the parent city.
                if(selectedCity.isSubCity()) {
                    boolean click_from_sub_city = BCGApp.getInstalledCities().contains(selectedCity);
                    selectedCity = cityAdapter.getItemFromId(selectedCity.parentId);
                    selectedCity.isUpdateableFromSubCity = click_from_sub_city;
                }
                // check if any existing sub city is installed
                selectedCity.isUpdateableFromSubCity = anySubCityInstalled(selectedCity);
                Intent intent = new Intent(CountryListActivity.this, CityDetailActivity.class);
                intent.putExtra("city", selectedCity);
                startActivityForResult(intent, 0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_list);
        statusBar = (StatusBar)findViewById(R.id.countryListStatusBar);
        statusBar.modifyForMenus(false).setStatusText(R.string.countries);
        // The country adapter is built from every city; the city adapter starts empty and is
        // refilled on each country tap.
        countryAdapter = new CountryListAdapter(this, BCGApp.getDBWrapper().getAllCities());
        cityAdapter = new CityListAdapter(CountryListActivity.this);
        
        ListView cityList = (ListView)findViewById(R.id.cityList);
        if(ENABLE_VOTE_FOR_CITY) {
            // Footers are added before setAdapter, which older ListView versions require; the
            // extra arguments make the footer selectable so its click reaches cityClickListener.
            cityList.addFooterView(LayoutInflater.from(this).inflate(R.layout.city_list_vote_for_city_footer, null, false), null, true);
        }
        cityList.setAdapter(cityAdapter);
        cityList.setOnItemClickListener(cityClickListener);
        
        ListView countryList = (ListView)findViewById(R.id.countryList);
        if(ENABLE_VOTE_FOR_CITY) {
            // The country list gets its own inflated copy of the footer, restyled with a globe
            // icon and the list text style.
            View voteForCityCountryList = LayoutInflater.from(this).inflate(R.layout.city_list_vote_for_city_footer, null, false);
            TextView voteText = (TextView)voteForCityCountryList.findViewById(R.id.voteForCity);
            voteText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voting_globe, 0, 0, 0);
            voteText.setTextAppearance(this, R.style.BCGText_more_list);
            countryList.addFooterView(voteForCityCountryList);
        }
        countryList.setAdapter(countryAdapter);
        countryList.setOnItemClickListener(countryClickListener);
        
        this.countryCityAnimation = new ViewTransitionAnimation(this, countryList, cityList);

        // prepare the google play billing
        billing = new GooglePlayBilling(this);
        listener = new CityPurchaseListener();
        // The listener stays registered until onDestroy; its callbacks use cityAdapter and this
        // activity.
        billing.registerListener(listener);

        Promotions.PromotionalDialog dialog = Promotions.getFirstUsePromotionalDialog();
        // The first-use promotion appears only when there is at least one country row and
        // Promotions supplies a dialog; its prefs_key is passed to ShowOnceDialog.
        if (countryAdapter.getCount() > 0 && null != dialog) {
            new ShowOnceDialog(this,
                            dialog.title_string_id,
                            dialog.content_string_id,
                            dialog.prefs_key)
                    .show();
        }
    }

    void setCountryMode() {
        statusBar.setStatusText(R.string.countries);
        if(! inCountryMode) {
            // The flag takes animateView's return value, and the animation is skipped when the
            // requested list is already showing.
            inCountryMode = countryCityAnimation.animateView(true);
        }
    }

    void setCityMode(Country country) {
        statusBar.setStatusText(country.name);
        if(inCountryMode) {
            inCountryMode = countryCityAnimation.animateView(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Very important:
        billing.unregisterListener();

        // super.onDestroy runs only after the purchase listener has been detached from the billing
        // object.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the city list for the country list; only from the country list does it
        // close the activity.
        if (! inCountryMode) {
            setCountryMode();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStatusBarBackClicked(View v) {
        // The status bar back and home buttons both act like the back key, so they also step from
        // city list to country list.
        onBackPressed();
    }

    @Override
    public void onStatusBarMenuClicked(View v) {

    }

    @Override
    public void onStatusBarHomeClicked(View v) {
        onBackPressed();
    }

    /**
     * Reacts to purchase and restore events
     */
    private class CityPurchaseListener implements PurchaseListener {

        public void purchaseSuccessful(City city) {
        }

        /**
         * Service could not connect to market.
         */
        public void cannotConnect() {
            Log.d(TAG, "Cannot connect to market");
        }

        /**
         * The purchase is not possible.
         */
        public void purchaseNotPossible(City city) {
            Log.d(TAG, "Purchase not possible");
        }

        /**
         * In-app purchases are not supported.
         */
        public void purchaseNotSupported(City city) {
            Log.d(TAG, "Purchase not supported (in-app)");
        }

        public void purchaseCancelled(City city) {
            Log.d(TAG, "Purchase cancelled for " + city);
            // Cancel, refund, restore and failed restore all redraw the city rows so each row is
            // drawn again from its current data.
            cityAdapter.notifyDataSetChanged();

        }

        public void purchaseRefunded(City city) {
            Log.d(TAG, "Purchase refunded for " + city);
            cityAdapter.notifyDataSetChanged();
        }

        public Activity getActivity() {
            return CountryListActivity.this;
        }

        public void restoreComplete(List<City> restoredCities) {
            Log.d(TAG, "restore transaction complete");
            cityAdapter.notifyDataSetChanged();
            notifyRestoredCities(restoredCities);
        }

        public void restoreNotPossible() {
            Log.d(TAG, "restore transaction failed");
            cityAdapter.notifyDataSetChanged();
        }

        @Override
        public void connectionToServerComplete() {
            // Once the billing service connects, purchases are synced with the store.
            billing.syncWithStore();
        }
    }

    @Override
    public void onDialogPositiveButtonClicked(int dialogId) {
        // nothing
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a finished download matters: its data is passed on with result code 0 to whoever
        // started this activity, which then closes; any other result keeps the list open.
        if(resultCode == DownloadHelper.DownloadState.DOWNLOAD_FINISHED.id) {
            setResult(0, data);
            finish();
        }
    }

    private void notifyRestoredCities(List<City> cities) {
        // An empty list shows no dialog; a null list throws at size().
        if (cities.size() != 0)
        {
            // The restored cities are joined with newlines and inserted into the
            // purchase_restored_text message.
            final String myCities = FormatUtil.join("\n", cities);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setTitle(R.string.purchase_restored_title).setMessage(
                    getString(R.string.purchase_restored_text, myCities)).setNeutralButton(android.R.string.ok, null);
            alertDialog.show();
        }
    }
    
    public void showVotingPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(VOTE_FOR_CITY_URL));
        startActivity(intent);
    }
    
    /**
     * Returns true if any installed city is one of parentCity's own sub cities. A null parent gives
     * false.
     */
    private boolean anySubCityInstalled(City parentCity) {
        if(null != parentCity) {
            final List<City> subCityList = BCGApp.getDBWrapper().getSubCitiesList(parentCity.country);
            for(City installedCity: BCGApp.getInstalledCities()) {
                // Both tests must hold: the installed city is in the parent country's sub-city
                // list and its parentId equals parentCity.id; e.g. a parent with id 7 and an
                // installed sub city whose parentId is 7 gives true, while one whose parentId is 9
                // does not.
                if(subCityList.contains(installedCity) && installedCity.parentId == parentCity.id) {
                    return true;
                }
            }
        }
        return false;
    }
}
