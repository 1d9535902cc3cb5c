/*
 * Calls a remote track service through RailsAPI, picking the beta or production base URL by
 * App.DEBUGAPI and passing it through App.serverUrl.
 */
package org.tallemex.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.tallemex.kraken.RailsAPI;
import org.json.JSONArray;

public class TrackManager extends RailsAPI {
    private final Context context;

    public static final String API_URL = "https://api.cycling-service.example/api/v1/";
    public static final String BETA_API_URL = "http://api-beta.cycling-service.example/api/v1/";

    public TrackManager(Context context) {
        super(App.serverUrl(App.DEBUGAPI ? BETA_API_URL : API_URL), null);
        this.context = context;
    }

    /**
     * Repeats the constructor's URL choice, so later calls follow a changed App.DEBUGAPI.
     */
    public void updateApiUrl() {
        apiURL = App.serverUrl(App.DEBUGAPI ? BETA_API_URL : API_URL);
    }

    public JSONArray getSyncedTracksForDevice(String device) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", device);
        // The device identifier travels as the "id" parameter.
        return callAPI(ApiMethod.TRACKS_GET_DEVICE_TRACKS, params, null);
    }
}
