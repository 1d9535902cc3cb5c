/*
 * Lets the user pick a route destination, and optionally a start point, on one city's map, then
 * hands both points to DisclaimerActivity. The city comes either from the launching intent or from
 * a navigation URI, whose coordinates must fall inside an installed city's bounds. Typed
 * destinations are suggested from LocationHelper cursors and resolved by a background
 * GeocodingTask, which tries offline data first and the platform Geocoder only on request.
 * performSanitizingLoop then narrows the results to one marker or a choice list. Map taps, long
 * presses and location updates also set the points, but no marker is drawn until runAfterMapInit
 * has set finishedMapInitalization.
 */
package org.tallemex.skobbler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tallemex.BCGActivity;
import org.tallemex.BCGApp;
import org.tallemex.DisclaimerActivity;
import org.tallemex.data.DBWrapper;
import org.tallemex.data.DBWrapper.PoiCategoryType;
import org.tallemex.data.GeocodingResult;
import org.tallemex.data.GeocodingResult.ResultType;
import org.tallemex.data.LocationHelper;
import org.tallemex.data.LocationHelper.AddressTextTag;
import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiCategory;
import org.tallemex.gui.BCGAutoCompleteClearListener;
import org.tallemex.gui.BCGAutoCompleteTextView;
import org.tallemex.gui.StatusBar;
import org.tallemex.kraken.KrakenLocationProvider;
import org.tallemex.kraken.KrakenLocationProvider.LocationState;
import org.tallemex.kraken.LocationProviderListener;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.util.App;
import org.tallemex.util.Filter;
import org.tallemex.util.Filter.Predicate;
import org.tallemex.util.Geom;
import org.bikenatureguide.R;

/**
 * Implements the editor, list-click, map-helper and location callbacks itself, so UI, map and
 * location events all arrive on this one object and share its fields.
 */
