/*
 * Sends requests to a JSON web API over HttpURLConnection and turns every outcome into a JSONArray
 * whose first object carries a response_code. Each ApiMethod picks the HTTP verb, and through its
 * enum prefix and a per-method suffix, the URL path. POST and PUT send the parameters as a JSON
 * body, while other verbs put them in the query string. callAPI blocks; callAPIAsync wraps it in
 * an AsyncTask kept in a map by integer id, so the caller can later cancel it or drop its
 * listener. An IOException yields a fixed 502 object instead of an exception.
 */
package org.tallemex.kraken;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(8)
public class RailsAPI {

	public static final String TAG = RailsAPI.class.getName();

	/**
	 * Codes 200 and 201 count as success in callAPI and isValidResponse. Code 502 is used here to
	 * mark a local IOException.
	 */
	public static final int STATUS_CODE_SUCCESS = 200;
	public static final int STATUS_CODE_CREATED = 201;
	public static final int STATUS_CODE_PUSH_SUCCESS = 204;
	public static final int STATUS_CODE_IMAGE_FOUND = 302;
	public static final int STATUS_CODE_INVALID_REQUEST = 422;
	public static final int STATUS_CODE_WRONG_CREDENTIALS = 404;
	public static final int STATUS_CODE_PASSWORD_INCORRECT = 403;
	public static final int STATUS_CODE_ALREADY_EXISTING = 409;
	public static final int STATUS_CODE_IO_EXCEPTION = 502;

	public static final String JSON_IMAGE_KEY = "image";
	public static final String JSON_IMAGE_LINK_KEY = "Location";

	public static final String PARAMS_ID_KEY = "id";

	/**
	 * Shared result for every IOException in callAPI; the same instance is returned each time.
	 */
	private static final JSONObject IO_EXEPCTION_RESPONS_OBJECT = new JSONObject();

	static {
		try {
			IO_EXEPCTION_RESPONS_OBJECT.put("response_code", STATUS_CODE_IO_EXCEPTION);
			IO_EXEPCTION_RESPONS_OBJECT.put("error_msg", "IO Exception");
		} catch(JSONException ignored) {}
	}

	@SuppressWarnings("serial")
	public static enum ApiMethod {
		USERS_GET_USER,
		USERS_EDIT_USER,
		USERS_CREATE_USER,
		USERS_GET_USER_RIDE_STATS,
		TRACKS_GET_TRACK,
		TRACKS_GET_USER_TRACKS,
		TRACKS_GET_DEVICE_TRACKS,
		TRACKS_GET_SIMPLE_TRACK_STATS,
		TRACKS_GET_TRACK_POINTS,
		TRACKS_GET_MATCHING_TRACK_POINTS,
		TRACKS_ADD_TRACK,
		TRACKS_REMOVE_TRACK,
		PASSWORDS_RESET_PASSWORD,
		DEVICES_GET_DEVICE_BY_UUID,
		DEVICES_UPDATE_DEVICE,
		DEVICES_CREATE_DEVICE,
		SESSIONS_USER_LOGIN,
		SESSIONS_GET_USER_BY_SESSION_TOKEN,
		HEATMAPS_GET_USER_HEATMAP,
		HEATMAPS_GET_DEVICE_HEATMAP,
		HEATMAPS_GET_CITY_HEATMAP,
		GENERIC_REQUEST, WEATHER_REQUEST,
		PUSH_REGISTER_DEVICE,
		PUSH_SEND_MSG,
	};

	protected String apiURL;
	protected SSLContext sslContext;

	public interface APIResponseListener {
		public void responseReceived(JSONArray response);
		public void requestCanceled();
	}

	/**
	 * Running async requests by id. Each task removes its own entry when it completes or is
	 * cancelled.
	 */
	private HashMap<Integer, APIAsync> apiAsyncRequests = new HashMap<Integer, APIAsync>();
	/**
	 * Ids run from 0 to Integer.MAX_VALUE - 2 and then start again at 0.
	 */
	private int asyncRequestId;

