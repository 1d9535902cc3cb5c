/*
 * Runs one account call against API off the UI thread and reports an Integer result through
 * CredentialServerTaskInterface. execute takes a String array of at least four credentials and a
 * CreditsDetails value; doInBackground sends verify the username and password, register the
 * username, password, email and city, and reset only the first entry. Results are 0 on success, 1
 * for an authentication error on verify, the server's code when it lies from 300 to 399 for
 * register and reset, and -1 otherwise, including bad parameters.
 */
package org.tallemex.util;

import android.os.AsyncTask;

import org.tallemex.data.API;
import org.tallemex.kraken.settings.AuthenticationSettings;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task handles server interaction for registration. It should be given an API interface
 */

public class CredentialServerTask extends AsyncTask<Object, Void, Integer> {

    public enum CreditsDetails {
        VERIFY,
        PW_RESET,
        REGISTER
    }

    public static final int DEFAULT_API_ERROR = 999;
    public static final int API_RESULT_CODES[] = { 0,
            1,
            301,
            302,
            303,
            310,
            311,
            320,
            321,
            DEFAULT_API_ERROR
    };

    private CredentialServerTaskInterface mServerTaskInterface;
    private API mApi;

    /**
     * @param api
     *            API class used in these credential server tasks.
     * @param serverTaskInterface
     *            The interface to call back before and after the server call. **/
    public CredentialServerTask(API api,
            CredentialServerTaskInterface serverTaskInterface) {
        mServerTaskInterface = serverTaskInterface;
        mApi = api;
    }

    /**
     * 
     * @param aParams
     *            Arg 0 - String array of at least four credentials, Arg 1 - CreditsDetails OP enum
     */
    protected Integer doInBackground(Object... aParams) {
        // Stays -1 when the parameters fail the check.
        Integer result = -1;

        // Check to make sure required params supplied
        if (paramsFail(aParams)) {
            App.log("ServerTask parameter error; check params");
        } else {
            String credentials[] = (String[]) aParams[0];
            CreditsDetails op = (CreditsDetails) aParams[1];

            switch (op) {
            case VERIFY:
                result = performVerification(credentials[0],credentials[1]);
                break;
            case REGISTER:
                result = performRegistration(credentials[0], credentials[1],credentials[2],credentials[3]);
                break;
            case PW_RESET:
                result = performPasswordReset(credentials[0]);
                break;
            }
        }

        return result;
    }

    private Integer performVerification(final String username, final String password) {
        final JSONObject data = new JSONObject();
        String path = "user.verify";

        // The credentials travel in the AuthenticationSettings object rather than the request
        // body, which stays empty.
        JSONObject apiResult = mApi.callNoError(path, data, new AuthenticationSettings() {
            public String getUsername() {
                return username;
            }

            public String getPassword() {
                return password;
            }
        });

        if (API.isSuccess(apiResult)) {
            return 0;
        } else if (API.isAuthenticationError(apiResult)) {
            return 1;
        } else {
            return -1;
        }
    }

    private Integer performRegistration(String username, String password, String email, String city) {
        JSONObject params = new JSONObject();

        try {
            params.put("username", username);
            params.put("password", password);
            params.put("email", email);
            // City is optional: null or empty leaves the key out of the request.
            if (city != null && city.length() != 0) {
                params.put("city", city);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }

        String path = "user.register";
        // Called with null settings, as is the reset request below.
        JSONObject response = mApi.callNoError(path, params, null);

        if (API.isSuccess(response)) {
            return 0;
        } else {
            int errorCode = API.getErrorCode(response);
            // Only codes from 300 to 399 reach the caller, e.g. 310 is returned as is while 404 or
            // 500 become -1.
            if (errorCode >= 300 && errorCode < 400) {
                return errorCode;
            } else {
                return -1;
            }
        }
    }

    private Integer performPasswordReset(String usernameOrEmail) {
        JSONObject params = new JSONObject();

        try {
            // The value goes under the key username whether it is a name or an email address.
            params.put("username", usernameOrEmail);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }

        String path = "user.reset";
        JSONObject response = mApi.callNoError(path, params, null);

        if (API.isSuccess(response)) {
            return 0;
        } else {
            int errorCode = API.getErrorCode(response);
            if (errorCode >= 300 && errorCode < 400) {
                return errorCode;
            } else {
                return -1;
            }
        }
    }

    private boolean paramsFail(Object[] params) {
        // Requires exactly two arguments, the first a String array of length 4 or more and the
        // second a CreditsDetails, so indexing credentials[0] to credentials[3] in doInBackground
        // stays in bounds.
        return params.length != 2 ||
        !(params[0] instanceof String[]) ||
        !(params[1] instanceof CreditsDetails) ||
        ((String[])params[0]).length < 4;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread, as do onCancelled and onPostExecute, so the callbacks may touch
        // views.
        mServerTaskInterface.onPreExecute();
    }

    /**
     * Called with the background result in place of onPostExecute when the task was cancelled.
     */
    protected void onCancelled(Integer result) {
        mServerTaskInterface.onCancelled(result);
    }

    @Override
    protected void onPostExecute(Integer result) {
        mServerTaskInterface.onPostExecute(result);
    }
}
