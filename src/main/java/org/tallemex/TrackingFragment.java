/*
 * Bike-computer screen that binds to TrackingService while visible and shows live speed, distance
 * and elapsed time from the location tokens the service pushes to it as a TrackingStateListener.
 * onResume starts and binds the service, and onServiceConnected registers the listener, starts
 * tracking if it is inactive, checks that location is on and draws the last known token. Each
 * locationChanged starts a once-a-second duration timer on the first fix, feeds the TrialTracker
 * and updates the text views. onPause stops the timer and unbinds, while stopTracking ends
 * tracking, removes the fragment and gives the host activity its buttons back.
 */
package org.tallemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.tallemex.gui.StatusBar;
import org.tallemex.kraken.KrakenInterface;
import org.tallemex.kraken.KrakenLocationProvider;
import org.tallemex.kraken.KrakenService;
import org.tallemex.kraken.model.TrackingToken;
import org.tallemex.service.TrackingService;
import org.tallemex.util.FormatUtil;
import org.tallemex.util.TrialTracker;
import org.bikenatureguide.R;

/**
 * BikeComputer fragment that displays the cycled speed, distance and duration until the user pushes the Stop Button.
 */
public class TrackingFragment extends Fragment implements ServiceConnection, KrakenInterface.TrackingStateListener
{
	private static String TAG = "BCGApp";

	/**
	 * Non-null only between onServiceConnected and disconnectFromService; connectToService,
	 * stopTracking and disconnectFromService test it to tell whether the fragment is bound.
	 */
	private TrackingService trackingService;
	AlertDialog alertGpsDisabled;

	private KrakenLocationProvider.LocationState state;

	private View fragmentView;
	private StatusBar statusBar;
	private BikeComputerActivity bcActivity;
	private Button stopButton;

	/**
	 * True from the moment connectToService asks to bind until onServiceConnected accepts the
	 * binder, so a second onResume in between does not bind twice.
	 */
	private boolean connectingToService;

	/**
	 * Previous fix, handed to the TrialTracker together with each new one; it is null for the
	 * first fix after the fragment is created.
	 */
	private Location locationBeforeThis;

	private Handler timerHandler = new Handler();
	/**
	 * Lets locationChanged post setTime only once instead of on every fix.
	 */
	private boolean timerRunning;

	private TrialTracker mTrialTracker;

	/**
	 * Read once here for the speed conversion and unit label, while the distance text rereads the
	 * setting on every update.
	 */
	private boolean isImperial;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		fragmentView = inflater.inflate(R.layout.tracking_fragment_main, container, false);
		statusBar = (StatusBar) fragmentView.findViewById(R.id.bike_values_statusbar);
		statusBar.modifyForMenus(false);
		statusBar.show(true);
		statusBar.setStatusText(getResources().getText(R.string.home_bike_computer));

		((RelativeLayout) fragmentView.findViewById(R.id.stopButtonContainer)).setVisibility(View.VISIBLE);

		stopButton = (Button) fragmentView.findViewById(R.id.bikeStopButton);
		stopButton.setOnClickListener(stopButtonListener);

		isImperial = BCGApp.useImperialUnits();
		((TextView) fragmentView.findViewById(R.id.unitText)).setText(isImperial ? "mph" : "km/h");
		((BCGActivity) getActivity()).colorIconToStatusBarColor(new TextView[] {
				(TextView) fragmentView.findViewById(R.id.speedTextBig), (TextView) fragmentView.findViewById(R.id.distanceText),
				(TextView) fragmentView.findViewById(R.id.timeText) }, 0);

		return fragmentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Built once per fragment from app-level values and the selected city; stopTracking later
		// calls stopTrackTrial on it.
		mTrialTracker = new TrialTracker(BCGApp.getCycleToFree(), BCGApp.getInstance().getSelectedCity());
		// The host must be a BikeComputerActivity, because stopTracking and
		// removedShortTrackFromDb call it through this field.
		bcActivity = (BikeComputerActivity) getActivity();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		// Undoes the keep-screen-on flag added in onServiceConnected and shows the start button
		// container again before unbinding.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		((RelativeLayout) getActivity().findViewById(R.id.startButtonContainer)).setVisibility(View.VISIBLE);

