package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class to manage data storage.
 *
 */
final class PropellerSDKStorage
{
    /**
     * Each constant picks one preferences file through its qualifier and one storage layout
     * through its version. Version 0 keeps a Bundle as one typed entry per key, or a List as a
     * JSON array string under the data key. Version 1 keeps the whole Bundle as one JSON string
     * under the data key, with the version key set to 1.
     */
    private enum SharedPreferenceType
    {
        USER_DETAILS(".user_details", 0),
        SOCIAL_LOGIN(".social_login", 0),
        DYNAMIC_DATA(".dynamic_data", 0),
        TOURNAMENT_INFO(".tournament_info", 0),
        COOLDOWN(".cooldown", 0),
        APPLICATION(".application", 0),
        LAST_MATCH_RESULT(".last_match_result", 1),
        LAST_ONLINE_MATCH_RESULT(".last_online_match_result", 1),
        CACHED_IMAGE(".cached_image", 0),
        ANALYTICS_EVENTS(".analytics_events", 0),
        USER_CONDITIONS(".user_conditions", 1),
        USER_VALUES(".user_values", 1),
        FUEL_DATA(".fuel_data", 1),
        DYNAMICS_USER_VALUES(".dynamics_user_values", 1),
        DYNAMICS_FUEL_DATA(".dynamics_fuel_data", 1),
        ENABLED_NOTIFICATIONS_MASK(".enabled_notifications_mask", 0),
        NOTIFICATION_ICON(".notification_icon", 0),
        LOCAL_NOTIFICATION_MESSAGES(".local_notification_messages", 1),
        LOCAL_NOTIFICATION_ACTIVE_STATES(".local_notification_active_states", 1);
        private String mQualifier;
        private int mVersion;
        private SharedPreferenceType(String qualifier, int version)
        {
            mQualifier = qualifier;
            mVersion = version;
        }
        public String qualifier()
        {
            return mQualifier;
        }
        public int version()
        {
            return mVersion;
        }
    }

    private static final String SHARED_PREFERENCES_KEY_VERSION = "version";
    private static final String SHARED_PREFERENCES_KEY_DATA = "data";
    private static final String SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY = "applicationLaunchActivity";
    private static final String SHARED_PREFERENCES_KEY_APPLICATION_ICON = "applicationIcon";
    private static final String SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN = "applicationFirstRun";

