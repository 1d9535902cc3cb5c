/*
 * Keeps a per-device record of owned city packages in the "packages" SharedPreferences file, one
 * JSON string per "type.id" key, and keeps the server in step with it. installCity and
 * uninstallCity write the local record first, then call package.install or package.uninstall
 * asynchronously, and mark the record synchronized only when the server reports success.
 * synchronizeCities later replays every record still unsynchronized, one call at a time.
 * restoreFromAPI pulls the server's list once until its flag is reset, and migrateCities seeds
 * records for cities already installed, guarded by a stored migration_version. Each read parses a
 * fresh object from preferences, so a changed ObtainedPackage persists only after
 * addObtainedPackage writes it back.
 */
package org.tallemex.billing;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.tallemex.BCGApp;
import org.tallemex.data.model.City;
import org.tallemex.kraken.API;
import org.tallemex.util.App;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds onto the packages owned. These packages may be in various states
 * (e.g. installed, not yet installed, being synced with the server).
 */
public class ObtainedPackages {
    /**
     * Compared with the int stored under "migration_version"; a stored value below this makes
     * migrateCities run its pending steps and then store this value.
     */
    private static final int MIGRATION_VERSION = 1;
    /**
     * Type of every package created here and the prefix of its preference key, which is how
     * isPackageKey tells package entries from the "migration_version" and "restore_performed"
     * entries in the same file.
     */
    public static final String TYPE_CITY = "city";

    /**
     * Reasons a package is owned, stored in justification; guessJustificationForCity picks among
     * most of them, fromAPI sets only trial or restored, and within this class only the trial
     * value changes behaviour, through isTrial.
     */
    public static final String JUSTIFICATION_FREE = "free";
    public static final String JUSTIFICATION_PROMO = "promo";
    public static final String JUSTIFICATION_PLAY = "play";
    public static final String JUSTIFICATION_TRIAL = "trial";
    public static final String JUSTIFICATION_VOUCHER = "voucher";
    public static final String JUSTIFICATION_RESTORED = "restored";
    public static final String JUSTIFICATION_TMOBILE = "tmobile";

    public static final String STATUS_UNLOCKED = "unlocked";
    public static final String STATUS_TRIAL = "trial";
    public static final String STATUS_INSTALLED = "installed";

    /**
     * Holds one JSON string per package under "type.id", plus the migration_version int and the
     * restore_performed flag.
     */
    private SharedPreferences packagePrefs;

    /**
     * Mutable record of one owned package whose fields are saved by toJSON and read by fromJSON
     * under the same key names, so a new field must be added to both or it is lost on the next
     * save.
     */
    public static class ObtainedPackage {
        public String type;
        public String id;
        public long timestamp;
        public String justification;
        /**
         * Sent to the server by toAPI; records from fromAPI and from migration set it to true,
         * while installCity and uninstallCity set it to false.
         */
        public boolean delayed;

        // from the server...
        public String banner;
        public String bannerLink;
        public String status;
        public long version;
        /**
         * Chooses between package.install and package.uninstall during sync, and decides whether
         * justification is sent.
         */
        public boolean installed;

        /**
         * True once the server has confirmed the last install or uninstall; synchronizeCities
         * resends every record where it is false.
         */
        public boolean syncd;

        public ObtainedPackage() {
        }

        public ObtainedPackage(String id, String type, long timestamp, String justification, boolean delayed,
                               String banner, String bannerLink, String status, boolean installed, boolean syncd) {
            this.id = id;
            this.type = type;
            this.timestamp = timestamp;
            this.justification = justification;
            this.delayed = delayed;
            this.banner = banner;
            this.bannerLink = bannerLink;
            this.status = status;
            // Locally created records start at version 0; only fromAPI and fromJSON set a real
            // value.
            version = 0;

            this.installed = installed;
            this.syncd = syncd;
        }

        /**
         * Looks at justification, not status; restoreFromAPI lets a server package replace a local
         * one only when this is true for the local record.
         */
        public boolean isTrial() {
            return JUSTIFICATION_TRIAL.equals(justification);
        }

        public String toString() {
            return "(" + type + "." + id + " at " + timestamp + "  justification " + justification + " delayed " + delayed + " banner " + banner
                    + " bannerLink " + bannerLink + " status " + status + " version " + version + " installed " + installed + " syncd " + syncd + ")";
        }


