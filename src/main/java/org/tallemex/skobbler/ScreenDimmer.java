package org.tallemex.skobbler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import org.tallemex.BCGApp;
import org.tallemex.data.Settings;
import org.tallemex.service.FrontWindowListener;
import org.tallemex.service.librouting.DisplayState;
import org.tallemex.util.App;

/**
 * Performs screen dimming during rides.
 * Offers several dimming modes and re-enables screen dimming after user interaction.
 *
 * Screen dimming is not enabled when the driver gets close to the next turn.
 */
class ScreenDimmer implements FrontWindowListener {

    /**
     * Delay before the screen is dimmed automatically.
     */
    private static final int DIM_AUTO_DELAY = 4000;
    /**
     * Delay before the screen is dimmed again after a user interaction happened, basically
     * setting a blackout to re-dimming.
     */
    private static final int DIM_USER_TOUCH_DELAY = 8000;
    /**
     * Distance to the next turn below which screen dimming is switched off.
     */
    private static final int DIM_MIN_DISTANCE = 150;

    /**
     * Distance to the next turn from which on screen dimming is enabled. Is always larger than the
     * dim minimum distance.
     */
    private static final int DIM_TRIGGER_DISTANCE = 500;

    /**
     * Set if the screen is currently dimmed.
     */
    private boolean dimmed = false;

    /**
     * State of the display. Only used to watch out if the driver is near the next turn which
     * further disables any screen dimming.
     */
    private DisplayState lastState;

    /**
     * Set when the driving cyclist is far enough from the next turn.
     */
    private boolean isTurnDimmed = false;

    /**
     * Wall-clock millis until which a screen touch blocks dimming. It starts at 0, so dimming is
     * not blocked before the first touch.
     */
    private long dimLockedUntil;
    /**
     * Read once at construction. "off" disables all dimming logic. For any value other than "dim"
     * or "turnscreenoff", dim() and undim() only flip the dimmed flag.
     */
    private String dimMode;

