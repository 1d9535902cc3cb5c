/*
 * Keeps a single status-bar notification for the navigation service and rewrites its text as
 * navigation state changes. One builder holds the title, icon and a tap intent that opens
 * NavigatorActivity. Each setter changes only the content text and reposts under NOTIFICATION_ID,
 * so every post replaces the previous one. The posted notification is the same one startForeground
 * shows.
 */
package org.tallemex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.tallemex.BCGApp;
import org.tallemex.data.model.City;
import org.tallemex.service.librouting.DisplayState;
import org.tallemex.skobbler.NavigatorActivity;
import org.tallemex.util.FormatUtil;
import org.bikenatureguide.R;

public class Notifications {
    /**
     * Shared with startForeground, so manager.notify updates the foreground notification in place.
     */
    public static final int NOTIFICATION_ID = 43962;
    private Context context;
    private NotificationManager manager;
    private NotificationCompat.Builder notificationBuilder;
    private PendingIntent intent;

    public Notifications(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(context, NavigatorActivity.class);
        // Required because the activity is started from a service context, which has no task of
        // its own.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent = PendingIntent.getActivity(context, 0, i, 0);
        notificationBuilder = new NotificationCompat.Builder(context).setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getText(R.string.notification_initial)).setSmallIcon(R.drawable.status_bar_icon)
                .setContentIntent(intent);
        // Posted immediately, so the notification shows the initial text as soon as an instance is
        // constructed.
        applyChanges();
    }

    public void setCity(City city) {
    }

    private void setNotificationString(CharSequence str) {
        notificationBuilder.setContentText(str);
        applyChanges();
    }

    private void setNotificationString(int resourceId) {
        notificationBuilder.setContentText(context.getText(resourceId));
        applyChanges();
    }

    public void setLoading() {
        setNotificationString(R.string.loading_route);
    }

    public void setRerouting() {
        setNotificationString(R.string.rerouting);
    }

    public void setFetchingPosition() {
        setNotificationString(R.string.fetching_position);
    }

    public void setWaitingToStart() {
        setNotificationString(R.string.waiting_to_start);
    }

    public void setNavigationOver() {
        setNotificationString(R.string.reached_destination);
    }

    public void setDisplayState(DisplayState ds) {
        if (ds.onRoute) {
            // On route, shows the distance to the next turn in metric or imperial units, followed
            // by the turn arrow.
            setNotificationString(FormatUtil.getHumanReadableDistance(ds.distanceToNextTurn, BCGApp.useImperialUnits()) + " " +
                    FormatUtil.getTurnArrow(ds.turnDescription));
        } else {
            setNotificationString(R.string.outside_route);
        }
    }

    public Notification getNotification() {
        // Builds from the current builder state without posting, for use by startForeground.
        return notificationBuilder.build();
    }

    private void applyChanges() {
        this.manager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
}
