/*
 * Exercises the point-to-point routing screen reached from the launcher's map button: setting the
 * destination by tapping or long-pressing the map, search completion and its history, the offer to
 * search online, a changed start, and the route points handed through DisclaimerActivity and
 * LoadingActivity to NavigatorActivity. open sets the map and field fields that surface, type,
 * dropDown and calculate read, so those helpers work only after it. Route points carry degrees
 * times 1e7, so a position of 51.5395 comes back as 515395000.
 */
package org.tallemex.skobbler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.tallemex.AppTestBase;
import org.tallemex.DisclaimerActivity;
import org.tallemex.LoadingActivity;
import org.tallemex.MainActivity;
import org.tallemex.data.LocationHelper;
import org.tallemex.gui.BCGAutoCompleteTextView;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.util.Geom;

/** Job: plan a route between two points on the map. */
public class MapRoutingTest extends AppTestBase {
	/**
	 * Set by open and null until then.
	 */
	private MapRoutingActivity map;
	private AutoCompleteTextView field;

	/** The map icon on the launcher screen, the rider at this position in London. */
	private MapRoutingActivity open(double lat) throws Exception {
		installCity("gb-london");
		MainActivity main = launch();
		// Only the latitude varies between tests; it becomes the route's first point unless a
		// start is searched.
		gpsFix(lat, -0.1250);
		main.findViewById(R.id.mapNaviButton).performClick();
		map = started(MapRoutingActivity.class);
		field = (AutoCompleteTextView) map.findViewById(R.id.searchTextView);
		return map;
	}

	private SKMapSurfaceView surface() {
		return ((SKMapViewHolder) map.findViewById(R.id.mapViewHolder)).getMapSurfaceView();
	}