public class MapRoutingActivity extends BCGActivity implements OnEditorActionListener, OnItemClickListener,
		SKMapHelperListener, LocationProviderListener {

	/**
	 * True below API 11; setQueryResult handles the suggestion drop-down differently on such
	 * devices.
	 */
	private static final boolean LOW_SDK = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	private BCGAutoCompleteTextView autoCompleteView;
	private SimpleCursorAdapter autoCompleteAdapter;
	private StatusBar statusBar;
	private City city;
	private Button calculateRoute, changeStartAddress;
	/**
	 * Created in geoCodeAddress and shown again by the online-search OK button;
	 * GeocodingTask.onPostExecute dismisses it.
	 */
	ProgressDialog geoCodingProgress;
	private List<PoiCategory> poiCategory;

	private SKMapHelper skMapHelper;
	private LocationHelper locations;
	private KrakenLocationProvider locationProvider;
	/**
	 * Snapshot of the destination text and tag, taken when switching to start-point entry so that
	 * Back can put them back.
	 */
	private GeocodingRequest destinationAddress;

	private ProgressDialog determiningLocationDialog;
	/**
	 * Flags shared by the callbacks. finishedMapInitalization gates marker drawing,
	 * calculateRouteAfterObtainingLocation marks a route request waiting for a fix, and notInCity
	 * reflects the last fix. firstPosition is cleared after the first fix, externalLaunch marks a
	 * URI launch, and isGeoCoding blocks a second online search. userSetStartPointMode makes typed
	 * or tapped points become the start instead of the destination.
	 */
	private boolean finishedMapInitalization, calculateRouteAfterObtainingLocation, notInCity, mapCentered,
			firstPosition = true, externalLaunch, isGeoCoding, userSetStartPointMode;

	/**
	 * Zoom used when the map can center on a fix inside the city; setToSqlCenter uses 13
	 * otherwise.
	 */
	private final int ZOOM_LEVEL_ON_FIRST_POSITION = 17;

	/**
	 * Route endpoints with coordinates stored as degrees times 1e7, so 48.1234567 becomes
	 * 481234567. Even 180 degrees gives 1.8e9, which fits in an int. calculateRouteListener needs
	 * both points.
	 */
	private GeoPoint startPoint, endPoint;

	/**
	 * Last device fix, kept as a GeoPoint so it can serve directly as startPoint; valid stays
	 * false until the first non-null location arrives.
	 */
	private ValidPosition currentPosition;

	/**
	 * Token added to the provider's update locks in onResume and removed in onPause, so location
	 * updates are tied to the visible period.
	 */
	private Object locationUpdateLock = new Object();
	private SKMapsOperation skMapOperation;

	/**
	 * Text last sent for geocoding; it becomes the route title in calculateRouteListener.
	 */
	private String dest;

	/**
	 * Empty placeholder cursor carrying the column names the adapter maps; the filter and the
	 * history and choice lists swap real cursors in.
	 */
	private MatrixCursor offlineCursor;

	// UI views
	private PopupWindow askOnlinePopup;

	/**
	 * Result codes of initCityAndEndPoint; notifyUser turns them into toasts.
	 */
	private static final int EXTERNAL_LAUNCH_SUCCESS = 0;
	private static final int EXTERNAL_LAUNCH_CITY_NOT_INSTALLED = 1;
	private static final int EXTERNAL_LAUNCH_CITY_NOT_AVAILABLE = 2;
	private static final int EXTERNAL_LAUNCH_DATA_MALFORMED = 3;
	private static final int EXTERNAL_LAUNCH_APP_BUSY = 4;

	private SKMapSurfaceView mapView;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);

		// A navigation URI supplies both city and destination from its coordinates; any failure
		// shows a toast and closes the activity before the map is set up.
		if (isValidExternAppLaunch()) {
			int externalLaunchErrorCode = initCityAndEndPoint();
			if (externalLaunchErrorCode != EXTERNAL_LAUNCH_SUCCESS) {
				notifyUser(externalLaunchErrorCode);
				finish();
				return;
			}
		} else {
			// Normal launch: the city comes from the extras, and the destination is restored after
			// recreation.
			city = (City) getIntent().getSerializableExtra("city");
			if (saveInstanceState != null) {
				endPoint = (GeoPoint) saveInstanceState.getSerializable("end_point");
			}
		}

		// Without a city nothing can be shown, so the activity closes.
		if (city == null) {
			finish();
		} else {
			// SKMaps is initialized before initViews inflates the layout holding the map view;
			// onDestroy tears it down.
			SKMaps.getInstance().initializeSKMaps(this, BCGApp.getSKInitSettings(), BCGApp.getSKApiKey());
			currentPosition = new ValidPosition();
			askOnlinePopup = new PopupWindow(this);
			locations = new LocationHelper(this, city);
			locationProvider = BCGApp.getLocationProvider();
			locationProvider.addLocationProviderListener(this);
			poiCategory = BCGApp.getDBWrapper().getPoiCategories(city, false, PoiCategoryType.ALL);

			initViews();
			// A threshold of 0 lets an empty field run the filter, which then returns cached
			// locations.
			autoCompleteView.setThreshold(0);
			autoCompleteView.setOnEditorActionListener(this);

			offlineCursor = new MatrixCursor(new String[] { "street_ids", "name", "icon", "meta", "_id" });
			startManagingCursor(offlineCursor);

			autoCompleteAdapter = new SimpleCursorAdapter(this, R.layout.image_text_list_item, offlineCursor,
					new String[] { "street_ids", "name", "icon", "meta", "_id" },
					new int[] { 0, android.R.id.text1, android.R.id.icon, android.R.id.text2, 0 }) {

				// Set by setViewImage and consumed by setViewText for the same row. This works
				// because the from-columns are bound in order, so icon is bound before meta.
				private int poiCategoryId;

				@Override
				public void setViewImage(ImageView v, String value) {
					// The icon column holds a POI category id. Values of zero or below, and ids
					// without an icon, get the address marker instead.
					int parsedId = Integer.parseInt(value);

					// Rows are created by the adapter, so each row's parent receives the drop-down
					// touch listener here.
					View parent = (View) v.getParent();
					parent.setOnTouchListener(dropdownTouchListener);

					this.poiCategoryId = parsedId;

					if (parsedId > 0 && BCGApp.hasPoiCategoryIcon(parsedId)) {
						v.setImageBitmap(BCGApp.getPoiCategoryIcon(parsedId));
					} else {
						v.setImageResource(R.drawable.marker_address_white);
					}

				}

				@Override
				public void setViewText(TextView v, String text) {
					// Only the meta line is rewritten. When the stored id matches a category, that
					// category's name replaces the text and the id is reset so it is used only
					// once. An empty text hides the second line.
					if (v.getId() == android.R.id.text2) {
						for (PoiCategory poiCat : poiCategory) {
							if (this.poiCategoryId <= 0)
								break;
							if (poiCat.id == this.poiCategoryId) {
								text = poiCat.name;
								this.poiCategoryId = 0;
								break;
							}
						}
						v.setVisibility(text.equals("") ? View.GONE : View.VISIBLE);
					}
					super.setViewText(v, text);
				}
			};

			// Selecting a row puts the text of cursor column 2 into the field; in rows from
			// bulidMultiChoiceCursor that column is the result text.
			autoCompleteAdapter.setStringConversionColumn(2);

			autoCompleteAdapter.setFilterQueryProvider(new FilterQueryProvider() {

				public Cursor runQuery(CharSequence constraint) {

					Cursor retCur = null;
					AddressTextTag tag = (AddressTextTag) autoCompleteView.getTag();

					// The query source depends on length. An empty field shows cached entries, one
					// or two characters call getLocationNames with true, and three or more call it
					// with the trimmed text and false.
					switch (constraint.length()) {
					case 0:
						retCur = locations.getCachedLocations();
						break;
					case 1:
					case 2:
						retCur = locations.getLocationNames(constraint, true);
						break;
					default:
						retCur = locations.getLocationNames(constraint.toString().trim(), false);
						App.log("Cache removed from suggestions");
						break;
					}

					// On API 11 and later the override below ignores this call, so the cursor is
					// managed only on older devices.
					startManagingCursor(retCur);
					return retCur;
				}
			});

			autoCompleteView.setAdapter(autoCompleteAdapter);
			autoCompleteView.setOnItemClickListener(this);
		}
	}

	/**
	 * Seeds currentPosition from the provider's best known fix; a null fix leaves everything
	 * unchanged.
	 */
	private void setCurrentBestLocation() {
		locationChanged(locationProvider.getCurrentBestLocation());
	}

	private void initViews() {
		setContentView(R.layout.map_routing_layout);
		statusBar = (StatusBar) findViewById(R.id.map_routing_statusBar);
		statusBar.modifyForMapScreen();

		autoCompleteView = statusBar.getStatusBarSearchView();
		autoCompleteView.setFocusableInTouchMode(true);
		autoCompleteView.setOnClearListener(new BCGAutoCompleteClearListener() {
			@Override
			public void onClear() {
				if (askOnlinePopup.isShowing()) {
					askOnlinePopup.dismiss();
				}
			}

		});
		initButtons();
		// initMapView creates skMapOperation and skMapHelper, which onResume and the listeners
		// rely on.
		initMapView();
		// Disables route calculation while no destination is set.
		toggleCalcuButton();
	}

	private void initButtons() {
		changeStartAddress = (Button) findViewById(R.id.changeStartAddressButton);
		changeStartAddress.setOnClickListener(startPointListener);
		calculateRoute = (Button) findViewById(R.id.calculateRouteButton);
		calculateRoute.setOnClickListener(calculateRouteListener);
	}

	private void initMapView() {
		SKMapViewHolder mapViewGroup = (SKMapViewHolder) findViewById(R.id.mapViewHolder);
		mapView = mapViewGroup.getMapSurfaceView();
		skMapOperation = new SKMapsOperation(mapView);
		skMapHelper = new SKMapHelper(this, mapView, city, skMapOperation);
		skMapHelper.setSKMapHelperListener(this);
	}

	private void updatePositionOnMap(ValidPosition position) {
		// Feeds the position to the map's GPS indicator after Geom converts it.
		mapView.reportNewGPSPosition(Geom.toSKPositiont(position));
	}

	private void showStartMarker(GeoPoint startPosition) {
		// Ignored until runAfterMapInit has run. Besides drawing the marker, it records the start
		// point and refreshes the buttons.
		if (finishedMapInitalization) {
			toggleKeyboard(autoCompleteView, false);
			setStartingPosition(startPosition);
			skMapOperation.setStartMarker(startPosition);
		}
	}

	private void showDestinationMarker(GeoPoint endPosistion) {
		if (finishedMapInitalization) {
			toggleKeyboard(autoCompleteView, false);
			setDestinationPosition(endPosistion);
			skMapOperation.setEndMarker(endPosistion);
		}
	}

	private void centerMapAtPoint(GeoPoint point) {
		mapView.centerMapOnPosition(Geom.toSKCoordinate(point));
	}

	/**
	 * Centers on a valid fix inside the city at ZOOM_LEVEL_ON_FIRST_POSITION, and otherwise on the
	 * city's bounds.
	 */
	private void setMapCenter() {

		DBWrapper wrapper = BCGApp.getDBWrapper();

		if (currentPosition.valid && wrapper.isWithinBoundsOfCity(city, currentPosition.lat, currentPosition.lon)) {
			centerMapAtPoint(currentPosition);
			mapView.setZoom(ZOOM_LEVEL_ON_FIRST_POSITION);
			App.log("Map centered to" + currentPosition.toString() + "with the zoom of " + mapView.getZoomLevel());
		} else {
			setToSqlCenter(wrapper);
		}
	}

	private void setToSqlCenter(DBWrapper wrapper) {
		RectF bounds = wrapper.getCityGeoBounds(city);

		if (bounds != null) {
			// In the RectF, x is longitude and y is latitude, so a center of 48.14, 11.58 yields
			// GeoPoint(481400000, 115800000). Without bounds, only the zoom changes.
			centerMapAtPoint(new GeoPoint((int) (bounds.centerY() * 1e7), (int) (bounds.centerX() * 1e7)));
		}

		final int OUTSIDE_ZOOM_LEVEL = 13;
		mapView.setZoom(OUTSIDE_ZOOM_LEVEL);
		if (bounds != null) {
			App.log("Map centered to" + bounds.centerX() + ", " + bounds.centerY() + "with the zoom of " + mapView.getZoomLevel());
		}

	}

	/**
	 * Shown when offline geocoding found no exact match. It lists each request whose results are
	 * empty or begin with an approximate hit. The user can then run an online search with OK, or,
	 * when every request has some result, continue with the offline ones.
	 */
	final private void showAskOnlineSearchPopup(final LinkedHashMap<GeocodingRequest, List<GeocodingResult>> results) {
		autoCompleteView.dismissDropDown();
		toggleKeyboard(autoCompleteView, false);

		String types[] = getResources().getStringArray(R.array.ptp_result_types);

		View popUpView = inflateView(R.layout.ask_online_search_popup);

		TextView title = (TextView) popUpView.findViewById(R.id.dropDownTitle);
		LinearLayout container = (LinearLayout) popUpView.findViewById(R.id.searchNoMatchContainer);
		Button okButton = (Button) popUpView.findViewById(R.id.dropDownOkButton);
		Button cancelButton = (Button) popUpView.findViewById(R.id.dropDownCancleButton);

		askOnlinePopup.setContentView(popUpView);
		askOnlinePopup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		boolean foundResults = true;

		askOnlinePopup.showAsDropDown(statusBar);
		askOnlinePopup.update();

		// foundResults becomes false if any request has no results at all; it decides the title
		// and whether Cancel continues with the offline results.
		for (List<GeocodingResult> r : results.values()) {
			if (r != null && !r.isEmpty()) {
				continue;
			} else {
				foundResults = false;
			}
		}

		final boolean foundResultsFinal = foundResults;

		title.setText(foundResults ? R.string.ptp_search_online_approximate : R.string.ptp_search_online_no_matches);

		for (Map.Entry<GeocodingRequest, List<GeocodingResult>> entry : results.entrySet()) {
			if (entry.getValue() == null || entry.getValue().isEmpty() || entry.getValue().get(0).approximate) {
				View v = getLayoutInflater().inflate(R.layout.picture_list_item, null);

				((TextView) v.findViewById(R.id.pic_text1)).setText(entry.getKey().text);

				String approximateSuggestion = null;
				String approximateType = null;
				int explanation_id = 0;

				// An empty list gives the not-found text, with a null type and suggestion passed
				// to the format. An approximate first result fills in its type label, taken by the
				// result type's ordinal, and its text.
				if (entry.getValue() == null || entry.getValue().size() == 0) {
					explanation_id = R.string.ptp_search_not_found;
				} else if (entry.getValue().get(0).approximate) {
					explanation_id = R.string.ptp_search_approximate;
					approximateType = types[entry.getValue().get(0).result.ordinal()];
					approximateSuggestion = entry.getValue().get(0).text;
				}

				TextView explanation = ((TextView) v.findViewById(R.id.pic_text2));
				explanation.setText(getString(explanation_id, approximateType, approximateSuggestion));
				container.addView(v);
			}
		}

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// isGeoCoding stops repeated taps from starting several tasks. The same request
				// keys are searched again with searchOnline true, and the progress dialog created
				// by geoCodeAddress is shown again.
				if (!isGeoCoding) {
					askOnlinePopup.dismiss();
					isGeoCoding = true;
					new GeocodingTask(true).execute(results.keySet().toArray(new GeocodingRequest[0]));
					geoCodingProgress.show();
				}
			}
		});

		cancelButton.setText(foundResults ? R.string.ptp_search_no : android.R.string.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				askOnlinePopup.dismiss();
				// If any request had no result, the offline lists cannot be used, so Cancel only
				// closes the popup.
				if (foundResultsFinal) {
					performSanitizingLoop(results);
				}
			}
		});
	}

	private View inflateView(int id) {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return li.inflate(id, null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void startManagingCursor(Cursor c) {
		// Cursors are managed through the activity only below Honeycomb; on newer versions both
		// overrides do nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			super.startManagingCursor(c);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void stopManagingCursor(Cursor c) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			super.stopManagingCursor(c);
		}
	}

	@Override
	protected void onDestroy() {
		if (locationProvider != null) {
			locationProvider.removeLocationProviderListener(this);
		}

		// Pairs with initializeSKMaps in onCreate.
		SKMaps.getInstance().destroySKMaps();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Releases the lock added in onResume.
		locationProvider.removeLocationUpdateLock(locationUpdateLock, false);

		if (askOnlinePopup.isShowing()) {
			askOnlinePopup.dismiss();
		}

		// When the activity is leaving for good, the position indicator and overlays are removed
		// before the map pauses.
		if (isFinishing()) {
			mapView.getMapSettings().setCurrentPositionShown(false);
			mapView.clearAllOverlays();
		}

		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// An external launch made while the service is running is refused on every resume, not
		// only at creation.
		if (externalLaunch && BCGApp.isServiceRunning()) {
			notifyUser(EXTERNAL_LAUNCH_APP_BUSY);
			finish();
		} else {

			// A start marker still on the map means the user was choosing a start, so that mode
			// and its hint are restored. Passing true leaves startPoint unchanged.
			if (skMapOperation.isStartMarkerSet()) {
				toggleChangeAddressButton(false, true);
				autoCompleteView.setHint(R.string.enter_start);
				enableUserSetStartPointMode();
			}

			locationProvider.addLocationUpdateLock(locationUpdateLock);
			mapView.onResume();
			autoCompleteView.dismissDropDown();

			toggleKeyboard(autoCompleteView, false);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("end_point", endPoint);
		outState.putSerializable("city", city);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {

		// Back first closes the popup. Next, it leaves start-point entry by restoring the saved
		// destination, showing the change-start button and removing the start marker. Only
		// otherwise does it close the activity.
		if (askOnlinePopup.isShowing()) {
			askOnlinePopup.dismiss();
		} else if (isUserSetStartPointMode()) {
			disableUserSetStartPointMode();
			autoCompleteView.setHint(R.string.enter_destination);
			restoreDestinationAddress();
			// The resume flag is false here, so startPoint falls back to the current fix when that
			// fix is valid and inside the city, and to null otherwise.
			toggleChangeAddressButton(true, false);
			skMapOperation.removeStartMarker();

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Swaps the adapter to the cached-locations cursor and opens the drop-down; the view parameter
	 * is not read.
	 */
	private void updateHistory(View v) {
		Cursor cursor = locations.getCachedLocations();
		startManagingCursor(cursor);
		autoCompleteAdapter.changeCursor(cursor);
		autoCompleteAdapter.notifyDataSetChanged();
		autoCompleteView.showSearchDropDown();

	}

	private void showDeleteFromCacheDialog(final String location) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.ptp_reset_completion, location));
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// After the entry is reset, the drop-down is refilled so the removed row
				// disappears.
				locations.resetLocation(location);

				Toast toast = Toast.makeText(MapRoutingActivity.this, getString(R.string.ptp_reset_completion_success),
						Toast.LENGTH_SHORT);
				toast.show();
				updateHistory(autoCompleteView);
				toggleKeyboard(autoCompleteView, true);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

		// The adapter's item is the cursor positioned on the clicked row; its data becomes the
		// focused field's tag.
		SimpleCursorAdapter scursorAdapter = (SimpleCursorAdapter) adapter.getAdapter();
		Cursor cursor = (Cursor) scursorAdapter.getItem(position);

		updateTagInFocusedView(cursor);
	}

	private OnTouchListener dropdownTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			boolean result = false;
			// Only touch-down is handled: it installs the long-click listener on the list once,
			// hides the keyboard and forwards the event to the row. All other events return false.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				ListView parent = (ListView) v.getParent();
				if (parent.getOnItemLongClickListener() == null) {
					parent.setOnItemLongClickListener(itemLongClickListener);
				}

				toggleKeyboard(autoCompleteView, false);
				result = v.onTouchEvent(event);
			}

			return result;
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			SimpleCursorAdapter adap = (SimpleCursorAdapter) parent.getAdapter();

			boolean result = false;

			Cursor cursor = (Cursor) adap.getItem(position);
			// Column 3 holds the location type and column 2 its text. Only cached entries can be
			// removed, and only through a confirmation dialog.
			int locationType = cursor.getInt(3);

			if (locationType == LocationHelper.LOCATION_CACHE) {
				String location = cursor.getString(2);
				showDeleteFromCacheDialog(location);
				result = true;
			} else {
				Log.d("LONG PRESSED", "TRUE");
			}
			return result;
		}

	};

	/**
	 * Merges the selected row into the focused view's existing tag, or into a fresh one, and then
	 * writes the tag's query back into the field.
	 */
	private void updateTagInFocusedView(Cursor cursor) {
		View focusedView = getCurrentFocus();

		AddressTextTag tag = new AddressTextTag();
		if (focusedView.getTag() != null && focusedView.getTag() instanceof AddressTextTag) {
			tag = (AddressTextTag) focusedView.getTag();
		}

		tag.updateFrom(cursor);
		focusedView.setTag(tag);

		setQueryResult(tag);

		// An address entry without a position needs the typed text geocoded. An entry that
		// carries a position is used directly as an exact result.
		if (tag.location_type == LocationHelper.LOCATION_ADDRESS && tag.pos == null) {
			geoCodeAddress();
		} else if (tag.pos != null) {
			// valid entry in autocomplete list
			LinkedHashMap<GeocodingRequest, List<GeocodingResult>> coordinates = createCoordinates(tag);
			performSanitizingLoop(coordinates);
		}
	}

	private Runnable runAfterMapInit = new Runnable() {

		@Override
		public void run() {
			// Runs from onSurfaceCreated. The best known fix is applied first so that centering
			// can use it.
			setCurrentBestLocation();
			if (currentPosition.valid) {
				updatePositionOnMap(currentPosition);
				mapView.getMapSettings().setCurrentPositionShown(true);
			}

			// mapCentered keeps a later surface creation from recentering once the map has been
			// centered, whether here or in setCurrentLocation.
			if (!mapCentered) {
				setMapCenter();
				mapCentered = true;
			}

			// Set before the marker: the marker helpers do nothing until this flag is true.
			finishedMapInitalization = true;
			if (endPoint != null) {
				showDestinationMarker(endPoint);
				// only done for external launch from google navigation

				if (externalLaunch && startPoint != null) {
					// For URI launches with a known start, the view zooms to show both the current
					// position and the destination.
					skMapOperation.zoomToPointsOverview(currentPosition, endPoint);
				}
			}
		}
	};

	private void setQueryResult(AddressTextTag tag) {
		// On newer devices the drop-down stays open while the text is replaced; on older ones it
		// is reopened afterwards.
		if (!LOW_SDK) {
			autoCompleteView.keepDropDownShown(true);
		}

		StringBuilder text = new StringBuilder(tag.query);
		autoCompleteView.setText(text, BufferType.EDITABLE);
		// setSelection throws when the index exceeds the text length, so the tag's cursor index
		// must fit within its query.
		autoCompleteView.setSelection(tag.query_cursor_index);

		if (LOW_SDK) {
			autoCompleteView.showSearchDropDown();
		}

		toggleKeyboard(autoCompleteView, true);
	}

	/**
	 * Wraps a tag that already has a position as a one-entry map holding a single exact result.
	 * performSanitizingLoop then places the marker without any geocoding.
	 */
	private LinkedHashMap<GeocodingRequest, List<GeocodingResult>> createCoordinates(AddressTextTag tag) {
		LinkedHashMap<GeocodingRequest, List<GeocodingResult>> map = new LinkedHashMap<GeocodingRequest, List<GeocodingResult>>();
		GeocodingRequest r = new GeocodingRequest();
		GeocodingResult res = new GeocodingResult();
		List<GeocodingResult> result = new ArrayList<GeocodingResult>();

		res.point = tag.pos;
		res.result = ResultType.EXACT_ADDRESS;
		r.tag = tag;
		r.text = tag.location;
		result.add(res);
		map.put(r, result);
		return map;
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Done action starts geocoding; other actions are left to the view.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			geoCodeAddress();
			return true;
		}
		return false;
	}

	private void setKeepScreenOn(boolean keepScreenOn) {
		Window window = getWindow();
		if (window != null) {
			if (keepScreenOn) {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Does nothing for an empty field. Otherwise it runs an offline-only GeocodingTask for the
	 * text and the field's tag, shows a progress dialog and keeps the screen on until
	 * onPostExecute.
	 */
	private void geoCodeAddress() {
		String addressText = autoCompleteView.getText().toString();

		if (!addressText.equals("")) {
			dest = addressText;
			GeocodingRequest addressRequest = new GeocodingRequest();
			addressRequest.text = addressText;
			addressRequest.tag = (AddressTextTag) autoCompleteView.getTag();
			isGeoCoding = true;
			new GeocodingTask(false).execute(addressRequest);
			geoCodingProgress = new ProgressDialog(MapRoutingActivity.this);
			geoCodingProgress.setMessage(getString(R.string.perform_geocode));
			geoCodingProgress.show();
			setKeepScreenOn(true);
		}
	}

	/**
	 * True only when every entry has a non-empty list; an empty map also gives true.
	 */
	private boolean hasAtLeastOneResult(LinkedHashMap<GeocodingRequest, List<GeocodingResult>> coordinates) {
		for (List<GeocodingResult> r : coordinates.values()) {
			if (r == null || r.size() == 0) {
				return false;
			}
		}
		return true;
	}

	private void alertOnlineGeocodingFailed() {
		final Toast toast = Toast.makeText(this, R.string.ptp_no_online_results, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Resolves each request to one result, or stops at the first request that needs the user. An
	 * empty list raises an alert. If any result is exact, the approximate ones are dropped, and if
	 * more than one result remains, a choice list opens. For example, [approximate A, exact B,
	 * approximate C] becomes [B], while [approximate A, approximate C] shows both. Markers are
	 * placed only once every request is down to one result.
	 */
	private void performSanitizingLoop(LinkedHashMap<GeocodingRequest, List<GeocodingResult>> coordinates) {
		for (Map.Entry<GeocodingRequest, List<GeocodingResult>> suggestions : coordinates.entrySet()) {

			// if we have no result
			if (suggestions.getValue().size() == 0) {
				alertUnknownPosition(suggestions.getKey().text);
				return;
			}

			boolean hasPrecise = false;
			for (GeocodingResult r : suggestions.getValue()) {
				if (!r.approximate) {
					hasPrecise = true;
					break;
				}
			}

			// if there are approximate google result, remove them
			if (hasPrecise) {
				Filter.removeNonMatching(suggestions.getValue(), new Predicate<GeocodingResult>() {
					@Override
					public boolean matches(GeocodingResult obj) {
						return !obj.approximate;
					}
				});
			}

			// if we find an approximate result, ask the user to choose
			if (suggestions.getValue().size() > 1) {
				showChoiceDropDown(suggestions.getKey(), coordinates);
				return;
			}
		}

		toggleKeyboard(autoCompleteView, false);
		autoCompleteView.dismissDropDown();

		for (Map.Entry<GeocodingRequest, List<GeocodingResult>> suggestions : coordinates.entrySet()) {
			GeocodingResult res = suggestions.getValue().get(0);
			// The first result is written to the location cache under the typed text, with the
			// negation of isCacheableResult as the last argument. The marker then goes to start or
			// destination according to the mode, and the map centers on it.
			locations.updateLocation(suggestions.getKey().text, res.point.lat, res.point.lon, !res.isCacheableResult());

			if (isUserSetStartPointMode()) {
				showStartMarker(res.point);
				centerMapAtPoint(res.point);
			} else {
				showDestinationMarker(res.point);
				centerMapAtPoint(res.point);
			}

			App.log("Location found :" + res.point.lat + ", " + res.point.lon);
		}
	}

	/**
	 * A null location gives a generic message; otherwise the name is formatted into the message.
	 */
	private void alertUnknownPosition(String location) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (location == null) {
			builder.setMessage(getString(R.string.ptp_unknown_position));
		} else {
			builder.setMessage(getString(R.string.ptp_no_results, location));
		}
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	private void toggleKeyboard(View view, boolean show) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(view, 0);
		} else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void showChoiceDropDown(GeocodingRequest key,
			LinkedHashMap<GeocodingRequest, List<GeocodingResult>> coordinates) {
		// Replaces the adapter's cursor with one row per result; picking a row comes back through
		// onItemClick.
		List<GeocodingResult> resultList = coordinates.get(key);
		String types[] = getResources().getStringArray(R.array.ptp_result_types);
		MatrixCursor multiChoiceCursor = bulidMultiChoiceCursor(resultList, types);

		startManagingCursor(multiChoiceCursor);
		autoCompleteAdapter.changeCursor(multiChoiceCursor);
		autoCompleteView.showDropDown();
	}

	private MatrixCursor bulidMultiChoiceCursor(List<GeocodingResult> geocodingResults, String[] resultTypes) {
		// Each row holds, in order: row index, 0, text, a type code that serves as icon, meta
		// label, latitude, longitude, the text again and the text length. POI results use code 1,
		// while streets and addresses use the LocationHelper constants. meta is set to a bracketed
		// type label when a result is offline.
		MatrixCursor multiChoiceCursor = new MatrixCursor(LocationHelper.LOCATION_CURSOR_COLUMNS, 1);
		int icon = 0;
		String meta = "";

		for (int i = 0; i < geocodingResults.size(); i++) {

			if (geocodingResults.get(i).offline) {
				meta = "(" + resultTypes[geocodingResults.get(i).result.ordinal()] + ")";
			}

			switch (geocodingResults.get(i).result) {
			case POI:
				icon = 1;
				break;
			case STREET:
				icon = LocationHelper.LOCATION_STREET;
				break;
			case EXACT_ADDRESS:
			case OTHER:
				icon = LocationHelper.LOCATION_ADDRESS;
				break;
			}

			multiChoiceCursor.addRow(new Object[] { i, 0, geocodingResults.get(i).text, icon, meta,
					geocodingResults.get(i).point.lat, geocodingResults.get(i).point.lon, geocodingResults.get(i).text,
					geocodingResults.get(i).text.length() });
		}
		return multiChoiceCursor;
	}

	/**
	 * Shown when a route is requested before any usable fix. It marks the request as pending and
	 * keeps the screen on; cancelling the dialog clears both.
	 */
	private void showDeterminingLocationDialog() {
		determiningLocationDialog = new ProgressDialog(this);
		determiningLocationDialog.setMessage(getString(R.string.ptp_determining_location));
		determiningLocationDialog.setIndeterminate(true);
		determiningLocationDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				calculateRouteAfterObtainingLocation = false;
				setKeepScreenOn(false);
			}
		});
		determiningLocationDialog.setCanceledOnTouchOutside(false);
		calculateRouteAfterObtainingLocation = true;
		determiningLocationDialog.show();
		setKeepScreenOn(true);
	}

	private void hideDeterminingLocationDialog() {
		if (determiningLocationDialog != null) {
			determiningLocationDialog.cancel();
		}
		determiningLocationDialog = null;
	}

	private void performCalculateRouteAfterObtainingLocation() {
		// The flag is read before hiding the dialog, because cancelling the dialog runs its cancel
		// listener, which clears the flag.
		boolean performCalc = calculateRouteAfterObtainingLocation;
		hideDeterminingLocationDialog();
		// The route is retried only if it was pending and the new fix lies inside the city.
		if (performCalc && !notInCity) {
			calculateRouteListener.onClick(calculateRoute);
		}
	}

	OnClickListener calculateRouteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a start point, the cause is reported or a fix is awaited. setCurrentLocation
			// then calls performCalculateRouteAfterObtainingLocation, which clicks again.
			if (startPoint == null) {
				if (notInCity) {
					Toast.makeText(MapRoutingActivity.this, R.string.outside_city_bounds, Toast.LENGTH_LONG).show();
				} else if (locationProvider.getCurrentLocationState() == LocationState.OFF) {
					Toast.makeText(MapRoutingActivity.this, R.string.gps_disabled, Toast.LENGTH_LONG).show();
				} else {
					showDeterminingLocationDialog();
				}
			} else {
				// With a start but no destination, nothing happens; toggleCalcuButton keeps the
				// button disabled in that state.
				if (endPoint == null) {
					return;
				}

				hideDeterminingLocationDialog();

				Intent selectedRoute = new Intent();
				selectedRoute.setClass(MapRoutingActivity.this, DisclaimerActivity.class);

				// Points are passed as [start, end], together with the city, whether the start was
				// user-set, and dest as the title. A URI launch closes after handing over.
				ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
				points.add(startPoint);
				points.add(endPoint);

				selectedRoute.putExtra("city", city);
				selectedRoute.putExtra("points", points);
				selectedRoute.putExtra("usersetstart", isUserSetStartPointMode());

				App.log("starting selected route in " + city + ": " + points + ": " + dest);
				selectedRoute.putExtra("title", dest);
				startActivity(selectedRoute);
				if (externalLaunch) {
					finish();
				}
			}
		}
	};

	private void deleteAutoCompleteText() {
		// Only a non-empty field is cleared. The tag is cleared too so an old position is not
		// reused, and the hint is set to match the current mode.
		if (autoCompleteView.getText().length() > 0) {

			autoCompleteView.setHint(isUserSetStartPointMode() ? R.string.enter_start : R.string.enter_destination);
			autoCompleteView.setText(null);
			autoCompleteView.setTag(null);
			autoCompleteView.dismissDropDown();
		}
	}

	OnClickListener startPointListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hides the buttons and switches to start entry, saving the destination before
			// clearing the field so Back can restore it.
			toggleButtonsContainer(false);
			autoCompleteView.setHint(R.string.enter_start);
			autoCompleteView.setFiltering(true);

			enableUserSetStartPointMode();
			saveDestinationAddress();
			deleteAutoCompleteText();
		}
	};

	@Override
	public void onStatusBarMenuClicked(View v) {
		// A tag means a suggestion was already picked, so the field's text is geocoded; otherwise
		// the cached history is shown.
		if (autoCompleteView.getTag() != null) {
			geoCodeAddress();
			toggleKeyboard(autoCompleteView, false);
		} else {
			updateHistory(autoCompleteView);
			toggleKeyboard(autoCompleteView, true);
		}
	}

	@Override
	public void onStatusBarBackClicked(View v) {
		// do nothing
	}

	@Override
	public void onStatusBarHomeClicked(View v) {
		// do nothing
	}

	@Override
	public void onLocationStateChanged(LocationState newState) {
		// do nothing
	}

	@Override
	public void locationChanged(Location newLocation) {
		if (newLocation != null)
			setCurrentLocation(newLocation);
	}

	@Override
	public void onDialogPositiveButtonClicked(int dialogId) {
		// do nothing
	}

	/**
	 * Converts to degrees times 1e7, so 52.52 becomes 525200000. The first fix recenters the map
	 * only if the map is ready and this is not an external launch. A fix inside the city becomes
	 * the start point unless the user set one; it also moves the map indicator and becomes
	 * LocationHelper's hint. A fix outside sets notInCity. Any pending route request is then
	 * retried.
	 */
	private void setCurrentLocation(Location position) {

		currentPosition.lat = (int) (position.getLatitude() * 1e7);
		currentPosition.lon = (int) (position.getLongitude() * 1e7);
		currentPosition.valid = true;

		if (firstPosition) {
			if (finishedMapInitalization && !externalLaunch) {
				setMapCenter();
				mapCentered = true;
			}
			firstPosition = false;
		}

		DBWrapper wrapper = BCGApp.getDBWrapper();

		if (wrapper.isWithinBoundsOfCity(city, currentPosition.lat, currentPosition.lon)) {
			// is within city bounds
			if (!isUserSetStartPointMode()) {
				setStartingPosition(currentPosition);
			}

			updatePositionOnMap(currentPosition);
			locations.setLocationHint(currentPosition);
			notInCity = false;
		} else {
			// is not within city bounds
			notInCity = true;
		}
		performCalculateRouteAfterObtainingLocation();
	}

	/**
	 * Parses the URI coordinates first, then refuses while the service is running. Otherwise the
	 * first installed city whose bounds contain the point is chosen, and the point becomes the
	 * destination. An unparsable URI gives DATA_MALFORMED, and a point outside every city gives
	 * CITY_NOT_AVAILABLE.
	 */
	private int initCityAndEndPoint() {
		String schemeSpecificPart = getIntent().getData().getSchemeSpecificPart();
		GeoPoint passedLocation = getLocationFromData(schemeSpecificPart);

		if (BCGApp.isServiceRunning()) {
			return EXTERNAL_LAUNCH_APP_BUSY;
		}

		if (passedLocation != null) {
			for (City c : BCGApp.getInstalledCities()) {
				if (BCGApp.getDBWrapper().isWithinBoundsOfCity(c, passedLocation.lat, passedLocation.lon)) {
					this.city = c;
					this.endPoint = passedLocation;
					externalLaunch = true;
					return EXTERNAL_LAUNCH_SUCCESS;
				}
			}

			return EXTERNAL_LAUNCH_CITY_NOT_AVAILABLE;

		} else {
			return EXTERNAL_LAUNCH_DATA_MALFORMED;
		}
	}

	private void notifyUser(int externalLaunchErrorCode) {
		// Codes without a message, such as success, show nothing.
		switch (externalLaunchErrorCode) {
		case EXTERNAL_LAUNCH_CITY_NOT_INSTALLED:
		case EXTERNAL_LAUNCH_CITY_NOT_AVAILABLE:
			Toast.makeText(this, R.string.external_launch_no_citypack, Toast.LENGTH_LONG).show();
			break;
		case EXTERNAL_LAUNCH_DATA_MALFORMED:
			Toast.makeText(this, R.string.external_launch_data_malformed, Toast.LENGTH_LONG).show();
			break;
		case EXTERNAL_LAUNCH_APP_BUSY:
			Toast.makeText(this, R.string.external_launch_app_busy, Toast.LENGTH_LONG).show();

		default:
			break;
		}

	}

	/**
	 * In start-entry mode, setting a start hides the change-start button.
	 */
	public void setStartingPosition(GeoPoint startPosition) {
		if (isUserSetStartPointMode()) {
			toggleChangeAddressButton(false, false);
		}
		startPoint = startPosition;
		toggleCalcuButton();
	}

	/**
	 * A destination enables route calculation and shows the button row.
	 */
	public void setDestinationPosition(GeoPoint endPosition) {
		endPoint = endPosition;
		toggleCalcuButton();
		toggleButtonsContainer(true);
	}

	private void enableUserSetStartPointMode() {
		userSetStartPointMode = true;
	}

	private void disableUserSetStartPointMode() {
		userSetStartPointMode = false;
	}

	public boolean isUserSetStartPointMode() {
		return userSetStartPointMode;
	}

	/**
	 * A GeoPoint with a flag telling whether it has been filled from a real fix yet.
	 */
	private static class ValidPosition extends GeoPoint {
		boolean valid;
	}

	/**
	 * One text to geocode, plus the field's tag that is passed to
	 * LocationHelper.getPositionForName. It serves as the key of result maps and is compared by
	 * identity, since equals is not overridden.
	 */
	private static class GeocodingRequest {
		AddressTextTag tag;
		String text;
	}

	private void saveDestinationAddress() {
		destinationAddress = new GeocodingRequest();
		destinationAddress.text = autoCompleteView.getText().toString();
		destinationAddress.tag = (AddressTextTag) autoCompleteView.getTag();
	}

	private void restoreDestinationAddress() {
		if (destinationAddress != null) {
			autoCompleteView.setText(destinationAddress.text);
			autoCompleteView.setTag(destinationAddress.tag);
			autoCompleteView.dismissDropDown();
		}
	}

	private void toggleButtonsContainer(boolean show) {
		findViewById(R.id.buttonContainer).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Always shows the button row. It shows or hides the change-start button and sets a 15 dp gap
	 * beside the calculate button only when that button is shown. When showing outside onResume,
	 * the start point is reset to the current fix if that fix is valid and inside the city, and to
	 * null otherwise.
	 */
	private void toggleChangeAddressButton(boolean show, boolean toogleFromResume) {
		toggleButtonsContainer(true);
		findViewById(R.id.changeStartAddressButton).setVisibility(show ? View.VISIBLE : View.GONE);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) calculateRoute.getLayoutParams();
		layoutParams.setMargins(0, 0, show ? BCGApp.dpToPixel(this, 15) : 0, 0);
		calculateRoute.setLayoutParams(layoutParams);

		if (show && !toogleFromResume) {
			this.startPoint = null;
			if (!notInCity && currentPosition.valid) {
				this.startPoint = currentPosition;
			}
		}

		toggleCalcuButton();
	}

	/**
	 * True only for an intent whose data carries the navigation scheme tested here.
	 */
	private boolean isValidExternAppLaunch() {
		Intent intent = getIntent();
		return (intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme()
				.equals("google.navigation"));
	}

	/**
	 * Takes the text between the first '=' and the first ',' as latitude, and the rest as
	 * longitude. So "q=48.1,11.5" gives 481000000 and 115000000. Without an '=', parsing starts at
	 * index 0. Any parse or index failure returns null.
	 */
	private GeoPoint getLocationFromData(String data) {
		try {
			double latitude = Double.parseDouble(data.substring(data.indexOf("=") + 1, data.indexOf(",")));
			double longitude = Double.parseDouble(data.substring(data.indexOf(",") + 1, data.length()));
			return new GeoPoint((int) (latitude * 1E7), (int) (longitude * 1E7));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Route calculation needs a destination; a missing start is handled when the button is
	 * pressed.
	 */
	private void toggleCalcuButton() {
		calculateRoute.setEnabled(endPoint != null);
	}

	@Override
	public void onMapSingleTap(SKScreenPoint point) {
		// A single tap places the marker for the current mode only when none exists yet, and taps
		// outside the city are ignored.
		GeoPoint p = Geom.toLibroutingPoint(mapView.pointToCoordinate(point));

		if (BCGApp.getDBWrapper().isWithinBoundsOfCity(city, p.lat, p.lon)) {
			if (!userSetStartPointMode && !skMapOperation.isEndMarkerSet()) {
				showDestinationMarker(p);
				deleteAutoCompleteText();
			} else if (userSetStartPointMode && !skMapOperation.isStartMarkerSet()) {
				showStartMarker(p);
				deleteAutoCompleteText();
			}
		}
	}

	@Override
	public void onMapLongPress(SKScreenPoint point) {
		// A long press inside the city moves the marker for the current mode only when one already
		// exists.
		GeoPoint p = Geom.toLibroutingPoint(mapView.pointToCoordinate(point));

		if (BCGApp.getDBWrapper().isWithinBoundsOfCity(city, p.lat, p.lon)) {
			if (!userSetStartPointMode && skMapOperation.isEndMarkerSet()) {
				showDestinationMarker(p);
				deleteAutoCompleteText();
			} else if (userSetStartPointMode && skMapOperation.isStartMarkerSet()) {
				showStartMarker(p);
				deleteAutoCompleteText();
			}
		}
	}

	@Override
	public void onSurfaceCreated() {
		// Map setup runs before runAfterMapInit, so centering and markers act on a configured,
		// empty map; the city bounds are drawn last.
		BCGApp.setupSKMapView(mapView);
		mapView.clearAllOverlays();
		runAfterMapInit.run();
		skMapOperation.drawCityBounds(city);
	}

	@Override
	public void onMapProjectionChanged() {
		//do nothing
	}

	/**
	 * Resolves each request offline first. In offline mode, any request without an exact offline
	 * match makes onPostExecute ask about an online search. In online mode, platform Geocoder
	 * results are appended after any approximate offline result.
	 */
	private class GeocodingTask extends AsyncTask<GeocodingRequest, Integer, LinkedHashMap<GeocodingRequest, List<GeocodingResult>>> {
		private boolean searchOnline, onlineSearchFailed;
		private boolean requestOnlineSearchOnTermination;

		public GeocodingTask(boolean searchOnline) {
			this.searchOnline = searchOnline;
		}

		@Override
		protected LinkedHashMap<GeocodingRequest, List<GeocodingResult>> doInBackground(GeocodingRequest... params) {
			App.log("starting geocoding task: " + params.length + " addresses");
			LinkedHashMap<GeocodingRequest, List<GeocodingResult>> ret = new LinkedHashMap<GeocodingRequest, List<GeocodingResult>>();
			for (GeocodingRequest s : params) {
				List<GeocodingResult> suggestions = new ArrayList<GeocodingResult>();
				GeocodingResult offlineResult = locations.getPositionForName(s.text, s.tag, null);
				if (offlineResult != null) {
					suggestions.add(offlineResult);
					if (!offlineResult.approximate) {
						// no need to make a online query for this one
						ret.put(s, suggestions);
						continue;
					}
				}
				// The offline result, whether approximate or absent, is stored in either branch.
				if (!searchOnline) {
					ret.put(s, suggestions);
					// request that geocoding task calls for online search through UI thread
					requestOnlineSearch();
				} else {
					// search online for supplied address
					onlineSearchFailed = !onlineSearch(s.text, city, suggestions);
					ret.put(s, suggestions);
				}
			}
			App.log(ret.toString());
			return ret;
		}

		/**
		 * Asks the Geocoder for up to 10 matches within the city's bounds and keeps those whose
		 * coordinates lie inside them. In the bounds RectF, left and right are longitudes and top
		 * is the smaller latitude, so top and left form the lower-left corner. Returns true
		 * whenever any address came back, even if none was kept, and false when none came back or
		 * an exception occurred.
		 */
		private boolean onlineSearch(String text, City city, List<GeocodingResult> results) {
			try {
				final Geocoder geocoder = new Geocoder(MapRoutingActivity.this);
				final RectF rect = BCGApp.getDBWrapper().getCityGeoBounds(city);
				final List<Address> addresses = geocoder.getFromLocationName(text, 10, rect.top, rect.left, rect.bottom,
						rect.right);

				Address address;
				if (addresses != null && addresses.size() > 0) {
					for (int j = 0; j < addresses.size(); j++) {
						address = addresses.get(j);
						if (address.hasLatitude() && address.hasLongitude()
								&& rect.contains((float) address.getLongitude(), (float) address.getLatitude())) {
							// The address lines are joined with ", " into the result text.
							final StringBuffer addrLine = new StringBuffer();
							for (int k = 0; k <= address.getMaxAddressLineIndex(); k++) {
								if (addrLine.length() > 0)
									addrLine.append(", ");
								addrLine.append(address.getAddressLine(k));
							}
							// approximate counts every returned address before the bounds filter,
							// so three returned addresses with only one inside the city still mark
							// that one as approximate.
							final GeocodingResult geocodingResult = new GeocodingResult();
							// if there are multiple matches, it's approximate
							geocodingResult.approximate = addresses.size() != 1;
							geocodingResult.point = new GeoPoint((int) (address.getLatitude() * 1e7), (int) (address
									.getLongitude() * 1e7));
							geocodingResult.text = addrLine.toString();
							geocodingResult.result = GeocodingResult.ResultType.OTHER;
							results.add(geocodingResult);
						}
					}
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
			}
			return false;
		}

		private void requestOnlineSearch() {
			requestOnlineSearchOnTermination = true;
		}

		/**
		 * Runs on the UI thread. It always closes the progress dialog and clears screen-on and
		 * isGeoCoding. A requested online search takes precedence. Otherwise a map with other than
		 * one entry is reported as a failure, and a single entry is sanitized.
		 */
		protected void onPostExecute(LinkedHashMap<GeocodingRequest, List<GeocodingResult>> result) {
			super.onPostExecute(result);
			geoCodingProgress.dismiss();
			setKeepScreenOn(false);
			isGeoCoding = false;
			if (requestOnlineSearchOnTermination) {
				showAskOnlineSearchPopup(result);
			} else if (result.size() != 1) {
				App.log("results: " + result.size() + ", " + result.toString());
				Toast toast = Toast.makeText(MapRoutingActivity.this, R.string.geocode_failed, Toast.LENGTH_LONG);
				toast.show();
			} else if (result.size() == 1) {
				// Results exist, for example an approximate offline hit, yet the online search
				// failed, so a toast explains this before sanitizing.
				if (hasAtLeastOneResult(result) && onlineSearchFailed) {
					alertOnlineGeocodingFailed();
				}
				performSanitizingLoop(result);
			}
		}
	}

}