	public RailsAPI(String APIUrl, SSLContext sslContext) {
		apiURL = APIUrl;
		this.sslContext = sslContext;
	}

	public int callAPIAsync(ApiMethod method, Map<String,?> requestParams, String apiKey, APIResponseListener listener) {
		// The map is copied because building the URL removes "id" from it, which leaves the
		// caller's map untouched.
		Map<String, ?> requestParamsClone = new HashMap<String, Object>(requestParams);

		int currentId = asyncRequestId;
		APIAsync asyncAPICall = new APIAsync(listener);
		apiAsyncRequests.put(asyncRequestId, asyncAPICall);
		asyncAPICall.execute(method, requestParamsClone, apiKey);
		asyncRequestId++;
		if(asyncRequestId == Integer.MAX_VALUE - 1) {
			asyncRequestId = 0;
		}
		// The id is returned before the request finishes. Pass it to cancleAPIAsyncCall or
		// removeAPIResponseListener.
		return currentId;
	}

	/**
	 * Returns true if at least one task accepted cancellation; unknown or finished ids are
	 * skipped. A cancelled task calls requestCanceled on its listener instead of responseReceived.
	 */
	public boolean cancleAPIAsyncCall(int... asyncRequestIds) {
		boolean canceled = false;
		for(int id : asyncRequestIds){
			APIAsync async = apiAsyncRequests.get(id);
			if(async != null) {
				canceled |= async.cancel(true);
			}
		}
		return canceled;
	}

	/**
	 * The task keeps running but delivers no callback. It still leaves the map when done.
	 */
	public void removeAPIResponseListener(int... asyncRequestIds) {
		for(int id : asyncRequestIds) {
			if(apiAsyncRequests.get(id) != null) {
				apiAsyncRequests.get(id).removeListener();
			}
		}
	}

	public int getResponseStatusCode(JSONObject responseObject) {
		// Returns -1 when the object has no response_code.
		return responseObject.optInt("response_code", -1);
	}

