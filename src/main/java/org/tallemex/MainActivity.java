/*
 * Runs the app's start screen: it builds the views, restores the selected city into `selectedCity`
 * and applies it through `switchToCity`, which keeps app state, branding, start icons and the city
 * list in step. It then chains start-up checks through a runnable that runs at once, or is parked
 * in `runAfterIntroductionRunnable` until `hideIntroductionScreen` is called. Cities-database
 * downloads run in `CityListDownloadTask` and share `dlHelper` with `onBackPressed` and `onPause`,
 * which abort them. `syncPackagesAndUpdateCitiesDB` chains download, package restore and city sync
 * before a caller's runnable, usually one that starts another activity. Its results return through
 * `onActivityResult`, which reloads installed cities and picks a returned or still-valid city.
 */
package org.tallemex;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.skobbler.ngx.SKMaps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.tallemex.data.DownloadHelper;
import org.tallemex.data.DownloadHelper.DownloadState;
import org.tallemex.data.TrackingHelper;
import org.tallemex.data.model.City;
import org.tallemex.data.model.Country;
import org.tallemex.data.util.TracksSyncIntentService;
import org.tallemex.exceptions.DownloadInterruptedException;
import org.tallemex.exceptions.UnsupportedVersionException;
import org.tallemex.gui.LoadingDialogAllVersions;
import org.tallemex.gui.StatusBar;
import org.tallemex.gui.data.DownloadedCityListAdapter;
import org.tallemex.introduction.ABResult;
import org.tallemex.introduction.IntroductionControls;
import org.tallemex.introduction.IntroductionPagerAdapter;
import org.tallemex.kraken.SingleLocationListener;
import org.tallemex.kraken.TrackingUploadService;
import org.tallemex.skobbler.MapRoutingActivity;
import org.tallemex.util.App;
import org.tallemex.util.BNGStyriaBranding;
import org.tallemex.util.CopyStream;
import org.tallemex.util.FileUtils;
import org.tallemex.util.Filter;
import org.tallemex.util.FormatUtil;
import org.tallemex.util.ShowOnceDialog;
import org.bikenatureguide.R;

/**
 * Besides the pager callbacks, the activity receives `hideIntroductionScreen` through
 * IntroductionControls and the single location requested in `onCreate` through
 * SingleLocationListener.
 */
public class MainActivity extends BCGActivity implements ViewPager.OnPageChangeListener, IntroductionControls, SingleLocationListener {
	private static final String TAG = "MainActivity";
	public static final String BRANDED_CITY = "styria";

	/**
	 * Preference flag set to true only after a track sync reports success, so the sync in
	 * `onCreate` runs at most until one success.
	 */
	private static final String DONE_SYNC_TRACKS_PREFS_KEY = "tracks_sync_done";
	/**
	 * A sync runs when the recorded last version is from 0 to 20209; for example 20100 triggers
	 * it, while 20210 or -1 skips it.
	 */
	private static final int VERSION_TO_SYNC_LOST_TRACKS = 20210;
	
	// activity request codes passed on to onActivityResult
	private static final int TTS_REQUEST_CODE = 0xCAFE;
	/**
	 * Used only for the CityDownloadActivity launch; the other launches in this class pass request
	 * code 0.
	 */
	private static final int UPDATE_REQUEST_CODE = 3054;

	/**
	 * Back-stack name of the menu fragment transaction; `toggleFragment` and `onResume` pop
	 * everything down to and including it.
	 */
	private static final String menuFragmentTag = "menu";
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms, compared with the "stop_time" that `onPause` stores when the
	 * activity finishes.
	 */
	private static long MIN_TIME_TO_WELCOME = 30 * 60 * 1000; // 30 minutes
	
	private ViewGroup pageSelector;
	private View topViews;
	private View topImage;
	private View finnView;
	private View bottomImage;
	
	private Button cityButton;
	private ListView cityList;
	/**
	 * Kept equal to the app-wide selection by `switchToCity`; null when no city is selected.
	 */
	private City selectedCity = null;
	/**
	 * Written by `onPageScrollStateChanged` and read by `onPageSelected` to decide whether to snap
	 * the views itself.
	 */
	private int pagerScrollState = ViewPager.SCROLL_STATE_IDLE;
	private DownloadedCityListAdapter adapter;
	
	/**
	 * Set by `onSingleLocationReceived`; `detectCity` does nothing while it is null.
	 */
	private Location startLocation;
	/**
	 * Held only while a language check is pending; `onInit` and `onPause` shut it down and null
	 * it, and `onInit` bails out if it is already null.
	 */
	private TextToSpeech ttsTest;
	
	/**
	 * True only after a first finger lands in the top-left 40 × 120 dp strip; a second finger in
	 * the top-right strip then opens the hidden settings.
	 */
	private boolean validFirstTouch;
	/**
	 * Both preference fields point at the same default preferences; this one is used for the
	 * "ask_to_install" flag.
	 */
	private SharedPreferences installCity;
	/**
	 * Used for the "stop_time" value that decides whether a location is requested for the welcome
	 * prompt.
	 */
	private SharedPreferences appStopTime;
	private BNGStyriaBranding branding;
	private RootMenuFragment_old rootMenuFragment;
	private StatusBar statusBar;
	/**
	 * Holds the start-up checks while the introduction is shown; run once and cleared in
	 * `hideIntroductionScreen`.
	 */
	private Runnable runAfterIntroductionRunnable;

	/**
	 * Non-null while a cities-database download may be pending; a back press aborts it and clears
	 * the field, and the task reports an abort if it finds the field null.
	 */
	private DownloadHelper dlHelper = null;
	/**
	 * Shown by `syncPackagesAndUpdateCitiesDB` and closed and cleared only through
	 * `dismissProgressDialog`.
	 */
	private LoadingDialogAllVersions progressDialog = null;
	private BroadcastReceiver trackSyncReceiver;
	/**
	 * Set when a location arrives before the introduction was viewed, so the start-up checks do
	 * city detection once it is dismissed.
	 */
	private boolean posOnIntro = false;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first because the steps below look up views from the inflated layout.
		setViews();
		
		appStopTime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		installCity = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		branding = new BNGStyriaBranding();

		rootMenuFragment = new RootMenuFragment_old();
		BCGApp.markAppStart();
		// May call `finish` or show a dialog, but the rest of `onCreate` still runs.
		checkAppState();
		// `initCityList` picks the stored city, or the first installed one when none is stored,
		// and `switchToCity` then applies that choice to branding, icons and the button label.
		initCityList();
		switchToCity(selectedCity);
		initAppRateReminder();
		initMileageCounter();
		
		// resync tracks once after updating from an older version
		if ((BCGApp.getLastVersion() > -1) && (BCGApp.getLastVersion() < VERSION_TO_SYNC_LOST_TRACKS) && (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(DONE_SYNC_TRACKS_PREFS_KEY, false))) {
			this.syncTracksForDevice();
		}
		
		// With no stored stop time the default 0 makes the difference huge, so a first start
		// always requests a location; the result arrives in `onSingleLocationReceived`.
		if (System.currentTimeMillis() - appStopTime.getLong("stop_time", 0) > MIN_TIME_TO_WELCOME) {
			BCGApp.getLocationProvider().getSingleLocationWithTimeout(this, 5);
		}
		
