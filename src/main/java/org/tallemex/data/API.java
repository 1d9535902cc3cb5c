package org.tallemex.data;

import java.util.Locale;

import org.tallemex.BCGApp;
import org.tallemex.util.App;
import org.tallemex.util.AssetBackedSSLContext;
import org.json.JSONException;
import org.json.JSONObject;

public class API extends org.tallemex.kraken.API {

	public static final String API_URL_JSONRPC = "https://api.cycling-app.example/api/103/jsonrpc/";
	public static final String BETA_API_URL_JSONRPC = "http://api-beta.cycling-app.example/api/103/jsonrpc/";


	public API() {
		// The endpoint depends on App.DEBUGAPI at construction time, and TLS uses the keystore
		// bundled as an app asset.
		super(App.serverUrl(App.DEBUGAPI ? BETA_API_URL_JSONRPC : API_URL_JSONRPC), AssetBackedSSLContext.fromAsset(BCGApp.getInstance(), API_KEYSTORE_ASSET_NAME, API_KEYSTORE_PASSWORD));
	}

	/**
	 * Re-reads App.DEBUGAPI so a flag change after construction takes effect; keep this choice
	 * identical to the constructor's.
	 */
	public void updateApiUrl () {
		this.apiURL = App.serverUrl(App.DEBUGAPI ? BETA_API_URL_JSONRPC : API_URL_JSONRPC);
	}

	public static String API_KEYSTORE_ASSET_NAME = "api.bks";
	public static String API_KEYSTORE_PASSWORD = "api.bks";



	/**
	 * Make a remote method call against this API with the given method name and parameters,
	 * using the application settings.
	 *
	 * @param method Name of the remote method to invoke.
	 * @param params Parameters of the remote method to invoke.
	 * @return the result of the call
	 */
	public JSONObject call(final String method, final JSONObject params) {
		return super.callNoError(method, params, BCGApp.getSettings());
	}

	@Override
	protected void addCustomParameters (String method, JSONObject params) throws JSONException {
		// A caller-supplied uuid is never replaced; track uploads get a separate installation id
		// from all other methods.
		if (!params.has("uuid")) {
			if ("track.send".equals(method))
				params.put("uuid", BCGApp.getInstallationIdForTrackUpload());
			else
				params.put("uuid", BCGApp.getInstallationId());
		}
		// Added only when the caller has not set "phone"; "lang" is left out when no locale is
		// configured.
		if (!params.has("phone")) {
			JSONObject phone = new JSONObject();
			phone.put("app", BCGApp.getInstance().getVersionCode());
			phone.put("brand", android.os.Build.MANUFACTURER);
			phone.put("model", android.os.Build.MODEL);
			phone.put("os", "Android " + android.os.Build.VERSION.RELEASE);
			Locale locale = BCGApp.getInstance().getResources().getConfiguration().locale;
			if (locale != null) {
				phone.put("lang", locale.getLanguage());
			}
			params.put("phone", phone);
		}
	}
}
