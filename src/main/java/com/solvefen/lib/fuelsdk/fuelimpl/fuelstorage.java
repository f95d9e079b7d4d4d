package com.solvefen.lib.fuelsdk.fuelimpl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to persistent storage inside the application folder.
 */
public class fuelstorage {

    /**
     * This is inserted between the application package name and each type's qualifier to form the
     * preferences file name.
     */
    private final static String SHARED_PREFERENCES_QUALIFIER = ".psdk";
    /**
     * This key is reserved in every file. Version-0 Bundle stores never write it, and loads treat
     * it as metadata.
     */
    private final static String SHARED_PREFERENCES_KEY_VERSION = "version";
    /**
     * This key holds the whole payload for version-1 Bundles and for Lists. In version-0 files it
     * is an ordinary entry, as read by loadEnabledNotificationsMask.
     */
    private final static String SHARED_PREFERENCES_KEY_DATA = "data";
    private final static String SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY = "applicationLaunchActivity";
    private final static String SHARED_PREFERENCES_KEY_APPLICATION_ICON = "applicationIcon";

    /**
     * Enum enumerating the types of shared preferences stored.
     */
    private enum SharedPreferenceType {
        /**
         * Each constant names one preferences file and its storage format. In version 0, each
         * Bundle entry is its own preference. In version 1, the whole Bundle is one JSON string
         * under "data", with "version" set to 1. Lists exist only in version 0, as a JSON array
         * string under "data". Raising a constant's version makes its next non-empty store clear
         * the file before rewriting it. Loads still decode by the version found in the file.
         */
        USER_DETAILS(".user_details", 0),
        IGNITE_USER_DATA(".user_ignite_data", 0),
        DYNAMIC_DATA(".dynamic_data", 0),
        APPLICATION(".application", 0),
        ANALYTICS_EVENTS(".analytics_events", 0),
        FUEL_PROXY_CACHE(".fuel_proxy_cache", 0),
        DYNAMICS_USER_CONDITIONS(".dynamics_user_conditions", 0),
        DYNAMICS_USER_VALUES(".dynamics_user_values", 1),
        DYNAMICS_FUEL_DATA(".dynamics_fuel_data", 1),
        LOCAL_NOTIFICATIONS(".local_notifications", 1),
        POSTED_LOCAL_NOTIFICATIONS(".posted_local_notifications", 1),
        ENABLED_NOTIFICATIONS_MASK(".enabled_notifications_mask", 0),
        LOCALIZATION_FUEL_DATA(".localization_fuel_data", 0),
        NOTIFICATION_ICON(".notification_icon", 0),
        LOCAL_NOTIFICATION_MESSAGES(".local_notification_messages", 1),
        LOCAL_NOTIFICATION_ACTIVE_STATES(".local_notification_active_states", 1),;

        private String mQualifier;
        private int mVersion;

        SharedPreferenceType(String qualifier, int version) {
            mQualifier = qualifier;
            mVersion = version;
        }

        public String qualifier() {
            return mQualifier;
        }

        public int version() {
            return mVersion;
        }
    }

    private static fuelstorage sInstance = null;

    /**
     * Gets the single instance of the fuelstorage class.
     * @return The single instance of the fuelstorage class.
     */
    public static fuelstorage sharedInstance() {
        // The instance is created lazily on first call. It keeps no state of its own, so all data
        // lives in the preferences files.
        if (sInstance == null) {
            sInstance = new fuelstorage();
        }

        return sInstance;
    }

    private fuelstorage() {
    }

    /**
     * Gets the specified SharedPreferences for a Context.
     * @param context The Context.
     * @param type The type of SharedPreferences.
     * @param reportError True to report any encountered error.
     * @return The SharedPreferences.
     */
    private SharedPreferences getSharedPreferences(Context context, SharedPreferenceType type, boolean reportError) {
        // With either argument null, every loader returns null and every store returns false, and
        // nothing is reported.
        if ((context == null) || (type == null)) {
            return null;
        }

        // initialize any instance variables
        Context applicationContext = context.getApplicationContext();

        // determine the name of the shared preferences, we base it on the package of the application
        String sharedPreferencesName = applicationContext.getPackageName() + SHARED_PREFERENCES_QUALIFIER;

        // get the shared preferences, report any failure to load the shared preferences
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(sharedPreferencesName + type.qualifier(), Context.MODE_PRIVATE);
        // The file name is the package name, then ".psdk", then the type's qualifier. For example,
        // "com.example.game" with USER_DETAILS gives "com.example.game.psdk.user_details". Using
        // the application Context means every Activity resolves to the same file.
        if ((sharedPreferences == null) && reportError) {
            // set up any tracking data, report an issue that the shared preferences could not be loaded
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("type", type.name());
            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Unable to retrieve shared preferences for type", data);
        }

        // return our shared preferences (if any)
        return sharedPreferences;
    }