		BCGApp.getObtainedPackages().migrateCities();
		
		if (App.DEBUG) {
			findViewById(R.id.debug_text).setVisibility(View.VISIBLE);
			App.installPhoneHomeExceptionHandler(BCGApp.getInstance(), Thread.currentThread());
		}
		
		// The order matters in one spot: `checkBackupLogin` reads the restored-backup flag before
		// `checkBackupPackageRestore` clears it, so swapping them would suppress the login hint.
		initIntroductionScreenAndRun(new Runnable() {
			
			@Override
			public void run() {
				checkGPSActive();
				checkTTSInstalled();
				checkJustUpdated();
				checkFailedUpload();
				checkTrackingSpace();
				checkBackupLogin();
				checkBackupPackageRestore();
				// A location that came in while the introduction was up was only stored; the city
				// is detected and offered here instead.
				if (posOnIntro) {
					detectCity();
					welcomeToCity();
				}
				BCGApp.requestBackup();
			}
		});
	}
    
	/**
	 * shows a progress dialog while the TracksSyncIntentService is working
	 */
	private void syncTracksForDevice() {
		// The dialog is dismissed on the first broadcast of either registered action, while the
		// done flag is written only when the done action carries a true success extra, so a failed
		// sync is tried again on a later start.
		final ProgressDialog progress = new ProgressDialog(MainActivity.this);
		this.trackSyncReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.dismiss();
				// this intent can be broadcasted from the TracksSyncIntentService for two reasons. Either its a progress message or a success message for confirmation
				if (TracksSyncIntentService.TRACKS_UPDATE_DONE.equals(intent.getAction())) {
					if (intent.getBooleanExtra(TracksSyncIntentService.TRACKS_UPDATE_SUCCESS_EXTRA_KEY, false)) {
						// `commit` writes synchronously, so the flag is on disk before the next
						// start reads it.
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean(DONE_SYNC_TRACKS_PREFS_KEY, true).commit();
					} 
				}
			}
		};
		
		progress.setIndeterminate(true);
		progress.setMessage(getString(R.string.sync_lost_tracks_dialog_msg));
		progress.show();
		IntentFilter filter = new IntentFilter(TracksSyncIntentService.TRACKS_UPDATE_DONE);
		filter.addAction(TracksSyncIntentService.TRACKS_UPDATE_ACTION);
		// This receiver is unregistered in onPause when the activity is finishing, else in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.trackSyncReceiver, filter);
		// The service is started with the same update action that the receiver listens for.
		Intent intent = new Intent(this, TracksSyncIntentService.class);
		intent.setAction(TracksSyncIntentService.TRACKS_UPDATE_ACTION);
		this.startService(intent);
	}

	/**
	 * On page 0 the top and bottom views scroll in opposite directions by the offset fraction of
	 * their height; for a 200 px view at offset 0.5, `topViews` moves to 100 and `finnView` to
	 * -100. On other pages they are hidden.
	 */
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		boolean pagerShown = position == 0;

		topViews.setVisibility(pagerShown ? View.VISIBLE : View.INVISIBLE);
		finnView.setVisibility(pagerShown ? View.VISIBLE : View.INVISIBLE);
		topImage.setVisibility(pagerShown ? View.VISIBLE : View.INVISIBLE);
		bottomImage.setVisibility(pagerShown ? View.VISIBLE : View.INVISIBLE);

		if (pagerShown) {
			this.topViews.scrollTo(0, (int) (this.topViews.getHeight() * positionOffset));
			this.topImage.scrollTo(0, (int) (this.topImage.getHeight() * positionOffset));
			this.finnView.scrollTo(0, (int) (-positionOffset * this.finnView.getHeight()));
			this.bottomImage.scrollTo(0, (int) (-positionOffset * this.bottomImage.getHeight()));
		}
		// The selector slides by the offset times its height minus 40 dp, fully once past page 0;
		// with a 300 px height, 80 px for 40 dp and offset 1, it scrolls to -220.
		this.pageSelector.scrollTo(0, (int) (-(position != 0 ? 1 : positionOffset) * (this.pageSelector.getHeight() - BCGApp.dpToPixel(this, 40))));
	}

	public void onPageScrollStateChanged(int state) {
		pagerScrollState = state;
	}

	public void onPageSelected(int position) {
		// When the page changed without a drag, the views are brought to the new page with a zero
		// offset.
		if (pagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
			this.onPageScrolled(position, 0, 0);
		}
		
		// Only the indicator child matching the selected page stays enabled.
		for (int page = 0; page < this.pageSelector.getChildCount(); page++) {
			this.pageSelector.getChildAt(page).setEnabled(page == position);
		}
	}

	private void initMileageCounter() {
        // A long press on the city button shows distance covered and remaining for the selected
        // city, in imperial or metric units as configured.
        findViewById(R.id.selectedCity).setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
            	String consumed = FormatUtil.getHumanReadableDistance(BCGApp.getCycleToFree().getCycleToFreeCoveredDistance(selectedCity), BCGApp.useImperialUnits());
            	String remaining = FormatUtil.getHumanReadableDistance(BCGApp.getCycleToFree().getCycleToFreeRemainingMeters(selectedCity), BCGApp.useImperialUnits());
				new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.trial_consumed, consumed, remaining)).setNeutralButton(android.R.string.ok, null).show();
				return true;
            }
        });
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Second finger down: the hidden popup opens only if that finger is in the right-hand
		// strip, 40 dp wide and 120 dp tall; at 1080 px width and 3× density that is x 960–1080, y
		// 0–360. A miss resets the gesture.
		if (this.validFirstTouch && (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)) {
			DisplayMetrics m = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(m);
			int width = m.widthPixels;

			Rect secondRect = new Rect(width - BCGApp.dpToPixel(this, 40), 0, width, BCGApp.dpToPixel(this, 120));
			if (secondRect.contains((int) event.getX(1), (int) event.getY(1))) {
				this.showHiddenSettingsPopup();
			} else {
				this.validFirstTouch = false;
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Rect firstRect = new Rect(0, 0, BCGApp.dpToPixel(this, 40),	BCGApp.dpToPixel(this, 120));
			if (firstRect.contains((int) event.getX(), (int) event.getY())) {
				this.validFirstTouch = true;
			} else {
				this.validFirstTouch = false;
			}
		}
		// Every event still reaches the normal dispatch, so the gesture never blocks regular
		// touches.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Checkboxes start from the current flags; on OK the debug flag is persisted through BCGApp
	 * while the others set static flags directly, then the debug label and API URL are refreshed
	 * to match.
	 */
	private void showHiddenSettingsPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Hidden settings");
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		final CheckBox debugMode = new CheckBox(this);
		debugMode.setText("Debug mode (persistent)");
		debugMode.setChecked(App.DEBUG);
		l.addView(debugMode);
		
		final CheckBox debugAPI = new CheckBox(this);
		debugAPI.setText("Debug API");
		debugAPI.setChecked(App.DEBUGAPI);
		l.addView(debugAPI);
		
		final CheckBox agileMode = new CheckBox(this);
		agileMode.setText("Agile mode (beta features)!");
		agileMode.setChecked(App.AGILE_MODE);
		l.addView(agileMode);
		
		final CheckBox presMode = new CheckBox(this);
		presMode.setText("Presentation mode");
		presMode.setChecked(App.PRESENTATION_MODE);
		l.addView(presMode);
		
		builder.setView(l);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				BCGApp.setDebugModePersistent(debugMode.isChecked());
				App.DEBUGAPI = debugAPI.isChecked(); 
				App.PRESENTATION_MODE = presMode.isChecked();
				App.AGILE_MODE = agileMode.isChecked();
				findViewById(R.id.debug_text).setVisibility(App.DEBUG ? View.VISIBLE : View.GONE);
				if (App.DEBUG) {
					App.installPhoneHomeExceptionHandler(BCGApp.getInstance(), Thread.currentThread());
				}
				BCGApp.getAPI().updateApiUrl();
			}
			
		});
		builder.create().show();
	}

	/**
	 * The font is loaded from assets once per call; ids that are missing or are not TextViews are
	 * skipped.
	 */
	private void setFinnFont(int... ids) {
		Typeface finnFont = Typeface.createFromAsset(getAssets(),
				"ArchitectsDaughter.ttf");
		for (int id : ids) {
			View v = findViewById(id);
			if ((v != null) && (v instanceof TextView)) {
				((TextView) v).setTypeface(finnFont);
			}
		}
	}

	/**
	 * Uninitialized state finishes the activity, missing external storage shows a dialog whose
	 * button finishes it, and a forced update shows a bubble leading to `onUpdateClicked`.
	 */
	private void checkAppState() {
		switch (BCGApp.getState()) {
		case APPSTATE_UNINITIALIZED:
			finish();
			break;
		
		case APPSTATE_EXT_STORAGE_MISSING:
			showExternalStorageMissingDialog();
			break;
		
		case FORCED_UPDATE_NEEDED:
			showCityPackUpdateNeededBubble();
			break;
		default:
			break;
		}
	}

	private void showExternalStorageMissingDialog() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.warn_sdcard)
		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.create()
		.show();
	}

	private void showCityPackUpdateNeededBubble() {
		this.showFinnBubble(R.string.info_need_citypack_update, new Runnable() {
			public void run() {
				onUpdateClicked(null);
			}
		});
	}
	private void showCityPackNeedsParentBubble() {
		this.showFinnBubble(R.string.info_citypack_needs_parent, new Runnable() {
			public void run() {
				onUpdateClicked(null);
			}
		});
	}
	
	private void showNoCitiesInstalledBubble() {
		this.showFinnBubble(R.string.intro_hello, new Runnable() {
			
			public void run() {
				onMoreClicked(null);
			}
		});
	}
	
	private void initCityList() {
		BCGApp.getInstance().compileInstalledCitiesList();
		adapter = new DownloadedCityListAdapter(this, branding);
		
		if (BCGApp.getDBWrapper().isCitiesDatabaseAvailable()) {
			selectedCity = BCGApp.getInstance().getSelectedCity();
		} else {
			selectedCity = null;
		}

		cityList = (ListView) findViewById(R.id.cityList);
		cityList.setAdapter(adapter);

		/* some hodge podge for initial city switch */
		if ((selectedCity == null) && (BCGApp.getInstalledCities().size() > 0)) {
			City firstCity = BCGApp.getInstalledCities().get(0);
			Log.d(TAG, "no city selected but cities installed. selecting "
					+ firstCity);

			selectedCity = firstCity;
		}

		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> v, View vw, int pos, long id) {
				Log.i(TAG, "onClick pos " + pos);
				City city = (City) adapter.getItem(pos);

				/* close the selector */
				toggleCitySelector();

				if (city.equals(selectedCity)) {
					/* do nothing if the city is still the same */
				} else {
					switchToCity(city);
					// city was switched, so enable the ask to download dialog again
					persistAskToDownloadCityDialog(true);
				}
			}
		});
		
		cityList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				askUninstallCity((City) adapter.getItem(position));
				return true;
			}
		});
	}

	/**
	 * A zero text id keeps the bubble's current text. The button listener is replaced on each
	 * call, so only the latest runnable runs, after which the bubble hides.
	 */
	private void showFinnBubble(int textId, final Runnable runnable) {
		final ViewGroup finnBubble = (ViewGroup) findViewById(R.id.finn_bubble);
		finnBubble.setVisibility(View.VISIBLE);
		if (textId != 0) {
			((TextView) findViewById(R.id.finn_text)).setText(textId);
		}
		Button finnButton = (Button) findViewById(R.id.finn_button);

		finnButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				runnable.run();
				finnBubble.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Used when a city comes back from another activity, so an open bubble does not linger.
	 */
	private void hideFinnBubble() {
		ViewGroup finnBubble = (ViewGroup) findViewById(R.id.finn_bubble);
		if (finnBubble.getVisibility() != View.GONE) {
			finnBubble.setVisibility(View.GONE);
		}
	}

	private void checkGPSActive() {
		LocationManager m = (LocationManager) getSystemService(LOCATION_SERVICE);
		Criteria c = new Criteria();
		// Fine accuracy is requested and cost is allowed only when internet use is allowed.
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setBearingRequired(false);
		if (BCGApp.isInternetAllowed()) {
			c.setCostAllowed(true);
		} else {
			c.setCostAllowed(false);
		}
		// With `enabledOnly` false a provider is returned even when it is switched off; null means
		// none fits, and a disabled one leads to the dialog that opens location settings.
		String bestProvider = m.getBestProvider(c, false);
		Log.d(TAG, "Best provider: " + bestProvider);
		if (bestProvider == null) {
			ShowOnceDialog b = new ShowOnceDialog(this,
					R.string.gps_unavailable,
					R.string.gps_unavailable_explanation,
					"showonce_gps_unavailable", false);
			b.show();
		} else if (!m.isProviderEnabled(bestProvider)) {

			App.log("Provider not enabled: " + bestProvider
					+ ". Asking whether to enable.");
			ShowOnceDialog b = new ShowOnceDialog(this,
					R.string.gps_disabled,
					R.string.gps_enable_confirmation, null,
					"showonce_gps_disabled", false,
					ShowOnceDialog.DialogType.QUERY_DEFAULT_NO);
			b.setPositiveButtonListener(new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent myIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
				}
			});
			b.show();
		}
	}

	private void checkTTSInstalled() {
        Intent i = new Intent();
        i.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        try {
			// The answer comes back to `onActivityResult` under `TTS_REQUEST_CODE`; if no activity
			// handles the check, it is only logged.
			startActivityForResult(i, TTS_REQUEST_CODE);
		} catch (Exception e) {
			App.log("could not check for TTS: " + e.getMessage());
		}
	}
	
	/**
	 * Both dialog callers share the "showonce_tts_install" key. The install action is used when
	 * some activity resolves it; otherwise a market details link is opened instead.
	 */
	private void showTTSInstallDialog(int messageId, Object...args) {
		ShowOnceDialog b = new ShowOnceDialog(this, 0, messageId, args, "showonce_tts_install", false, ShowOnceDialog.DialogType.QUERY_DEFAULT_NO);
		b.setPositiveButtonListener(new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent();
				i.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				ComponentName ttsPackage = i.resolveActivity(getPackageManager());
				if (ttsPackage == null) {
					i.setAction(android.content.Intent.ACTION_VIEW);
					i.setData(android.net.Uri.parse("market://details?id=com.google.android.tts"));
				}
				try {
					startActivity(i);
				} catch (Exception e) {
					App.log("could not send TTS install intent: " + e.getMessage());
					Toast.makeText(MainActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
				}
			}
		});
		b.show();
	}
	
	private void checkTTSAppLanguageInstalled() {
		ttsTest = null;
		// Initialization is asynchronous, so the checks run in `onInit`; the engine is shut down
		// at its end whatever the result.
		ttsTest = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				if (ttsTest == null) {
					App.log("TTS engine initialized but cannot access it, aborting");
					return;
				}
				App.log("TTS engine onInit " + status);
				Locale appLocale = new Locale(getString(R.string.tts_language)); 
				int availabilityResult = ttsTest.isLanguageAvailable(appLocale);
				// Missing data asks to install the named app language, an unsupported language
				// shows the general warning; other results show nothing here.
				switch (availabilityResult) {
				case TextToSpeech.LANG_MISSING_DATA:
					Log.d("BCGApp", "TTS missing data for language " + appLocale);
					showTTSInstallDialog(R.string.warn_tts_nodata, getString(R.string.tts_language_name));
					break;
				case TextToSpeech.LANG_NOT_SUPPORTED:
					Log.d("BCGApp", "TTS language not supported: " + appLocale);
					showTTSInstallDialog(R.string.warn_tts);
					break;
				}
				
				// A second check, since a language reported as available can still fail to be set.
				if (ttsTest.setLanguage(appLocale) == TextToSpeech.LANG_NOT_SUPPORTED) {
					Log.d("BCGApp", "TTS language is available but not supported: " + appLocale);
					showTTSInstallDialog(R.string.warn_tts_nodata, getString(R.string.tts_language_name));
				}
				
				ttsTest.shutdown();
				ttsTest = null;
			}
		});
	}
	
	/**
	 * A passing check goes straight to the language test. A failing one still does so if the
	 * device is Froyo or newer and the result lists a voice for the app language; otherwise the
	 * general install warning is shown.
	 */
	private void parseTTSInstalledResult(int resultCode, Intent data) {
		if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			App.log("TTS result: " + resultCode);
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) || (!checkTTSLanguageResult(data))) {
				showTTSInstallDialog(R.string.warn_tts);
			} else {
				checkTTSAppLanguageInstalled();
			}
		} else {
			checkTTSAppLanguageInstalled();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	private boolean checkTTSLanguageResult(Intent data) {
		// Without extras or without the available-voices list there is nothing to match, so the
		// caller falls back to the warning.
		if ((data == null) || (data.getExtras() == null)) return false;
		if (!data.getExtras().containsKey(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES)) return false;
		for (String k : data.getExtras().keySet()) {
			Object o = data.getExtras().get(k);
			Log.d(TAG, String.format("%s %s (%s)", k, o.toString(), o.getClass().getName()));
		}
		
		// For an app language "de", `getISO3Language` gives "deu", so a voice listed as "deu-DEU"
		// matches and the search ends at the first hit.
		for (Object obj : (List<?>)data.getExtras().getSerializable(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES)) {
			Locale appLocale = new Locale(getString(R.string.tts_language));
			App.log("tts available voice: " + obj);
			// a matching voice starts with the ISO3 code of the app language followed by '-'
			if (obj.toString().startsWith(appLocale.getISO3Language() + "-")) {
				App.log("found compatible language " + obj);
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		App.log("request code: " + requestCode + " / TTS: " + TTS_REQUEST_CODE);
		if (requestCode == TTS_REQUEST_CODE) {
			this.parseTTSInstalledResult(resultCode, data);
		} else {
			if (requestCode == UPDATE_REQUEST_CODE) {
				// After the download activity the app state returns to OK, and `.map` files are
				// deleted when mapsforge maps are present.
				BCGApp.setState(BCGApp.AppState.APPSTATE_OK);
				if (BCGApp.checkMapsforgeMapsInstalled()) {
					FileUtils.deleteFiles(BCGApp.getDBDirectory(), "*.map");
				}
			}
			Log.d(TAG, "activityResult " + resultCode);
			// Closes the dialog left open by `syncPackagesAndUpdateCitiesDB` for launches whose
			// runnable did not close it.
			dismissProgressDialog();
			// reload the city installations
			BCGApp.getInstance().compileInstalledCitiesList();
			adapter.notifyDataSetChanged();
			cityList.invalidate();

			if (data != null) {
				City nextCity = (City) data.getExtras().getSerializable("city");
				if (nextCity != null) {
					Log.d(TAG,
							"Activity returned city " + nextCity.code);
					// Picking a city elsewhere re-enables the location-based download prompt.
					persistAskToDownloadCityDialog(true);
					switchToCity(nextCity);
					hideCitySelector();
					hideFinnBubble();
					return;
				}
			}
			switchToMatchingCity();
		}
	}

	/**
	 * Switches to a valid city if the selected one is no longer installed
	 * or its installation state has changed.
	 */
	private void switchToMatchingCity() {
		if ((selectedCity != null)) {
			List<City> installedCities = BCGApp.getInstalledCities();
			boolean isSelectedCityInstalled = installedCities.contains(selectedCity);
			// Cities are matched with `contains` and `indexOf`, so `equals` decides identity,
			// while `installationCode` is compared on the fresh list entry.
			if ((!isSelectedCityInstalled)
					|| (installedCities.get(installedCities
							.indexOf(selectedCity)).installationCode != selectedCity.installationCode)) {
				if ((!isSelectedCityInstalled)
						&& (BCGApp.getDBWrapper().getParentCityFromCity(
								selectedCity) != null)) {
					// An uninstalled city that has a parent is replaced by that parent.
					switchToCity(BCGApp.getDBWrapper().getParentCityFromCity(
							selectedCity));
				} else if (isSelectedCityInstalled
						&& (installedCities.get(
								installedCities.indexOf(selectedCity)).installationCode != selectedCity.installationCode)) {
					// Same city with a changed code: switching to the fresh entry makes its new
					// code count; for example, a change from OK to a missing map file deselects
					// the map and tour icons.
					switchToCity(installedCities.get(installedCities
							.indexOf(selectedCity)));
				} else {
					// no valid city
					switchToCity(null);
				}
			}
		}
	}

	private void checkJustUpdated() {
		// Offered only when no content update is required, since that case is handled by the app
		// state check.
		if ((BCGApp.isJustUpdated()) && (BCGApp.isContentUpdateRequired() == false)) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.update_available)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									onUpdateClicked(null);
								}
							}).setNegativeButton(android.R.string.no, null)
					.show();
		} 
	}
	
	private void checkFailedUpload() {
		TrackingUploadService ts = BCGApp.getTrackingUploadService();
		if (ts.isAuthErrorEncountered()) {
			// A pending auth error flag is only reset here.
			ts.setAuthErrorEncountered(false);
		}
		
		if (ts.shouldShowWifiReminder()) {
			// Positive turns off Wi-Fi-only upload and uploads, neutral uploads once with
			// `requestUpload(true)`, and negative records the reminder as dismissed.
			DialogInterface.OnClickListener wifiReminderListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					TrackingUploadService ts = BCGApp.getTrackingUploadService();
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// enable and upload
						BCGApp.getSettings().setUploadUsingWifi(false);
						ts.requestUpload();
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						// upload this one
						ts.requestUpload(true);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// don't enable
						ts.markReminderDismissed();
						break;
					}
				}
			};
			new AlertDialog.Builder(this)
			.setMessage(R.string.ask_recording_allowmobileupload)
			.setPositiveButton(R.string.yes_always, wifiReminderListener)
			.setNeutralButton(R.string.yes_once, wifiReminderListener)
			.setNegativeButton(R.string.dialog_no, wifiReminderListener)
			.show();
		} else if (ts.shouldShowMobileReminder()) {
			DialogInterface.OnClickListener mobileReminderListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					TrackingUploadService ts = BCGApp.getTrackingUploadService();
					ts.markReminderDismissed();
				}
			};
			new AlertDialog.Builder(this)
			.setMessage(R.string.error_recording_upload_nointernet)
			.setNeutralButton(android.R.string.ok, mobileReminderListener)
			.show();
		} else {
			// upload away!
			TrackingHelper th = new TrackingHelper(this);
			// Past tracks are completed with a flag that is true only when the navigation service
			// is not running, before the upload is requested.
			th.ensurePastTracksCompleted(!BCGApp.isNavigationServiceRunning());
			th.close();
			ts.requestUpload();
		}
	}
	
	private void checkTrackingSpace() {
		TrackingHelper th = new TrackingHelper(this);
		boolean lowOnSpace = th.isLowOnSpace();
		// Warns only when tracking is enabled; low space alone shows nothing.
		if ((BCGApp.getSettings().isTrackingEnabled() && lowOnSpace)) {
			new AlertDialog.Builder(this).setMessage(R.string.error_recording_lowstorage).setNeutralButton(android.R.string.ok, null).show();
		}
	}
	
	protected void welcomeToCity() {
		City city = BCGApp.getDetectedCity();
		// Does nothing when no city was detected or it is already selected.
		if ((city != null) && (!city.equals(selectedCity))) {
			// With nothing installed, the detected city's branding is applied at once and the map
			// and tour icons are deselected.
			if (BCGApp.getInstalledCities().size() == 0) {
				applyBrandingChange(city);
				toggleStartIcons(null);
			}
			Log.d("MainActivity FIRST_POSITON", "in " + city.name);
			if (BCGApp.getInstalledCities().contains(city)) {
				askSwitchCity(city);
			} else {
				askDownloadCity(city);
			}
		}
	}

	private void applyBrandingChange(City city) {
		// No-op before the introduction was viewed or for a null city. The theme is reapplied only
		// when the style changes, so moving between two cities of the same style redraws nothing.
		if ((BCGApp.isIntroductionViewed()) && (city != null)) {
			int lastBrandingStyle = branding.getCurrentBrandingStyle();
			branding.setCurrentBrandingStyle(city);
			if (lastBrandingStyle != branding.getCurrentBrandingStyle()) {
				branding.setThemeForBrandingAndInitAttributes(this);
				branding.brandMainActivity(this, city);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void setViews() {
		setContentView(R.layout.main);
		
		cityButton = (Button) findViewById(R.id.selectedCity);
		statusBar = (StatusBar) findViewById(R.id.statusBar);
		if (App.DEBUG) {
			findViewById(R.id.debug_text).setVisibility(View.VISIBLE);
		}
		// Adapts the status bar to this start screen.
		statusBar.modifyForStartScreen();
	}

	private void askSwitchCity(final City city) {
		new AlertDialog.Builder(this).setTitle(getString(R.string.switch_city)).setMessage(getString(R.string.wanna_switch_city_due_to_location))
		.setPositiveButton(R.string.dialog_yes,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,int which) {
						switchToCity(city);
					}
				})
		.setNegativeButton(R.string.dialog_no,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Declining keeps the branding of the current selection.
						applyBrandingChange(selectedCity);
					}
				}).create().show();
	}

	private void askDownloadCity(final City city) {
		// Asks only while the "ask_to_install" flag is set and after the introduction; either
		// answer clears the flag.
		if (installCity.getBoolean("ask_to_install", true) && BCGApp.isIntroductionViewed()) {
			// This local map hides the `cityList` field inside this method; cities without map
			// data are removed from each country's list before the lookup.
			Map<Country, List<City>> cityList = BCGApp.getDBWrapper().getAllCities();
			
            for (List<City> citiesOfCountry: cityList.values()) {
            	Filter.removeNonMatching(citiesOfCountry, new Filter.Predicate<City>() {

					@Override
					public boolean matches(City city) {
						return city.mapDataAvailable;
					}
				});
            }
            
			// The dialog is shown only if the detected city is in some remaining list, and at most
			// once because of the break.
			for (List<City> citiesOfCountry : cityList.values()) {
				if (citiesOfCountry.contains(city)) {
					new AlertDialog.Builder(this).setTitle(
							getString(R.string.install_city))
							.setMessage(
									getString(R.string.wanna_install_due_to_location))
							.setPositiveButton(R.string.dialog_yes,
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,	int which) {
											// The city detail screen opens only after the cities
											// database and packages are synced; it uses request
											// code 0, so its result goes through the reload branch
											// of `onActivityResult`.
											syncPackagesAndUpdateCitiesDB(new Runnable() {
												
												@Override
												public void run() {
													Intent i = new Intent(MainActivity.this, CityDetailActivity.class);
													i.putExtra("city", city);
													startActivityForResult(i, 0);
													persistAskToDownloadCityDialog(false);
												}
											});
										}
									})
							.setNegativeButton(R.string.dialog_no,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int which) {
											persistAskToDownloadCityDialog(false);
											applyBrandingChange(selectedCity != null ? selectedCity : BCGApp.getDetectedCity());
										}

									}).create().show();
					break;
				}
			}
		}
	}

	/**
	 * Set back to true when the user picks a city, a city returns from another screen, or the last
	 * city is uninstalled.
	 */
	private void persistAskToDownloadCityDialog(boolean b) {
		SharedPreferences.Editor ed = installCity.edit();
		ed.putBoolean("ask_to_install", b);
		ed.commit();
	}

	private void checkBackupLogin() {
		if (BCGApp.isRestoredBackup()) {
			String usernameHint = BCGApp.getUsernameHint();
			if (usernameHint != null) {
				// Only a hint; no login is made here.
				Toast.makeText(this, "Login as '"+usernameHint+"' from settings?", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void checkBackupPackageRestore() {
		if (BCGApp.isRestoredBackup()) {
			// Package restore is reset before the restored flag is cleared, so this runs once per
			// restored backup.
			BCGApp.getObtainedPackages().resetRestoreFromAPI();
			BCGApp.setRestoredBackup(false);
		}
	}

	
	/**
	 * Positive and negative disable the reminder for good, positive also opening the market;
	 * neutral changes nothing, so the dialog returns whenever the reminder condition holds again.
	 */
	private void initAppRateReminder() {
		if (BCGApp.shouldShowRateAppReminder()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						BCGApp.setRateAppReminderDisabled(true);
						BCGApp.openInMarket(MainActivity.this);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						// remind later on
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						BCGApp.setRateAppReminderDisabled(true);
						break;
					}
				}
			};
			new AlertDialog.Builder(this).setTitle(R.string.rate_title).setMessage(R.string.rate_text).setPositiveButton(R.string.dialog_yes, listener)
			.setNeutralButton(R.string.dialog_remind_me_later, listener).setNegativeButton(R.string.dialog_remind_me_never, listener).show();
		}
	}
	
	private void initIntroductionScreenAndRun(Runnable runAfterIntroduction) {
        // Without a cities database and fewer than two recorded starts, a download starts with no
        // follow-up and no error dialog.
        if (!BCGApp.getDBWrapper().isCitiesDatabaseAvailable() && BCGApp.getAppStarts() < 2) {
        	downloadCityDB();
        }
        
		if (BCGApp.isIntroductionViewed()) {
			if (runAfterIntroduction != null){ 
				runAfterIntroduction.run();
			}
			
		} else {
			// The checks wait until the introduction reports being done through
			// `hideIntroductionScreen`.
			this.runAfterIntroductionRunnable = runAfterIntroduction;
			ViewPager introPager = (ViewPager) this.findViewById(R.id.introduction_pager);
			introPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.introduction_margin));
			introPager.setOffscreenPageLimit(2);
			IntroductionPagerAdapter introAdapter = new IntroductionPagerAdapter(this, this);
			introPager.setAdapter(introAdapter);
			// Page changes go to the introduction adapter, not to this activity.
			introPager.setOnPageChangeListener(introAdapter);
			introPager.setVisibility(View.VISIBLE);
		} 
	}
	
	private void downloadCityDB() {
        // Must be set before the task is built, because the task captures `dlHelper` in its field
        // initializer.
        dlHelper = new DownloadHelper();
        new CityListDownloadTask(null, true).execute(new Void[] {});
		App.log("no CityDB installed - downloading it");
	}

	public void hideIntroductionScreen() {
		this.findViewById(R.id.introduction_pager).setVisibility(View.GONE);
		new ABResult(BCGApp.getSettings()).execute(new Void[]{});
		// Marked viewed before the deferred checks run, so branding and download prompts inside
		// them act as after the introduction.
		BCGApp.setIntroductionViewed(true);
		if (this.runAfterIntroductionRunnable != null) {
			this.runAfterIntroductionRunnable.run();
			this.runAfterIntroductionRunnable = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		// A pending download takes priority: it is aborted and the field cleared, then an open
		// city selector closes, then a visible bubble hides; only otherwise does the default back
		// action run.
		if (dlHelper != null) {
			dlHelper.abortDownloadTask();
			dlHelper = null;
		} else if (citySelectorVisible()) {
			toggleCitySelector();
		} else if (findViewById(R.id.finn_bubble).getVisibility() == View.VISIBLE) {
			findViewById(R.id.finn_bubble).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		// Closes a progress dialog left over from a sync whose runnable started another activity.
		dismissProgressDialog();
		// A menu left on the back stack is popped and rebuilt with a fresh fragment instance.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack(menuFragmentTag,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// recreate root menu fragment
			rootMenuFragment = new RootMenuFragment_old();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.mainLayoutContainer, rootMenuFragment)
					.addToBackStack(menuFragmentTag).commit();
		}
	}

	@Override
	protected void onPause() {
	    // Only when the activity finishes: stop time is stored for the welcome check, the location
	    // listener removed and the sync receiver unregistered.
	    if(isFinishing()) {
	    	SharedPreferences.Editor edit = appStopTime.edit();
	    	edit.putLong("stop_time", System.currentTimeMillis());
	    	edit.commit();
			
			BCGApp.getLocationProvider().removeSingleLocationListener(this);
			if (this.trackSyncReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(this.trackSyncReceiver);
			}
		}
	    if (ttsTest != null) {
	    	ttsTest.shutdown();
	    	ttsTest = null;
	    }
	    // The download is aborted on every pause, but `dlHelper` stays set until the task's
	    // `onPostExecute` clears it.
	    if (dlHelper != null) {
	    	dlHelper.abortDownloadTask();
	    }
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		if (this.trackSyncReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.trackSyncReceiver);
		}
		// Releases the SKMaps instance along with this activity.
		SKMaps.getInstance().destroySKMaps();
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	public void onCitySelectionClicked(View v) {
		Log.d(TAG, "onCitySelectionClicked");
		// With no installed cities the bubble leads to the country list instead of an empty
		// selector.
		if (BCGApp.getInstalledCities().size() == 0) {
			showNoCitiesInstalledBubble();
		} else {
			toggleCitySelector();
		}
	}

	private void switchToCity(City city) {
		BCGApp.getInstance().setSelectedCity(city);
		// Read back from the app so the field matches what the app stores, including null.
		selectedCity = BCGApp.getInstance().getSelectedCity();

		applyBrandingChange(selectedCity);
		// The theme is initialized on every switch, not only when the branding style changes.
		branding.setThemeForBrandingAndInitAttributes(this);
		// The map and tour icons are enabled only for a selected city with CITY_INSTALLATION_OK. A
		// missing city, or one needing a parent or an update, passes null.
		toggleStartIcons((selectedCity != null) && (selectedCity.installationCode != City.CITY_INSTALLATION_OK) ? null : selectedCity);
		// A null selection shows the download prompt text on the button.
		cityButton.setText(selectedCity != null ? selectedCity.name : getString(R.string.download_select));
		adapter.notifyDataSetChanged();
		cityList.invalidate();
	}
	
	private void detectCity() {
		if ((startLocation != null) && (BCGApp.getDBWrapper().isCitiesDatabaseAvailable())) {
			// Coordinates are passed as integer degrees × 10^7; 47.07 becomes 470,700,000, and
			// even 180° gives 1,800,000,000, which still fits in an int.
			BCGApp.setDetectedCity(BCGApp.getDBWrapper().getCityAtPosition(
					(int) (startLocation.getLatitude() * 1e7),
					(int) (startLocation.getLongitude() * 1e7)));
		}
	}

	private void askUninstallCity(final City city) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.uninstall_title);
		b.setMessage(getString(R.string.uninstall_text, city.name));
		b.setNegativeButton(android.R.string.no, null);
		b.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						BCGApp.getInstance().uninstallCity(city);

						// If the removed city was selected, the first remaining one is selected,
						// or none with the download prompt re-enabled.
						if (city.equals(selectedCity)) {
							if (BCGApp.getInstalledCities().size() > 0) {
								switchToCity(BCGApp.getInstalledCities()
										.get(0));
							} else {
								switchToCity(null);
								persistAskToDownloadCityDialog(true);
							}
						}
						adapter.notifyDataSetChanged();
						cityList.invalidate();
					}
				});
		b.show();
	}

	private void toggleStartIcons(City city) {
		Button map = (Button) findViewById(R.id.mapNaviButton);
		Button tours = (Button) findViewById(R.id.tourButton);
		Button bikeComputer = (Button) findViewById(R.id.bikeComputerButton);
		// Map and tours are selected only with a city, while the bike computer is always selected.
		map.setSelected(city != null);
		tours.setSelected(city != null);
		bikeComputer.setSelected(true);

		branding.brandHomeIcons(map, tours, bikeComputer);
	}

	private void hideCitySelector() {
		ViewGroup cityListContainer = (ViewGroup) findViewById(R.id.cityListContainer);
		if (cityListContainer.getVisibility() == View.VISIBLE) {
			toggleCitySelector();
		}
	}

	/**
	 * Showing sets VISIBLE at once; hiding sets GONE only when the hide animation ends, so the
	 * selector still counts as visible during that animation.
	 */
	private void toggleCitySelector() {
		final ViewGroup cityListContainer = (ViewGroup) findViewById(R.id.cityListContainer);
		if (cityListContainer.getVisibility() != View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this,	R.anim.cityselector_animation);
			cityListContainer.startAnimation(anim);
			cityListContainer.setVisibility(View.VISIBLE);
		} else {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.cityselector_animation_hide);
			anim.setAnimationListener(new Animation.AnimationListener() {

						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							cityListContainer.setVisibility(View.GONE);
						}
					});
			cityListContainer.startAnimation(anim);
		}
	}

	private boolean citySelectorVisible() {
		return findViewById(R.id.cityListContainer).getVisibility() == View.VISIBLE;
	}

	/**
	 * Chain: the cities database download runs first; on success `restoreCities` calls
	 * `restoreFromAPI`, which is handed `synchronizeCities`, and that passes `runAfter` as both
	 * arguments. Cancelling the progress dialog goes through `onBackPressed`, which aborts the
	 * pending download.
	 */
	private void syncPackagesAndUpdateCitiesDB(final Runnable runAfter) {
        dlHelper = new DownloadHelper();
		progressDialog = new LoadingDialogAllVersions(MainActivity.this, R.style.LoadingDialogTheme, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MainActivity.this.onBackPressed();
				}
		});
		progressDialog.show();
		final Runnable synchronizeCities = new Runnable() {
			
			@Override
			public void run() {
				BCGApp.getObtainedPackages().synchronizeCities(runAfter, runAfter);
			}
		};
		Runnable restoreCities = new Runnable() {
			
			@Override
			public void run() {
				BCGApp.getObtainedPackages().restoreFromAPI(synchronizeCities);
			}
		};
		// Error messages are enabled here, so a failed or unsupported download closes the dialog
		// and shows an alert, and an aborted one ends silently.
		new CityListDownloadTask(restoreCities, false).execute(new Void[] {});
	}
	
	public void onFinnClicked(View v) {

	}

	public void onMoreClicked(View v) {
		syncPackagesAndUpdateCitiesDB(new Runnable() {
			
			@Override
			public void run() {
				// Only this runnable closes the dialog itself; after the other callers it stays up
				// until `onActivityResult` or `onResume` closes it.
				dismissProgressDialog();
				Intent intent = new Intent(MainActivity.this, CountryListActivity.class);
				MainActivity.this.startActivityForResult(intent, 0);
			}
		});
	}

	public void onUpdateClicked(View v) {
		syncPackagesAndUpdateCitiesDB(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(MainActivity.this, CityDownloadActivity.class);
				// The installed cities go along as the "cityList" extra, and the result returns
				// under `UPDATE_REQUEST_CODE`.
				intent.putExtra("cityList", BCGApp.getInstalledCities());
				MainActivity.this.startActivityForResult(intent, UPDATE_REQUEST_CODE);
			}
		});	
	}

	public void onToursClicked(View v) {
		Log.d(TAG, "onToursClicked");
		Intent intent = new Intent().setClass(this, TourActivity.class);
		intent.putExtra("city", selectedCity);
		// Map and tours pass the selected city and go through the installation check, while the
		// bike computer below starts without a city.
		startActivityCityPacksOK(intent);
	}
	
	public void onBikeComputerClicked(View v) {
		Intent intent = new Intent(this, BikeComputerActivity.class);
		startActivity(intent);
	}
	
	public void onMapRoutingClicked(View v) {
		Log.d(TAG, "onMapRoutingClicked");
		Intent intent = new Intent().setClass(this, MapRoutingActivity.class);
		intent.putExtra("city", selectedCity);
		startActivityCityPacksOK(intent);
	}

	private void startActivityCityPacksOK(Intent startIntent) {
		// With no selected city, the bubble offering the country list is shown instead.
		if (this.selectedCity == null) {
			showNoCitiesInstalledBubble();
		} else {
			// CITY_INSTALLATION_OK starts the activity, a city moved to sub cities shows the
			// needs-parent bubble and a missing map file shows the update bubble; any other value
			// does nothing.
			switch (selectedCity.installationCode) {
			case City.CITY_INSTALLATION_OK:
				startActivity(startIntent);
				break;
			case City.CITY_MOVED_TO_SUB_CITIES:
				showCityPackNeedsParentBubble();
				break;
			case City.CITY_MISSING_SKM_FILE:
				showCityPackUpdateNeededBubble();
				break;
			}
		}
	}
	
	public void shareTrackingFile(View v) {
		// The selected city is only logged by the task; the upload itself goes through
		// TrackingHelper.
		new ShareTrackingFileAsyncTask(false).execute(new City[] {selectedCity});
	}
	
	public void shareTrackingFileFull(View v) {
		// Same as above but with the flag set that also re-uploads synchronized tracks.
		new ShareTrackingFileAsyncTask(true).execute(new City[] {selectedCity});
	}
	
	private class ShareTrackingFileAsyncTask extends AsyncTask<City, Void, Exception> {
		private boolean reuploadSynchronized;
		
		private ShareTrackingFileAsyncTask(boolean reuploadSynchronized) {
			this.reuploadSynchronized = reuploadSynchronized;
		}
		
		@Override
		protected Exception doInBackground(City... params) {
			try {
				City city = params[0];
				Log.d("BCGApp", "sharing " + city.getCountryCityCode());
				// Any failure, including a null city, is only printed; the task always returns
				// null and has no post-execute step.
				new TrackingHelper(MainActivity.this).upload(BCGApp.getAPI(), BCGApp.getSettings(), this.reuploadSynchronized, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	private class CopyTrackingAsyncTask extends AsyncTask<Void, Void, Exception> {
		@TargetApi(Build.VERSION_CODES.FROYO)
		@Override
		protected Exception doInBackground(Void... params) {
			Exception e = null;
			TrackingHelper th = new TrackingHelper(MainActivity.this);
			// The readable database only supplies the file path and is closed before copying.
			SQLiteDatabase db = th.getReadableDatabase();
			String dbFile = db.getPath();
			db.close();
			try {
				// Each run writes a new uniquely named "all…track.sqlite" file in the app's
				// external files directory.
				File f = File.createTempFile("all", ".track.sqlite", getExternalFilesDir(null));
				FileOutputStream fos = new FileOutputStream(f);
				FileInputStream fis = new FileInputStream(new File(dbFile));
				new CopyStream(fis, fos).execute();
				Log.d("BCGApp", "created " + f.getAbsolutePath());
			} catch (Exception ex) {
				e = ex;
				e.printStackTrace();
			}
			return e;
		}
	}
	
	private class CopyTrackingFromAsyncTask extends AsyncTask<Void, Void, Exception> {
		
		@TargetApi(Build.VERSION_CODES.FROYO)
		@Override
		protected Exception doInBackground(Void... params) {
			Exception e = null;
			long mtime = 0;
			File sourceFile = null;
			// Keeps the newest file named "all…" ending in ".track.sqlite"; with times 1000 and
			// 2000 the second wins. A file with a modification time of 0 is never picked because
			// `mtime` starts at 0.
			for (File f : getExternalFilesDir(null).listFiles()) {
				Log.d("BCGApp", "testing " + f.getName());
				if (f.getName().startsWith("all") &&
					f.getName().endsWith(".track.sqlite") &&
					(f.lastModified() > mtime)) {
						mtime = f.lastModified();
						sourceFile = f;
					}
			}
			if (sourceFile == null) {
				e = new Exception("No file found matching all*.track.sqlite in " + getExternalFilesDir(null).getAbsolutePath());
			} else {
				TrackingHelper th = new TrackingHelper(MainActivity.this);
				SQLiteDatabase db = th.getReadableDatabase();
				String dbFile = db.getPath();
				th.close();
				try {
					// The chosen file overwrites the tracking database file directly.
					FileOutputStream fos = new FileOutputStream(new File(dbFile));
					FileInputStream fis = new FileInputStream(sourceFile);
					new CopyStream(fis, fos).execute();
					Log.d("BCGApp", "copied from " + sourceFile.getAbsolutePath() + " to " + dbFile);
				} catch (Exception ex) {
					e = ex;
					e.printStackTrace();
				}
			}
			return e;
		}
		
		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			// Only failures are reported, as a toast with the exception message.
			if (result != null) {
				Toast.makeText(MainActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		} 
		// Cleared even when nothing was shown, so repeated calls are harmless.
		progressDialog = null;
	}
 	
	public void changeTrackingSettings(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}
	
	public void copyTrackingToSD(View v) {
		new CopyTrackingAsyncTask().execute();
	}
	
	public void copyTrackingFromSD(View v) {
		new CopyTrackingFromAsyncTask().execute();
	}
	
	
	public void doUploadTracks(View v) {
		BCGApp.getTrackingUploadService().requestUpload();
	}

	public void onStatusBarBackClicked(View v) {
		// Calls the default back action directly, skipping the download abort, selector and bubble
		// handling in `onBackPressed`.
		super.onBackPressed();
	}
	
	public void onStatusBarMenuClicked(View v) {
		toggleFragment();
	}

	public void onStatusBarHomeClicked(View v) {
		toggleFragment();
	}

	protected void onSaveInstanceState(Bundle outState) {
		// instance state is not saved
	}
	
	private void toggleFragment() {
		// Toggle: a menu on the back stack is popped inclusively, otherwise added under
		// `menuFragmentTag`.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack(menuFragmentTag,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			getSupportFragmentManager().beginTransaction()
			.add(R.id.mainLayoutContainer, rootMenuFragment)
			.addToBackStack(menuFragmentTag).commit();
			// Runs the pending transaction at once so the back-stack count is current for the next
			// toggle.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	public void onDialogPositiveButtonClicked(int id) {
		
	}

	public void onSingleLocationReceived(Location singleLocation) {
		Log.d(TAG, "Location received");
		startLocation = singleLocation;
		// Before the introduction is viewed, the location is only stored and flagged for the
		// deferred checks.
		if (!BCGApp.isIntroductionViewed()) {
			posOnIntro = true;
		} else {
			detectCity();
			welcomeToCity();
		}
	}

	@Override
	public void onLocationTimeOut() {
		// A timeout only logs; the city is then not detected.
		Log.d(TAG, "Location Timeout");
	}

	private class CityListDownloadTask extends AsyncTask<Void, Void, DownloadState> {
		private final Runnable runAfter;
		/**
		 * When true, every result goes to `updateAndRun` without a dialog; `downloadCityDB` uses
		 * this.
		 */
		private boolean skipErrorMsg;
		
		// The helper set for this task; a later sync may replace dlHelper before this task ends.
		private final DownloadHelper helper = dlHelper;
		
		public CityListDownloadTask(Runnable runAfter, boolean skipErrorMsg) {
			this.runAfter = runAfter;
			this.skipErrorMsg = skipErrorMsg;
		}
		
		@Override
		protected DownloadState doInBackground(Void... params)
		{
			DownloadState state;
			
			try {
				// Reads the shared field, not `helper`, so a helper cleared by a back press before
				// this point yields an abort.
				if (dlHelper == null) {
					state = DownloadState.DOWNLOAD_ABORTED;
				} else { 
					dlHelper.updateCitiesDB();
					state = DownloadState.DOWNLOAD_FINISHED;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				state = DownloadState.DOWNLOAD_ERROR;
			}
			catch (UnsupportedVersionException e)
			{
				e.printStackTrace();
				state = DownloadState.DOWNLOAD_UNSUPPORTED;
			}
			catch (DownloadInterruptedException e)
			{
				state = DownloadState.DOWNLOAD_ABORTED;
			}
			
			return state;
		}

		@Override
		protected void onPostExecute(DownloadState result)
		{
			super.onPostExecute(result);
			// Cleared first so that a later back press no longer takes the abort branch for a task
			// that has ended. A newer task's helper is kept, or that task would report an abort.
			if (dlHelper == helper)
				dlHelper = null;
			// With messages enabled, errors and unsupported versions show alerts, an abort shows
			// nothing, and any other unfinished state still goes on to the update. A finished
			// download, or any result with messages off, goes straight to the update.
			if (result != DownloadState.DOWNLOAD_FINISHED && !skipErrorMsg)
			{
				dismissProgressDialog();
				if (result == DownloadState.DOWNLOAD_ERROR)
				{

					new AlertDialog.Builder(MainActivity.this)
							.setMessage(R.string.updating_cities_failed)
							.setNeutralButton(android.R.string.ok, null)
							.create().show();
				} else if (result == DownloadState.DOWNLOAD_UNSUPPORTED)
				{
					new AlertDialog.Builder(MainActivity.this)
							.setMessage(R.string.warn_unsupported_version)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											// Opens the app's market page so the user can update.
											intent.setData(Uri
													.parse("market://details?id=org.tallemex"));
											startActivity(intent);
										}
									})
							.setNegativeButton(android.R.string.cancel, null)
							.create().show();
				} else if (result != DownloadState.DOWNLOAD_ABORTED) {
					this.updateAndRun();
				}
			} else {
				this.updateAndRun();
			}
		}
		
		/**
		 * Refreshes the installed languages for "cities" and the installed city list before the
		 * follow-up runnable, so the runnable sees current data.
		 */
		private void updateAndRun() {
			BCGApp.getDBWrapper().updateInstalledLanguages("cities");
			BCGApp.getInstance().compileInstalledCitiesList();
			if (runAfter != null)
				this.runAfter.run();
		
		}
	}
	
}