		disconnectFromService();

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// The timer is stopped before unbinding because setTime reads trackingService on every
		// tick.
		stopDisplayDuration();
		disconnectFromService();

		Log.d(TAG, "fragment paused");
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// Binding on every resume and unbinding on every pause means location updates reach the
		// fragment only while it is in the foreground.
		connectToService();

		super.onResume();
	}

	private Runnable setTime = new Runnable()
	{
		@Override
		public void run()
		{
			// Elapsed seconds are (now minus the first fix time of the service's last token) /
			// 1000, truncated, so 125400 ms shows as 125 s; the runnable reposts itself each
			// second until stopDisplayDuration removes it.
			int time = (int) ((System.currentTimeMillis() - trackingService.getLastLocation().firstLocationTime) / 1000.0);
			((TextView) fragmentView.findViewById(R.id.timeText)).setText(FormatUtil.getHumanReadableDurationBC(time));
			timerHandler.postDelayed(this, 1000);
		}
	};

	View.OnClickListener stopButtonListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			stopTracking();
		}
	};

	@Override
	public void locationStateChanged(KrakenLocationProvider.LocationState newState)
	{
		state = newState;
	}

	@Override
	public void locationChanged(TrackingToken token)
	{
		// Tokens without a location are ignored, so the display keeps its last values.
		if (token.lastLocation != null)
		{
			if (!timerRunning)
			{
				startDisplayDuration();
			}

			// The tracker receives the current and preceding fix before locationBeforeThis moves
			// forward.
			mTrialTracker.trackTrial(token.lastLocation, locationBeforeThis);
			locationBeforeThis = token.lastLocation;
			int distance = (int) token.distance;

			// Location speed is in m/s. Multiplying by 3.6 gives km/h and by 2.23693629 gives mph.
			// Rounded to tenths first. Example: 5.5 m/s is 19.8 km/h, shown as "19" and ",8"; 19.97
			// km/h is shown as "20".
			double speed = Math.round(token.lastLocation.getSpeed() * (isImperial ? 2.23693629 : 3.6d) * 10) / 10d;
			int speedWhole = (int) speed;
			// Math.round is needed because speed minus speedWhole is a binary fraction such as
			// 0.7999…, which a plain cast would turn into 7 instead of 8.
			int speedTenths = (int) Math.round((speed - speedWhole) * 10);

			String speedWholeString = (speedWhole == 0) ? "0" : String.valueOf(speedWhole);
			// if no second digit is present then round to full value
			String speedTenthsString = (speedTenths == 0) ? "" : "," + String.valueOf(speedTenths);

			((TextView) fragmentView.findViewById(R.id.speedTextBig)).setText(speedWholeString);
			((TextView) fragmentView.findViewById(R.id.speedTextLarge)).setText(speedTenthsString);

			((TextView) fragmentView.findViewById(R.id.distanceText)).setText(FormatUtil.getHumanReadableDistanceCustom(distance,
					false, true, false, BCGApp.useImperialUnits()));
		}
	}

	@Override
	public void trackingStateChanged(boolean isTrackingEnabled)
	{

	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// Any other binder is ignored, and connectingToService then stays true.
		if (service instanceof KrakenService.LocalBinder)
		{
			trackingService = (TrackingService) ((KrakenService.LocalBinder) service).getService();
			trackingService.addTrackingStateListener(this);

			// The GPS check comes before tracking starts; if location is off, tracking still
			// starts, and answering "no" in the dialog stops it again through stopTracking.
			checkGPS();

			if (!trackingService.isTrackingActive())
			{
				trackingService.startTracking();
			}

			connectingToService = false;

			Log.d(TAG, "connected to service");

			// Draws the service's last token at once, so values appear before the next fix, and
			// starts the timer if that token has a location.
			locationChanged(trackingService.getLastLocation());

			// and keep the screen always on...
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void checkGPS()
	{
		// The dialog appears only when the provider reports OFF; "yes" opens the system location
		// settings and leaves tracking running.
		if (BCGApp.getLocationProvider().getCurrentLocationState() == KrakenLocationProvider.LocationState.OFF)
		{
			AlertDialog.Builder ab = new AlertDialog.Builder(this.getActivity());
			ab.setTitle(R.string.gps_disabled);
			ab.setMessage(R.string.gps_enable_confirmation);
			ab.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
					alertGpsDisabled.dismiss();
				}
			});
			ab.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					stopTracking();

					alertGpsDisabled.dismiss();
				}
			});
			alertGpsDisabled = ab.create();
			alertGpsDisabled.show();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
	}

	@Override
	public void deviceLowOnSpace()
	{
	}

	@Override
	public void removedShortTrackFromDb()
	{
		Toast.makeText(bcActivity, bcActivity.getString(R.string.track_too_short_not_saved), Toast.LENGTH_SHORT).show();
	}

	/**
	 * If fragment is not bound to service, bind to service.
	 * 
	 * @return true if was not connected, otherwise false
	 */
	protected boolean connectToService()
	{
		// True only when this call began a connection; if startService returns null, no bind is
		// issued, although connectingToService is already set.
		boolean connected = false;
		if (trackingService == null && !connectingToService)
		{
			connectingToService = true;
			connected = true;

			Log.d(TAG, "starting/connecting to service");

			Activity a = getActivity();

			Intent i = new Intent(getActivity().getApplicationContext(), TrackingService.class);

			ComponentName serviceName = a.startService(i);

			if (serviceName != null)
			{
				// With flags 0, bindService does not create the service itself and relies on the
				// startService call just before.
				a.bindService(i, this, 0);

				BCGApp.registerService(serviceName);

				Log.d(TAG, "binding to service " + serviceName);
			}
		}
		else
		{
			Log.d(TAG, "already connected or connecting to service");
		}

		return connected;
	}

	public void stopTracking()
	{
		// Does nothing unless the fragment is bound and tracking is active, so a click before the
		// service connects is ignored.
		if (trackingService != null && trackingService.isTrackingActive())
		{
			stopDisplayDuration();

			// Tracking is stopped before disconnectFromService, so the service's stopIfNotTracking
			// sees it inactive during the unbind.
			trackingService.stopTracking();

			mTrialTracker.stopTrackTrial();

			disconnectFromService();

			// Deregister tracking service
			BCGApp.unregisterService();
			// The fragment removes itself synchronously through executePendingTransactions before
			// the host's animation and button state are reset.
			bcActivity.setStatValues();
			// Remove this fragment
			getFragmentManager().beginTransaction().remove(this).commit();
			getFragmentManager().executePendingTransactions();

			bcActivity.startStopAnimation(false);
			bcActivity.setActivityButtonsClickable(true);
		}
	}

	/**
	 * If fragment is bound to the service, disconnects the service.
	 * 
	 * @return true if was connected, otherwise false
	 */
	protected boolean disconnectFromService()
	{
		boolean disconnected = false;
		if (trackingService != null)
		{

			trackingService.removeTrackingStateListener(this);
			// The service is asked to stop only if it isn't tracking, so an active session keeps
			// running after onPause unbinds.
			trackingService.stopIfNotTracking();
			getActivity().unbindService(this);

			trackingService = null;

			disconnected = true;

			Log.d(TAG, "disconnected from service");
		}
		else
		{
			Log.d(TAG, "already disconnected from service");
		}
		return disconnected;
	}

	private void startDisplayDuration()
	{
		timerHandler.post(setTime);
		timerRunning = true;
	}

	private void stopDisplayDuration()
	{
		// Clearing the flag lets the next locationChanged after a resume restart the timer.
		timerHandler.removeCallbacks(setTime);
		timerRunning = false;
	}
}
