package org.tallemex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.tallemex.stubs.server.ReplacementServer;

/**
 * The app's start here, where Robolectric is its host: starts the replacement server, sets
 * server.url to it, launches the manifest's launcher activity (the host creates the Application
 * from the manifest) and prints the visible texts. Then it takes the user's steps, separated by
 * ";", and prints the screen after each:
 *   a text     taps the shown view (or list row) with that text, or the picture button printed as [text],
 *              in the popup or the top screen's dialog if one is open
 *   type:T     types T into the focused (else the first) text field; enter sends its IME action
 *   gps:la,lo  a GPS fix at this latitude and longitude (optionally ,speed in m/s)
 *   hold:T     a long press on the view with text (or label) T
 *   swipe      a finger drags the shown pager one page on
 *   back       the back key; wait:N lets N seconds pass
 * The host's part runs between steps: started screens open over the paused and stopped caller,
 * finished ones go and hand their result back before the caller resumes, started and bound
 * services run. At the end it writes a PNG of the screen.
 * Run: mvn -q test-compile exec:exec@start -Dsteps="Map;back"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = Start.ServiceHost.class)
public class Start {
	private final Deque<Activity> screens = new ArrayDeque<Activity>();
	/** The request code each open screen was started with, -1 when no result was asked for. */
	private final Map<Activity, Integer> requests = new HashMap<Activity, Integer>();
	private final Map<Activity, ActivityController<? extends Activity>> lifecycles = new HashMap<Activity, ActivityController<? extends Activity>>();
	/** Screens covered by another one: paused and stopped until they are on top again. */
	private final Set<Activity> stopped = new HashSet<Activity>();
	private String toast;

	public static void main(String[] args) throws Exception {
		// The run below happens in Robolectric's own copy of this class: hand the arguments on as properties.
		System.setProperty("start.out", args.length > 0 ? args[0] : "target");
		System.setProperty("start.steps", args.length > 1 ? args[1] : "");
		ReplacementServer server = new ReplacementServer();
		server.start();
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the device's storage: 4 GB free
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
		open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), -1);
		settle(2000);
		show();
		for (String step : System.getProperty("start.steps").split(";")) {
			if (step.trim().isEmpty() || screens.isEmpty())
				continue;
			System.out.println("== > " + step.trim());
			ui(() -> { perform(step.trim()); return null; });
			settle(step.trim().startsWith("wait:") ? 1000 * Long.parseLong(step.trim().substring(5)) : 1500);
			show();
		}
		if (screens.isEmpty())
			return;
		File png = ui(() -> {
			View screen = window();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File out = new File(System.getProperty("start.out"));
			out.mkdirs();
			File file = new File(out, "screen.png");
			try (FileOutputStream stream = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			return file;
		});
		System.out.println("== screenshot " + png.getAbsolutePath());
	}

	/** Runs a step on the main looper's thread, as input arrives on a phone. */
	private static <T> T ui(Callable<T> step) throws Exception {
		FutureTask<T> task = new FutureTask<T>(step);
		new Handler(Looper.getMainLooper()).post(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	/** The host hands the new screen a copy of the intent, its extras marshalled. */
	private void open(Intent intent, int requestCode) throws Exception {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		Class<? extends Activity> type = Class.forName(copy.getComponent().getClassName()).asSubclass(Activity.class);
		// the screen below pauses, the new one comes up, then the one below stops
		Activity below = screens.isEmpty() || stopped.contains(screens.peek()) ? null : screens.peek();
		if (below != null)
			ui(() -> lifecycles.get(below).pause());
		ActivityController<? extends Activity> screen = ui(() -> Robolectric.buildActivity(type, copy).setup());
		if (below != null) {
			ui(() -> lifecycles.get(below).stop());
			stopped.add(below);
		}
		screens.push(screen.get());
		requests.put(screen.get(), requestCode);
		lifecycles.put(screen.get(), screen);
	}

	/** Finished screens go; the one then on top gets the result it asked for and comes back up. */
	private void close() throws Exception {
		for (Activity done : new ArrayList<Activity>(screens)) {
			if (!done.isFinishing())
				continue;
			boolean top = done == screens.peek();
			screens.remove(done);
			int code = requests.remove(done);
			ActivityController<? extends Activity> lifecycle = lifecycles.remove(done);
			ui(() -> stopped.remove(done) ? lifecycle.destroy() : lifecycle.pause().stop().destroy());
			System.out.println("== closed " + done.getClass().getName());
			Activity caller = screens.peek();
			if (top && caller != null && stopped.remove(caller)) {
				ui(() -> {
					lifecycles.get(caller).restart();
					if (code >= 0)
						shadowOf(caller).callOnActivityResult(code, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
					return lifecycles.get(caller).resume();
				});
			}
		}
	}

	/** Lets time pass while the host opens started screens and closes finished ones. */
	private void settle(long ms) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		for (long t = 0; t < ms && !screens.isEmpty(); t += 100) {
			ShadowSystemClock.advanceBy(100, TimeUnit.MILLISECONDS);
			ui(() -> null);
			// as much real time, so the app's wall clock keeps pace
			Thread.sleep(100);
			IntentForResult next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
				ResolveInfo target = app.getPackageManager().resolveActivity(next.intent, 0);
				if (target != null && target.activityInfo.packageName.equals(app.getPackageName())) {
					open(next.intent.setClassName(app, target.activityInfo.name), next.requestCode);
				} else {
					System.out.println("== handed outside the app: " + next.intent);
				}
			}
			close();
		}
	}

	/** The newest open dialog of the top screen, as a phone shows it: a covered screen's dialog stays behind, or null. */
	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context owner = shown.get(i).getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity))
				owner = ((ContextWrapper) owner).getBaseContext();
			if (shown.get(i).isShowing() && owner == screens.peek())
				return shown.get(i);
		}
		return null;
	}

	/** The window input goes to: an open popup (such as a field's suggestions), else the top screen's open dialog, else the top screen. */
	private View window() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Dialog dialog = dialog();
		return popup != null && popup.isShowing() ? popup.getContentView()
				: dialog != null ? dialog.getWindow().getDecorView() : screens.peek().getWindow().getDecorView();
	}

	private void perform(String step) {
		if (step.equals("back")) {
			Dialog dialog = dialog();
			if (dialog != null)
				dialog.onBackPressed();
			else
				screens.peek().onBackPressed();
		} else if (step.startsWith("type:") || step.equals("enter")) {
			View focus = window().findFocus();
			EditText field = focus instanceof EditText ? (EditText) focus : find(window(), EditText.class, null);
			if (field == null)
				System.out.println("== no text field");
			else if (step.equals("enter"))
				field.onEditorAction((field.getImeOptions() & EditorInfo.IME_MASK_ACTION) != 0 ? field.getImeOptions() & EditorInfo.IME_MASK_ACTION : EditorInfo.IME_ACTION_DONE);
			else {
				// a finger taps the field, then types
				long t = SystemClock.uptimeMillis();
				field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
				field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
				field.requestFocus();
				// Robolectric's activity reports only the focus its host sets
				shadowOf(screens.peek()).setCurrentFocus(field);
				field.setText(step.substring(5));
			}
		} else if (step.equals("swipe")) {
			ViewPager pager = find(window(), ViewPager.class, null);
			if (pager == null) {
				System.out.println("== no pager");
				return;
			}
			long t = SystemClock.uptimeMillis();
			for (int i = 0; i < 9; i++)
				pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i < 8 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
						(.9f - i * .1f) * pager.getWidth(), 100, 0));
			// the frames of the page settling
			for (int i = 0; i < 50; i++) {
				ShadowSystemClock.advanceBy(16, TimeUnit.MILLISECONDS);
				pager.computeScroll();
			}
		} else if (step.startsWith("gps:")) {
			String[] at = step.substring(4).split(",");
			LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(at[0]));
			fix.setLongitude(Double.parseDouble(at[1]));
			fix.setSpeed(at.length > 2 ? Float.parseFloat(at[2]) : 0);
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(manager).simulateLocation(fix);
		} else if (step.startsWith("hold:")) {
			View view = find(window(), View.class, step.substring(5));
			// a list row's long press reaches its list
			for (; view != null && !view.isLongClickable() && !(view.getParent() instanceof AdapterView); view = view.getParent() instanceof View ? (View) view.getParent() : null);
			if (view == null)
				System.out.println("== nothing to hold at \"" + step.substring(5) + "\"");
			else
				view.performLongClick();
		} else if (!step.startsWith("wait:")) {
			View view = find(window(), View.class, step);
			if (view == null)
				System.out.println("== nothing shows \"" + step + "\"");
			for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
				if (view.isClickable()) {
					view.performClick();
					return;
				} else if (view.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) view.getParent();
					int position = list.getPositionForView(view);
					list.performItemClick(view, position, list.getItemIdAtPosition(position));
					return;
				}
			}
		}
	}

	/** The first shown view of this type, or the topmost one showing this text (or labelled with it, as a picture button is) when one is given. */
	private static <T extends View> T find(View view, Class<T> type, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (type.isInstance(view) && (text == null || view instanceof TextView && ((TextView) view).getText().toString().equals(text)
				|| text.equals(String.valueOf(view.getContentDescription()))))
			return type.cast(view);
		T found = null;
		int count = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0;
		for (int i = 0; found == null && i < count; i++)
			found = find(((ViewGroup) view).getChildAt(text == null ? i : count - 1 - i), type, text);
		return found;
	}

	private void show() throws Exception {
		if (screens.isEmpty()) {
			System.out.println("== the app has closed");
			return;
		}
		ui(() -> {
			System.out.println("== " + screens.peek().getClass().getName());
			printTexts(screens.peek().getWindow().getDecorView());
			Dialog dialog = dialog();
			if (dialog != null) {
				System.out.println("== dialog");
				printTexts(dialog.getWindow().getDecorView());
			}
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			if (popup != null && popup.isShowing()) {
				System.out.println("== popup");
				printTexts(popup.getContentView());
			}
			String latest = ShadowToast.getTextOfLatestToast();
			if (latest != null && !latest.equals(toast))
				System.out.println("== toast: " + latest);
			toast = latest;
			return null;
		});
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		else if (view.isClickable() && view.getContentDescription() != null)
			System.out.println("[" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	/**
	 * The host's part for the app's services: a started or auto-created service is created once
	 * and keeps running; each start reaches onStartCommand, and a bind gets the running service's
	 * binder (a bind without BIND_AUTO_CREATE only while the service runs).
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class ServiceHost extends ShadowContextImpl {
		private static final Map<ComponentName, Service> running = new HashMap<ComponentName, Service>();
		private static int starts;

		@Implementation
		protected ComponentName startService(Intent intent) {
			Service service = run(intent, true);
			if (service != null)
				service.onStartCommand(intent, 0, ++starts);
			return super.startService(intent);
		}

		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			Service service = run(intent, (flags & Context.BIND_AUTO_CREATE) != 0);
			if (service != null)
				shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
			return super.bindService(intent, connection, flags);
		}

		private static Service run(Intent intent, boolean create) {
			ComponentName name = intent.getComponent();
			if (name == null || !name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
				return null;
			if (create && !running.containsKey(name)) {
				try {
					running.put(name, Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create().get());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			return running.get(name);
		}
	}
}