	/**
	 * Returns null if the index is out of range or the entry is not an object.
	 */
	public JSONObject getJSONObjectFromArray(JSONArray array, int index) {
		JSONObject jsonObject = null;
		try {
			jsonObject = array.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	// true if response has the expected object and status code is OK
	public boolean isValidResponse(JSONArray response, String expectedObjectKey) {
		boolean result = false;
		JSONObject object = getJSONObjectFromArray(response, 0);

		if(object != null) {
			// Only the first object is checked. For example, a 201 response that contains the key
			// passes, and a 200 response without the key fails.
			boolean hasValidStatusCode = getResponseStatusCode(object) == STATUS_CODE_SUCCESS || getResponseStatusCode(object) == STATUS_CODE_CREATED;
			result = object.has(expectedObjectKey) && hasValidStatusCode;
		}
		return result;
	}

	public JSONArray callAPI(ApiMethod method, Map<String,?> requestParams, String apiKey) {
		HttpURLConnection connection;

		// POST and PUT send the parameters as a JSON body; GET and DELETE put them in the query
		// string.
		boolean useOutputStream = getRequestMethod(method).equals("POST") || getRequestMethod(method).equals("PUT");
		// This runs before the body is built. It removes "id" from requestParams, so the id goes
		// into the path and never into the body.
		String urlPostFix = getURLPostFix(method, requestParams, apiKey, useOutputStream);
		try {
			// apiURL is joined to the path without a separator, so it must end with "/" for a
			// result such as "users/3.json" to form a proper path.
			URL url = new URL(apiURL + urlPostFix);

			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(10000 /* milliseconds */);
			connection.setConnectTimeout(15000 /* milliseconds */);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(useOutputStream);
			connection.setRequestMethod(getRequestMethod(method));

			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Content-Type","application/json");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Accept-Encoding", "");

			// A supplied SSLContext replaces the default socket factory, for HTTPS URLs only.
			if(connection instanceof HttpsURLConnection && sslContext != null) {
				SSLSocketFactory sf = sslContext.getSocketFactory();
				((HttpsURLConnection) connection).setSSLSocketFactory(sf);
			}

			if(useOutputStream) {
				DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
				// The body is the parameter map as a JSON object, with nested maps becoming nested
				// objects, encoded as UTF-8.
				dataOutputStream.write(getJSONFromMap(requestParams).toString().getBytes("UTF8"));
				dataOutputStream.flush();
				dataOutputStream.close();
			}
			int responseCode = connection.getResponseCode();

			// Any code outside 200 to 201 counts as an error, including 204 and 302.
			boolean hasErrorResponse = responseCode < STATUS_CODE_SUCCESS || responseCode > STATUS_CODE_CREATED;
			boolean resultHasImage = !TextUtils.isEmpty(connection.getHeaderField("content-type"))
					&& connection.getHeaderField("content-type").contains("image");
			boolean hasImageLink = connection.getHeaderField(JSON_IMAGE_LINK_KEY) != null
					&& responseCode == STATUS_CODE_IMAGE_FOUND;


			// Any code other than 200 or 201, except a 302 with a "Location" header, takes the
			// error-stream branch first. Image content is checked next, then that 302, and plain
			// JSON last.
			return hasErrorResponse && !hasImageLink ? getJSONArrayFromString(getErrorResponseString(connection), responseCode)
					: resultHasImage ? getJSONArrayFromImageData(getImageData(connection), responseCode)
					: hasImageLink ? getJSONArrayFromHeader(JSON_IMAGE_LINK_KEY, connection, responseCode)
					: getJSONArrayFromString(getResponseMsgAsString(connection, false), responseCode);
		}
		catch (IOException ignored){}
		// Reached only after an IOException, such as an unreachable host, a timeout or a malformed
		// URL.
		return new JSONArray().put(IO_EXEPCTION_RESPONS_OBJECT);
	}

	/**
	 * Minimal result used when the body is empty or is not JSON.
	 */
	private JSONObject getSimpleResponsObject(int responseCode) {
		JSONObject response = new JSONObject();
		try {
			response.put("response_code", responseCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	private String getErrorResponseString(HttpURLConnection connection) throws IOException {
		String msg = getResponseMsgAsString(connection, true);
		Log.e("Error connecting to API! Response msg:", String.valueOf(msg));
		return msg;
	}

	/**
	 * Nested Map values become nested JSON objects recursively. A JSONException ends the loop and
	 * returns the keys put so far.
	 */
	private JSONObject getJSONFromMap(Map<String, ?> params) {
		JSONObject request = new JSONObject();
		try {
			for(String key : params.keySet()) {
				if(params.get(key) instanceof Map) {
					request.put(key, getJSONFromMap((Map)params.get(key)));
				} else {
					request.put(key, params.get(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * A body starting with "[" is parsed as an array, and the code is added to its first object;
	 * any other body must be one object. An empty or null body, invalid JSON or an empty array
	 * falls back to an object that holds only response_code.
	 */
	private JSONArray getJSONArrayFromString(String string, int responseCode) {
		JSONArray array;
		if(!TextUtils.isEmpty(string)) {
			try {
				if (string.startsWith("[")) {
					array = new JSONArray(string);
					array.getJSONObject(0).put("response_code", responseCode);
					return array;
				}
				array = new JSONArray();
				JSONObject resultJSON = new JSONObject(string);
				resultJSON.put("response_code", responseCode);
				array.put(resultJSON);
				return array;
			}
			catch (JSONException ignored) {}
		}
		array = new JSONArray().put(getSimpleResponsObject(responseCode));
		return array;
	}

	private JSONArray getJSONArrayFromImageData(byte[] data, int responseCode) {
		JSONArray result = new JSONArray();
		JSONObject imageJSON = new JSONObject();
		try {
			imageJSON.put("response_code", responseCode);
			imageJSON.put(JSON_IMAGE_KEY, data);
		} catch (JSONException e) {
			// On failure the result holds only the code, without the image.
			return result.put(getSimpleResponsObject(responseCode));
		}
		result.put(imageJSON);
		return result;
	}

	/**
	 * Copies one header into the result. For example, a 302 gives
	 * {"response_code":302,"Location":<header value>}. On a JSONException the array is returned
	 * empty.
	 */
	private JSONArray getJSONArrayFromHeader(String fieldName, HttpURLConnection connection, int responseCode) {
		JSONArray result = new JSONArray();
		JSONObject imageLinkJSON = new JSONObject();
		try {
			imageLinkJSON.put("response_code", responseCode);
			imageLinkJSON.put(fieldName,
					connection.getHeaderField(fieldName));
		} catch (JSONException e) {
			return result;
		}
		result.put(imageLinkJSON);
		return result;
	}

	/**
	 * Reads the stream line by line and rejoins the lines with "\n", so the text ends with a
	 * newline. Returns null when the connection provides no stream.
	 */
	private String getResponseMsgAsString(HttpURLConnection connection, boolean isErrorStream) throws IOException {
		StringBuffer result = new StringBuffer();
		InputStream in;
		if(isErrorStream) {
			in = connection.getErrorStream();
		} else {
			in = connection.getInputStream();
		}
		if(in != null) {
			BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
			String line;
			try {
				while ((line = r.readLine()) != null) {
					result.append(line);
					result.append("\n");
				}
			} finally {
				r.close();
			}
			return result.toString();
		}
		return null;
	}

	@TargetApi(8)
	private byte[] getImageData(HttpURLConnection connection) throws IOException {
		Log.d(TAG, "starting image download");
		InputStream in = connection.getInputStream();
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int bytesRead;
		while ((bytesRead = in.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
		byte[] bytes = output.toByteArray();
		output.close();
		in.close();

		return bytes;
	}

	private String getURLPostFix(ApiMethod method, Map<String, ?> requestParams, String apiKey, boolean hasRawData) {
		// Called first, so the "id" entry is out of requestParams before the query string is
		// encoded.
		String id = getID(requestParams);
		// The base path is the lower-cased enum prefix before the first underscore, so
		// USERS_EDIT_USER gives "users" in any locale. Generic and weather requests use apiURL
		// without a prefix.
		String basePath = method == ApiMethod.GENERIC_REQUEST || method == ApiMethod.WEATHER_REQUEST ?
					"" : method.toString().split("_")[0].toLowerCase(Locale.ROOT);
		// Every method except GENERIC_REQUEST gets ".json", including WEATHER_REQUEST.
		String jsonMethod = method == ApiMethod.GENERIC_REQUEST ? "" : ".json";
		String additionalPath = "";

		// Methods with a suffix place the id inside it; the rest append the id directly. For
		// example, TRACKS_GET_TRACK_POINTS with id 7 gives "tracks/7/points.json",
		// HEATMAPS_GET_USER_HEATMAP with id 5 gives "heatmaps/user/5.json", and USERS_GET_USER
		// with id 3 gives "users/3.json".
		switch (method) {
			case USERS_GET_USER_RIDE_STATS:
				additionalPath = id + "/stats";
				break;
			case HEATMAPS_GET_USER_HEATMAP:
				additionalPath = "/user" + id;
				break;
			case HEATMAPS_GET_DEVICE_HEATMAP:
				additionalPath = "/device" + id;
				break;
			case HEATMAPS_GET_CITY_HEATMAP:
				additionalPath = "/city" + id;
				break;
			case TRACKS_GET_SIMPLE_TRACK_STATS:
				additionalPath = "/user" + id;
				break;
			case TRACKS_GET_TRACK_POINTS:
				additionalPath = id + "/points";
				break;
			case TRACKS_GET_MATCHING_TRACK_POINTS:
				additionalPath = id + "/points_matching";
				break;
			case TRACKS_GET_USER_TRACKS:
				additionalPath = "/user" + id;
				break;
			case TRACKS_GET_DEVICE_TRACKS:
				additionalPath = "/device" + id;
				break;
			case PUSH_REGISTER_DEVICE:
				additionalPath = "/register/device" + id;
				break;
			case PUSH_SEND_MSG:
				additionalPath = "/send/device" + id;
				break;
		}

		// For POST and PUT the parameters travel in the body, so only api_key goes into the query.
		String encodedParams = getEncodedParams(hasRawData ? null : requestParams, apiKey);

		return basePath + (!TextUtils.isEmpty(additionalPath) ? "" : id) + additionalPath
				+ jsonMethod + encodedParams;
	}

	/**
	 * api_key comes first, then each parameter converted with String.valueOf, so a null value
	 * becomes "null". For example, key "abc" with {page=2} gives "?api_key=abc&page=2". When there
	 * is nothing to encode, the result is "".
	 */
	private String getEncodedParams(Map<String, ?> requestParams, String apiKey) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (!TextUtils.isEmpty(apiKey)) {
			params.add(new BasicNameValuePair("api_key", apiKey));
		}
		if (requestParams != null) {
			for (String key : requestParams.keySet()) {
				params.add(new BasicNameValuePair(key, String.valueOf(requestParams.get(key))));
			}
		}
		String encoded = URLEncodedUtils.format(params, "UTF-8");
		return TextUtils.isEmpty(encoded) ? "" : "?" + encoded;
	}

	private String getRequestMethod(ApiMethod method) {
		// Methods not listed below default to GET.
		String httpMethod = "GET";
		switch (method) {
			case PUSH_REGISTER_DEVICE:
			case PUSH_SEND_MSG:
			case USERS_CREATE_USER:
			case DEVICES_CREATE_DEVICE:
			case SESSIONS_USER_LOGIN:
			case TRACKS_ADD_TRACK:
				httpMethod = "POST";
				break;
			case USERS_EDIT_USER:
			case DEVICES_UPDATE_DEVICE:
				httpMethod = "PUT";
				break;
			case TRACKS_REMOVE_TRACK:
				httpMethod = "DELETE";
				break;
		}
		return httpMethod;
	}

	/**
	 * Removes "id" from the given map and returns it as "/<id>", or "" when it is absent. For
	 * example, {id=42} yields "/42".
	 */
	private String getID(Map<String, ?> params) {
		String id = "";
		if (params.containsKey("id")) {
			id = "/" + params.get("id");
			params.remove("id");
		}
		return id;
	}

	private class APIAsync extends AsyncTask<Object, Void, JSONArray> {

		private APIResponseListener listener;

		public APIAsync(APIResponseListener listener) {
			this.listener = listener;
		}

		public void removeListener() {
			this.listener = null;
		}

		@Override
		protected JSONArray doInBackground(Object... params) {
			// The parameters are the method, the parameter map and the API key, in the order
			// callAPIAsync passes them.
			return callAPI((ApiMethod)params[0], (Map<String, ?>)params[1], (String)params[2]);
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// A listener cleared through removeAPIResponseListener gets no callback.
			if(listener != null) {
				listener.responseReceived(result);
			}
			// Removes this task's entry from the id map by value.
			apiAsyncRequests.values().remove(this);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled(JSONArray result) {
			if(listener != null) {
				listener.requestCanceled();
			}
			apiAsyncRequests.values().remove(this);
		}
	}

	// keeps returning -1 once the wrapped stream has reached its end
	final class DoneHandlerInputStream extends FilterInputStream {

		/**
		 * Set at the first -1, so later reads skip the wrapped stream.
		 */
		private boolean done;

		public DoneHandlerInputStream(InputStream stream) {
			super(stream);
		}

		@Override
		public int read(byte[] bytes, int offset, int count) throws IOException {
			if (!done) {
				int read = in.read(bytes, offset, count);
				if (read != -1) {
					return read;
				}
				done = true;
			}
			return -1;
		}
	}
}