        /**
         * Returns null only for null input. Missing keys take the opt defaults (empty string, 0,
         * false), so a null string that toJSON left out comes back as "". Malformed JSON still
         * returns an object, with every field left at its Java default.
         */
        public static ObtainedPackage fromJSON(String s) {
            if (s == null)
                return null;

            ObtainedPackage ret = new ObtainedPackage();
            try {
                JSONObject obj = new JSONObject(s);
                ret.type = obj.optString("type");
                ret.id = obj.optString("id");
                ret.timestamp = obj.optLong("timestamp");
                ret.justification = obj.optString("justification");
                ret.delayed = obj.optBoolean("delayed");
                ret.banner = obj.optString("banner");
                ret.bannerLink = obj.optString("bannerLink");
                ret.status = obj.optString("status");
                ret.version = obj.optLong("version");
                ret.installed = obj.optBoolean("installed");
                ret.syncd = obj.optBoolean("syncd");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * Returns "" if building the JSON throws; putOpt leaves out null strings, which fromJSON
         * then reads back as empty strings.
         */
        public String toJSON() {
            String ret = "";

            try {
                JSONObject obj = new JSONObject();
                obj.putOpt("type", type);
                obj.putOpt("id", id);
                obj.put("timestamp", timestamp);
                obj.putOpt("justification", justification);
                obj.put("delayed", delayed);
                obj.putOpt("banner", banner);
                obj.putOpt("bannerLink", bannerLink);
                obj.putOpt("status", status);
                obj.put("version", version);
                obj.put("installed", installed);
                obj.put("syncd", syncd);
                ret = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }


        /**
         * Builds a record from one server package entry; unlike addObtainedCity, which stores
         * seconds, the timestamp here is in milliseconds.
         */
        public static ObtainedPackage fromAPI(JSONObject obj) {
            if (obj == null)
                return null;

            ObtainedPackage ret = new ObtainedPackage();
            ret.type = obj.optString("type");
            ret.id = obj.optString("id");
            ret.timestamp = System.currentTimeMillis();
            // The server's state becomes status, and justification is trial only when state equals
            // "trial"; for example, state "unlocked" gives justification restored and status
            // unlocked.
            String purchase = obj.optString("state");
            if (JUSTIFICATION_TRIAL.equals(purchase))
                ret.justification = JUSTIFICATION_TRIAL;
            else
                ret.justification = JUSTIFICATION_RESTORED;
            ret.status = purchase;
            // The package already exists on the server, so it is marked delayed and synchronized,
            // but not installed on this device.
            ret.delayed = true;
            ret.version = obj.optLong("version");
            ret.syncd = true;
            ret.installed = false;
            ret.banner = obj.optString("banner");
            ret.bannerLink = obj.optString("bannerLink");
            return ret;
        }

        /**
         * Fills the caller's params with a nested "package" object holding id, version and type,
         * plus delayed; justification is added only when installing, and putOpt omits
         * justification and voucher when they are null.
         */
        public void toAPI(JSONObject params, String voucher, boolean installing) {
            try {
                JSONObject packageEntryParams = new JSONObject();
                packageEntryParams.put("id", id);
                packageEntryParams.put("version", version);
                packageEntryParams.put("type", type);
                params.put("package", packageEntryParams);
                params.put("delayed", delayed);
                if (installing) {
                    params.putOpt("justification", justification);
                }
                params.putOpt("voucher", voucher);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ObtainedPackages() {
        // Mode 0 is Context.MODE_PRIVATE; the BCGApp instance must already exist when this runs.
        packagePrefs = BCGApp.getInstance().getSharedPreferences("packages", 0);
    }


    /**
     * Replaces any existing record for the city with a fresh one that is installed and
     * unsynchronized, so the version resets to 0 and the timestamp is renewed. If the server call
     * does not succeed, the record stays unsynchronized for synchronizeCities, while
     * completionRunnable runs in either case.
     */
    public void installCity(City city, String justification, String voucher, Runnable completionRunnable) {
        JSONObject params = new JSONObject();
        ObtainedPackage pack = addObtainedCity(city, justification, false, null, null, null, true, false);
        pack.toAPI(params, voucher, true);
        BCGApp.getAPI().callAsyncNoError("package.install", params, BCGApp.getSettings(),
                createCitySyncRunnableListener(city, completionRunnable));
    }


    public void uninstallCity(City city, Runnable completionRunnable) {
        JSONObject params = new JSONObject();
        ObtainedPackage pack = getObtainedCity(city);
        if (pack == null) {
            // A missing record is created so an uninstall can still be sent and retried; it starts
            // as installed, and the next line flips it.
            pack = addObtainedCity(city, null, false, null, null, null, true, false);
        }
        // Updates the stored copy, not pack; toAPI below uses only id, version, type and delayed,
        // which this does not change.
        setCityInstalled(city, false);
        pack.toAPI(params, null, false);
        BCGApp.getAPI().callAsyncNoError("package.uninstall", params, BCGApp.getSettings(),
                createCitySyncRunnableListener(city, completionRunnable));
    }

    public boolean isCityObtained(City city) {
        return getObtainedCity(city) != null;
    }

    /**
     * A record whose justification is trial counts as not owned here.
     */
    public boolean isCityObtainedNoTrial(City city) {
        ObtainedPackage pkg = getObtainedCity(city);
        return pkg != null && !pkg.isTrial();
    }

    public ObtainedPackage getObtainedCity(City city) {
        return getObtainedPackage(TYPE_CITY, city.getCountryCityCode());
    }

    public ObtainedPackage getObtainedPackage(String type, String id) {
        // Returns null when no entry exists under the "type.id" key.
        return ObtainedPackage.fromJSON(packagePrefs.getString(type + "." + id, null));
    }


    /**
     * Scans every preference key and keeps only city package entries; no ordering is applied to
     * the result.
     */
    public List<ObtainedPackage> getObtainedCities() {
        ArrayList<ObtainedPackage> ret = new ArrayList<ObtainedPackage>();

        for (String key : packagePrefs.getAll().keySet()) {
            if (!isPackageKey(key)) {
                App.log("skipping key " + key);
                continue;
            }
            ObtainedPackage pkg = ObtainedPackage.fromJSON(packagePrefs.getString(key, null));
            if (TYPE_CITY.equals(pkg.type))
                ret.add(pkg);
        }

        return ret;
    }


    protected ObtainedPackage addObtainedCity(City city, String justification, boolean delayed, String banner, String bannerLink, String status, boolean installed, boolean syncd) {
        // The timestamp is in seconds. Writing under the same key overwrites any earlier record
        // for the city.
        ObtainedPackage pkg = new ObtainedPackage(city.getCountryCityCode(), TYPE_CITY, System.currentTimeMillis() / 1000, justification, delayed, banner, bannerLink, status, installed, syncd);

        SharedPreferences.Editor edit = packagePrefs.edit();
        edit.putString(TYPE_CITY + "." + city.getCountryCityCode(), pkg.toJSON());
        edit.commit();

        return pkg;
    }

    protected void addObtainedPackage(ObtainedPackage pkg) {
        SharedPreferences.Editor edit = packagePrefs.edit();
        // Inserts or replaces the entry under the package's own "type.id" key; every field change
        // in this class is persisted through here.
        edit.putString(pkg.type + "." + pkg.id, pkg.toJSON());
        edit.commit();
    }


    /**
     * A null city, or a city with no record, gives false.
     */
    public boolean isCitySynchronized(City city) {
        // the city must be obtained and flagged synchronized
        return city != null
                && ((getObtainedCity(city) != null) && getObtainedCity(city).syncd);
    }

    /**
     * Does nothing when the city has no stored record; the same holds for setCityInstalled.
     */
    protected void setCitySynchronized(City city, boolean syncd) {
        ObtainedPackage pkg = getObtainedCity(city);
        if (pkg != null) {
            pkg.syncd = syncd;
            addObtainedPackage(pkg);
        }
    }

    protected void setCityInstalled(City city, boolean installed) {
        ObtainedPackage pkg = getObtainedCity(city);
        if (pkg != null) {
            pkg.installed = installed;
            addObtainedPackage(pkg);
        }
    }

    /**
     * Collects every unsynchronized city record. An empty list goes straight to onComplete, since
     * performSyncCalls then finds nothing to send.
     */
    public void synchronizeCities(Runnable onComplete, Runnable onFailure) {
        ArrayList<ObtainedPackage> unsynchronizedCities = new ArrayList<ObtainedPackage>();
        for (ObtainedPackage pkg : getObtainedCities()) {
            App.log("Checking: " + pkg);
            if (!pkg.syncd)
                unsynchronizedCities.add(pkg);
        }

        performSyncCalls(false, unsynchronizedCities, onComplete, onFailure);
    }

    /**
     * Sends one request per record by removing the head of the list and recursing from the
     * response listener, so each call starts only after the previous response and the list passed
     * in is emptied. failedYet carries any failure forward: if one of three calls fails, all three
     * are still sent and onFailure runs once at the end.
     */
    protected void performSyncCalls(final boolean failedYet, final ArrayList<ObtainedPackage> unsynchronizedCities, final Runnable onComplete, final Runnable onFailure) {
        if (unsynchronizedCities.size() == 0) {
            // done!
            Log.d("BCGApp", "Sync complete");
            if (failedYet && onFailure != null)
                onFailure.run();
            else if (!failedYet && onComplete != null)
                onComplete.run();
        } else {
            JSONObject params = new JSONObject();
            final ObtainedPackage pkg = unsynchronizedCities.remove(0);
            // The voucher is looked up for each record, and justification is included only for
            // records marked installed.
            pkg.toAPI(params, getVoucherForPackage(pkg), pkg.installed);
            BCGApp.getAPI().callAsyncNoError(pkg.installed ? "package.install" : "package.uninstall", params, BCGApp.getSettings(), new API.ResponseListener() {
                @Override
                public void responseReceived(JSONObject response) {
                    boolean failed = !API.isSuccess(response);
                    if (!failed) {
                        // Writes the whole captured copy back, which replaces whatever is stored
                        // under that key at that moment.
                        pkg.syncd = true;
                        addObtainedPackage(pkg);
                    }
                    performSyncCalls(failedYet || failed, unsynchronizedCities, onComplete, onFailure);
                }
            });
        }
    }

    /**
     * Runs each pending step once per store. Step 1 creates a record for every installed city that
     * has none, with a guessed justification, marked installed and unsynchronized, so a later
     * synchronizeCities sends package.install for it. Existing records are left as they are.
     */
    public void migrateCities() {
        int prefsVersion = packagePrefs.getInt("migration_version", 0);
        if (prefsVersion < MIGRATION_VERSION) {
            Log.d("BCGApp", "Beginning ObtainedPackages migration from " + packagePrefs.getInt("migration_version", 0) + " to " + MIGRATION_VERSION + "...");
            if (prefsVersion < 1) { // if you add a migration, use "if (prefsVersion < 2)", etc. and adjust MIGRATION_VERSION
                for (City city : BCGApp.getInstalledCities()) {
                    if (!isCityObtained(city)) {
                        addObtainedCity(city, guessJustificationForCity(city), true, null, null, null, true, false);
                    }
                }
            }
            SharedPreferences.Editor edit = packagePrefs.edit();
            edit.putInt("migration_version", MIGRATION_VERSION);
            edit.commit();
            Log.d("BCGApp", "Migration complete. Now at version 1");
        }
    }

    /**
     * Returns null for non-city types, for an id with no matching city in the database, and for a
     * city with no voucher stored in Vouchers.
     */
    protected String getVoucherForPackage(ObtainedPackage pkg) {
        if (TYPE_CITY.equals(pkg.type)) {
            City city = BCGApp.getDBWrapper().getCityByCode(pkg.id, false);
            if (city != null)
                return BCGApp.getVouchers().getVoucherForCity(city);
        }

        return null;
    }

    /**
     * Tests the sources in a fixed order and returns the first match. For example, a
     * voucher-unlocked city with price 0 gets voucher, not free; a negative price gives promo; a
     * paid city matching nothing gives null.
     */
    public String guessJustificationForCity(City city) {
        Vouchers vouchers = BCGApp.getVouchers();
        CycleToFree cycleToFree = BCGApp.getCycleToFree();

        if (vouchers.isCityUnlocked(city)) {
            return JUSTIFICATION_VOUCHER;
        } else if (cycleToFree.isPromotionalSet(Promotions.T_MOBILE_AUSTRIA, city)) {
            return JUSTIFICATION_TMOBILE;
        } else if (GooglePlayBilling.isCityPurchased(city)) {
            return JUSTIFICATION_PLAY;
        } else if (city.price < 0) {
            return JUSTIFICATION_PROMO;
        } else if (city.price == 0) {
            return JUSTIFICATION_FREE;
        } else if (cycleToFree.isCycleToFree(city)) {
            return JUSTIFICATION_TRIAL;
        } else
            return null;
    }

    public void restoreFromAPI(final Runnable completionCallback) {
        // Once the flag is set, the server is not contacted again until resetRestoreFromAPI clears
        // it, and the callback runs at once.
        boolean performed = packagePrefs.getBoolean("restore_performed", false);
        if (performed) {
            if (completionCallback != null)
                completionCallback.run();
        } else {
            JSONObject params = new JSONObject();
            try {
                params.putOpt("original_uuid", BCGApp.getOriginalInstallationId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BCGApp.getAPI().callAsyncNoError("package.restore", params, BCGApp.getSettings(), new API.ResponseListener() {
                @Override
                public void responseReceived(JSONObject response) {
                    // The flag is set only after a success response that carries result.packages;
                    // any other outcome leaves it unset so a later call retries, and the callback
                    // runs in every case.
                    if (response != null && API.isSuccess(response)) {
                        JSONObject result = response.optJSONObject("result");
                        JSONArray packages = result == null ? null : result.optJSONArray("packages");
                        if (packages == null) {
                            Log.d("BCGApp", "unexpected response from server. must try restore again later");
                        } else {
                            for (int i = 0; i < packages.length(); i++) {
                                ObtainedPackage pack = ObtainedPackage.fromAPI(packages.optJSONObject(i));
                                if (pack != null) {
                                    // A local non-trial record wins over the server's. A local
                                    // trial is replaced, so for example a local trial with server
                                    // state "unlocked" is stored with justification restored.
                                    ObtainedPackage lastPack = getObtainedPackage(pack.type, pack.id);
                                    if (pack != null && (lastPack == null || lastPack.isTrial())) {
                                        addObtainedPackage(pack);
                                    }
                                }
                            }
                            SharedPreferences.Editor edit = packagePrefs.edit();
                            edit.putBoolean("restore_performed", true);
                            edit.commit();
                        }
                    } else {
                        Log.d("BCGApp", "null response from server. must try restore again later");
                    }
                    callCallback();
                }

                protected void callCallback() {
                    if (completionCallback != null)
                        completionCallback.run();
                }
            });
        }
    }

    /**
     * Makes the next restoreFromAPI contact the server again.
     */
    public void resetRestoreFromAPI() {
        SharedPreferences.Editor edit = packagePrefs.edit();
        edit.putBoolean("restore_performed", false);
        edit.commit();
    }

    /**
     * Expects "result" to be an array of package objects, unlike restoreFromAPI's result.packages.
     * Entries that are not objects are skipped, and every stored record is replaced without
     * checking for a local one.
     */
    protected void addObtainedCitiesFromAPI(JSONObject response) {
        JSONArray result = response.optJSONArray("result");
        if (result != null) {
            for (int i = 0; i < result.length(); i++) {
                JSONObject obj = result.optJSONObject(i);
                if (obj == null)
                    continue;

                ObtainedPackage pkg = ObtainedPackage.fromAPI(obj);

                addObtainedPackage(pkg);
            }
        }
    }

    protected static boolean isPackageKey(String key) {
        // Only city entries qualify, so bookkeeping keys in the same preferences file are
        // rejected.
        return key.startsWith(TYPE_CITY + ".");
    }

    /**
     * Marks the city synchronized only on a success response, reading the record fresh from
     * preferences; the runnable runs whatever the outcome.
     */
    protected API.ResponseListener createCitySyncRunnableListener(final City fCity, final Runnable runnable) {
        return new API.ResponseListener() {
            @Override
            public void responseReceived(JSONObject response) {
                if (API.isSuccess(response)) {
                    setCitySynchronized(fCity, true);
                }
                if (runnable != null)
                    runnable.run();
            }
        };
    }

    protected static API.ResponseListener createRunnableListener(final Runnable runnable) {
        // Returns null instead of a listener when runnable is null; otherwise the runnable runs on
        // any response.
        return runnable == null ? null : new API.ResponseListener() {
            @Override
            public void responseReceived(JSONObject response) {
                runnable.run();
            }
        };
    }

}