    /**
     * Runnable checking if the screen should dim and performing it.
     */
    private Runnable checkDimRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isBlockedByUser() && isTurnDimmed) {
                dim();
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * builds the dimmer, and dim checks run on that thread.
     */
    private Handler dimUserActionHandler = new DimUserActionHandler();
    private Activity activity;

    /**
     * @param activity the activity this ScreenDimmer may dim.
     */
    public ScreenDimmer(Activity activity) {
        this.dimMode = BCGApp.getSettings().getAutoDimSetting();
        this.activity = activity;
    }

    /**
     * Update the display state and reenable screen dimming if the conditions are accordingly.
     *
     * @param state the state to update the dimmer with.
     */
    public void updateDisplayState(DisplayState state) {
        if (!dimMode.equals(Settings.AUTODIM_OFF)) {
            lastState = state;
            // Hysteresis. Between 150 and 500 m, isTurnDimmed keeps its previous value. Example:
            // at 600 m it turns on and stays on down to 150 m. After a turn at 100 m it stays off
            // until the distance reaches 500 m again.
            if (lastState == null || !lastState.onRoute || lastState.distanceToNextTurn < DIM_MIN_DISTANCE) {
                isTurnDimmed = false;
            }
            else if (lastState != null && lastState.onRoute && lastState.distanceToNextTurn >= DIM_TRIGGER_DISTANCE) {
                isTurnDimmed = true;
            }
            // undim() does nothing unless the screen is currently dimmed, so this branch is cheap
            // on every update.
            if (!isBlockedByUser() && isTurnDimmed) {
                // we will dim soon
                enqueueCheckDim(DIM_AUTO_DELAY, true);
            } else {
                // shut down any current dimming
                undim();
            }
        }
    }

    /**
     * Inform the screen dimmer a user interaction happened.
     *
     * This may alter the screen dimming.
     */
    public void userTouchedScreen() {
        if (!dimMode.equals(Settings.AUTODIM_OFF)) {
            undim();
            markBlockedByUser();
            // Passes false, so the touch replaces any pending 4 s auto check and restarts the wait
            // at 8 s.
            enqueueCheckDim(DIM_USER_TOUCH_DELAY, false);
        }
    }

    private boolean isBlockedByUser() {
        // The lock counts as active up to and including its expiry instant.
        return (dimLockedUntil - System.currentTimeMillis()) >= 0;
    }

    private void markBlockedByUser() {
        // the lock expires slightly before the enqueued dim check runs
        dimLockedUntil = System.currentTimeMillis() + DIM_USER_TOUCH_DELAY - 10;
    }

    /**
     * Clean up internal state after the ride is done.
     */
    public void destroy() {
        // Pending dim checks are dropped before undim() so none runs later; a pending wake-lock
        // release still runs. undim() needs the activity, so it must run before the activity is
        // cleared.
        dimUserActionHandler.removeMessages(DimUserActionHandler.WHAT);
        undim();
        activity = null;
    }

    @Override
    public void frontWindowStateChanged(DisplayState state) {
        updateDisplayState(state);
    }

    private void enqueueCheckDim(long delay, boolean ifNotEnqueued) {
        // With ifNotEnqueued, an already pending check is kept, so frequent display updates do not
        // keep pushing the dim back by 4 s. Nothing is queued while dimmed.
        if (!dimmed && (!ifNotEnqueued || !dimUserActionHandler.hasMessages(DimUserActionHandler.WHAT))) {
            App.log("enqueueing dim after " + delay);
            // replace any pending dim check
            dimUserActionHandler.removeMessages(DimUserActionHandler.WHAT);
            dimUserActionHandler.sendMessageDelayed(dimUserActionHandler.obtainMessage(DimUserActionHandler.WHAT, checkDimRunnable), delay);
        }
    }

    private void dim() {
        if (!dimmed && this.activity != null) {
            Log.d("BCGApp", "far from next turn, enabling dim");

            // set screen brightness to minimum
            if (dimMode.equals(Settings.AUTODIM_DIM))  {
                WindowManager.LayoutParams p = this.activity.getWindow().getAttributes();
                // 1/255 is the lowest non-zero brightness on the 0–255 scale.
                p.screenBrightness = 1f / 255f;
                this.activity.getWindow().setAttributes(p);
            } else if (dimMode.equals(Settings.AUTODIM_TURNSCREENOFF)) {
                WindowManager.LayoutParams p = this.activity.getWindow().getAttributes();
                // Brightness 0 plus clearing keep-screen-on lets the system screen timeout switch
                // the display off.
                p.screenBrightness = 0f;
                p.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                this.activity.getWindow().setAttributes(p);
            }
            dimmed = true;
        }
    }

    private void undim() {
        if (dimmed && this.activity != null) {
            Log.d("BCGApp", "near next turn, waking up");

            // undo setting screen brightness to minimum
            if (dimMode.equals(Settings.AUTODIM_DIM)) {
                WindowManager.LayoutParams p = this.activity.getWindow().getAttributes();
                // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
                p.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                this.activity.getWindow().setAttributes(p);
            } else if (dimMode.equals(Settings.AUTODIM_TURNSCREENOFF)) {
                WindowManager.LayoutParams p = this.activity.getWindow().getAttributes();
                p.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                p.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                p.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                this.activity.getWindow().setAttributes(p);
                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    Log.d("BCGApp", "performing wake-up with wake lock");
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it on
                    // briefly after release. The lock is held for only 100 ms; the window flags
                    // set above keep the screen on afterwards.
                    final PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "BCGApp");
                    wl.acquire();
                    dimUserActionHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("BCGApp", "releasing wake lock");
                            wl.release();
                        }
                    }, 100);
                }
            }
            dimmed = false;
        }
    }

    /**
     * Handler running the Runnables passed as message objects.
     */
    private static class DimUserActionHandler extends Handler {

        /**
         * Marks dim-check messages so they can be counted and removed without touching the
         * wake-lock release runnables posted via postDelayed.
         */
        public static final int WHAT = 123987;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages whose obj is not a Runnable are ignored.
            if (msg.obj instanceof Runnable) {
                ((Runnable) msg.obj).run();
            }
        }
    }
}
