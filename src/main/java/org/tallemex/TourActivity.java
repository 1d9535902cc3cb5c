package org.tallemex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.tallemex.data.model.City;
import org.tallemex.data.model.TourModel;
import org.tallemex.gui.NonScrollingAdapterView;
import org.tallemex.gui.StatusBar;
import org.tallemex.gui.data.TourListAdapter;
import org.tallemex.util.ViewUtils;
import org.bikenatureguide.R;

/**
 * An Activity that displays a list of all available tours of a City.
 */
public class TourActivity extends BCGActivity implements TextWatcher
{
	/**
	 * Tag for debug log output.
	 */
	private static final String TAG = "TourActivity";

	private StatusBar statusBar;
	private NonScrollingAdapterView tourList;
	private EditText tourSearch;
	private City city;
	private TourListAdapter adapter;
	private ScrollView tourScrollView;
	// a fix to force proper scrolling to the curated tours title
	protected boolean tourListMinimumHeightSet = false;

	public TourActivity()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tours);

		statusBar = (StatusBar) findViewById(R.id.toursStatusBar);
		statusBar.modifyForMenus(false);
		((TextView) statusBar.findViewById(R.id.statusBarText)).setText(R.string.route_selection);

		tourList = (NonScrollingAdapterView) findViewById(R.id.tourList);
		tourScrollView = (ScrollView) findViewById(R.id.tourScrollView);

		// styling of the entries
		colorIconToStatusBarColor(new TextView[] { (TextView) findViewById(R.id.tourCreate) }, 0);
		colorIconToStatusBarColor(new TextView[] { (TextView) findViewById(R.id.tourSearch) }, 2);

		// read passed city
		city = (City) getIntent().getExtras().getSerializable("city");

		adapter = new TourListAdapter(TourActivity.this, city);
		// Set the list adapter
		tourList.setAdapter(adapter);

		// set the click listener for each item in the list
		tourList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// A null item is ignored, so a tap on a row without a TourModel opens nothing.
				TourModel selTour = (TourModel) adapter.getItem(position);
				if (selTour != null)
				{
					Log.d(TAG, "selected route " + selTour.name);
					Intent intent = new Intent().setClass(TourActivity.this, TourDetailActivity.class);
					intent.putExtra("city", city);
					intent.putExtra("tour", selTour);
					startActivity(intent);
				}
			}

		});

		// Search field
		tourSearch = (EditText) findViewById(R.id.tourSearch);
		// Filtering runs from afterTextChanged, so it fires on every edit, including when the
		// field is cleared.
		tourSearch.addTextChangedListener(this);
		tourSearch.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// also allow tour to be scrolled so that search results
				// are not behind the keyboard
				if (hasFocus)
				{
					scrollToCuratedTours();
				}
			}
		});
		// Focus change only fires when focus is gained; this also covers taps on a field that
		// already has focus.
		tourSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				scrollToCuratedTours();
			}
		});

	}

	/**
	 * Scrolls the curated tours title to the top of the ScrollView so the search results stay
	 * above the keyboard.
	 */
	protected void scrollToCuratedTours()
	{
		if (!tourListMinimumHeightSet)
		{
			// set the tourList size to the whole ScrollView
			tourList.setMinimumHeight(tourScrollView.getHeight() - ViewUtils.getTopInParent(tourScrollView, tourList));
			tourListMinimumHeightSet = true;
		}
		tourScrollView.scrollTo(0, ViewUtils.getTopInParent(tourScrollView, R.id.tourCuratedTitle));
	}

	/**
	 * Called when the "plan individual route" button has been clicked.
	 * 
	 * @param v
	 */
	public void onIndividualTourClicked(View v)
	{
		Intent intent = new Intent(this, IndividualTourActivity.class);
		intent.putExtra("city", city);
		startActivity(intent);
	}

	@Override
	public void onStatusBarBackClicked(View v)
	{
		// Back and home both return to the previous screen.
		super.onBackPressed();
	}

	@Override
	public void onStatusBarMenuClicked(View v)
	{
	}

	@Override
	public void onStatusBarHomeClicked(View v)
	{
		super.onBackPressed();
	}

	@Override
	public void onDialogPositiveButtonClicked(int dialogId)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Every edit refilters the adapter with the full current text.
		adapter.getFilter().filter(s);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

}
