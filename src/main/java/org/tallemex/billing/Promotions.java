/*
 * Decides whether the device qualifies for a SIM-based promotion. A promotion applies only when
 * its id is listed in the enabled_promotions_const string array resource and TelephonyManager
 * reports the SIM operator T_MOBILE_AUSTRIA. Both public entry points set up the TelephonyManager
 * first, because the private checks read the static field and treat null as no match. The enabled
 * list and the TelephonyManager are cached in static fields after the first lookup that returns
 * them.
 */
package org.tallemex.billing;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

import org.tallemex.BCGApp;
import org.tallemex.data.model.City;
import org.bikenatureguide.R;

/**
 * Work out whether we get a discount.
 */
public class Promotions {

    /**
     * Compared with getSimOperator(), and also used as the promotional code returned to callers
     * and passed to CycleToFree.
     */
    public static final String T_MOBILE_AUSTRIA = "23203";
    private static String[] enabledPromoCodes = null;
    private static TelephonyManager telephony;

    public static class PromotionalDialog {
        public int title_string_id;
        public int content_string_id;
        public String prefs_key;

        public PromotionalDialog(int title_string_id, int content_string_id, String prefs_key) {
            this.title_string_id = title_string_id;
            this.content_string_id = content_string_id;
            this.prefs_key = prefs_key;
        }
    }

    public static PromotionalDialog getFirstUsePromotionalDialog() {
        initTelephonyManager();

        PromotionalDialog dialog = null;

        if (dialog == null)
            dialog = checkTMobileAustria();

        return dialog;
    }

    /**
     * True exactly when getPromotionalCode finds a code for the city.
     */
    public static boolean isPriceReduced(City city) {
        return getPromotionalCode(city) != null;
    }

    public static String getPromotionalCode(City city) {
        initTelephonyManager();

        String ret = null;

        if (ret == null) {
            ret = checkOneFreeTMobileAustria(city);
        }

        return ret;
    }

    private static PromotionalDialog checkTMobileAustria() {
        if (!isPromotionEnabled("tmobileat"))
            return null;

        if (telephony == null || !T_MOBILE_AUSTRIA.equals(telephony.getSimOperator())) {
            return null;
        }

        return new PromotionalDialog(R.string.promo_tmobileat_title, R.string.promo_tmobileat_content, "promodialog." + T_MOBILE_AUSTRIA);
    }

    private static String checkOneFreeTMobileAustria(City city) {
        if (isPromotionEnabled("tmobileat")
                && telephony != null
                && T_MOBILE_AUSTRIA.equals(telephony.getSimOperator())
                && isPromotionalCityAllowed(T_MOBILE_AUSTRIA, city)) {
            return T_MOBILE_AUSTRIA;
        } else
            return null;
    }

    /**
     * An empty list of uses for the code allows every city; otherwise only the city codes listed
     * are allowed.
     */
    private static boolean isPromotionalCityAllowed(String code, City city) {
        List<String> uses = BCGApp.getCycleToFree().getPromotionalUses(code);
        return uses.size() == 0 || uses.contains(city.getCountryCityCode());
    }

    /**
     * Loads the resource array on first use; the match is exact and case-sensitive.
     */
    private static boolean isPromotionEnabled(String id) {
        if (enabledPromoCodes == null)
            enabledPromoCodes = BCGApp.getInstance().getResources().getStringArray(R.array.enabled_promotions_const);

        if (enabledPromoCodes != null) {
            for (String promo : enabledPromoCodes)
                if (promo.equals(id)) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Only a non-null service is cached; if the lookup returns null, it is tried again on the next
     * call.
     */
    private static void initTelephonyManager() {
        if (telephony == null) {
            telephony = (TelephonyManager) BCGApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                Log.d("Promotions", "SIM operator: " + telephony.getSimOperator());
            } else
                Log.d("Promotions", "No SIM operator :(");
        }
    }
}
