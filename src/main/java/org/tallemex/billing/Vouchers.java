/*
 * Checks and redeems city vouchers and remembers redeemed ones in the "vouchers" SharedPreferences
 * file, keyed by city code with the voucher as the value. isVoucherValid first runs a local
 * checksum over the voucher's letters and calls voucher.verify on the server only when it passes;
 * cashInVoucher calls voucher.cash and stores the voucher only on success. Server responses are
 * mapped to VoucherValidity by fromResponse, and VoucherDescription adds the banner returned for a
 * valid voucher. isCityUnlocked and getVoucherForCity read the stored entries.
 */
package org.tallemex.billing;

import android.content.Context;
import android.content.SharedPreferences;

import org.tallemex.BCGApp;
import org.tallemex.data.API;
import org.tallemex.data.model.City;
import org.json.JSONException;
import org.json.JSONObject;

public class Vouchers {
    private SharedPreferences voucherPrefs;


    public static enum VoucherValidity {
        VALID_VOUCHER,          // the voucher is good to be used
        INTERNAL_ERROR,         // the API returned an error which is not more specific
        INVALID_VOUCHER,        // voucher does not exist
        VOUCHER_ALREADY_USED,   // voucher exists, but was already marked as used
        VOUCHER_NOT_FOR_CITY,   // voucher exists, not marked as used, but is valid for a city other than the one we want
        VOUCHER_TOO_SHORT,      // voucher is too short to be a voucher
        AUTHENTICATION_ERROR;   // the API reported an authentication error

        /**
         * Tests in order: success, then authentication error, then a null response as
         * INTERNAL_ERROR, then error.code 201, 202 or 203. A missing error, any other code, or an
         * error that cannot be parsed gives INTERNAL_ERROR.
         */
        public static VoucherValidity fromResponse(JSONObject response) {
            VoucherValidity ret;

            if (API.isSuccess(response))
                ret = VALID_VOUCHER;
            else if (API.isAuthenticationError(response))
                ret = AUTHENTICATION_ERROR;
            else if (response == null)
                ret = INTERNAL_ERROR;
            else {
                try {
                    if (response.isNull("error"))
                        ret = INTERNAL_ERROR;
                    else {
                        JSONObject err = response.getJSONObject("error");
                        int code = err.getInt("code");
                        switch (code) {
                            case 201:
                                ret = INVALID_VOUCHER;
                                break;
                            case 202:
                                ret = VOUCHER_ALREADY_USED;
                                break;
                            case 203:
                                ret = VOUCHER_NOT_FOR_CITY;
                                break;
                            default:
                                ret = INTERNAL_ERROR;
                        }
                    }
                } catch (JSONException e) {
                    ret = INTERNAL_ERROR;
                }
            }

            return ret;
        }
    }

    public static class VoucherDescription {
        public VoucherValidity validity;
        public String bannerURL;
        public String bannerLink;

        private VoucherDescription() {}

        public VoucherDescription(VoucherValidity validity, String bannerURL, String bannerLink) {
            this.validity = validity;
            this.bannerURL = bannerURL;
            this.bannerLink = bannerLink;
        }

        /**
         * Banner fields are filled only for VALID_VOUCHER with a non-null result.banner;
         * bannerLink is read only when a banner is present, and a JSON error leaves both null.
         */
        public static VoucherDescription fromResponse(JSONObject response) {
            VoucherDescription ret = new VoucherDescription();
            ret.validity = VoucherValidity.fromResponse(response);

            try {
                if (ret.validity == VoucherValidity.VALID_VOUCHER
                        && response.optJSONObject("result") != null
                        && !response.getJSONObject("result").isNull("banner")
                        && response.getJSONObject("result").optString("banner") != null
                ) {
                    ret.bannerURL = response.getJSONObject("result").getString("banner");

                    if (!response.getJSONObject("result").isNull("bannerLink")
                            && response.getJSONObject("result").optString("bannerLink") != null) {
                        ret.bannerLink = response.getJSONObject("result").getString("bannerLink");
                    }
                }
            } catch (JSONException e) {}

            return ret;
        }
    }


