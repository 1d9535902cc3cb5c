/*
 * Sends JSON-RPC 2.0 requests as HTTP POST bodies to one configured URL and parses each reply into
 * a JSONObject. call builds the envelope and lets subclasses add parameters through
 * addCustomParameters. It then applies optional HTTP Basic credentials and a custom SSL socket
 * factory, and reads the whole response through DoneHandlerInputStream. callNoError turns
 * IOExceptions into a null result, and callAsyncNoError runs that on an AsyncTask, handing the
 * result to a ResponseListener. The static helpers classify replies; HTTP 401 failures come back
 * as the shared AUTHENTICATION_ERROR_RESPONSE object.
 */
package org.tallemex.kraken;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.tallemex.kraken.settings.AuthenticationSettings;
import org.tallemex.util.Base64;
import org.tallemex.util.KrakenFlags;
import org.json.JSONException;
import org.json.JSONObject;

public class API {

    private static final String TAG = API.class.getName();

    /**
     * call returns this same instance on HTTP 401, and isAuthenticationError checks a response
     * against it with equals.
     */
    public static final JSONObject AUTHENTICATION_ERROR_RESPONSE = new JSONObject();

    static {
        // Builds {"error":{"code":401,"message":"Authentication error"}}, the same shape that
        // isSuccess and getErrorCode read from server replies.
        try {
            JSONObject errorObject = new JSONObject();
            errorObject.put("code", HttpURLConnection.HTTP_UNAUTHORIZED);
            errorObject.put("message", "Authentication error");

            AUTHENTICATION_ERROR_RESPONSE.put("error", errorObject);
        }
        catch (JSONException e) {
            // Do nothing
        }
    }

    protected String apiURL;
    /**
     * When null, HTTPS connections keep their default socket factory.
     */
    protected SSLContext sslContext;

    public API(String apiURL, SSLContext sslContext) {
        this.apiURL = apiURL;
        this.sslContext = sslContext;
    }

    public API(String apiURL) {
        this(apiURL, null);
    }

