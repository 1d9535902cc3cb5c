/*
 * Shows one point of interest. The title comes from the POI passed in the intent; the full record
 * is then loaded through BCGApp's database wrapper, and its image, HTML description and up to
 * three link buttons are filled in. Each button holds its target URI in its view tag, which
 * detailLinkClicked reads and opens with ACTION_VIEW. prepareIntent builds the intent with the two
 * serializable extras that onCreate expects.
 */
package org.tallemex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiModel;
import org.tallemex.gui.StatusBar;
import org.bikenatureguide.R;

public class PoiDetailActivity extends BCGActivity {
	
	private City city;
	private PoiModel poi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_detail);
		
    	city = (City) getIntent().getExtras().getSerializable("city");
    	poi = (PoiModel) getIntent().getExtras().getSerializable("poi");
		((StatusBar) findViewById(R.id.poiDetailStatusBar)).modifyForMenus(false).setStatusText(poi.name);
		// From here on, poi is the detailed record; only the status bar title came from the
		// passed-in object.
		poi = BCGApp.getDBWrapper().getPoiDetail(city, poi);
		
		ImageView poiImageView = (ImageView) findViewById(R.id.poiImage);
		TextView poiDescriptionView = (TextView) findViewById(R.id.poiDescription);
		if (poi.image != null) {
			poiImageView.setImageBitmap(poi.image);
		} else {
			// A POI without an image hides the view, so it leaves no empty space.
			poiImageView.setVisibility(View.GONE);
		}
		if (poi.long_desc != null) {
			poiDescriptionView.setText(Html.fromHtml(poi.long_desc));
		}
		
		Button poiDetailLink = (Button) findViewById(R.id.poiDetailLink);
		// A button is hidden when its value is null, and its tag carries the URI that
		// detailLinkClicked opens.
		poiDetailLink.setVisibility(poi.wiki_link == null ? View.GONE : View.VISIBLE);
		poiDetailLink.setTag(poi.wiki_link);
		Button poiWebsiteLink = (Button) findViewById(R.id.poiWebsiteLink);
		poiWebsiteLink.setVisibility(poi.website_url == null ? View.GONE : View.VISIBLE);
		poiWebsiteLink.setTag(poi.website_url);
		Button poiPhoneLink = (Button) findViewById(R.id.poiPhoneLink);
		poiPhoneLink.setVisibility(poi.phone == null ? View.GONE : View.VISIBLE);
		// The "tel:" prefix makes the number a URI that ACTION_VIEW can dial; a phone value "123"
		// becomes "tel:123". The wiki and website values are used as URIs unchanged.
		poiPhoneLink.setTag(poi.phone == null ? null : "tel:" + poi.phone);
		
		findViewById(R.id.poi_scroll_view).postInvalidate();
	}
	
	public void onBackClicked(View v) {
		finish();
	}

	public void detailLinkClicked(View v) {
		Intent i=new Intent(android.content.Intent.ACTION_VIEW);
        // Reads the tag of whichever button was pressed, so the three link buttons share this one
        // handler.
        i.setData(Uri.parse((String)v.getTag()));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // no app on this device opens the link or dials the number; the screen stays
        }
	}
	
	/**
	 * The keys "city" and "poi" must match the ones onCreate reads with getSerializable.
	 */
	public static Intent prepareIntent(Context context, City city, PoiModel poi) {
		Intent intent = new Intent(context, PoiDetailActivity.class);
		intent.putExtra("city", city);
		intent.putExtra("poi", poi);
		return intent;
	}

	@Override
	public void onDialogPositiveButtonClicked(int id) {
	}

	@Override
	public void onStatusBarBackClicked(View v) {
		// The status bar's back and home buttons both act as a plain back press.
		super.onBackPressed();
	}

	@Override
	public void onStatusBarMenuClicked(View v) {

	}

	@Override
	public void onStatusBarHomeClicked(View v) {
		super.onBackPressed();
	}
}
