package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that builds analytics events, caches them while offline and posts them in batches.
 * Call init first, because instance() returns null until then.
 */
class PropellerSDKAnalytics {

    private static PropellerSDKAnalytics sInstance;

    private String mGameID;
    private String mAnalyticsID;
    private String mOSType;
    private String mOSVersion;
    private String mPlatform;
    private String mLauncherVersion;
    private String mBuildNumber;

    private static String DYNAMIC_CONDITIONS_SOURCE_GAME = "game";
    private static String DYNAMIC_CONDITIONS_SOURCE_FUEL = "fuel";

    private static String CLIENT_SOURCE_TAG = "client sdk";

    /**
     * Analytics data fields.
     */
    private enum AnalyticsDataField implements DataField {

        /**
         * The string values are the keys sent on the wire. Renaming a constant is harmless, but
         * changing a string changes the payload.
         */
        EVENTS("events"),
        PROPERTIES("properties"),
        GAME_ID("gameId"),
        ANALYTICS_ID("analyticsId"),
        EVENT("event"),
        OS_TYPE("osType"),
        OS_VERSION("osVersion"),
        PLATFORM("platform"),
        /**
         * The wire key differs from the constant name.
         */
        LAUNCHER_VERSION("clientVersion"),
        BUILD_NUMBER("clientBuildVersion"),
        /**
         * The sampling factor is sent under the key "analyticsDivisor".
         */
        ANALYTICS_SAMPLING_FACTOR("analyticsDivisor"),
        /**
         * Holds absolute epoch milliseconds while an event is cached. appendEventJSON rewrites it
         * to a seconds offset at send time.
         */
        SECONDS_SINCE_TIMESTAMP("secondsSinceTimestamp"),
        SOURCE("source"),
        USER_ANALYTICS_ID("userAnalyticsId"),
        CLIENT_USER_ANALYTICS_ID("clientUserAnalyticsId");;

        private String value;
        AnalyticsDataField(String value) {
            this.value = value;
        }

        @Override
        public String value() {
            return this.value;
        }
    }

    /**
     * Analytics event types.
     */
    public enum Event implements DataField {

        APP_RUN("App run"),
        ACTIVE_USER("Active User"),
        FUEL_API("Fuel API"),
        LOGIN("Login"),
        LAUNCH("Launch"),
        LAUNCH_WITH_RESULT("Launch with result"),
        PERSISTENT_STORAGE("Persistent Storage"),
        REQUEST_USER_INFO("Request User Info"),
        REQUEST_USER_VALUES("Request User Values"),
        WEBVIEW_LOADING("WebView Loading"),
        TRANSACTION_SERVER_CONNECTION("Transaction Server Connection"),
        ERRORS("Errors"),
        WARNINGS("Warnings");

        private String value;
        Event(String value) {
            this.value = value;
        }

        @Override
        public String value() {
            return this.value;
        }
    }

    /**
     * Analytics event property types.
     */
    public enum Property implements DataField {

        // Common
        TOURNAMENT_ID("tournamentId"),
        MATCH_ID("matchId"),

        // App run
        APP_RUN_TYPE("appRunType"),

        // Fuel API
        CONTEXT("context"),

        // Truncated events
        TRUNCATED_EVENTS_COUNT("truncatedEventsCount"),
        TRUNCATED_EVENTS_SECONDS_SINCE_TIMESTAMP("truncatedEventsSecondsSinceTimestamp"),

        // Error
        ERROR_NAME("errorName"),
        ERROR_MESSAGE("errorMessage"),
        ERROR_DATA("errorData"),

        // Warning
        WARNING_NAME("warningName"),
        WARNING_MESSAGE("warningMessage"),
        WARNING_DATA("warningData");

        private String value;
        Property(String value) {
            this.value = value;
        }

        @Override
        public String value() {
            return this.value;
        }
    }

    /**
     * Error event data field types
     */
    public enum ErrorDataField implements DataField {
        CODE("code"),
        URL("url"),
        DATA("data"),
        TYPE("type"),
        VERSION("version"),
        KEY("key");

        private String value;
        ErrorDataField(String value) {
            this.value = value;
        }

        @Override
        public String value() {
            return this.value;
        }
    }

    /**
     * The enums get name() from Enum itself. Only value() has to be written by each one.
     */
    private interface DataField {
        String value();
        String name();
    }