    public Vouchers(Context context) {
        // Reads preferences through the BCGApp instance in private mode (0).
        voucherPrefs = BCGApp.getInstance().getSharedPreferences("vouchers", 0);
    }


    /**
     * Any stored entry for the city's code counts, whatever voucher string it holds.
     */
    public boolean isCityUnlocked(City city) {
        return voucherPrefs.contains(city.getCountryCityCode());
    }

    public VoucherDescription isVoucherValid(String voucher, City city) {
        VoucherDescription ret;
        // A voucher that fails the checksum is reported as INVALID_VOUCHER without contacting the
        // server.
        if (!checksumMatches(voucher)) {
            ret =  new VoucherDescription(VoucherValidity.INVALID_VOUCHER, null, null);
        } else {
            JSONObject params = new JSONObject();
            try {
                params.put("voucher", voucher);
                params.put("city", city.getCountryCityCode());
            } catch (JSONException e) {}

            JSONObject response = BCGApp.getAPI().call("voucher.verify", params);
            ret = VoucherDescription.fromResponse(response);
        }
        return ret;
    }

    /**
     * Cashes in the voucher on the server and, if that succeeds,
     * stores the fact that this city is unlocked for us.
     * @return whether it all worked
     */
    public boolean cashInVoucher(String voucher, City city) {
        JSONObject params = new JSONObject();
        try {
            params.put("voucher", voucher);
            params.put("city", city.getCountryCityCode());
        } catch (JSONException e) {}

        JSONObject response = BCGApp.getAPI().call("voucher.cash", params);
        boolean isCashed = VoucherValidity.fromResponse(response) == VoucherValidity.VALID_VOUCHER;
        if (isCashed) {
            SharedPreferences.Editor edit = voucherPrefs.edit();
            // Storing the voucher is what makes isCityUnlocked true and lets ObtainedPackages send
            // it during sync.
            edit.putString(city.getCountryCityCode(), voucher);
            edit.commit();
        }
        return isCashed;
    }


    public String getVoucherForCity(City city) {
        return voucherPrefs.getString(city.getCountryCityCode(), null);
    }



    /**
     * Upper-cases the input and then drops every character outside A-Z, so "ab-cd 12e" becomes
     * "ABCDE".
     */
    public static String cleanedUpVoucher(String voucher) {
        return voucher.toUpperCase().replaceAll("[^A-Z]", "");
    }


    /**
     * Needs at least 9 letters after cleanup. Starting from 7, each letter except the last is
     * folded as cs = (cs*31 + letter - 65) % 26, and the result must equal the last letter's
     * offset from 'A'. For example, a first letter A gives 7*31+65 = 282, minus 65 is 217, and 217
     * % 26 is 9.
     */
    public static boolean checksumMatches(String voucher) {
        String cleanedUpVoucher = cleanedUpVoucher(voucher);
        boolean ret = false;

        if (cleanedUpVoucher.length() >= 9) {
            int cs = 7;

            for (int i = 0; i < cleanedUpVoucher.length() - 1; i++) {
                cs = cs * 31 + cleanedUpVoucher.charAt(i);
                cs -= 65;        // map 'A' to 0
                cs %= 26;
            }

            // now, cs is a computed cs value
            // compare with the actual cs value held in the last letter
            int actualCS = cleanedUpVoucher.charAt(cleanedUpVoucher.length() - 1) - 65;

            ret = (cs == actualCS);
        }

        return ret;
    }

    /**
     * Applies the same 9-letter minimum as checksumMatches, without checking the checksum.
     */
    public static boolean lengthMatches(String voucher) {
        return cleanedUpVoucher(voucher).length() >= 9;
    }
}
