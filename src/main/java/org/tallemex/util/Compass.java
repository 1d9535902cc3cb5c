/*
 * Reports a smoothed heading to one Listener, registering the rotation vector sensor when the
 * platform offers it and otherwise the orientation sensor. start leaves slow mode and registers
 * the sensor; onSensorChanged turns each event into whole degrees, forwards it unless slow mode is
 * on, and, with an inactivity delay set, enters slow mode after that long without a change of more
 * than 5 degrees. Entering or leaving slow mode while active unregisters and re-registers the
 * listener at the matching rate, and startDelayed posts start on the Handler made in the
 * constructor.
 */
package org.tallemex.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;

// a smoothing compass class, using a rotation vector or compass sensor in Android
public class Compass implements SensorEventListener {
    public interface Listener {
        public void orientationChanged(int orientation);
    }

    private Handler startHandler;
    /**
     * Kept as one instance so removeCallbacks can cancel a pending delayed start.
     */
    private Runnable startRunnable = new Runnable() {
        public void run() {
            start();
        }
    };

    private SensorManager sensorManager;
    private Listener delegate;
    private int orientation;
    /**
     * Set true even when no sensor could be registered, so start does nothing more until stop
     * clears it.
     */
    private boolean active;
    private boolean rotationVectorBased;
    private boolean slowMode;
    private long inactivityDelay;
    private long lastActivityTimestamp;

    public Compass(Context ctx) {
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
        // that has one, such as the main thread.
        startHandler = new Handler();
    }

    public void start() {
        setSlowMode(false);
        startConsideringSlowMode();
    }

    private void startConsideringSlowMode() {
        if (active == false && sensorManager != null) {
            App.log("starting compass in " + (slowMode ? "slow" : "normal") + " mode");
            active = true;
            rotationVectorBased = false;

            try {
                // Below Honeycomb this throw forces the orientation-sensor branch in the catch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    throw new Exception("rotation vector still crappy perhaps!");
                }
                // Read through reflection so a platform without this constant also ends in the
                // catch instead of failing to run.
                int rv_type = Sensor.class.getField("TYPE_ROTATION_VECTOR").getInt(null);
                Sensor rv = sensorManager.getDefaultSensor(rv_type);
                if (rv == null) {
                    throw new Exception();
                }
                App.log("registering RV sensor " + rv.getName() + " usage mA: " + rv.getPower());
                sensorManager.registerListener(this, rv, slowMode ? SensorManager.SENSOR_DELAY_NORMAL
                        : SensorManager.SENSOR_DELAY_UI);
                rotationVectorBased = true;
            } catch (Exception e) {
                App.log("no RV sensor available in API");
                Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                if (compass != null) {
                    App.log("registering compass sensor " + compass.getName() + " usage mA: "
                            + compass.getPower());
                    sensorManager.registerListener(this, compass,
                            slowMode ? SensorManager.SENSOR_DELAY_NORMAL
                                    : SensorManager.SENSOR_DELAY_UI);
                }
            }
        }
    }

    public void startDelayed(boolean stopFirst, int msec) {
        if (stopFirst) {
            stop();
        }
        // Cancels any pending start first, so only the latest delay is in effect.
        startHandler.removeCallbacks(startRunnable);
        startHandler.postDelayed(startRunnable, msec);
    }

    public void stop() {
        startHandler.removeCallbacks(startRunnable);
        if (active) {
            App.log("stopping compass");
            sensorManager.unregisterListener(this);
            active = false;
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setListener(Listener l) {
        delegate = l;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isRotationVectorBased() {
        return rotationVectorBased;
    }

    public void setInactivityDelay(long msec) {
        // Stored in nanoseconds to match SensorEvent.timestamp, e.g. 30000 ms becomes
        // 30,000,000,000; 0 turns the slow-mode logic in onSensorChanged off.
        inactivityDelay = ((long) 1000000) * msec;
    }

    //------------------- SensorEventListener

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        int old_orientation = orientation;

        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            addCompassOrientation((int) event.values[0]);
            orientation = getCompassOrientation();
        } else {
            Geom.getRotationMatrixFromVector(tmp_R, event.values);
            SensorManager.getOrientation(tmp_R, tmp_orientation);
            // getOrientation gives the azimuth in radians from -π to π, so this path, like the
            // averaged compass path, yields -180 to 180 degrees.
            orientation = (int) Math.toDegrees(tmp_orientation[0]);
        }

        // In slow mode the listener hears nothing, though orientation is still updated for
        // getOrientation.
        if (delegate != null && slowMode == false) {
            delegate.orientationChanged(orientation);
        }

        if (inactivityDelay != 0) {
            // The first event, or a jump of more than 5 degrees, resets the inactivity clock and
            // leaves slow mode.
            if (Math.abs(orientation - old_orientation) > 5 || lastActivityTimestamp == 0) {
                lastActivityTimestamp = event.timestamp;
                setSlowMode(false);
            }
            if (event.timestamp - lastActivityTimestamp > inactivityDelay) {
                setSlowMode(true);
            }
        }
    }

    //------------------ smoothing

    private float[] tmp_R = new float[9];
    private float[] tmp_orientation = new float[3];

    /**
     * Ring of the last four readings as unit-vector components; slots not yet filled stay 0 and
     * add nothing to the direction.
     */
    private double[] compassValuesX = new double[4];
    private double[] compassValuesY = new double[4];
    private int compassValueIndex = 0;

    private int getCompassOrientation() {
        double distX = 0;
        double distY = 0;

        for (int i = 0; i < compassValuesX.length; ++i) {
            distX += (compassValuesX[i] / compassValuesX.length);
            distY += (compassValuesY[i] / compassValuesY.length);
        }
        // Averaging vectors handles the wrap at north: readings 350, 10, 350, 10 give a mean of
        // about (0.985, 0) and so 0, where averaging the angles would give 180.
        return (int) Math.toDegrees(Math.atan2(distY, distX));
    }

    // smoothing over the last few compass values
    private void addCompassOrientation(int angle) {
        double rad = Math.toRadians(angle);
        compassValuesX[compassValueIndex] = Math.cos(rad);
        compassValuesY[compassValueIndex] = Math.sin(rad);
        ++compassValueIndex;
        if (compassValueIndex == compassValuesX.length) {
            compassValueIndex = 0;
        }
    }

    //------------------- usage

    private void setSlowMode(boolean slow) {
        if (slow != slowMode) {
            App.log("setting slow mode: " + slow);
            slowMode = slow;
            // Re-registering is how the new sensor rate takes effect; stop also cancels a pending
            // delayed start.
            if (active) {
                stop();
                startConsideringSlowMode();
            }
        }
    }
}
