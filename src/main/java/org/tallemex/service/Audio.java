package org.tallemex.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.tallemex.BCGApp;
import org.tallemex.service.librouting.Notification;
import org.tallemex.service.librouting.Service;
import org.tallemex.service.librouting.TurnDescription;
import org.tallemex.service.model.AudioOutput;
import org.tallemex.service.model.DisplayServiceListener;
import org.tallemex.util.App;
import org.tallemex.util.AudioPhoneStateListener;
import org.tallemex.util.FormatUtil;
import org.bikenatureguide.R;

/**
 * Main class responsible for controlling TTS.<br>
 * This class also provides functions to decide where to output TTS audio, i.e.
 * over the bundled speaker, plugged in headphones or a remote bluetooth speaker.<br>
 * It is also responsible for adjusting the volume level, i.e. for ducking.
 * 
 *
 */
public class Audio extends BroadcastReceiver implements
		TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

	/**
	 * While true, utter() only appends to utterQueue. It is set in initializeTTS() and cleared
	 * only in onInit(), so speech waits until the new engine reports back.
	 */
	private boolean useUtterQueue;
	private boolean audioEnabled;
	// utterance queue for utterances issues before or during TTS initialization
	private LinkedList<String> utterQueue;
	// currently uttered items; newly uttered ones are put in here in utter(),
	// removed in onUtteranceCompleted() after playback has completed, on the engine's thread
	private Map<String, String> utteredItems;
	/**
	 * Source of utterance ids for utteredItems; it grows by one per spoken text, so ids do not
	 * repeat.
	 */
	private int utteranceCounter; 
	private NavigationService service;
	private AudioManager manager;

	// text to speech object
	private TextToSpeech tts;
	// parameters for tts.speak() call
	private HashMap<String, String> ttsParams;

	// current language
	private String ttsLanguage;
	// language strings
	private String[] tts_turn_directions;
	private String[] tts_turn_directions_with_count;
	private String[] tts_hold_directions;
	private String[] tts_hold_directions_with_count;
	private String[] tts_cross_directions;
	private String[] tts_cross_directions_with_count;
	private String[] tts_vague_directions;
	private String[] tts_vague_directions_with_count;
	private String[] tts_roundabout;
	private String[] tts_sight_directions;
	private String[] tts_count;
	private String[] tts_road_type;

	// display units
	private boolean isImperial;
	private String bigUnit;
	private String smallUnit;

	// the output to write to
	private AudioOutput output = null;
	
	// volume ducking
	// section used by both decrease and restore
	private int lastStreamVolume = -1;
	/**
	 * Ducked volume is the current volume times this factor, truncated: 10 becomes 3, and 3
	 * becomes 0.
	 */
	private static final float PHONE_CALL_SILENCE_FACTOR = 0.3f;
	private final AudioPhoneStateListener phoneListener = new AudioPhoneStateListener(this);
	// the listener of the current audio focus request, abandoned before the next and on close
	private AudioManager.OnAudioFocusChangeListener focusListener;
	
	/**
	 * Constructor initializing the Audio instance.
	 * @param service the NavigationService over which it's run
	 */
	public Audio(NavigationService service) {
		utteredItems = Collections.synchronizedMap(new LinkedHashMap<String, String>());
		ttsParams = new HashMap<String, String>();
		utterQueue = new LinkedList<String>();
		utteranceCounter = 0;
		this.service = service;
		// The manager must exist before the setAudioStream call below. Because output is still
		// null there, that call always picks headphones or speaker and creates the first TTS
		// engine.
		manager = (AudioManager)BCGApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
		// determine the initial output
		setAudioStream(null, false);
		
		// initialize units
		isImperial = BCGApp.useImperialUnits();
		// These must equal the unit suffixes FormatUtil returns, because getSpokenDistance()
		// compares against them.
		bigUnit = isImperial ? "mi" : "km";
		smallUnit = isImperial ? "yd" : "m";
		
		IntentFilter audioIntents = new IntentFilter();
		audioIntents.addAction(Intent.ACTION_HEADSET_PLUG);
		// The SCO action is registered only if SCO is available at construction time. Availability
		// gained later is not heard.
		if (isSCOSupported()) {
			if (isSCOAvailable())
				audioIntents.addAction(getScoAudioStateIntent());
		}
		// Unregistered in close(), so close() must run exactly once per instance.
		BCGApp.getInstance().registerReceiver(this, audioIntents);
			
		initLanguageArrays();
	}
	
	private String getScoAudioStateIntent() {
		// Before API 14 the older broadcast action name is used.
		return (android.os.Build.VERSION.SDK_INT >= 14) ?
			getScoAudioStateUpdated() :
			"android.media.SCO_AUDIO_STATE_CHANGED";
	}
	
	@TargetApi(14)
	private String getScoAudioStateUpdated() {
		return AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED;
	}

	private void initLanguageArrays() {
		Resources r = service.getResources();
		tts_turn_directions = r.getStringArray(R.array.tts_turn_directions);
		tts_turn_directions_with_count = r.getStringArray(R.array.tts_turn_directions_with_count);
		tts_hold_directions = r.getStringArray(R.array.tts_hold_directions);
		tts_hold_directions_with_count = r.getStringArray(R.array.tts_hold_directions_with_count);
		tts_cross_directions = r.getStringArray(R.array.tts_cross_directions);
		tts_cross_directions_with_count = r.getStringArray(R.array.tts_cross_directions_with_count);
		tts_vague_directions = r.getStringArray(R.array.tts_vague_directions);
		tts_vague_directions_with_count = r.getStringArray(R.array.tts_vague_directions_with_count);
		tts_roundabout = r.getStringArray(R.array.tts_roundabout);
		tts_sight_directions = r.getStringArray(R.array.tts_sight_directions);
		tts_count = r.getStringArray(R.array.tts_count);
		tts_road_type = r.getStringArray(R.array.tts_road_type);
	}
	
	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}
	
	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	private boolean isLongRoute;
	
	/**
	 * Type 0 speaks turns, type 1 a sight and type 2 the end of the route. Any other type, or an
	 * unmatched relation, leaves the text empty, and it is still passed to utter().
	 */
	public void utterNotification(Notification notification, POIDetails poiDetails) {
		// sync main activity language to tts
		ensureCorrectLocale();
		
		String text = "";
		
		switch (notification.type) {
		case Service.TURN_NOTIFICATION:
			if (notification.turns.size() != 0) {
				// With relation 1, only the first turn carries the distance; later turns are
				// joined with "then".
				boolean useDistance = notification.relation == Service.INTERMEDIATE_RELATION;
				if (notification.relation == Service.INTERMEDIATE_RELATION || notification.relation == Service.CLOSEBY_RELATION) {
					boolean pastFirst = false;
					for (TurnDescription t : notification.turns) {
						if (pastFirst) text += service.getString(R.string.tts_then);
						text += getTurnDescriptionText(t, notification.distance, notification.distanceType, useDistance && !pastFirst);
						pastFirst = true;
					}
				}
				else if (notification.relation == Service.NEXT_RELATION) {
					// "Follow" is only spoken for at least 500 with distanceType 0; shorter
					// stretches stay silent.
					if (notification.distance >= 500 && notification.distanceType == Service.DISTANCE_IN_METERS) text = service.getString(R.string.tts_follow, getSpokenDistance(notification.distance, true));
				}  
			}
			break;
		case Service.POI_NOTIFICATION:
			// poi.second indexes the sight direction array; a value outside it throws.
			String direction = tts_sight_directions[notification.poi.second];
			String s = (poiDetails != null) ? poiDetails.getPOIName(notification.poi.first) : "";
			text = service.getString(R.string.tts_sight, s, direction);
			break;
		case Service.END_OF_ROUTE_NOTIFICATION:
			if (notification.relation == Service.INTERMEDIATE_RELATION) {
				text = service.getString(R.string.tts_end_of_route, getSpokenDistance(notification.distance, true));
			}
			else if (notification.relation == Service.CLOSEBY_RELATION) {
				text = service.getString(isLongRoute ? R.string.tts_end_of_route_reached_long : R.string.tts_end_of_route_reached);
			}
			break;
		}

		App.log("enqueueing notification: " + notification.type + ", " + notification.distance + " on thread " + Thread.currentThread().getId());
		
		// The output is rechecked and SCO probed before speaking. If this recreates the engine,
		// the text goes to utterQueue until onInit().
		setAudioStream(null, true);
		utter(text);
	}
	
	/**
	 * Only the language code is compared. The first call always reloads, since ttsLanguage starts
	 * null.
	 */
	private void ensureCorrectLocale() {		
		// see if we need to change TTS language
		Locale locale = new Locale(service.getString(R.string.tts_language));
		String systemLanguage = locale.getLanguage();
		// synchronize it with the main activity's language
		if (ttsLanguage == null || !systemLanguage.equals(ttsLanguage)) {
			if (tts != null)
				tts.setLanguage(locale);
			initLanguageArrays();
			ttsLanguage = systemLanguage;
		}		
	}

	/**
	 * Roundabouts (type 2) never use the count form and index by roundaboutExitNumber. Other types
	 * index by direction. An unknown type yields "".
	 */
	private String getTurnDescriptionText(TurnDescription t, int distance, int distanceType, boolean useDistance) {
		String s;
		boolean useCount = distanceType == Service.DISTANCE_IN_TURNS && useDistance;
		String[] arr = null;
		switch (t.type) {
		case Service.TYPE_TURN:
			arr = useCount ? tts_turn_directions_with_count : tts_turn_directions;
			break;
		case Service.TYPE_HOLD:
			arr = useCount ? tts_hold_directions_with_count : tts_hold_directions;
			break;
		case Service.TYPE_ROUNDABOUT:
			arr = tts_roundabout;
			break;
		case Service.TYPE_CROSS:
			arr = useCount ? tts_cross_directions_with_count : tts_cross_directions;
			break;
		case Service.TYPE_VAGUE:
			arr = useCount ? tts_vague_directions_with_count : tts_vague_directions;
			break;
		}
		
		if (arr == null)
			s = "";
		else {
			// Count form, e.g. distanceType 1: the with_count pattern for the direction is filled
			// with tts_count[distance], then the road type is appended.
			if (useDistance && useCount && t.type != Service.TYPE_ROUNDABOUT) {
				Formatter f = new Formatter();
				f.format(arr[t.direction], tts_count[distance]);
				s = f.toString() + tts_road_type[t.nextStreet];
			}
			else {
				String what = t.type == Service.TYPE_ROUNDABOUT ? arr[t.roundaboutExitNumber]
					: arr[t.direction];
				if (!useDistance)
					s = what + tts_road_type[t.nextStreet];
				else
					s = distanceType == Service.DISTANCE_IN_METERS ? service.getString(R.string.tts_with_distance, what + tts_road_type[t.nextStreet], getSpokenDistance(distance, false))
						: service.getString(R.string.tts_soon, what + tts_road_type[t.nextStreet]);
			}
		}
		
		return s;
	}

	/**
	 * Splits a "number unit" string to pick a plural form. "1" gives 1, "1.x" gives 10, "2.5"
	 * gives 2, and a parse failure gives 0. Anything else falls back to the plain readable
	 * distance.
	 */
	private String getSpokenDistance(int meters, boolean forRemaining) {
		String[] distance = FormatUtil.getHumanReadableDistanceCustom(meters, true, true, true, BCGApp.useImperialUnits()).split(" ");
		String s;
		if (distance.length == 2 && (bigUnit.equals(distance[1]) || smallUnit.equals(distance[1]))) {
			int quantity = 0;
			if (distance[0].equals("1")) quantity = 1;
			else if (distance[0].startsWith("1.")) quantity = 10;
			else { // 2, 2.2, 2.5, ...
				try {
					quantity = (int)Float.parseFloat(distance[0]);
				} catch (NumberFormatException e) {}
			}
			if (distance[1].equals(bigUnit)) 
				s = service.getResources().getQuantityString(getUnitString(forRemaining, bigUnit), quantity, Float.parseFloat(distance[0]));
			else if (distance[1].equals(smallUnit))
				s = service.getResources().getQuantityString(getUnitString(forRemaining, smallUnit), quantity, Float.parseFloat(distance[0]));
			else // not a countable unit
				s = FormatUtil.getHumanReadableDistance(meters, BCGApp.useImperialUnits());
		}
		else
			s = FormatUtil.getHumanReadableDistance(meters, BCGApp.useImperialUnits());
		return s;
	}
	
	public void close() {
		// tts is never null here, because the constructor always creates an engine.
		tts.shutdown();
		manager.abandonAudioFocus(focusListener);
		BCGApp.getInstance().unregisterReceiver(this);
		if (isSCOSupported()) shutdownSCO();
	}
	
	/* --- TTS Engine Controls --- */
	
	private void initializeTTS() {
		// initialize text to speech
		// do nothing if a full TTS initialization is currently in progress
		if (useUtterQueue) return;
			
		// if there's a currently active TTS, schedule all current contents
		// (plus any still queued items) for the new TTS
		if (tts != null && tts.isSpeaking())
			utterQueue.addAll(utteredItems.values());
		// Pending items are carried over only if the old engine is still speaking; otherwise they
		// are dropped with this clear.
		utteredItems.clear();
			
		if (tts != null) tts.shutdown();
			
		// changes to useUtterQueue = true should be paired with a follow-up to false at some point
		// otherwise TTS is disabled permanently
		useUtterQueue = true; 

		App.log("Creating TTS on thread " + Thread.currentThread().getId() + " " + Thread.currentThread().getName());
			
		// onInit() arrives later; until then utter() queues.
		tts = new TextToSpeech(service, this);
		// make sure to call back
		tts.setOnUtteranceCompletedListener(this);
		
		// Audio focus is requested again for each new engine, using the stream chosen just before.
		initAudioFocusChangeListener();
	}

	// remove the utterance from the dictionary
	public void onUtteranceCompleted(String utteranceId) {
		utteredItems.remove(utteranceId);
	}

	// utters some text
	private void utter(String text) {
		if (useUtterQueue)
			utterQueue.add(text); // utter later
		else if (audioEnabled) {
			String utteranceId = Integer.toString(utteranceCounter++);
			
			// ttsParams is shared. The stream key comes from setAudioStream(), and the id is
			// overwritten on each call.
			ttsParams.put("utteranceId", utteranceId);
			utteredItems.put(utteranceId, text);

			if (App.DEBUG) {
				App.log("TTS output: " + text + " with params " + ttsParams);	
				// Posted to the main looper because utter() may run on another thread, and a Toast
				// needs a looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
		            public void run() {
		                Toast.makeText(BCGApp.getInstance(), text, Toast.LENGTH_LONG).show();
		            }
		        });
			}
			
			// calls onUtteranceCompleted
			int ttsResult = tts.speak(text, TextToSpeech.QUEUE_ADD, ttsParams);
			App.log("TTS result: " + ttsResult + " on thread " + Thread.currentThread().getId() + " " + Thread.currentThread().getName());
		}
	}

	/**
	 * A status other than SUCCESS or ERROR leaves audioEnabled unchanged.
	 */
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			App.log("initialized TTS successfully");
			audioEnabled = true;
			// A new engine takes a language only once it is ready; ensureCorrectLocale sets it again
			// only when the speech language changes.
			tts.setLanguage(new Locale(service.getString(R.string.tts_language)));
		}
		else if (status == TextToSpeech.ERROR) {
			App.log("could not initialize TTS engine");
			audioEnabled = false;
		}
		// This must be cleared before the replay, or utter() would add to the list being iterated.
		// If audio is disabled, the queued texts are dropped.
		useUtterQueue = false;
		// process queue
		for (String s : utterQueue) {
			App.log("processing from utter queue: " + s);
			utter(s);
		}
		utterQueue.clear();
	}
	
	public void prepareAudioNavigation() {
		if (audioEnabled)
			setAudioStream(null, true);
		listenToCalls(PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public void stopAudioNavigation() {
		shutdownSCO();
		listenToCalls(PhoneStateListener.LISTEN_NONE);
	}

	private void listenToCalls(int events) {
		((TelephonyManager) BCGApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, events);
	}
	 
	/* --- Audio Controls --- */
	
	private void setAudioStream(AudioOutput forceEvent, boolean scanSCO) {
		// query current state
		boolean headphonesConnected = (forceEvent == AudioOutput.HEADPHONES) ||
			(manager.isWiredHeadsetOn() || manager.isBluetoothA2dpOn());
		// Priority is headphones, then SCO, then speaker. Each branch fires only when output
		// actually changes, so repeated calls do not recreate the engine.
		boolean forceSCO = (forceEvent == AudioOutput.BLUETOOTH_SCO);
		boolean forceSpeaker = (forceEvent == AudioOutput.SPEAKER);
	
		if (isSCOSupported()) {
			// SCO is only probed when A2DP output is off and nothing forces SCO.
			if (!manager.isBluetoothA2dpOn()) {
				// bluetooth output is not currently active; see if we can initiate it
				App.log("SCO available: " + isSCOAvailable() + " forced now: " + forceSCO + " stream: " + output);
				if (isSCOAvailable()) {
					if (!forceSCO && scanSCO) {
						if (output != AudioOutput.BLUETOOTH_SCO) {
							// SCO is not active. Forcing it is infeasible.
							// Try to connect and see what happens
							probeSCO();
						}
					}
				}
			}
		}
		
		// see what stream we have now, and set it accordingly
		if (!forceSpeaker && headphonesConnected && output != AudioOutput.HEADPHONES) {
			// re-init TTS if we need to change output stream
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
			// The stream chosen in each branch must match getAudioStream(). Listeners are notified
			// before the engine is recreated.
			output = AudioOutput.HEADPHONES;
			notifyAudioOutputListeners();
			App.log("Re-initializing TTS for headphones");
			initializeTTS();
		} else if (!forceSpeaker && forceSCO && output != AudioOutput.BLUETOOTH_SCO) {
			// SCO was connected, switch output to it
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
			output = AudioOutput.BLUETOOTH_SCO;
			notifyAudioOutputListeners();
			App.log("Re-initializing TTS for Bluetooth SCO");
			initializeTTS();
		} else if ((forceSpeaker || output != AudioOutput.BLUETOOTH_SCO) && !headphonesConnected && !forceSCO && output != AudioOutput.SPEAKER) {
			// Bluetooth SCO does not want to turn on or was disconnected
			// or not headphones
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
			output = AudioOutput.SPEAKER;
			notifyAudioOutputListeners();
			App.log("Re-initializing TTS for speaker output");
			initializeTTS();
		}
			
		
	}
	
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			// A missing state extra reads as 0, meaning unplugged.
			boolean connected = intent.getIntExtra("state", 0) > 0;
			App.log("Headphone connection: " + intent.getIntExtra("state", -1));
			setAudioStream(connected ? AudioOutput.HEADPHONES : AudioOutput.SPEAKER, false);
		}
		else if (isSCOSupported() && intent.getAction().equals(getScoAudioStateIntent())) {
			handleSCOBroadcast(intent);
		}
	}
	
	@TargetApi(8)
	private void handleSCOBroadcast(Intent intent) {
		int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
		App.log("SCO connection: " + state);
		// Intermediate and error states are ignored; only a final connected or disconnected state
		// acts.
		if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING ||
			state == AudioManager.SCO_AUDIO_STATE_ERROR) return;
		
		// otherwise, we have a result, and it's either connected (1) or disconnected (0)
		// if disconnected, cancel out all SCO actions and re-set output stream
		if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
			// SCO is always stopped on disconnect; the output is rerouted only if SCO was the
			// active output.
			manager.stopBluetoothSco();
			if (output == AudioOutput.BLUETOOTH_SCO) {
				// previously active, now not any more
				App.log("SCO disconnected, outputting queue on speaker");
				setAudioStream(AudioOutput.SPEAKER, false);	
			}
		}
		
		// bluetooth SCO is active, so turn that on explicitly
		if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
			setAudioStream(AudioOutput.BLUETOOTH_SCO, false);
		}
	}
	
	private boolean isSCOSupported() {
		// SCO calls need API 8 or higher.
		return android.os.Build.VERSION.SDK_INT >= 8;
	}
	
	@TargetApi(8)
	private boolean isSCOAvailable() {
		return manager.isBluetoothScoAvailableOffCall();
	}
	
	@TargetApi(8)
	private void probeSCO() {
		App.log("Probing SCO...");
		if (!manager.isWiredHeadsetOn()) {
			try {
				manager.startBluetoothSco();				
			}
			catch (NullPointerException e) { e.printStackTrace(); }
		}
	}
	
	@TargetApi(8)
	private void shutdownSCO() {
		// SCO is probed without a wired headset, so it is stopped whether or not one is plugged in now.
		if (manager.isBluetoothScoOn())
			manager.stopBluetoothSco();
	}
	
	private void notifyAudioOutputListeners() {
		// Without a display, no listener learns of the change.
		if (service.display != null) {
			App.log("listeners to notify of audio stream type change: " + service.display.listeners.size());
			for (DisplayServiceListener l : service.display.listeners)
				l.audioOutputChanged(getAudioOutput(), getAudioStream());			
		}
	}
	
	public int getAudioStream() {
		int stream;
		// output is set by the constructor's first setAudioStream(); switching on null would
		// throw.
		switch (output) {
		case HEADPHONES:
			stream = AudioManager.STREAM_MUSIC;
			break;
		case BLUETOOTH_SCO:
			stream = AudioManager.STREAM_VOICE_CALL;
			break;
		default:
			stream = AudioManager.STREAM_NOTIFICATION;
		}
		return stream;
	}
	
	public AudioOutput getAudioOutput() {
		return output;
	}

	private void initAudioFocusChangeListener() {
		if (focusListener != null) manager.abandonAudioFocus(focusListener);
		manager.requestAudioFocus(focusListener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
				// Only a transient loss ducks and only a full gain restores; other focus changes
				// are ignored.
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					decreaseTTSVolume();
				}
				if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
					restoreTTSVolume();
				}
			}
		}, getAudioStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	}

	/**
	 * Picks the plural resource by phrasing ("remaining" or "in"), by unit size and by unit
	 * system.
	 */
	private int getUnitString(boolean forRemaining, String whatUnit) {
		if (forRemaining)
			return whatUnit.equals(bigUnit) ? isImperial ? R.plurals.tts_miles_remain : R.plurals.tts_kilometers_remain
					: isImperial ? R.plurals.tts_yards_remain : R.plurals.tts_meters_remain;
		else 
			return whatUnit.equals(bigUnit) ? isImperial ? R.plurals.tts_miles_in : R.plurals.tts_kilometers_in 
					: isImperial ? R.plurals.tts_yards_in : R.plurals.tts_meters_in;
	}
	
	public void decreaseTTSVolume() {
		// The voice-call stream used for SCO is never ducked.
		if (isAudioEnabled() && this.getAudioStream() != AudioManager.STREAM_VOICE_CALL) {
			
			AudioManager audioManager = (AudioManager) BCGApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
			
			lastStreamVolume = audioManager.getStreamVolume(this.getAudioStream());
			audioManager.setStreamVolume(this.getAudioStream(), (int) (audioManager.getStreamVolume(this.getAudioStream()) * PHONE_CALL_SILENCE_FACTOR),	AudioManager.FLAG_SHOW_UI);
		}
	}
	
	public void restoreTTSVolume() {
		// -1 means nothing to restore, so a restore takes effect once per duck.
		if (lastStreamVolume >= 0) {
			AudioManager audioManager = (AudioManager) BCGApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(this.getAudioStream(), lastStreamVolume, AudioManager.FLAG_SHOW_UI);
			lastStreamVolume = -1;
		}
	}

}
