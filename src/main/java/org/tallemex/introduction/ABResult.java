/*
 * Reports the user's tracking choices to a server in one background GET request. The constructor
 * copies three values from Settings: the preselected tracking value, the selected tracking value
 * and the info-viewed flag. doInBackground then encodes them as query parameters, opens the
 * connection and closes the response stream unread.
 */
package org.tallemex.introduction;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.tallemex.data.Settings;
import org.tallemex.util.App;

public class ABResult extends AsyncTask<Void, Void, Void>
{
    private static final String AB_URL = "http://appdata.routing-app.example/rec_settings.php";
    private String trackingPreselected, trackingSelected;
    private boolean trackingInfoViewed;

    public ABResult(Settings settings)
    {
        this.trackingPreselected = settings.getTrackingPreselected();
        this.trackingSelected = settings.getTrackingSetting();
        this.trackingInfoViewed = settings.getTrackingInfoViewed();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            // Query values come from toText. A tracking value other than off, pseudonymous or
            // personalized becomes null and is joined in as the text "null".
            URL url = new URL(App.serverUrl(AB_URL) + "?preselected=" + this.toText(this.trackingPreselected) + "&selected=" + this.toText(this.trackingSelected) + "&infoViewed=" + this.toText(this.trackingInfoViewed));
            URLConnection con = url.openConnection();

            // Opening and closing the input stream is what sends the request; failures are only
            // logged, and the task returns null either way.
            InputStream is = con.getInputStream();
            is.close();
        }
        catch (IOException e)
        {
            App.log("ABResult could not be sent: " + e.getMessage());
        }

        return null;
    }

    protected String toText(String val)
    {
        return "off".equals(val) ? "off" : "pseudonymous".equals(val) ? "pseudy" : "personalized".equals(val) ? "on" : null;
    }

    protected String toText(boolean val)
    {
        return val ? "yes" : "no";
    }
}