    /**
     * Loads the specified data as a Bundle.
     * @param type The type of shared preference data to load.
     * @param reportError True to report any encountered error.
     * @return The shared preferences data as a Bundle.
     */
    private Bundle loadBundle(SharedPreferenceType type, boolean reportError) {
        // This uses the Context from fuelimpl.getActivity(). When that is null, the result is
        // null.
        return loadBundle(fuelimpl.getActivity(), type, reportError);
    }

    /**
     * Loads the specified data as a Bundle.
     * @param context The Context.
     * @param type The type of shared preference data to load.
     * @param reportError True to report any encountered error.
     * @return The shared preferences data as a Bundle.
     */
    private Bundle loadBundle(Context context, SharedPreferenceType type, boolean reportError) {
        // initialize any instance data
        SharedPreferences sharedPreferences = getSharedPreferences(context, type, reportError);
        if (sharedPreferences == null) {
            return null;
        }

        Bundle bundle = null;

        // determine the version of the stored data
        int version = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
        // The version stored in the file picks the decoder, not the type's current version, so
        // data written under an older version still loads. A file that was never written has no
        // version key and reads as 0. Even a version-1 type therefore first loads here as an empty
        // Bundle, not null.
        if (version == 0) {
            // initialize the bundle to return
            bundle = new Bundle();

            // loop through all the stored entries, loading them into the bundle
            Map<String, ?> all = sharedPreferences.getAll();
            for (String key: all.keySet()) {
                // The version key is metadata, not payload. Skipping it means a Bundle entry named
                // "version" never comes back from a version-0 load.
                if ((key == null) || SHARED_PREFERENCES_KEY_VERSION.equals(key)) {
                    continue;
                }

                // retrieve the corresponding value, try to store based on type
                Object value = all.get(key);
                if (value == null) {
                    continue;
                }
                else if (value instanceof String) {
                    bundle.putString(key, (String) value);
                }
                else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                }
                else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                }
                else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                }
                else if (value instanceof Float) {
                    bundle.putFloat(key, (Float) value);
                }
                else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                }
                else {
                    // report a debug message that we could not handle the type, we'll skip it
                    Log.d("FuelIgniteEngine", "Unable to load unhandled type for " + key);

                    // check if we need to report the error and do so
                    if (reportError) {
                        // set up the tracking data
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("key", key);
                        data.put("data", value.getClass().getSimpleName());
                        data.put("type", type.name());
                        data.put("version", version);
                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Encountered unhandled type while loading Bundle", data);
                    }
                }
            }
        }
        else if (version == 1) {
            // retrieve the stored data, then convert as necessary
            String dataAsString = sharedPreferences.getString(SHARED_PREFERENCES_KEY_DATA, null);
            // If the "data" string is absent or does not parse to an object, bundle stays null. In
            // that case a version-1 type returns null rather than an empty Bundle.
            JSONObject data = fueljsonhelper.sharedInstance().parseJSONObject(dataAsString);
            if (data != null) {
                try {
                    bundle = fueljsonhelper.sharedInstance().toBundle(data);
                }
                catch (JSONException e) {
                    // report a debug message that we could not convert the data
                    Log.d("FuelIgniteEngine", "Unable to coerce JSONObject to Bundle");

                    // check if we need to report the error and do so
                    if (reportError) {
                        // set up the tracking data
                        Map<String, Object> trackingData = new HashMap<String, Object>();
                        trackingData.put("data", dataAsString);
                        trackingData.put("type", type.name());
                        trackingData.put("version", version);
                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Unable to coerce JSONObject while loading Bundle", trackingData);
                    }
                }
            }
        }
        else {
            // report a debug message that we could not handle the version
            Log.d("FuelIgniteEngine", "Unable to load unhandled version " + version);

            // check if we need to report the error and do so
            if (reportError) {
                // set up the tracking data
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", type.name());
                data.put("version", version);
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Encountered unsupported version while loading Bundle", data);
            }
        }

        // return our bundle
        return bundle;
    }

    /**
     * Loads the specified data as a List.
     * @param type The type of shared preference data to load.
     * @param reportError True to report any encountered error.
     * @return The shared preferences data as a List.
     */
    private List<Object> loadList(SharedPreferenceType type, boolean reportError) {
        // This uses the Context from fuelimpl.getActivity(). When that is null, the result is
        // null.
        return loadList(fuelimpl.getActivity(), type, reportError);
    }

    /**
     * Loads the specified data as a List.
     * @param context The Context.
     * @param type The type of shared preference data to load.
     * @param reportError True to report any encountered error.
     * @return The shared preferences data as a List.
     */
    private List<Object> loadList(Context context, SharedPreferenceType type, boolean reportError) {
        // initialize any instance data
        SharedPreferences sharedPreferences = getSharedPreferences(context, type, reportError);
        if (sharedPreferences == null) {
            return null;
        }

        List<Object> list = null;

        // determine the version of the stored data
        int version = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
        // Only version 0 is read for Lists. Any other stored version returns null; it is reported
        // when asked, but nothing is logged.
        if (version == 0) {
            // retrieve the stored data, then convert as necessary
            String dataAsString = sharedPreferences.getString(SHARED_PREFERENCES_KEY_DATA, null);
            JSONArray data = fueljsonhelper.sharedInstance().parseJSONArray(dataAsString);
            if (data != null) {
                try {
                    list = fueljsonhelper.sharedInstance().toList(data, false);
                }
                catch (JSONException e) {
                    // report a debug message that we could not convert the data
                    Log.d("FuelIgniteEngine", "Unable to coerce JSONArray to List");

                    // check if we need to report the error and do so
                    if (reportError) {
                        // set up the tracking data
                        Map<String, Object> trackingData = new HashMap<String, Object>();
                        trackingData.put("data", dataAsString);
                        trackingData.put("type", type.name());
                        trackingData.put("version", version);
                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Unable to coerce JSONArray while loading List", trackingData);
                    }
                }
            }
        }
        else {
            // check if we need to report the error and do so
            if (reportError) {
                // set up the tracking data
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", type.name());
                data.put("version", version);
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Encountered unsupported version while loading List", data);
            }
        }

        // return our list
        return list;
    }

    /**
     * Stores the specified data from a Bundle.
     * @param type The type of shared preference data to store.
     * @param bundle The Bundle contain the data to store.
     * @param reportError True to report any encountered error.
     * @return True if the data was successfully stored
     */
    private boolean storeBundle(SharedPreferenceType type, Bundle bundle, boolean reportError) {
        // This uses the Context from fuelimpl.getActivity(). When that is null, the result is
        // false and nothing is written.
        return storeBundle(fuelimpl.getActivity(), type, bundle, reportError);
    }

    /**
     * Stores the specified data from a Bundle.
     * @param context The Context.
     * @param type The type of shared preference data to store.
     * @param bundle The Bundle contain the data to store.
     * @param reportError True to report any encountered error.
     * @return True if the data was successfully stored
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private boolean storeBundle(Context context, SharedPreferenceType type, Bundle bundle, boolean reportError) {
        // initialize any instance data
        SharedPreferences sharedPreferences = getSharedPreferences(context, type, reportError);
        if (sharedPreferences == null) {
            return false;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // clear out the data to store if no data
        if ((bundle == null) || bundle.isEmpty()) {
            // A null or empty Bundle wipes the whole file, version key included. The next load
            // then sees version 0 and an empty file, and returns an empty Bundle.
            editor.clear();
        }
        else {
            // check that the version is the same - if not, then clear out the current contents (we'll write the new data in below)
            int currentVersion = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
            int newVersion = type.version();
            if (currentVersion != newVersion) {
                // Editor.clear() is applied before any put on commit, whatever the call order. The
                // entries written below therefore survive this clear, and only the old contents
                // are dropped.
                editor.clear();
            }

            // version switch
            if (newVersion == 0) {
                // loop through all the keys for this bundle, storing each corresponding value (try based on type)
                for (String key: bundle.keySet()) {
                    // Version 0 never writes the version key, because an absent key already reads
                    // back as 0. Keys that are missing from this Bundle stay in the file unless
                    // the version changed above. A version-0 store therefore merges into what is
                    // stored rather than replacing it.
                    if (key == null) {
                        continue;
                    }

                    // retrieve the corresponding value, try to store based on type
                    Object value = bundle.get(key);
                    // A null value deletes that one key. Short of clearing the whole file, this is
                    // the only way a version-0 store drops an entry.
                    if (value == null) {
                        editor.remove(key);
                    }
                    else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    }
                    else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    }
                    else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    }
                    else if (value instanceof Float) {
                        // There is no Double branch because SharedPreferences has no double type.
                        // A Double value falls through to the unhandled branch and is not stored.
                        editor.putFloat(key, (Float) value);
                    }
                    else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    }
                    else {
                        // report a debug message that we could not handle the type, we'll skip it
                        Log.d("FuelIgniteEngine", "Unable to store unhandled type for " + key);

                        // check if we need to report the error and do so
                        if (reportError) {
                            // set up the tracking data
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("key", key);
                            data.put("data", value.getClass().getSimpleName());
                            data.put("type", type.name());
                            data.put("version", newVersion);
                            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Encountered unhandled type while storing Bundle", data);
                        }
                    }
                }
            }
            else if (newVersion == 1) {
                // convert the Bundle, placing data in the editor
                JSONObject json = null;
                // Version 1 always rewrites the one "data" string, so keys dropped from the Bundle
                // are gone after this store.
                try {
                    json = fueljsonhelper.sharedInstance().toJSONObject(bundle);
                }
                catch (JSONException e) {
                    // report a debug message that we could not convert the data
                    Log.d("FuelIgniteEngine", "Unable to coerce Bundle into JSONObject");

                    // check if we need to report the error and do so
                    if (reportError) {
                        // set up the tracking data
                        Map<String, Object> trackingData = new HashMap<String, Object>();
                        trackingData.put("type", type.name());
                        trackingData.put("version", newVersion);
                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Unable to coerce to JSONObject while storing Bundle", trackingData);
                    }
                    // nothing is written, so what was stored stays
                    return false;
                }

                // place the version and data inside SharedPreferences
                editor.putInt(SHARED_PREFERENCES_KEY_VERSION, newVersion);
                editor.putString(SHARED_PREFERENCES_KEY_DATA, json.toString());
            }
            else {
                // report a debug message that we could not handle the version
                Log.d("FuelIgniteEngine", "Unable to store unhandled version " + newVersion);

                // check if we need to report the error and do so
                if (reportError) {
                    // set up the tracking data
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("type", type.name());
                    data.put("version", newVersion);
                    fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Encountered unsupported version while storing Bundle", data);
                }
            }
        }

        // commit the changes to SharedPreferences, check if we were successful
        boolean success = editor.commit();
        if (!success) {
            // check if we need to report the error and do so
            if (reportError) {
                // set up the tracking data
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", type.name());
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Unable to commit changes while storing Bundle", data);
            }
        }

        // return our success status
        return success;
    }

    /**
     * Stores the specified data from a List.
     * @param type The type of shared preference data to store.
     * @param list The List contain the data to store.
     * @param reportError True to report any encountered error.
     * @return True if the data was successfully stored
     */
    private boolean storeList(SharedPreferenceType type, List<Object> list, boolean reportError) {
        // This uses the Context from fuelimpl.getActivity(). When that is null, the result is
        // false and nothing is written.
        return storeList(fuelimpl.getActivity(), type, list, reportError);
    }

    /**
     * Stores the specified data from a List.
     * @param context The Context.
     * @param type The type of shared preference data to store.
     * @param list The List contain the data to store.
     * @param reportError True to report any encountered error.
     * @return True if the data was successfully stored
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private boolean storeList(Context context, SharedPreferenceType type, List<Object> list, boolean reportError) {
        // initialize any instance data
        SharedPreferences sharedPreferences = getSharedPreferences(context, type, reportError);
        if (sharedPreferences == null) {
            return false;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // clear out the data to store if no data
        if ((list == null) || list.isEmpty()) {
            // A null or empty list clears the file, including any previously stored "data".
            editor.clear();
        }
        else {
            // check that the version is the same - if not, then clear out the current contents (we'll write the new data in below)
            int currentVersion = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
            int newVersion = type.version();
            if (currentVersion != newVersion) {
                editor.clear();
            }

            // version switch
            if (newVersion == 0) {
                // convert the List, placing data in the editor
                JSONArray array = null;
                // Unlike version-0 Bundles, version-0 Lists write the version key explicitly and
                // replace the whole list on every store.
                try {
                    array = fueljsonhelper.sharedInstance().toJSONArray(list);
                }
                catch (JSONException e) {
                    // report a debug message that we could not convert the data
                    Log.d("FuelIgniteEngine", "Unable to coerce List into JSONArray");

                    // check if we need to report the error and do so
                    if (reportError) {
                        // set up the tracking data
                        Map<String, Object> trackingData = new HashMap<String, Object>();
                        trackingData.put("type", type.name());
                        trackingData.put("version", newVersion);
                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Unable to coerce to JSONArray while storing List", trackingData);
                    }
                    // nothing is written, so what was stored stays
                    return false;
                }

                // place the version and data inside SharedPreferences
                editor.putInt(SHARED_PREFERENCES_KEY_VERSION, newVersion);
                editor.putString(SHARED_PREFERENCES_KEY_DATA, array.toString());
            }
            else {
                // report a debug message that we could not handle the version
                Log.d("FuelIgniteEngine", "Unable to store unhandled version " + newVersion);

                // check if we need to report the error and do so
                if (reportError) {
                    // set up the tracking data
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("type", type.name());
                    data.put("version", newVersion);
                    fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Encountered unsupported version while storing List", data);
                }
            }
        }

        // commit the changes to SharedPreferences, check if we were successful
        boolean success = editor.commit();
        if (!success) {
            // check if we need to report the error and do so
            if (reportError) {
                // set up the tracking data
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", type.name());
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Persistent Storage", "Unable to commit changes while storing List", data);
            }
        }

        // return our success status
        return success;
    }

    /**
     * Loads the local user details.
     * @return The local user details as a Bundle.
     */
    public Bundle loadUserDetails() {
        // This overload reports errors by default.
        return loadUserDetails(true);
    }

    /**
     * Loads the local user details.
     * @param reportError True to report any encountered error.
     * @return The local user details as a Bundle.
     */
    public Bundle loadUserDetails(boolean reportError) {
        return loadBundle(SharedPreferenceType.USER_DETAILS, reportError);
    }

    /**
     * Loads the local Dynamic Data.
     * @return The local Dynamic Data as a Bundle.
     */
    public Bundle loadDynamicData() {
        return loadBundle(SharedPreferenceType.DYNAMIC_DATA, true);
    }

    /**
     * Loads the user ignite data (items store for Ignite).
     * @param group The name of the group.
     * @return The user ignite data for the group as a Map.
     */
    public Map<String, Object> loadUserIgniteData(String group) {
        // retrieve our bundle
        Bundle igniteData = loadBundle(SharedPreferenceType.IGNITE_USER_DATA, true);
        // When nothing is stored or the file is empty, the result is null rather than an empty
        // map.
        if ((igniteData == null) || igniteData.isEmpty()) {
            return null;
        }

        // extract the data from our bundle
        Map<String, Object> data = null;
        // Each group is one string entry of the IGNITE_USER_DATA Bundle, holding that group's map
        // as JSON text keyed by item name.
        String dataAsString = igniteData.getString(group);
        if (!TextUtils.isEmpty(dataAsString)) {
            // A group that fails to convert returns null, the same as a missing group. The
            // JSONException is dropped without logging.
            try {
                // convert the JSON object to a Map<String, Object>
                JSONObject dataAsJSON = fueljsonhelper.sharedInstance().parseJSONObject(dataAsString);
                data = fueljsonhelper.sharedInstance().toMap(dataAsJSON);
            }
            catch (JSONException e) {
            }
        }

        // return our data
        return data;
    }

    /**
     * Loads the cached analytic events.
     *
     * @return The cached analytic events as a List.
     */
    public List<Object> loadCachedAnalyticsEvents() {
        // For this type, load errors are not sent to fuelanalytics.
        return loadList(SharedPreferenceType.ANALYTICS_EVENTS, false);
    }

    /**
     * Loads the web proxy cache.
     *
     * @return The web proxy cache as serialization.
     */
    public String loadWebProxyCache() {
        // retrieve our bundle
        Bundle bundle = loadBundle(SharedPreferenceType.FUEL_PROXY_CACHE, true);
        if ((bundle == null) || bundle.isEmpty()) {
            return null;
        }

        // extract the data from our bundle
        return bundle.getString("cache");
    }

    /**
     * Loads the icon that should be used for notifications received.
     *
     * @param context The context
     * @return The resource identifier for the icon.
     */
    public int loadNotificationIcon(Context context) {
        return loadBundle(context, SharedPreferenceType.NOTIFICATION_ICON, true).getInt("data");
    }

    /**
     * Loads the local Dynamics user values.
     * @return The local Dynamics user values as a Bundle.
     */
    public Bundle loadDynamicsUserValues() {
        return loadBundle(SharedPreferenceType.DYNAMICS_USER_VALUES, true);
    }

    /**
     * Loads the local Dynamics user conditions.
     * @return The local Dynamics user conditions as a Bundle.
     */
    public Bundle loadDynamicsUserConditions() {
        return loadBundle(SharedPreferenceType.DYNAMICS_USER_CONDITIONS, true);
    }

    /**
     * Loads the local Dynamics Fuel data.
     * @return The local Dynamics Fuel data as a Bundle.
     */
    public Bundle loadDynamicsFuelData() {
        return loadBundle(SharedPreferenceType.DYNAMICS_FUEL_DATA, true);
    }

    /**
     * Loads the launch activity for the application.
     * @param context The Context.
     * @return The launch activity as a serialization.
     */
    public String loadApplicationLaunchActivityData(Context context) {
        // retrieve our bundle
        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION, true);
        if ((bundle == null) || bundle.isEmpty()) {
            return null;
        }

        // extract the data from our bundle
        return bundle.getString(SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY);
    }

    /**
     * Loads the stored application icon.
     * @param context The Context.
     * @return The resource identifier for the icon.
     */
    public int loadApplicationIconData(Context context) {
        // retrieve our bundle
        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION, true);
        // 0 means no icon is stored. Bundle.getInt also returns 0 when the key is absent.
        if ((bundle == null) || bundle.isEmpty()) {
            return 0;
        }

        // extract the data from our bundle
        return bundle.getInt(SHARED_PREFERENCES_KEY_APPLICATION_ICON);
    }

    /**
     * Loads the local Local Notifications.
     * @return The local Local Notifications as a Bundle.
     */
    public Bundle loadLocalNotifications() {
        return loadBundle(SharedPreferenceType.LOCAL_NOTIFICATIONS, true);
    }

    /**
     * Loads the local record of Posted Local Notifications.
     * @return The local Posted Local Notifications as a Bundle.
     */
    public Bundle loadPostedLocalNotifications() {
        return loadBundle(SharedPreferenceType.POSTED_LOCAL_NOTIFICATIONS, true);
    }

    /**
     * Loads the mask of enabled notification types.
     * @param context Context
     * @return The enabled notifications mask.
     */
    public int loadEnabledNotificationsMask(Context context) {
        Bundle data = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, true);
        // With nothing stored, the mask is 0, meaning no bits are set. Bundle.getInt also gives 0
        // for a missing "data" entry.
        return ((data == null) ? 0 : data.getInt("data"));
    }

    /**
     * Loads the locally cached Local Notification messages.
     * @return The Local Notification messages as a Bundle.
     */
    public Bundle loadLocalNotificationMessages() {
        return loadBundle(SharedPreferenceType.LOCAL_NOTIFICATION_MESSAGES, true);
    }

    /**
     * Loads the locally cached Local Notification active states.
     * @return The Local Notification active states as a Bundle.
     */
    public Bundle loadLocalNotificationActiveStates() {
        return loadBundle(SharedPreferenceType.LOCAL_NOTIFICATION_ACTIVE_STATES, true);
    }

    /**
     * Stores the specified user details.
     * @param userDetails The user details to store as a Bundle.
     * @return True if the user details were successfully stored.
     */
    public boolean storeUserDetails(Bundle userDetails) {
        return storeBundle(SharedPreferenceType.USER_DETAILS, userDetails, true);
    }

    /**
     * Stores the user ignite data (items store for Ignite) for the specified group.
     * @param group The name of the group.
     * @param data The data to store as a Map.
     * @return True if the data was successfully stored.
     */
    public boolean storeUserIgniteData(String group, Map<String, Object> data) {
        // retrieve our bundle
        Bundle igniteData = loadBundle(SharedPreferenceType.IGNITE_USER_DATA, true);
        // This is null only when no preferences file could be opened. A file that was never
        // written loads as an empty Bundle, so the first store for a group still goes ahead.
        if (igniteData == null) {
            return false;
        }

        // convert the map to a string
        String dataAsString;
        try {
            JSONObject dataAsJSON = fueljsonhelper.sharedInstance().toJSONObject(data);
            dataAsString = dataAsJSON.toString();
        }
        catch (JSONException e) {
            return false;
        }

        // place the data in the bundle for the specified group
        if (TextUtils.isEmpty(dataAsString)) {
            return false;
        }
        // Only this group's entry changes here. IGNITE_USER_DATA is version 0, so the store below
        // merges, and other groups keep their stored values.
        igniteData.putString(group, dataAsString);

        // store our bundle back
        return storeBundle(SharedPreferenceType.IGNITE_USER_DATA, igniteData, true);
    }

    /**
     * Stores the user ignite data chunk (items store for Ignite) for the specified group.
     * @param item The item name for the ignite data.
     * @param group The group name for the ignite data.
     * @param data The data to store as a Map.
     * @return True if the data was successfully stored.
     */
    public boolean storeUserIgniteDataChunk(String item, String group, Map<String, Object> data) {
        // retrieve our bundle
        Bundle igniteData = loadBundle(SharedPreferenceType.IGNITE_USER_DATA, true);
        if (igniteData == null) {
            return false;
        }

        // retrieve the item data for the specified group
        Map<String, Object> store = loadUserIgniteData(group);
        // The group's current items come through loadUserIgniteData, which loads the Bundle a
        // second time. A missing or unparsable group starts from an empty map, so it is
        // overwritten rather than blocking the write.
        if (store == null) {
            store = new HashMap<String, Object>();
        }

        // place the data in the item store for the specified group, ensure valid
        if ((data == null) || data.isEmpty()) {
            // A null or empty chunk deletes the item. The group entry itself stays, even after its
            // last item is removed.
            store.remove(item);
        }
        else {
            // Example: item "sword" with {"count":2} in group "inv" leaves the "inv" entry as a
            // JSON object whose "sword" key holds that map, next to the items already there.
            store.put(item, data);
        }

        // convert the map to a string
        String dataAsString;
        try {
            JSONObject dataAsJSON = fueljsonhelper.sharedInstance().toJSONObject(store);
            dataAsString = dataAsJSON.toString();
        }
        catch (JSONException e) {
            return false;
        }

        // place the data in the bundle for the specified group
        if (TextUtils.isEmpty(dataAsString)) {
            return false;
        }
        igniteData.putString(group, dataAsString);

        // store our bundle back
        return storeBundle(SharedPreferenceType.IGNITE_USER_DATA, igniteData, true);
    }

    /**
     * Stores the specified cached analytic events.
     *
     * @param events The cached analytic events to store as a List.
     * @return True if the analytic events were successfully stored.
     */
    public boolean storeCachedAnalyticsEvents(List<Object> events) {
        // For this type, store errors are not sent to fuelanalytics.
        return storeList(SharedPreferenceType.ANALYTICS_EVENTS, events, false);
    }

    /**
     * Stores the specified web proxy cache.
     *
     * @param cache The web proxy cache to store as a serialization.
     * @return True if the web proxy cache was successfully stored.
     */
    public boolean storeWebProxyCache(String cache) {
        // place the cache data in a bundle
        Bundle bundle = new Bundle();
        // A null cache still leaves one key in the Bundle, so the version-0 store removes "cache".
        // loadWebProxyCache then returns null.
        bundle.putString("cache", cache);

        // store the bundle
        return storeBundle(SharedPreferenceType.FUEL_PROXY_CACHE, bundle, true);
    }

    /**
     * Stores the specified Local Notifications for a particular set of Local Notifications registered under a particular parent.
     * @param parent The parent notification identifier (i.e. Dynamics creative identifier).
     * @param notification The notification identifier (i.e. Dynamics rule identifier).
     * @param localNotifications The Local Notifications to store as a List.  If the local notifications are NULL or empty, they will be removed for the specified notification.  If the notification is empty, the parent will be removed.  If the parent is empty, the complete record will be removed.
     * @return True if the local notifications were successfully stored.
     */
    public boolean storeLocalNotifications(String parent, String notification, List<Object> localNotifications) {
        // get the current data
        Bundle data = null;
        // A null or empty parent leaves data null, and storing null clears every stored Local
        // Notification for all parents.
        if (!TextUtils.isEmpty(parent)) {
            data = loadLocalNotifications();
            // A record that was never written or cannot be read starts empty. If the removals
            // below leave data empty, the store clears the whole file.
            if (data == null) {
                data = new Bundle();
            }

            // ensure the notification is specified
            if (TextUtils.isEmpty(notification)) {
                // notification not specified, clear out parent
                data.remove(parent);
            }
            else {
                // retrieve the data for the specified notification
                Bundle notificationData = data.getBundle(parent);
                if (notificationData == null) {
                    notificationData = new Bundle();
                    // A parent seen for the first time gets an empty child Bundle attached before
                    // its list is added.
                    data.putBundle(parent, notificationData);
                }

                // ensure the local notifications are specified
                if ((localNotifications != null) && !localNotifications.isEmpty()) {
                    // update the data for the notification
                    ArrayList<Parcelable> parcelableNotifications;
                    try {
                        parcelableNotifications = fuelutil.sharedInstance().toParcelableArrayList(localNotifications);
                    }
                    catch (IllegalArgumentException e) {
                        // A list that cannot be converted aborts before any write, so the stored
                        // record stays as it was.
                        return false;
                    }
                    // This replaces this notification's whole list. Other notifications under the
                    // same parent are left as loaded.
                    notificationData.putParcelableArrayList(notification, parcelableNotifications);
                }
                else {
                    // clear out the data for the notification
                    notificationData.remove(notification);

                    // check if the notification that we are wiping out is empty
                    if (notificationData.isEmpty()) {
                        // wipe out parent
                        data.remove(parent);
                    }
                }
            }
        }

        // store our bundle
        return storeBundle(SharedPreferenceType.LOCAL_NOTIFICATIONS, data, true);
    }

    /**
     * Stores the specified Posted Local Notifications for a particular set of Local Notifications registered under a particular parent.
     * @param parent The parent notification identifier (i.e. Dynamics creative identifier).
     * @param notification The notification identifier (i.e. Dynamics rule identifier).
     * @param localNotifications The Posted Local Notifications to store as a List.  If the local notifications are NULL or empty, they will be removed for the specified notification.  If the notification is empty, the parent will be removed.  If the parent is empty, the complete record will be removed.
     * @return True if the local notifications were successfully stored.
     */
    public boolean storePostedLocalNotifications(String parent, String notification, List<String> localNotifications) {
        // get the current data
        Bundle data = null;
        // A null or empty parent leaves data null, and storing null clears every posted record for
        // all parents.
        if (!TextUtils.isEmpty(parent)) {
            data = loadPostedLocalNotifications();
            if (data == null) {
                data = new Bundle();
            }

            // ensure the notification is specified
            if (TextUtils.isEmpty(notification)) {
                // notification not specified, clear out parent
                data.remove(parent);
            }
            else {
                // retrieve the data for the specified notification
                Bundle notificationData = data.getBundle(parent);
                if (notificationData == null) {
                    notificationData = new Bundle();
                    // A parent seen for the first time gets an empty child Bundle attached before
                    // its identifiers are added.
                    data.putBundle(parent, notificationData);
                }

                // ensure the local notifications are specified
                if ((localNotifications != null) && !localNotifications.isEmpty()) {
                    // convert the List into an ArrayList<Parcelable>, place in our bundle
                    ArrayList<Parcelable> parcelables = new ArrayList<Parcelable>();
                    for (String identifier : localNotifications) {
                        // putParcelableArrayList accepts only Parcelables, so each String
                        // identifier is wrapped.
                        PrimitiveParcelable parcelable = new PrimitiveParcelable(identifier);
                        parcelables.add(parcelable);
                    }

                    // update the data for the notification
                    notificationData.putParcelableArrayList(notification, parcelables);
                }
                else {
                    // clear out the data for the notification
                    notificationData.remove(notification);

                    // check if the notification that we are wiping out is empty
                    if (notificationData.isEmpty()) {
                        // wipe out parent
                        data.remove(parent);
                    }
                }
            }
        }

        // store our bundle
        return storeBundle(SharedPreferenceType.POSTED_LOCAL_NOTIFICATIONS, data, true);
    }

    /**
     * Stores the specified Dynamics user conditions.
     * @param dynamicsUserConditions The Dynamics user conditions to store as a Bundle.
     * @return True if the data was successfully stored.
     */
    public boolean storeDynamicsUserConditions(Bundle dynamicsUserConditions) {
        return storeBundle(SharedPreferenceType.DYNAMICS_USER_CONDITIONS, dynamicsUserConditions, true);
    }

    /**
     * Stores the specified Dynamics user values.
     * @param dynamicsUserValues The Dynamics user values to store as a Bundle.
     * @return True if the data was successfully stored.
     */
    public boolean storeDynamicsUserValues(Bundle dynamicsUserValues) {
        return storeBundle(SharedPreferenceType.DYNAMICS_USER_VALUES, dynamicsUserValues, true);
    }

    /**
     * Stores the specified Dynamics Fuel data.
     * @param dynamicsFuelData The Dynamics Fuel data to store as a Bundle.
     * @return True if the data was successfully stored.
     */
    public boolean storeDynamicsFuelData(Bundle dynamicsFuelData) {
        return storeBundle(SharedPreferenceType.DYNAMICS_FUEL_DATA, dynamicsFuelData, true);
    }

    /**
     * Stores the specified Local Notification messages.
     * @param localNotificationMessages The Local Notification messages to store as a Bundle.
     * @return True if the data was successfully stored.
     */
    public boolean storeLocalNotificationMessages(Bundle localNotificationMessages) {
        return storeBundle(SharedPreferenceType.LOCAL_NOTIFICATION_MESSAGES, localNotificationMessages, true);
    }

    /**
     * Stores the specified Local Notification active states.
     * @param localNotificationActiveStates The Local Notification active states to store as a Bundle.
     * @return True if the data was successfully stored.
     */
    public boolean storeLocalNotificationActiveStates(Bundle localNotificationActiveStates) {
        return storeBundle(SharedPreferenceType.LOCAL_NOTIFICATION_ACTIVE_STATES, localNotificationActiveStates, true);
    }

    /**
     * Stores the specified Localization data.
     * @param localizationData The Localization data to store as a Bundle.
     * @return True if the data was successfully stored.
     */
    public boolean storeLocalizationData(Bundle localizationData) {
        return storeBundle(SharedPreferenceType.LOCALIZATION_FUEL_DATA, localizationData, true);
    }

    /**
     * Loads the local Localization data.
     * @return The local Localization data as a Bundle.
     */
    public Bundle loadLocalizationData() {
        return loadBundle(SharedPreferenceType.LOCALIZATION_FUEL_DATA, true);
    }

}