    private PropellerSDKStorage()
    {
        // Only static helpers live here. This throws even when the constructor is reached through
        // reflection.
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    /**
     * Returns null for a null context or type. Every type gets its own file named package +
     * ".psdk" + qualifier, e.g. "com.example.game.psdk.cooldown". The application context makes
     * the name the same from any Activity or Service. Mode 0 is MODE_PRIVATE.
     */
    private static SharedPreferences getSharedPreferences(Context context, SharedPreferenceType type, boolean sendErrorAnalytics)
    {
        if (context == null || type == null)
            return null;
        context = context.getApplicationContext();
        String sharedPreferencesName = context.getPackageName() + ".psdk" + type.qualifier();
        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
        // The error is sent only when the platform hands back no preferences, reporting is
        // requested and an analytics instance exists. The null is returned either way.
        if (sharedPreferences == null && sendErrorAnalytics && analytics != null)
        {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
            analytics.sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Unable to retrieve shared preferences for type", data);
        }
        return sharedPreferences;
    }

    /**
     * Load a previously stored bundle object
     * @param context Context
     * @param type Type of bundle object to load from persistent storage
     * @param sendErrorAnalytics true to send error analytics
     * @return Bundle object or null
     */
    private static Bundle loadBundle(Context context, SharedPreferenceType type, boolean sendErrorAnalytics)
    {
        // Attempt to retrieve the shared preferences.
        SharedPreferences sharedPreferences = getSharedPreferences(context, type, sendErrorAnalytics);
        if (sharedPreferences == null)
            return null;

        // Determine the version.
        Bundle bundle = null;
        // A file with no entries reads as version 0 here even when the type's own version is 1,
        // because a version entry exists only after a version 1 store. A never-stored or cleared
        // version 1 file therefore loads as an empty Bundle, not null.
        int version = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
        switch (version)
        {
            // On this path the result is never null, only possibly empty. The Bundle is rebuilt
            // from every entry in the file.
            case 0:
                // Process a version zero compatible storage,
                bundle = new Bundle();
                Map<String, ?> all = sharedPreferences.getAll();
                for (String key : all.keySet())
                {
                    // The version entry describes the storage layout, not the caller's data, so it
                    // must not show up in the loaded Bundle.
                    if (key == null || SHARED_PREFERENCES_KEY_VERSION.equals(key))
                        continue;
                    Object obj = all.get(key);
                    if (obj == null)
                        continue;
                    if (obj instanceof String)
                    {
                        String value = (String)obj;
                        bundle.putString(key, value);
                    }
                    else if (obj instanceof Long)
                    {
                        long value = (Long)obj;
                        bundle.putLong(key, value);
                    }
                    else if (obj instanceof Integer)
                    {
                        int value = (Integer)obj;
                        bundle.putInt(key, value);
                    }
                    else if (obj instanceof Double)
                    {
                        double value = (Double)obj;
                        bundle.putDouble(key, value);
                    }
                    else if (obj instanceof Float)
                    {
                        float value = (Float)obj;
                        bundle.putFloat(key, value);
                    }
                    else if (obj instanceof Boolean)
                    {
                        boolean value = (Boolean)obj;
                        bundle.putBoolean(key, value);
                    }
                    // Handle unhandled types.
                    else
                    {
                        // Any other stored type, such as a string set, is left out of the Bundle
                        // and reported. Loading carries on with the next key.
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to load unhandled type for " + key);
                        // Send error information to platform.
                        PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
                        if (sendErrorAnalytics && analytics != null)
                        {
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put(PropellerSDKAnalytics.ErrorDataField.KEY.value(), key);
                            data.put(PropellerSDKAnalytics.ErrorDataField.DATA.value(), obj.getClass().getSimpleName());
                            data.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
                            data.put(PropellerSDKAnalytics.ErrorDataField.VERSION.value(), version);
                            analytics.sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Encountered unhandled type while loading Bundle", data);
                        }
                    }
                }
                break;
            // The result stays null when the data entry is missing, cannot be parsed, or cannot be
            // turned into a Bundle.
            case 1:
                // Process a version one compatible storage.
                String value = sharedPreferences.getString(SHARED_PREFERENCES_KEY_DATA, null);
                JSONObject json = JSONHelper.parseJSONObject(value);
                if (json != null)
                {
                    try
                    {
                        bundle = JSONHelper.toBundle(json);
                    }
                    catch (JSONException e)
                    {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to coerce JSONObject to Bundle");
                        // Send error information to platform.
                        if (sendErrorAnalytics)
                        {
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put(PropellerSDKAnalytics.ErrorDataField.DATA.value(), value);
                            data.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
                            data.put(PropellerSDKAnalytics.ErrorDataField.VERSION.value(), version);
                            PropellerSDKAnalytics.instance().sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Unable to coerce JSONObject while loading Bundle", data);
                        }
                    }
                }
                break;
            // An unknown version yields null rather than a guessed layout. The store helpers that
            // load before writing then return false and leave the file alone.
            default:
                // Unhandled version
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to load unhandled version " + version);
                // Send error information to platform.
                if (sendErrorAnalytics)
                {
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
                    data.put(PropellerSDKAnalytics.ErrorDataField.VERSION.value(), version);
                    PropellerSDKAnalytics.instance().sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Encountered unsupported version while loading Bundle", data);
                }
                break;
        }

        return bundle;
    }

    /**
     * Load a previously stored list object
     * @param context Context
     * @param type Type of list to load from persistent storage
     * @param sendErrorAnalytics true to send error analytics
     * @return List object or null
     */
    @SuppressWarnings("unchecked")
    private static List<Object> loadList(Context context, SharedPreferenceType type, boolean sendErrorAnalytics)
    {
        // Attempt to retrieve the shared preferences.
        SharedPreferences sharedPreferences = getSharedPreferences(context, type, sendErrorAnalytics);
        if (sharedPreferences == null)
            return null;

        // Determine the version.
        List<Object> list = null;
        // A missing version entry counts as 0, the only list layout this reads. Any other value
        // loads as null and is reported.
        int version = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
        switch (version)
        {
            case 0:
                // Process a version zero compatible storage.
                String value = sharedPreferences.getString(SHARED_PREFERENCES_KEY_DATA, null);
                JSONArray jsonArray = JSONHelper.parseJSONArray(value);
                if (jsonArray != null)
                {
                    try
                    {
                        list = JSONHelper.toList(jsonArray, false);
                    }
                    catch (JSONException e)
                    {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to coerce JSONArray to List");
                        // Send error information to platform.
                        PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
                        if (sendErrorAnalytics && analytics != null)
                        {
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put(PropellerSDKAnalytics.ErrorDataField.DATA.value(), value);
                            data.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
                            data.put(PropellerSDKAnalytics.ErrorDataField.VERSION.value(), version);
                            analytics.sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Unable to coerce JSONArray while loading List", data);
                        }
                    }
                }
                break;
            default:
                // Unhandled version
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to load unhandled version " + version);
                // Send error information to platform.
                if (sendErrorAnalytics)
                {
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
                    data.put(PropellerSDKAnalytics.ErrorDataField.VERSION.value(), version);
                    PropellerSDKAnalytics.instance().sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Encountered unsupported version while loading List", data);
                }
                break;
        }

        return list;
    }

    /**
     * Store a Bundle object for persistent data storage
     * @param context Context
     * @param type Type of bundle object to load from persistent storage
     * @param bundle Bundle object to store
     * @param sendErrorAnalytics true to send error analytics
     * @return true indicating successful storage
     */
    private static boolean storeBundle(Context context, SharedPreferenceType type, Bundle bundle, boolean sendErrorAnalytics)
    {
        // Attempt to retrieve the shared preferences.
        SharedPreferences sharedPreferences = getSharedPreferences(context, type, sendErrorAnalytics);
        // Without preferences nothing is written and the result is false. Otherwise a null or
        // empty Bundle clears the whole file, version entry included, so the next load returns an
        // empty Bundle.
        if (sharedPreferences == null)
            return false;

        // We will be updating the settings, establish an editor.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Handle a null or empty bundle.
        if (bundle == null || bundle.isEmpty())
        {
            // Clear it so we save space.
            editor.clear();
        }
        else
        {
            // Check the versions, adjust if necessary.
            int currentVersion = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
            int version = type.version();
            // A layout change wipes the file first so old and new layouts never mix. For example,
            // per-key entries written as version 0 are removed before a version 1 JSON string and
            // version entry are written.
            if (currentVersion != version)
            {
                editor.clear();
            }

            // Perform the store per version specification.
            switch (version)
            {
                case 0:
                    // Version 0 never writes the version entry, and keys missing from the Bundle
                    // stay in the file unless it was just cleared above. A null value removes that
                    // key's entry, so putting null into the Bundle before storing deletes it.
                    for (String key : bundle.keySet())
                    {
                        if (key == null)
                            continue;
                        Object data = bundle.get(key);
                        if (data == null)
                            editor.remove(key);
                        else if (data instanceof String)
                        {
                            String value = (String)data;
                            editor.putString(key, value);
                        }
                        else if (data instanceof Long)
                        {
                            long value = (Long)data;
                            editor.putLong(key, value);
                        }
                        else if (data instanceof Integer)
                        {
                            int value = (Integer)data;
                            editor.putInt(key, value);
                        }
                        else if (data instanceof Float)
                        {
                            float value = (Float)data;
                            editor.putFloat(key, value);
                        }
                        else if (data instanceof Boolean)
                        {
                            boolean value = (Boolean)data;
                            editor.putBoolean(key, value);
                        }
                        else
                        {
                            // Doubles, nested Bundles, arrays and other types have no matching
                            // Editor setter. They are skipped and reported while the remaining
                            // keys are still committed.
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to store unhandled type for " + key);
                            // Send error information to platform.
                            PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
                            if (sendErrorAnalytics && analytics != null)
                            {
                                Map<String, Object> analyticData = new HashMap<String, Object>();
                                analyticData.put(PropellerSDKAnalytics.ErrorDataField.KEY.value(), key);
                                analyticData.put(PropellerSDKAnalytics.ErrorDataField.DATA.value(), data.getClass().getSimpleName());
                                analyticData.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
                                analyticData.put(PropellerSDKAnalytics.ErrorDataField.VERSION.value(), version);
                                analytics.sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Encountered unhandled type while storing Bundle", analyticData);
                            }
                        }
                    }
                    break;
                // Writing the version as 1 is what sends loadBundle down its JSON path on the next
                // load.
                case 1:
                    // Convert the bundle to a json object so we can store it as string.
                    JSONObject jsonObject = null;
                    try
                    {
                        jsonObject = JSONHelper.toJSONObject(bundle);
                    }
                    catch (JSONException e)
                    {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to coerce Bundle into JSONObject");
                        // Send error information to platform.
                        PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
                        if (sendErrorAnalytics && analytics != null)
                        {
                            Map<String, Object> analyticData = new HashMap<String, Object>();
                            analyticData.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
                            analyticData.put(PropellerSDKAnalytics.ErrorDataField.VERSION.value(), version);
                            analytics.sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Unable to coerce to JSONObject while storing Bundle", analyticData);
                        }
                        // Nothing is written, so what was stored stays.
                        return false;
                    }
                    editor.putInt(SHARED_PREFERENCES_KEY_VERSION, version);
                    editor.putString(SHARED_PREFERENCES_KEY_DATA, jsonObject.toString());
                    break;
                default:
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to store unhandled version " + version);
                    // Send error information to platform.
                    if (sendErrorAnalytics)
                    {
                        Map<String, Object> analyticData = new HashMap<String, Object>();
                        analyticData.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
                        analyticData.put(PropellerSDKAnalytics.ErrorDataField.VERSION.value(), version);
                        PropellerSDKAnalytics.instance().sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Encountered unsupported version while storing Bundle", analyticData);
                    }
                    break;
            }
        }

        // Save the changes.
        boolean success = editor.commit();

        // Send error information to platform.
        if (!success && sendErrorAnalytics)
        {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
            PropellerSDKAnalytics.instance().sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Unable to commit changes while storing Bundle", data);
        }
        // True only when commit() succeeded. commit() writes synchronously and reports the
        // outcome, unlike apply().
        return success;
    }

    /**
     * Store a List object for persistent data storage
     * @param context Context
     * @param list List object to store
     * @param sendErrorAnalytics true to send error analytics
     * @return true indicating successful storage
     */
    private static boolean storeList(Context context, SharedPreferenceType type, List<Object> list, boolean sendErrorAnalytics)
    {
        // Attempt to retrieve the shared preferences.
        SharedPreferences sharedPreferences = getSharedPreferences(context, type, sendErrorAnalytics);
        if (sharedPreferences == null)
            return false;

        // We will be updating the settings, establish an editor.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Handle a null or empty list.
        if (list == null || list.isEmpty())
        {
            // Clear it so we save space.
            editor.clear();
        }
        else
        {
            // Check the versions, adjust if necessary.
            int currentVersion = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
            // Lists always use version 0: the JSON array string under the data key plus an
            // explicit version entry of 0. That matches the only layout loadList reads.
            int version = type.version();
            if (currentVersion != version)
            {
                editor.clear();
            }

            // Perform the store per version specification.
            switch (version)
            {
                case 0:
                    // Convert the list to a JSON array so we can store it as string.
                    JSONArray jsonArray = null;
                    try
                    {
                        jsonArray = JSONHelper.toJSONArray(list);
                    }
                    catch (JSONException e)
                    {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to coerce List into JSONArray");
                        // Send error information to platform.
                        PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
                        if (sendErrorAnalytics && analytics != null)
                        {
                            Map<String, Object> analyticData = new HashMap<String, Object>();
                            analyticData.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
                            analyticData.put(PropellerSDKAnalytics.ErrorDataField.VERSION.value(), version);
                            analytics.sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Unable to coerce to JSONArray while storing List", analyticData);
                        }
                        // Nothing is written, so what was stored stays.
                        return false;
                    }
                    editor.putInt(SHARED_PREFERENCES_KEY_VERSION, version);
                    editor.putString(SHARED_PREFERENCES_KEY_DATA, jsonArray.toString());
                    break;
                default:
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to store unhandled version " + version);
                    // Send error information to platform.
                    if (sendErrorAnalytics)
                    {
                        Map<String, Object> analyticData = new HashMap<String, Object>();
                        analyticData.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
                        analyticData.put(PropellerSDKAnalytics.ErrorDataField.VERSION.value(), version);
                        PropellerSDKAnalytics.instance().sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Encountered unsupported version while storing List", analyticData);
                    }
                    break;
            }
        }

        // Save the changes.
        boolean success = editor.commit();

        // Send error information to platform.
        if (!success && sendErrorAnalytics)
        {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(PropellerSDKAnalytics.ErrorDataField.TYPE.value(), type.name());
            PropellerSDKAnalytics.instance().sendErrorAnalytics(context, PropellerSDKAnalytics.Event.PERSISTENT_STORAGE, "Unable to commit changes while storing List", data);
        }
        return success;
    }

    /**
     * Load data associated with the associated user details.
     * @param context Context
     * @return Bundle object containing user details data or null
     */
    public static Bundle loadUserDetails(Context context)
    {
        return loadUserDetails(context, true);
    }

    /**
     * Load data associated with the associated user details.
     * @param context Context
     * @return Bundle object containing user details data or null
     */
    public static Bundle loadUserDetails(Context context, boolean sendErrorAnalytics)
    {
        return loadBundle(context, SharedPreferenceType.USER_DETAILS, sendErrorAnalytics);
    }

    /**
     * User conditions are not loaded from storage.
     * @param context Context
     * @return Always null
     */
    public static Bundle loadUserConditions(Context context)
    {
        return null;
    }

    /**
     * User values are not loaded from storage.
     * @param context Context
     * @return Always null
     */
    public static Bundle loadUserValues(Context context)
    {
        return null;
    }

    /**
     * Fuel data is not loaded from storage.
     * @param context Context
     * @return Always null
     */
    public static Bundle loadFuelData(Context context)
    {
        return null;
    }

    /**
     * Load data associated with the social-login.
     * @param context Context
     * @return String object containing social-login data or null
     */
    public static String loadSocialLoginData(Context context)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.SOCIAL_LOGIN, true);
        // Null both when storage cannot be loaded and when nothing has been stored yet.
        if (bundle == null || bundle.isEmpty())
            return null;
        // The value sits in its own file under a key equal to the qualifier string, the same key
        // storeSocialLoginData writes.
        return bundle.getString(SharedPreferenceType.SOCIAL_LOGIN.qualifier());
    }

    /**
     * Load data associated with the dynamic data.
     * @param context Context
     * @return Bundle object containing dynamic data data or null
     */
    public static Bundle loadDynamicData(Context context)
    {
        return loadBundle(context, SharedPreferenceType.DYNAMIC_DATA, true);
    }

    /**
     * Load data associated with tournament information.
     * @param context Context
     * @return String object containing tournament information data or null
     */
    public static String loadTournamentInfoData(Context context)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.TOURNAMENT_INFO, true);
        if (bundle == null || bundle.isEmpty())
            return null;
        return bundle.getString(SharedPreferenceType.TOURNAMENT_INFO.qualifier());
    }

    /**
     * Load data associated with a cooldown data.
     * @param context Context
     * @param key Key
     * @return Long value of the cooldown or 0.
     */
    public static long loadCooldownData(Context context, String key)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.COOLDOWN, true);
        if (bundle == null || bundle.isEmpty())
            return 0;
        // getLong yields 0 for a key never stored, the same as when the whole file is empty.
        return bundle.getLong(key);
    }

    /**
     * Load data associated with the application.
     * @param context Context
     * @return Application launch activity or null
     */
    public static String loadApplicationLaunchActivityData(Context context)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION, true);
        // The launch activity, icon and first-run flag share one file, written together by
        // storeApplicationData.
        if (bundle == null || bundle.isEmpty())
            return null;
        return bundle.getString(SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY);
    }

    /**
     * Load data associated with the application.
     * @param context Context
     * @return Application icon resource id or 0
     */
    public static int loadApplicationIconData(Context context)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION, true);
        if (bundle == null || bundle.isEmpty())
            return 0;
        // 0 when storeApplicationData has never run, matching getInt's default for a missing key.
        return bundle.getInt(SHARED_PREFERENCES_KEY_APPLICATION_ICON);
    }

    /**
     * Load data associated with the application.
     * @param context Context
     * @return Application first run state
     */
    public static boolean loadApplicationFirstRun(Context context)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION, true);
        if (bundle == null)
            return false;
        // A missing flag counts as a first run, so this returns true until storeApplicationData
        // has stored once, empty file included. It returns false only when storage cannot be
        // loaded or a second store has already written false.
        return bundle.getBoolean(SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN, true);
    }

    /**
     * Load data associated with the most recent match result.
     * @param context Context
     * @return Bundle object containing most recent match result data or null
     */
    public static Bundle loadLastMatchResultData(Context context)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.LAST_MATCH_RESULT, true);
        if (bundle == null)
            return null;
        // Handle versioning changes.
        if (SharedPreferenceType.LAST_MATCH_RESULT.version() == 1)
        {
            // The score is normalised to a long. When it comes back as an Integer it is replaced
            // by the same value as a Long, e.g. 1500 becomes 1500L. Without this, callers using
            // getLong would get the default instead of the score.
            String key = PropellerSDKParam.SCORE.value();
            Object data = bundle.get(key);
            if (data instanceof Integer)
            {
                int intValue = (Integer)data;
                long longValue = (long)intValue;
                bundle.remove(key);
                bundle.putLong(key, longValue);
            }
        }
        return bundle;
    }

    /**
     * Load data associated with the most recent online match result.
     * @param context Context
     * @return Bundle object containing most recent online match result data or null
     */
    public static Bundle loadLastOnlineMatchResultData(Context context)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.LAST_ONLINE_MATCH_RESULT, true);
        if (bundle == null)
            return null;
        // Handle versioning changes.
        if (SharedPreferenceType.LAST_ONLINE_MATCH_RESULT.version() == 1)
        {
            // Same normalisation as the offline result: an Integer score becomes the equal Long so
            // getLong returns it.
            String key = PropellerSDKParam.SCORE.value();
            Object data = bundle.get(key);
            if (data instanceof Integer)
            {
                int intValue = (Integer)data;
                long longValue = (long)intValue;
                bundle.remove(key);
                bundle.putLong(key, longValue);
            }
        }
        return bundle;
    }

    /**
     * Load data associated with the cached image data.
     * @param context Context
     * @return Bundle object containing cached image data or null
     */
    public static Bundle loadCachedImageData(Context context)
    {
        return loadBundle(context, SharedPreferenceType.CACHED_IMAGE, true);
    }

    /**
     * Load data associated with the analytics events.
     * @param context Context
     * @return List object containing analytics events or null
     */
    public static List<Object> loadCachedAnalyticsEvents(Context context)
    {
        // Error reporting is off for the queued analytics events, so failures while loading them
        // produce no further error analytics.
        return loadList(context, SharedPreferenceType.ANALYTICS_EVENTS, false /* disable error analytics */);
    }

    /**
     * Load data associated with the enabled notifications mask.
     * @param context Context
     * @return Int object containing the enabled notifications mask or 0
     */
    public static int loadEnabledNotificationsMask(Context context)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, true);
        if (bundle == null)
            return 0;
        // Returns 0 both when no mask was stored and when 0 was stored;
        // hasEnabledNotificationsMask tells the two apart.
        return bundle.getInt(SHARED_PREFERENCES_KEY_DATA);
    }

    /**
     * Load data associated with local notifications messages.
     * @param context Context
     * @return Bundle object containing local notifications messages or null
     */
    public static Bundle loadLocalNotificationMessages(Context context)
    {
        return loadBundle(context, SharedPreferenceType.LOCAL_NOTIFICATION_MESSAGES, true);
    }

    /**
     * Load data associated with local notifications active states.
     * @param context Context
     * @return Bundle object containing local notifications active states or null
     */
    public static Bundle loadLocalNotificationActiveStates(Context context)
    {
        return loadBundle(context, SharedPreferenceType.LOCAL_NOTIFICATION_ACTIVE_STATES, true);
    }

    /**
     * Load data associated with the notification icon.
     * @param context Context
     * @return Resource id of the notification icon or 0
     */
    public static int loadNotificationIcon(Context context)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.NOTIFICATION_ICON, true);
        // Returns 0 when no icon was stored, since an empty version 0 file loads as an empty
        // Bundle.
        return bundle.getInt(SHARED_PREFERENCES_KEY_DATA);
    }

    public static Bundle loadDynamicsUserValues(Context context)
    {
        return loadBundle(context, SharedPreferenceType.DYNAMICS_USER_VALUES, true);
    }

    public static Bundle loadDynamicsFuelData(Context context)
    {
        return loadBundle(context, SharedPreferenceType.DYNAMICS_FUEL_DATA, true);
    }

    /**
     * Store data associated with user details.
     * @param context Context
     * @param bundle Bundle object containing user details data
     */
    public static boolean storeUserDetails(Context context, Bundle bundle)
    {
        return storeBundle(context, SharedPreferenceType.USER_DETAILS, bundle, true);
    }

    /**
     * User conditions are not stored; always returns false.
     * @param context Context
     * @param bundle Bundle object containing user conditions data
     */
    public static boolean storeUserConditions(Context context, Bundle bundle)
    {
        return false;
    }

    /**
     * User values are not stored; always returns false.
     * @param context Context
     * @param bundle Bundle object containing user values data
     */
    public static boolean storeUserValues(Context context, Bundle bundle)
    {
        return false;
    }

    /**
     * Fuel data is not stored; always returns false.
     * @param context Context
     * @param bundle Bundle object containing fuel data
     */
    public static boolean storeFuelData(Context context, Bundle bundle)
    {
        return false;
    }

    /**
     * Store data associated with social-login.
     * @param context Context
     * @param data String object containing social-login data
     */
    public static boolean storeSocialLoginData(Context context, String data)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.SOCIAL_LOGIN, true);
        // Nothing is written when the current file cannot be loaded, so an unreadable or
        // unknown-version file is left as it is.
        if (bundle == null)
            return false;
        // Other entries in the file survive because the existing Bundle is loaded first. A null
        // string removes the entry when stored.
        bundle.putString(SharedPreferenceType.SOCIAL_LOGIN.qualifier(), data);
        return storeBundle(context, SharedPreferenceType.SOCIAL_LOGIN, bundle, true);
    }

    /**
     * Store data associated with dynamic data.
     * @param context Context
     * @param bundle Bundle object containing dynamic data
     */
    public static boolean storeDynamicData(Context context, Bundle bundle)
    {
        return storeBundle(context, SharedPreferenceType.DYNAMIC_DATA, bundle, true);
    }

    /**
     * Store data associated with tournament information.
     * @param context Context
     * @param data String object containing tournament information
     */
    public static boolean storeTournamentInfoData(Context context, String data)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.TOURNAMENT_INFO, true);
        if (bundle == null)
            return false;
        // Same merge as social login: the string is kept under the qualifier key, and null removes
        // it.
        bundle.putString(SharedPreferenceType.TOURNAMENT_INFO.qualifier(), data);
        return storeBundle(context, SharedPreferenceType.TOURNAMENT_INFO, bundle, true);
    }

    /**
     * Store data associated with cooldown data.
     * @param context Context
     * @param key Key
     * @param milliseconds Time to cooldown
     */
    public static boolean storeCooldownData(Context context, String key, Long milliseconds)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.COOLDOWN, true);
        if (bundle == null)
            return false;
        // Merging into the loaded Bundle keeps the cooldowns of all other keys.
        bundle.putLong(key, milliseconds);
        return storeBundle(context, SharedPreferenceType.COOLDOWN, bundle, true);
    }

    /**
     * Store data associated with the application.
     * @param activity Application launch activity
     */
    public static boolean storeApplicationData(Activity activity)
    {
        // Loading first keeps the first-run key, so its presence can be checked below.
        Bundle bundle = loadBundle(activity, SharedPreferenceType.APPLICATION, true);
        if (bundle == null)
            return false;
        // The concrete class name of the given Activity is what loadApplicationLaunchActivityData
        // later returns.
        bundle.putString(SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY, activity.getClass().getName());
        bundle.putInt(SHARED_PREFERENCES_KEY_APPLICATION_ICON, PropellerSDKUtil.getApplicationIconResId(activity));
        // The flag is true only on the store that first creates the key; every later store writes
        // false. E.g. the first launch stores true, the second and all later ones store false.
        bundle.putBoolean(SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN, !bundle.containsKey(SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN));
        return storeBundle(activity, SharedPreferenceType.APPLICATION, bundle, true);
    }

    /**
     * Store data associated with match result data.
     * @param context Context
     * @param bundle Bundle object containing match result data
     */
    public static boolean storeLastMatchResultData(Context context, Bundle bundle)
    {
        return storeBundle(context, SharedPreferenceType.LAST_MATCH_RESULT, bundle, true);
    }

    /**
     * Store data associated with an online match result data.
     * @param context Context
     * @param bundle Bundle object containing match result data
     */
    public static boolean storeLastOnlineMatchResultData(Context context, Bundle bundle)
    {
        return storeBundle(context, SharedPreferenceType.LAST_ONLINE_MATCH_RESULT, bundle, true);
    }

    /**
     * Store data associated with cached image data.
     * @param context Context
     * @param bundle Bundle object containing cached image data
     */
    public static boolean storeCachedImageData(Context context, Bundle bundle)
    {
        return storeBundle(context, SharedPreferenceType.CACHED_IMAGE, bundle, true);
    }

    /**
     * Store data associated with analytics events.
     * @param context Context
     * @param events List object containing analytics events
     */
    public static boolean storeCachedAnalyticsEvents(Context context, List<Object> events)
    {
        // Error reporting is off here as well, so a failed store of queued events produces no new
        // analytics events.
        return storeList(context, SharedPreferenceType.ANALYTICS_EVENTS, events, false /* disable error analytics */);
    }

    /**
     * Store data associated with the enabled notifications mask.
     * @param context Context
     * @param mask The enabled notifications mask
     */
    public static boolean storeEnabledNotificationsMask(Context context, int mask)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, true);
        if (bundle == null)
            return false;
        // Loading first keeps any other entries in this file. Only the data key is replaced.
        bundle.putInt(SHARED_PREFERENCES_KEY_DATA, mask);
        return storeBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, bundle, true);
    }

    /**
     * Store data associated with the notification icon resource id.
     * @param context Context
     * @param icon Int object containing the resource id of the notification icon
     */
    public static boolean storeNotificationIcon(Context context, int icon)
    {
        // Only positive resource ids are written. Zero or a negative id leaves any stored icon
        // untouched and returns false.
        if (icon <= 0)
            return false;
        // A fresh Bundle is enough because only the data key matters in this file. The version 0
        // store overwrites that key alone.
        Bundle bundle = new Bundle();
        bundle.putInt(SHARED_PREFERENCES_KEY_DATA, icon);
        return storeBundle(context, SharedPreferenceType.NOTIFICATION_ICON, bundle, true);
    }

    /**
     * Returns whether or not the enabled notifications mask has been set.
     * @param context Context
     */
    public static boolean hasEnabledNotificationsMask(Context context)
    {
        Bundle bundle = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, true);
        if (bundle == null)
            return false;
        // True only after a mask has been stored, even when that mask is 0.
        return bundle.containsKey(SHARED_PREFERENCES_KEY_DATA);
    }
}