	/** A tap, or a press held for a second, at a point of the map or of a view. */
	private static void press(View view, float x, float y, boolean hold) {
		// DOWN and UP share the down time t, while UP takes its event time after the idle. With
		// hold that gap is about 1000 ms, enough for a long press; otherwise it is 50 ms, a plain
		// tap.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(hold ? 1000 : 50, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Lets callbacks that the touch posted with a delay run before the caller asserts.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	/** Taps the search field (the host gives it the focus a tap gives) and types. */
	private void type(String text) {
		press(field, 10, 10, false);
		// Focus is set before the text, so the change arrives as typing into a focused field
		// would.
		shadowOf(map).setCurrentFocus(field);
		field.setText(text);
		ShadowLooper.idleMainLooper();
	}

	private ListView dropDown() {
		// Reads AutoCompleteTextView's private mPopup by reflection, so this helper fails on a
		// platform that names that field differently.
		return ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
	}

	private View calculate() {
		return map.findViewById(R.id.calculateRouteButton);
	}

	@SuppressWarnings("unchecked")
	private static List<GeoPoint> points(DisclaimerActivity disclaimer) {
		return (List<GeoPoint>) disclaimer.getIntent().getSerializableExtra("points");
	}

	@Test
	public void aTapInTheCityMarksTheDestinationAPressMovesItAndTheRouteIsRiddenFromThePosition() throws Exception {
		open(51.5395);
		// The first tap, at the top edge, must leave Calculate disabled; the second, lower down,
		// must enable it.
		press(surface(), 160, 10, false);
		assertFalse(calculate().isEnabled());
		press(surface(), 160, 300, false);
		assertTrue(calculate().isEnabled());
		// Computed from the same screen point as the long press below, so the moved destination
		// must match it within 1000 units, which is 1e-4 degrees.
		GeoPoint moved = Geom.toLibroutingPoint(surface().pointToCoordinate(new SKScreenPoint(250, 350)));
		press(surface(), 250, 350, true);
		hostNavigationService();
		calculate().performClick();
		DisclaimerActivity disclaimer = started(DisclaimerActivity.class);
		// Point 0 is the position given in open, within 1 unit, not a tapped point.
		assertEquals(515395000, points(disclaimer).get(0).lat, 1);
		assertEquals(moved.lat, points(disclaimer).get(1).lat, 1000);
		assertEquals(moved.lon, points(disclaimer).get(1).lon, 1000);
		tap(disclaimer.getWindow().getDecorView(), map.getString(R.string.layout_agree));
		started(LoadingActivity.class);
		// Compared as strings, so the navigator must get the same points in the same order as the
		// disclaimer did.
		assertEquals(String.valueOf(points(disclaimer)), String.valueOf(started(NavigatorActivity.class).getIntent().getSerializableExtra("points")));
	}

	@Test
	public void aSearchFieldMadeInCodeTakesTheBackKey() throws Exception {
		MainActivity main = launch();
		// Both constructors must answer false, which leaves Back to the usual key handling instead
		// of consuming it.
		for (BCGAutoCompleteTextView made : new BCGAutoCompleteTextView[] { new BCGAutoCompleteTextView(main), new BCGAutoCompleteTextView(main, null, 0) })
			assertFalse(made.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void theSearchCompletesFromPoisStreetsAndTheHistoryWhoseEntriesAPressDeletes() throws Exception {
		open(51.5010);
		type("St");
		// Two rows are expected for "St". The cathedral must be one of them, and Strand is picked.
		waitUntil(() -> field.isPopupShowing() && dropDown().getChildCount() == 2);
		assertNotNull(find(dropDown(), "St Paul's Cathedral"));
		tapRow(dropDown(), "Strand");
		assertTrue(calculate().isEnabled());
		press(field, field.getWidth() - 5, 10, false);
		map.findViewById(R.id.statusBarMultiButton).performClick();
		ShadowLooper.idleMainLooper();
		// Strand, picked earlier, must now be offered again from the history.
		assertNotNull(find(dropDown(), "Strand"));
		// A held press on the first row opens a dialog naming Strand. Its positive button must
		// remove the entry from the dropdown.
		press(dropDown(), 20, 10, true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.ptp_reset_completion, "Strand"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(find(dropDown(), "Strand"));
	}

	@Test
	public void anUnknownPlaceOffersTheOnlineSearchAndTheStartIsChangedBySearch() throws Exception {
		open(51.5010);
		type("Strand");
		// Done submits the text, and a known street enables Calculate.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitUntil(calculate()::isEnabled);
		type("Nowhere Lane");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The offer is a private field read by reflection. It appears only after the search ends,
		// hence the wait.
		PopupWindow offer = ReflectionHelpers.getField(map, "askOnlinePopup");
		waitUntil(offer::isShowing);
		assertNotNull(find(offer.getContentView(), map.getString(R.string.ptp_search_online_no_matches)));
		assertNotNull(find(offer.getContentView(), map.getString(R.string.ptp_search_not_found)));
		offer.getContentView().findViewById(R.id.dropDownCancleButton).performClick();
		assertFalse(offer.isShowing());
		map.findViewById(R.id.changeStartAddressButton).performClick();
		assertEquals(map.getString(R.string.enter_start), field.getHint().toString());
		type("Fleet Street");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitUntil(() -> map.findViewById(R.id.changeStartAddressButton).getVisibility() == View.GONE);
		calculate().performClick();
		DisclaimerActivity disclaimer = started(DisclaimerActivity.class);
		// Both points now come from searches: the start is Fleet Street instead of the position at
		// 51.5010, and the intent flags that the user set the start.
		assertEquals(515141000, points(disclaimer).get(0).lat, 1);
		assertEquals(515105000, points(disclaimer).get(1).lat, 1);
		assertTrue(disclaimer.getIntent().getBooleanExtra("usersetstart", false));
		// Back then returns the field to the destination prompt and keeps the screen open.
		map.onBackPressed();
		assertEquals(map.getString(R.string.enter_destination), field.getHint().toString());
		assertFalse(map.isFinishing());
	}

	@Test
	public void aSearchTheHistoryDoesNotMatchLeavesNoCursorOpen() throws Exception {
		open(51.5010);
		LocationHelper locations = ReflectionHelpers.getField(map, "locations");
		// Clears earlier CloseGuard records, so only cursors opened by the call below are checked.
		ShadowCloseGuard.reset();
		locations.getLocationNames("Zz", true).close();
		// The returned cursor has been closed, so an error whose stack passes through
		// getLocationNames means a cursor opened inside it stayed open.
		for (Throwable open : ShadowCloseGuard.getErrors())
			for (StackTraceElement call : open.getStackTrace())
				assertNotEquals("getLocationNames", call.getMethodName());
	}
}