    private PropellerSDKAnalytics(String gameID, String analyticsID, String osType, String osVersion, String platform, String launcherVersion, String buildNumber) {
        mGameID = gameID;
        mAnalyticsID = analyticsID;
        mOSType = osType;
        mOSVersion = osVersion;
        mPlatform = platform;
        mLauncherVersion = launcherVersion;
        mBuildNumber = buildNumber;
    }

    public static void init(String gameID, String analyticsID, String osType, String osVersion, String platform, String launcherVersion, String buildNumber) {
        // The first call wins, and later calls with different values are ignored.
        if(sInstance != null) {
            return;
        }
        // Initialize the singleton
        sInstance = new PropellerSDKAnalytics(gameID, analyticsID, osType, osVersion, platform, launcherVersion, buildNumber);
    }

    /**
     * Returns null until init has been called.
     */
    public static PropellerSDKAnalytics instance() {
        return sInstance;
    }

    /**
     * Set an analytics data field type k,v pair in a JSON object. Convenience method for adding data
     * fields to analytics events.
     *
     * @param json JSONObject that the data field should correspond to.
     *
     * @param field DataField enum of the data field type being added.
     *
     * @param value Value of the data field.
     *
     * @return boolean true upon successfully adding data field, otherwise false.
     */
    private boolean setDataField(JSONObject json, DataField field, Object value) {
        // A null value is skipped and reported as false, so optional fields that are null are
        // simply left out.
        if(json == null || field == null || value == null) {
            return false;
        }
        String fieldValue = field.value();
        try {
            json.put(fieldValue, value);
        } catch (JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, e, "Problem setting data field: " + fieldValue);
            return false;
        }
        return true;
    }

    /**
     * Append the user's dynamic conditions to the event's list of properties.
     *
     * @param json JSONObject representation of an analytics event.
     *
     * @param source Source of the dynamic conditions.
     *
     * @param conditions The dynamic conditions data.
     *
     * @return true if successful, otherwise false.
     */
    private boolean setDynamicConditions(JSONObject json, String source, Bundle conditions) {
        if(json == null || TextUtils.isEmpty(source) || conditions == null) {
            return false;
        }
        // Conditions are read from the nested "dynamicConditions" bundle, not from the top level.
        Bundle userConditions = conditions.getBundle("dynamicConditions");
        if(userConditions == null) {
            return false;
        }
        // Keys become "dynamicCondition_<source>_<key>", for example
        // "dynamicCondition_game_level". A failure stops the loop, but entries already written
        // stay.
        for(String userCondition : userConditions.keySet()) {
            try {
                json.put("dynamicCondition_" + source + "_" + userCondition, userConditions.get(userCondition));
            } catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, e, "Problem setting dynamic condition: " + userCondition);
                return false;
            }
        }
        return true;
    }

    /**
     * Create a JSONObject representation of an analytics event.
     *
     * @param context Application or activity context.
     *
     * @param event Name of the event being logged.
     *
     * @param properties Map of the event's related properties.
     *
     * @return JSONObject object of the analytics event, otherwise null if unsuccessful.
     */
    private JSONObject createEventJSON(Context context, String event, Map<Property, Object> properties) {
        // Returns null when the event cannot be built. Callers must handle that.
        if(context == null || TextUtils.isEmpty(event)) {
            return null;
        }

        JSONObject eventJSON = new JSONObject();
        if(!setDataField(eventJSON, AnalyticsDataField.EVENT, event)) {
            return null;
        }

        JSONObject propertiesJSON = new JSONObject();
        // The game and analytics IDs are required, so a null for either drops the whole event.
        // Every field after this is optional.
        if(!setDataField(propertiesJSON, AnalyticsDataField.GAME_ID, mGameID) ||
           !setDataField(propertiesJSON, AnalyticsDataField.ANALYTICS_ID, mAnalyticsID))
        {
            return null;
        }

        setDataField(propertiesJSON, AnalyticsDataField.SOURCE, CLIENT_SOURCE_TAG);
        setDataField(propertiesJSON, AnalyticsDataField.OS_TYPE, mOSType);
        setDataField(propertiesJSON, AnalyticsDataField.OS_VERSION, mOSVersion);
        setDataField(propertiesJSON, AnalyticsDataField.PLATFORM, mPlatform);
        setDataField(propertiesJSON, AnalyticsDataField.LAUNCHER_VERSION, mLauncherVersion);
        setDataField(propertiesJSON, AnalyticsDataField.BUILD_NUMBER, mBuildNumber);

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context, false);
        if(userDetails != null) {
            // Stored user analytics properties are copied after the common fields, so a key such
            // as "source" or "osType" here replaces the value set above.
            JSONObject userAnalyticsProperties = JSONHelper.parseJSONObject(
                                                            userDetails.getString(PropellerSDKUserDetail.ANALYTICS_PROPERTIES.value()));
            if(userAnalyticsProperties != null) {
                Iterator<String> propertyKeysIter = userAnalyticsProperties.keys();
                while(propertyKeysIter.hasNext()) {
                    String key = propertyKeysIter.next();
                    if(key == null) {
                        continue;
                    }
                    try {
                        propertiesJSON.put(key, userAnalyticsProperties.get(key));
                    } catch(JSONException e) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, e, "Problem setting the data field: " + key);
                    }
                }
            }

            // If the stored properties already supply userAnalyticsId, it is kept. Otherwise the
            // stored analytics ID is used and clientUserAnalyticsId is set to true. If that ID is
            // null, neither field is written.
            if(!propertiesJSON.has(AnalyticsDataField.USER_ANALYTICS_ID.value())) {
                String clientUserAnalyticsID = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
                if(setDataField(propertiesJSON, AnalyticsDataField.USER_ANALYTICS_ID, clientUserAnalyticsID)) {
                    setDataField(propertiesJSON, AnalyticsDataField.CLIENT_USER_ANALYTICS_ID, true);
                }
            }
        }

        // Add explicit event properties
        if(properties != null && !properties.isEmpty()) {
            for(Property property : properties.keySet()) {
                if(property == null) {
                    continue;
                }

                Object value = properties.get(property);

                // Coerce JSON friendly objects
                if(value instanceof Map) {
                    Map valueMap = (Map) value;
                    try {
                        value = JSONHelper.toJSONObject(valueMap);
                    } catch (JSONException e) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, e, "Problem coercing a Map into a JSONObject");
                        continue;
                    }
                } else if(value instanceof List) {
                    List valueList = (List) value;
                    try {
                        value = JSONHelper.toJSONArray(valueList);
                    } catch (JSONException e) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, e, "Problem coercing a List into a JSONArray");
                        continue;
                    }
                }

                // Explicit properties are written after the user properties and override keys with
                // the same name.
                setDataField(propertiesJSON, property, value);
            }
        }

        // Written after the explicit properties, so the sampling factor and timestamp cannot be
        // overridden by callers.
        setDataField(propertiesJSON, AnalyticsDataField.ANALYTICS_SAMPLING_FACTOR,
                PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(context));

        setDataField(propertiesJSON, AnalyticsDataField.SECONDS_SINCE_TIMESTAMP, System.currentTimeMillis());

        // Game conditions are added before fuel conditions. The source part of the key keeps the
        // two sets apart.
        Bundle conditions = PropellerSDKStorage.loadDynamicsUserValues(context);
        if(conditions != null) {
            setDynamicConditions(propertiesJSON, DYNAMIC_CONDITIONS_SOURCE_GAME, conditions);
        }
        conditions = PropellerSDKStorage.loadDynamicsFuelData(context);
        if(conditions != null) {
            setDynamicConditions(propertiesJSON, DYNAMIC_CONDITIONS_SOURCE_FUEL, conditions);
        }

        setDataField(eventJSON, AnalyticsDataField.PROPERTIES, propertiesJSON);
        return eventJSON;
    }

    /**
     * Create a truncated event meta information that details the number of events that were
     * truncated and the event timestamp alignment.
     *
     * @param context Application or activity context.
     *
     * @param truncatedEvents List of events that will be truncated.
     *
     * @param currentTimestamp Millisecond since epoch to base timestamp offsets off of.
     *
     * @return JSONObject that explains the number of events that were truncated.
     */
    private JSONObject createTruncatedEventJSON(Context context, List<Object> truncatedEvents, long currentTimestamp) {
        // Expects the cache to be oldest first, so only the first entry is parsed for the earliest
        // timestamp.
        if(context == null || truncatedEvents == null || truncatedEvents.isEmpty()) {
            return null;
        }
        Object truncatedEventObject = truncatedEvents.get(0);
        if(!(truncatedEventObject instanceof String)) {
            return null;
        }
        String earliestEvent = (String) truncatedEvents.get(0);
        int truncatedEventsCount = truncatedEvents.size();
        long earliestSecondsSinceTimestamp;
        try {
            earliestSecondsSinceTimestamp = new JSONObject(earliestEvent).getJSONObject(
                    AnalyticsDataField.PROPERTIES.value()).getLong(AnalyticsDataField.SECONDS_SINCE_TIMESTAMP.value());
        } catch(Exception e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem appending truncated event JSON");
            return null;
        }

        // A negative offset in seconds that truncates toward zero. For example, an event at
        // 1,000,000 ms sent at 1,005,500 ms gives -5.
        long secondsDiff = (earliestSecondsSinceTimestamp - currentTimestamp) / 1000L;
        Map<Property, Object> properties = new HashMap<Property, Object>();
        properties.put(Property.TRUNCATED_EVENTS_COUNT, truncatedEventsCount);
        properties.put(Property.TRUNCATED_EVENTS_SECONDS_SINCE_TIMESTAMP, secondsDiff);
        // This summary event gets its own current timestamp, which appendEventJSON turns into an
        // offset of about 0.
        return createEventJSON(context, "Truncated events", properties);
    }

    /**
     * Append an event to the growing list of events to send. Just before JSON string is built,
     * offset the event timestamps so the most recent event aligns to current timestamp.
     *
     * @param events JSONArray of events being built.
     *
     * @param event An analytics event to be appended.
     *
     * @param currentTimestamp Millisecond since epoch to base timestamp offsets off of.
     *
     * @return true if successful, otherwise false.
     */
    private boolean appendEventJSON(JSONArray events, JSONObject event, long currentTimestamp) {
        if(events == null || event == null) {
            return false;
        }
        JSONObject properties;
        try {
            properties = event.getJSONObject(AnalyticsDataField.PROPERTIES.value());
        } catch(Exception e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Missing expected analytics data field " + AnalyticsDataField.PROPERTIES.name());
            return false;
        }
        long secondsSinceTimestamp;
        try {
            secondsSinceTimestamp = properties.getLong(AnalyticsDataField.SECONDS_SINCE_TIMESTAMP.value());
        } catch (JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing analytics data property " + AnalyticsDataField.SECONDS_SINCE_TIMESTAMP.name());
            return false;
        }
        // Mutates the event in place and replaces absolute milliseconds with an offset in seconds.
        // The same object must not be appended twice, or the offset would be converted again.
        long secondsDiff = (secondsSinceTimestamp - currentTimestamp) / 1000L;
        try {
            properties.put(AnalyticsDataField.SECONDS_SINCE_TIMESTAMP.value(), secondsDiff);
        } catch (JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem setting event timestamp offset");
            return false;
        }
        events.put(event);
        return true;
    }

    /**
     * Cache an analytics event until a network connection is detected.
     *
     * @param context Application or activity context.
     *
     * @param event Analytics event type.
     *
     * @param properties Related properties of the event.
     *
     * @return true if successful, otherwise false.
     */
    private boolean cache(Context context, Event event, Map<Property, Object> properties) {
        if(context == null || event == null) {
            return false;
        }
        // Load, append and store rewrite the whole cached list on every call. Entries are JSON
        // strings in insertion order.
        List<Object> cachedEvents = PropellerSDKStorage.loadCachedAnalyticsEvents(context);
        if(cachedEvents == null) {
            cachedEvents = new ArrayList<Object>();
        }
        JSONObject eventJSON = createEventJSON(context, event.value(), properties);
        if(eventJSON == null) {
            return false;
        }
        cachedEvents.add(eventJSON.toString());
        return PropellerSDKStorage.storeCachedAnalyticsEvents(context, cachedEvents);
    }

    /**
     * Helper method to send an analytic event on a UI thread.
     *
     * @param activity Activity for a the UI thread to run on.
     *
     * @param event Type of event being sent.
     *
     * @param properties Event related properties.
     */
    private void sendOnUiThread(Activity activity, final Event event, final Map<Property, Object> properties) {
        // Only the send call runs on the UI thread. The HTTP post itself completes through
        // AsyncCallback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PropellerSDKAnalytics.this.send(activity, event, properties);
            }
        });
    }

    /**
     * Send an analytics event.
     *
     * @param context Application or activity context.
     *
     * @param event Type of event being sent.
     *
     * @param properties Event related properties.
     */
    @SuppressWarnings("unchecked")
    private void send(Context context, Event event, Map<Property, Object> properties) {
        if(context == null || event == null) {
            return;
        }
        // Built before the cache is read and appended last, so the new event is always the final
        // entry. If it is null, cached events are still sent.
        JSONObject eventJSON = createEventJSON(context, event.value(), properties);
        // Holds epoch milliseconds, not seconds. All offsets in this batch are measured from this
        // single value.
        long currentTimeSeconds = System.currentTimeMillis();

        JSONArray events = new JSONArray();
        List<Object> cachedEvents = PropellerSDKStorage.loadCachedAnalyticsEvents(context);
        if(cachedEvents != null) {
            // Clear the cached events
            PropellerSDKStorage.storeCachedAnalyticsEvents(context, null);

            // Truncate overly large event collections
            int cachedEventsCount = cachedEvents.size();
            // The dynamic value must be an Integer, because the cast throws on any other type.
            int maxEvents = (Integer) PropellerSDKDynamicData.MAX_CACHED_ANALYTICS_EVENTS.value(context);
            if(cachedEventsCount > maxEvents) {
                int truncatedEventsCount = cachedEventsCount - maxEvents;
                // subList views over the oldest entries. For example, 120 cached with a maximum of
                // 100 means the first 20 become one "Truncated events" summary and the last 100
                // are sent.
                List<Object> truncatedEvents = cachedEvents.subList(0, truncatedEventsCount);
                JSONObject truncatedEventJSON = createTruncatedEventJSON(context, truncatedEvents, currentTimeSeconds);
                if(truncatedEventJSON != null) {
                    appendEventJSON(events, truncatedEventJSON, currentTimeSeconds);
                }
                cachedEvents = cachedEvents.subList(truncatedEventsCount, cachedEventsCount);
            }

            // Add events to events list from the cache
            for(Object cachedEvent : cachedEvents) {
                // Entries that are not strings or not valid JSON are skipped, and the rest of the
                // batch still goes out.
                if(!(cachedEvent instanceof String)) {
                    continue;
                }
                JSONObject eventJSONObject;
                try {
                    eventJSONObject = new JSONObject((String)cachedEvent);
                } catch (JSONException e) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing cached event JSON");
                    continue;
                }
                appendEventJSON(events, eventJSONObject, currentTimeSeconds);
            }
        }

        if(eventJSON != null) {
            appendEventJSON(events, eventJSON, currentTimeSeconds);
        }

        JSONObject postParamsJSON = new JSONObject();
        setDataField(postParamsJSON, AnalyticsDataField.EVENTS, events);
        // NO_WRAP keeps the Base64 payload on one line, so it can be sent as a single parameter
        // value.
        String postParamsJSONEncoded = Base64.encodeToString(postParamsJSON.toString().getBytes(), Base64.NO_WRAP);
        String postParamsToken = PropellerSDKUtil.md5(postParamsJSONEncoded + "YOUR_ANALYTICS_TOKEN_SALT");

        ParameterMap params = new ParameterMap();
        // The token is derived from this exact encoded string, so both must be built from the same
        // payload.
        params.add(FuelAPI.DataField.DATA.value(), postParamsJSONEncoded);
        params.add(FuelAPI.DataField.TOKEN.value(), postParamsToken);

        // The endpoint is the dynamic analytics API URL plus "/track". It is split because the
        // HTTP client is keyed by base URL.
        Uri uri = Uri.parse((String) PropellerSDKDynamicData.ANALYTICS_API_URL.value(context) + "/track");
        String baseUrl = PropellerSDKUtil.getBaseUrl(uri);
        String urlPath = PropellerSDKUtil.getUrlPath(uri);
        PropellerSDKUtil.getHttpClient(context, baseUrl).post(urlPath, params, new AsyncCallback() {
            @Override
            public void onError(Exception e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Sending analytics failed");
            }

            @Override
            public void onComplete(HttpResponse httpResponse) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Sending analytics succeeded");
            }
        });
    }

    /**
     * Check to see if analytics should be sent. The decision is based on the trailing digits of
     * the user's analytics ID and the analytics sampling factor.
     *
     * @param context Application or activity context.
     *
     * @return true if analytics should be sent, otherwise false.
     */
    public boolean shouldSendAnalytics(Context context) {
        if (context == null) {
            return false;
        }
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        if (userDetails == null) {
            return false;
        }
        // The dynamic value must be a Long. A factor of 0 would make the modulo below throw
        // ArithmeticException.
        long analyticsSamplingFactor = (Long) PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(context);
        String analyticsID = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
        if (TextUtils.isEmpty(analyticsID)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[^0-9]+", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(analyticsID);
        // Every non-digit is removed. For example, "ab12-345678901" becomes "12345678901".
        analyticsID = matcher.replaceAll("");
        int length = analyticsID.length();
        if(length == 0) {
            return false;
        }
        // Use up to the last 7 digits as the sampling seed
        String analyticsSeedStr = analyticsID.substring(Math.max(0, length - 7), length);
        int analyticsSeed;
        try {
            analyticsSeed = Integer.valueOf(analyticsSeedStr);
        } catch(NumberFormatException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing analytics sampling seed");
            return false;
        }
        // Roughly one user in every factor is sampled in. For example, with a factor of 100 and a
        // seed of 5678901, the remainder is 1, so nothing is sent.
        return (analyticsSeed % analyticsSamplingFactor) == 0;
    }

    /**
     * Send an error analytical event.
     *
     * @param context Application or activity context.
     *
     * @param code An error type code.
     *
     * @param message Message for the error.
     *
     * @return true if successful, otherwise false.
     */
    public boolean sendErrorAnalytics(Context context, Event code, String message) {
        return sendErrorAnalytics(context, code, message, null);
    }

    /**
     * Send an error analytical event.
     *
     * @param context Application or activity context.
     *
     * @param code An error type code.
     *
     * @param message Message for the error.
     *
     * @param errorData Map of additional data for the error.
     *
     * @return true if successful, otherwise false.
     */
    public boolean sendErrorAnalytics(Context context, Event code, String message, Map<String, Object> errorData) {
        Map<Property, Object> properties = new HashMap<Property, Object>();
        // code must be non-null. It becomes errorName, and the event type is always Errors.
        properties.put(Property.ERROR_NAME, code.value());
        // An empty or null message falls back to the event's display text.
        if(TextUtils.isEmpty(message)) {
            message = code.value();
        }
        properties.put(Property.ERROR_MESSAGE, message);

        if (errorData != null) {
            JSONObject errorDataJSON = null;
            try {
                errorDataJSON = JSONHelper.toJSONObject(errorData);
            } catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem coercing Map into JSONObject");
            }
            if (errorDataJSON != null) {
                // Error data is stored as a JSON string, not a nested object. If coercion fails,
                // the data is dropped and the event is still sent.
                properties.put(Property.ERROR_DATA, errorDataJSON.toString());
            }
        }

        return sendAnalytics(context, Event.ERRORS, properties);
    }

    /**
     * Send an warning analytical event.
     *
     * @param context Application or activity context.
     *
     * @param code An warning type code
     *
     * @param message Message for the warning
     *
     * @param warningData Map of additional data for the warning
     *
     * @return true if successful, otherwise false.
     */
    public boolean sendWarningAnalytics(Context context, Event code, String message, Map<String, Object> warningData) {
        Map<Property, Object> properties = new HashMap<Property, Object>();
        // code must be non-null. It becomes warningName, and the event type is always Warnings.
        properties.put(Property.WARNING_NAME, code.value());
        if(TextUtils.isEmpty(message)) {
            message = code.value();
        }
        properties.put(Property.WARNING_MESSAGE, message);

        if (warningData != null) {
            JSONObject warningDataJSON = null;
            try {
                warningDataJSON = JSONHelper.toJSONObject(warningData);
            } catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem coercing Map into JSONObject");
            }
            if (warningDataJSON != null) {
                // Stored as a JSON string, the same as error data. If coercion fails, only this
                // data is dropped.
                properties.put(Property.WARNING_DATA, warningDataJSON.toString());
            }
        }

        return sendAnalytics(context, Event.WARNINGS, properties);
    }

    public boolean sendAnalytics(Context context, Event event) {
        return sendAnalytics(context, event, null);
    }

    /**
     * Send an analytics event.
     *
     * @param context Application or activity context.
     *
     * @param event Type of event being sent.
     *
     * @param properties Event related properties.
     *
     * @return true if attempting to send event, false if not.
     */
    public boolean sendAnalytics(final Context context, final Event event, final Map<Property, Object> properties) {
        // Returns true whenever context is non-null, even if event is null or caching fails. It
        // means an attempt was made, not that the event was stored or sent.
        if(context == null) {
            return false;
        }
        if(PropellerSDKUtil.hasNetworkConnection(context)) {
            if(context instanceof Activity) {
                // An Activity context is posted to its UI thread. Any other context sends on the
                // calling thread.
                sendOnUiThread((Activity) context, event, properties);
            } else {
                send(context, event, properties);
            }
        } else {
            // Schedule analytics events for next available network connection
            cache(context, event, properties);
        }
        return true;
    }
}