    /**
     * Returns the parsed reply, the 401 sentinel, or null after a JSON or URL error; any other
     * IOException is rethrown to the caller.
     */
    public JSONObject call(String method, JSONObject params, AuthenticationSettings authenticationSettings) throws IOException {

        HttpURLConnection con = null;
        try {
            JSONObject request = new JSONObject();

            request.put("jsonrpc", "2.0");
            request.put("method", method);
            // Random id from 0 to 65536 inclusive, sent as a string; for example 0.5 gives
            // "32768". The reply's id is never compared with it.
            String requestId = Long.toString(Math.round(Math.random() * (1 << 16)));
            request.put("id", requestId);

            // Subclass hook that changes params before they are attached, so anything it adds is
            // part of the sent body.
            addCustomParameters(method, params);
            request.put("params", params);

            con = (HttpURLConnection)(new URL(apiURL)).openConnection();

            // Only HTTPS connections get the custom factory; plain HTTP ignores sslContext.
            if (con instanceof HttpsURLConnection && sslContext != null) {
                SSLSocketFactory sf = sslContext.getSocketFactory();
                ((HttpsURLConnection)con).setSSLSocketFactory(sf);
            }

            con.setDoOutput(true);

            con.setRequestMethod("POST");

            con.setRequestProperty("Content-type", "application/json");

            String username = null;
            if (authenticationSettings != null) {
                username = authenticationSettings.getUsername();
            }

            String password = null;
            if (authenticationSettings != null) {
                password = authenticationSettings.getPassword();
            }

            boolean userAuthentication = false;
            // Credentials are sent only when both are present, the username is non-empty and it
            // has no colon, because Basic auth splits user from password at the first colon. For
            // example, "bob" and "pw" send Base64 of "bob:pw".
            if (username != null && password != null && !username.contains(":") && username.length() != 0) {
                userAuthentication = true;
                con.setRequestProperty("Authorization", "Basic " + Base64.encode((username + ":" + password).getBytes()));
            }

            if (KrakenFlags.DEBUG) {
                Log.d(TAG, "Request " + (userAuthentication ? "(authenticated)" : "") + ": " + request.toString(2));
            }

            String requestString = request.toString();
            PrintWriter pw = new PrintWriter(con.getOutputStream());

            pw.write(requestString);

            // Closing the writer flushes the body before the response is requested.
            pw.close();
            if (KrakenFlags.DEBUG) {
                Log.d(TAG, "Request string length: " + requestString.length());
            }

            StringBuffer result = new StringBuffer();
            // The reader appends "\n" after every line, so the text always ends in a newline,
            // which the JSON parser ignores.
            BufferedReader br = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(con.getInputStream())));
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line).append("\n");
            }
            br.close();

            JSONObject ret = new JSONObject(result.toString());

            if (KrakenFlags.DEBUG) {
                Log.d(TAG, "Response " + (userAuthentication ? "(authenticated)" : "") + ": " + ret.toString(2));
            }

            return ret;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (MalformedURLException e) {
            // invalid API URL, no response
        } catch(IOException e) {
            // An error status usually makes reading fail with IOException, so the status code is
            // checked here to tell a 401 apart. If getResponseCode also fails, status stays -1 and
            // the original exception is rethrown.
            if (con != null) {
                int status = -1;
                try {
                    status = con.getResponseCode();
                }
                catch (IOException ex) {

                }

                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return AUTHENTICATION_ERROR_RESPONSE;
                }
            }

            throw e;
        }
        finally {
            // Also releases the socket and error stream when the status or body read failed.
            if (con != null) {
                con.disconnect();
            }
        }

        // Reached only after a JSONException or a MalformedURLException.
        return null;
    }

    /**
     * Yields null for IOExceptions as well as for call's own null cases.
     */
    public JSONObject callNoError(String method, JSONObject params, AuthenticationSettings authenticationSettings) {
        JSONObject result = null;
        try {
            result = call(method, params, authenticationSettings);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void callAsyncNoError(String method, JSONObject params, AuthenticationSettings authenticationSettings, ResponseListener listener) {
        new AsyncAPICall(listener).execute(method, params, authenticationSettings);
    }

    protected void addCustomParameters(String method, JSONObject params) throws JSONException {

    }

    /**
     * Success needs a "result" key and no "error" key; null and the 401 sentinel both count as
     * failure.
     */
    public static boolean isSuccess(JSONObject response) {
        if (response != null && response.has("result") && !response.has("error")) {
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isAuthenticationError(JSONObject response) {
        return response != null && AUTHENTICATION_ERROR_RESPONSE.equals(response);
    }

    /**
     * Returns 0 when the response is null, has no "error" object, or that object has no numeric
     * code; the sentinel gives 401.
     */
    public static int getErrorCode(JSONObject response) {
        int errorCode = 0;
        try {
            if (response != null && response.optJSONObject("error") != null) {
                errorCode = response.getJSONObject("error").optInt("code", errorCode);
            }
        }
        catch (JSONException e) {

        }

        return errorCode;
    }

    /**
     * doInBackground casts its arguments by position: method name, params JSONObject, then
     * AuthenticationSettings, the order callAsyncNoError passes them.
     */
    protected class AsyncAPICall extends AsyncTask<Object, Void, JSONObject> {

        protected ResponseListener listener;

        public AsyncAPICall(ResponseListener listener) {
            this.listener = listener;
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            String methodName = (String) params[0];
            JSONObject conParams = (JSONObject) params[1];
            AuthenticationSettings authSettings = (AuthenticationSettings) params[2];

            return callNoError(methodName, conParams, authSettings);

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (listener != null) {
                listener.responseReceived(result);
            }
        }
    }

    /**
     * Once the wrapped stream reports end of data, later reads return -1 without touching it. Only
     * the three-argument read is overridden.
     */
    final class DoneHandlerInputStream extends FilterInputStream {
        private boolean done;

        public DoneHandlerInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            if (done) {
                // end of stream was already reached, do not read from the underlying stream again
                return -1;
            }

            int result = super.read(buffer, byteOffset, byteCount);
            if (result != -1) {
                return result;
            }

            done = true;

            return -1;
        }
    }

    /**
     * Gets the reply object, or null when the call failed.
     */
    public interface ResponseListener {
        void responseReceived(JSONObject response);
    }


}
