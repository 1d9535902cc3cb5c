/*
 * Supplies the app-specific parts that the KrakenService base class uses for background location
 * tracking: an ongoing notification that opens the bike computer screen, the app-wide tracking
 * settings, upload service and location provider, and a fresh tracking helper.
 */
package org.tallemex.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.tallemex.BCGApp;
import org.tallemex.BikeComputerActivity;
import org.tallemex.kraken.KrakenLocationProvider;
import org.tallemex.kraken.KrakenService;
import org.tallemex.kraken.TrackingHelper;
import org.tallemex.kraken.TrackingUploadService;
import org.tallemex.kraken.settings.TrackingSettings;
import org.bikenatureguide.R;

/**
 * The TrackingService will run continuously in the background to collect locations when
 * tracking is enabled.
 */
public class TrackingService extends KrakenService {

    @Override
    protected Notification getNotification() {
        Intent i = new Intent(getApplicationContext(), BikeComputerActivity.class);
        // Launching an activity from a non-activity context such as the application context
        // requires a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Marks the launch so the activity can tell it was opened from this notification.
        i.putExtra("notification_start", true);

        // FLAG_CANCEL_CURRENT replaces any matching pending intent with request code 0, so the
        // newest extras are used.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                i, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setContentTitle(getString(R.string.home_bike_computer));
        b.setContentIntent(pi);
        // Ongoing makes the notification not dismissible by the user while tracking runs.
        b.setOngoing(true);

        b.setTicker(getString(R.string.notification_started_tracking));
        b.setSmallIcon(R.drawable.icon_bikecomputer_line);

        return b.build();
    }

    @Override
    public TrackingSettings getTrackingSettings() {
        return BCGApp.getSettings();
    }

    @Override
    public TrackingUploadService getUploadService() {
        return BCGApp.getTrackingUploadService();
    }

    @Override
    protected KrakenLocationProvider getLocationProvider() {
        return BCGApp.getLocationProvider();
    }

    @Override
    protected TrackingHelper getTrackingHelper() {
        // A new helper is built on every call and bound to this service.
        return new TrackingHelper(this);
    }
}
