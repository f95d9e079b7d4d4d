/*
 * Builds analytics events as JSON, then either posts them at once or stores them for later,
 * depending on network availability. sendAnalytics is the entry point: it checks the sampling
 * factor and the current activity, then hands off to send, which reruns the work on the UI thread,
 * or to cache, which appends a serialized event to storage. Both paths build events through
 * createEventJSON. When sending, stored events are loaded and cleared, the oldest ones past a
 * threshold are collapsed into one summary event, and every timestamp is rewritten as a seconds
 * offset from one reference time before the batch is Base64-encoded, hashed and posted.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fuelanalytics
{
    /**
     * Lazily created singleton, made on the first sharedInstance call and returned by each later
     * call.
     */
    private static fuelanalytics sInstance = null;

    public static fuelanalytics sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new fuelanalytics();
        }
        return sInstance;
    }

    /**
     * These source strings become the middle part of dynamic-condition property keys, e.g. key
     * "level" from the game bundle becomes "dynamicCondition_game_level".
     */
    private static String DYNAMIC_CONDITIONS_SOURCE_GAME = "game";
    private static String DYNAMIC_CONDITIONS_SOURCE_FUEL = "fuel";

    private fuelanalytics()
    {

    }

    private static String CLIENT_SOURCE_TAG = "fuel sdk";

    /**
     * Returns false without writing anything when any argument is null, so callers can treat a
     * missing value as a failed field; JSON errors are logged and also give false.
     */
    private boolean setDataField(JSONObject dataJSON, String key, Object value)
    {
        if (dataJSON == null || key == null || value == null)
        {
            return false;
        }

        try {
            dataJSON.put(key, value);
        }
        catch (JSONException exception)
        {
            Log.d("FuelIgniteEngine", "Problem setting data field: " +key);
            return false;
        }

        return true;
    }

    /**
     * Copies every entry of the nested "dynamicConditions" bundle into properties under a prefixed
     * key. Returns false when that bundle is absent; if a put fails partway, keys already copied
     * stay in properties.
     */
    private boolean setDynamicConditions(JSONObject properties, String source, Bundle dynamicsValues)
    {
        if (properties == null || TextUtils.isEmpty(source) || dynamicsValues == null)
        {
            return false;
        }

        Bundle state = dynamicsValues.getBundle("dynamicConditions");
        if (state == null)
        {
            return false;
        }

        Set<String> keys = state.keySet();
        for (String key : keys)
        {
            try {
                properties.put("dynamicCondition_" +source+ "_" +key, state.get(key));
            }
            catch (JSONException exception)
            {
                Log.d("FuelIgniteEngine", "Problem setting dynamic condition: " +key);
                return false;
            }
        }

        return true;
    }

    /**
     * Order matters because later puts overwrite earlier keys: fixed environment fields come
     * first, then user analytics properties, then the caller's event properties, then the divisor,
     * timestamp and dynamic conditions. Returns null only when context, name, gameId or
     * analyticsId is missing; optional fields with null values are skipped silently.
     */
    private JSONObject createEventJSON(Context context, String eventName, Map<String, Object> eventProperties)
    {
        if (context == null || TextUtils.isEmpty(eventName))
        {
            return null;
        }

        JSONObject event = new JSONObject();

        if (!setDataField(event, "event", eventName))
        {
            return null;
        }

        // Grab a fresh copy of values we are potentially about to encode
        Map<String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
        String gameID = fuelimpl.globalFuelCore().gameID();

        JSONObject properties = new JSONObject();
        if (!setDataField(properties, "gameId", gameID))
        {
            return null;
        }

        if (!setDataField(properties, "analyticsId", environmentData.get("analyticsId")))
        {
            return null;
        }

        setDataField(properties, "source", CLIENT_SOURCE_TAG);
        setDataField(properties, "osType", environmentData.get("osType"));
        setDataField(properties, "osVersion", environmentData.get("osVersion"));
        setDataField(properties, "platform", environmentData.get("platform"));
        setDataField(properties, "clientBuildVersion", environmentData.get("buildNumber"));

        // Each product adds a key of its name plus "HostVersion", e.g. a product named "compete"
        // adds "competeHostVersion".
        List<fuelproduct> products = fuelimpl.getProducts();
        for (fuelproduct product : products) {
            setDataField(properties, product.getProductName() +"HostVersion", product.getProductVersion());
        }

        Bundle userDetails = fuelstorage.sharedInstance().loadUserDetails(false);
        if (userDetails != null)
        {
            String userAnalyticsProperties = userDetails.getString("analyticsProperties");
            JSONObject userAnalyticsPropertiesJSON = fueljsonhelper.sharedInstance().parseJSONObject(userAnalyticsProperties);
            if (userAnalyticsPropertiesJSON != null)
            {
                Iterator<String> it = userAnalyticsPropertiesJSON.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (key == null) {
                        continue;
                    }
                    Object obj = null;
                    try {
                        obj = userAnalyticsPropertiesJSON.get(key);
                        properties.put(key, obj);
                    } catch (JSONException je) {
                        Log.d("FuelIgniteEngine", "Problem setting the data field: " + key);
                    }
                }
            }

            // Checked after user properties are merged, so a userAnalyticsId supplied there wins;
            // the stored user id is only a fallback, and clientUserAnalyticsId marks that the
            // fallback was used. If the stored id is null, neither key is written.
            if (!properties.has("userAnalyticsId"))
            {
                if (setDataField(properties, "userAnalyticsId", userDetails.getString("userAnalID")))
                {
                    setDataField(properties, "clientUserAnalyticsId", true);
                }
            }
        }

        if (eventProperties != null && !eventProperties.isEmpty())
        {
            Set<String> keys = eventProperties.keySet();
            for (String key : keys)
            {
                if (key == null)
                {
                    continue;
                }

                Object value = eventProperties.get(key);
                // Nested maps and lists are converted so they serialize as JSON structures; an
                // entry that fails conversion is dropped instead of aborting the whole event.
                if (value instanceof Map)
                {
                    Map map = (Map) value;
                    try
                    {
                        value = fueljsonhelper.sharedInstance().toJSONObject(map);
                    }
                    catch (JSONException exception)
                    {
                        Log.d("FuelIgniteEngine", "Problem coercing a Map into a JSONObject");
                        continue;
                    }
                }
                else if (value instanceof List)
                {
                    List list = (List) value;
                    try
                    {
                        value = fueljsonhelper.sharedInstance().toJSONArray(list);
                    }
                    catch (JSONException exception)
                    {
                        Log.d("FuelIgniteEngine", "Problem coercing a List into a JSONArray");
                        continue;
                    }
                }

                setDataField(properties, key, value);
            }
        }

        // The sampling factor is written as analyticsDivisor; because every path here starts from
        // sendAnalytics, it is 0 or 1 at this point.
        long analyticsSamplingFactor = (long) fuelimpl.globalFuelCore().getEnvironmentData().get("analyticsSamplingFactor");
        setDataField(properties, "analyticsDivisor", analyticsSamplingFactor);

        // Holds wall-clock milliseconds at this point; appendEventJSON later replaces it with an
        // offset in seconds relative to the send time.
        long secondsSinceTimestamp = System.currentTimeMillis();
        setDataField(properties, "secondsSinceTimestamp", secondsSinceTimestamp);

        setDynamicConditions(properties, DYNAMIC_CONDITIONS_SOURCE_GAME, fuelstorage.sharedInstance().loadDynamicsUserValues());
        setDynamicConditions(properties, DYNAMIC_CONDITIONS_SOURCE_FUEL, fuelstorage.sharedInstance().loadDynamicsFuelData());

        setDataField(event, "properties", properties);

        return event;
    }

    /**
     * Summarizes a run of cached events as one "Truncated events" event: its count is the list
     * size and its age comes from the first entry's stored millisecond timestamp. Returns null if
     * the list is empty, the first entry is not a string, or its JSON lacks
     * properties.secondsSinceTimestamp.
     */
    private JSONObject createTruncatedEventJSON(Context context, List<Object> cachedEvents, long currentTimestamp)
    {
        if (context == null || cachedEvents == null || cachedEvents.isEmpty())
        {
            return null;
        }

        Object object = cachedEvents.get(0);
        if (!(object instanceof String))
        {
            return null;
        }

        String cachedEvent = (String)object;
        int numberOfTruncatedEvents = cachedEvents.size();

        long secondsSinceTimestamp = 0L;
        try {
            JSONObject eventData = new JSONObject(cachedEvent);
            JSONObject eventProperties = eventData.getJSONObject("properties");
            secondsSinceTimestamp = eventProperties.getLong("secondsSinceTimestamp");
        }
        catch (Exception exception)
        {
            Log.d("FuelIgniteEngine", "Problem appending truncated event JSON");
            return null;
        }

        // Example: a first entry stored 90,000 ms before currentTimestamp gives -90000 / 1000 =
        // -90.
        long truncatedEventSeconds = (secondsSinceTimestamp - currentTimestamp) / 1000;

        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("truncatedEventsCount", numberOfTruncatedEvents);
        eventProperties.put("truncatedEventsSecondsSinceTimestamp", truncatedEventSeconds);

        return createEventJSON(context, "Truncated events", eventProperties);
    }

    /**
     * Rewrites the event's millisecond timestamp in place as whole seconds relative to
     * currentTimestamp, then adds the event to the array; an event missing properties or the
     * timestamp is not added. Because the field is overwritten, each event object must pass
     * through here only once.
     */
    private boolean appendEventJSON(JSONArray events, JSONObject event, long currentTimestamp)
    {
        if (events == null || event == null)
        {
            return false;
        }

        JSONObject eventProperties;
        try {
            eventProperties = event.getJSONObject("properties");
        }
        catch (Exception exception)
        {
            Log.d("FuelIgniteEngine", "Missing expected analytics data field properties");
            return false;
        }

        long secondsSinceTimestamp;
        try {
             secondsSinceTimestamp = eventProperties.getLong("secondsSinceTimestamp");
        }
        catch (JSONException exception)
        {
            Log.d("FuelIgniteEngine", "Problem parsing analytics data property secondsSinceTimestamp");
            return false;
        }

        // Integer division truncates toward zero, so an event 1,500 ms before the reference
        // becomes -1.
        long eventSeconds = (secondsSinceTimestamp - currentTimestamp) / 1000;
        try {
            eventProperties.put("secondsSinceTimestamp", eventSeconds);
        }
        catch (JSONException exception)
        {
            Log.d("FuelIgniteEngine", "Problem setting event timestamp offset");
            return false;
        }

        events.put(event);

        return true;
    }

    /**
     * Offline path: appends the serialized event to the stored list and returns whether storing
     * succeeded.
     */
    private boolean cache(Context context, String eventName, Map<String, Object> eventProperties)
    {
        if (context == null || eventName == null)
        {
            return false;
        }

        List<Object> cachedEvents = fuelstorage.sharedInstance().loadCachedAnalyticsEvents();
        if (cachedEvents == null)
        {
            cachedEvents = new ArrayList<>();
        }

        JSONObject eventData = createEventJSON(context, eventName, eventProperties);
        if (eventData == null)
        {
            return false;
        }

        cachedEvents.add(eventData.toString());

        return fuelstorage.sharedInstance().storeCachedAnalyticsEvents(cachedEvents);
    }

    /**
     * runOnUiThread runs the work directly when already on the UI thread and posts it otherwise;
     * the activity is copied to a final local so the anonymous Runnable can use it.
     */
    private void send(Activity activity, final String eventName, final Map<String, Object> eventProperties)
    {
        final Activity mainActivity = activity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                sendOnMainThread(mainActivity, eventName, eventProperties);
            }
        });
    }

    /**
     * Builds one POST holding the stored backlog plus the new event. A single currentTimestamp is
     * taken up front so every event's offset is measured from the same instant.
     */
    private void sendOnMainThread(Context context, String eventName, Map<String, Object> eventProperties)
    {
        if (context == null || eventName == null)
        {
            return;
        }

        JSONObject eventData = createEventJSON(context, eventName, eventProperties);

        // Append cached events
        List<Object> cachedEvents;

        long currentTimestamp = System.currentTimeMillis();
        JSONArray events = new JSONArray();

        cachedEvents = fuelstorage.sharedInstance().loadCachedAnalyticsEvents();
        if (cachedEvents != null)
        {
            // Storage is cleared as soon as the backlog is loaded, and the onError callback below
            // only logs, so these events are not stored again if the request fails.
            fuelstorage.sharedInstance().storeCachedAnalyticsEvents(null);

            Bundle genericData = fuelstorage.sharedInstance().loadDynamicData();
            int cachedEventsCount = cachedEvents.size();
            // Default cap on cached events sent one by one, replaced by MaxCachedAnalyticsEvents
            // from the dynamic data when that key is present.
            int eventsThreshold = 75;

            try {
                JSONObject genericDataJSON = fueljsonhelper.sharedInstance().toJSONObject(genericData);
                Map map = fueljsonhelper.sharedInstance().toMap(genericDataJSON);
                Object value = map.get("MaxCachedAnalyticsEvents");
                if (value != null) {
                    eventsThreshold = (int) value;
                }
            }
            catch(JSONException exception)
            {
                // keep the default threshold
            }

            // Example: 100 cached events with a cap of 75 collapse the first 25 (the oldest, since
            // cache appends) into one summary event placed first, then the remaining 75 are sent
            // individually.
            if (cachedEventsCount > eventsThreshold) {
                int numberOfTruncatedEvents = cachedEventsCount - eventsThreshold;
                JSONObject truncatedEventsDataJSON = createTruncatedEventJSON(context, cachedEvents.subList(0, numberOfTruncatedEvents), currentTimestamp);
                if (truncatedEventsDataJSON != null)
                {
                    appendEventJSON(events, truncatedEventsDataJSON, currentTimestamp);
                }

                cachedEvents = cachedEvents.subList(numberOfTruncatedEvents, cachedEventsCount);
            }

            // Entries that are not strings or not valid JSON are skipped, so one bad entry does
            // not stop the rest of the batch.
            for (Object i : cachedEvents)
            {
                if (!(i instanceof String))
                {
                    continue;
                }

                try {
                    JSONObject cachedEventData = new JSONObject((String)i);
                    appendEventJSON(events, cachedEventData, currentTimestamp);
                }
                catch (JSONException exception)
                {
                    Log.d("FuelIgniteEngine", "Problem parsing cached event JSON");
                }
            }
        }

        // The new event goes last, after the older backlog; if it could not be built, the backlog
        // is still sent.
        if (eventData != null)
        {
            appendEventJSON(events, eventData, currentTimestamp);
        }

        JSONObject dataJSON = new JSONObject();
        setDataField(dataJSON, "events", events);

        // The payload is {"events":[...]} Base64-encoded without line breaks; the token is the MD5
        // of that encoded text with a fixed suffix appended, so it must be computed over exactly
        // the string sent as "data".
        String dataEncoded = Base64.encodeToString(dataJSON.toString().getBytes(), Base64.NO_WRAP);
        String dataMD5 = fuelutil.sharedInstance().md5(dataEncoded + "ANALYTICS_SECRET_PLACEHOLDER");

        ParameterMap parameters = new ParameterMap();
        parameters.add("data", dataEncoded);
        parameters.add("token", dataMD5);

        // analyticsApiUrl plus "/track" is split into base URL and path because the HTTP client is
        // obtained per base URL and posts to a path.
        Uri analyticsApiURL = Uri.parse(fuelimpl.globalFuelCore().getEnvironmentData().get("analyticsApiUrl") + "/track");
        String analyticsBaseURL = fuelutil.sharedInstance().getBaseUrl(analyticsApiURL);
        String analyticsURLPath = fuelutil.sharedInstance().getUrlPath(analyticsApiURL);

        fuelutil.sharedInstance().getHttpClient(context, analyticsBaseURL).post(analyticsURLPath, parameters, new AsyncCallback() {

            @Override
            public void onComplete(HttpResponse httpResponse) {
                Log.d("FuelIgniteEngine", "Sending analytics succeeded");
            }

            @Override
            public void onError(Exception e) {
                Log.d("FuelIgniteEngine", "Sending analytics failed");
            }
        });
    }

    /**
     * Returns true only when the sampling factor is present and equals 0 or 1; any other value,
     * such as 10, or no value stops both sending and caching.
     */
    private boolean shouldSendAnalytics()
    {
        Object analyticsSamplingFactor = fuelimpl.globalFuelCore().getEnvironmentData().get("analyticsSamplingFactor");

        if (analyticsSamplingFactor != null) {
            long sampleValue = (long)analyticsSamplingFactor;
            if (sampleValue == 0L || sampleValue == 1L) {
                return true;
            }
        }

        return false;
    }

    /**
     * errorMessage falls back to errorName when empty; errorData is sent as a JSON string rather
     * than a nested object, and is omitted if conversion fails.
     */
    public boolean sendErrorAnalytics(String errorName, String errorMessage, Map<String, Object> errorData)
    {
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("errorName", errorName);
        eventProperties.put("errorMessage", !TextUtils.isEmpty(errorMessage) ? errorMessage : errorName);
        if (errorData != null)
        {
            JSONObject js = null;
            try
            {
                js = fueljsonhelper.sharedInstance().toJSONObject(errorData);
            }
            catch (JSONException exception)
            {
                Log.d("FuelIgniteEngine", "Problem coercing Map into JSONObject");
            }

            if (js != null)
            {
                eventProperties.put("errorData", js.toString());
            }
        }

        return sendAnalytics("Errors", eventProperties);
    }

    /**
     * Same shape as sendErrorAnalytics, with warning keys and the "Warnings" event name.
     */
    public boolean sendWarningAnalytics(String warningName, String warningMessage, Map<String, Object> warningData)
    {
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("warningName", warningName);
        eventProperties.put("warningMessage", !TextUtils.isEmpty(warningMessage) ? warningMessage : warningName);
        if (warningData != null)
        {
            JSONObject js = null;
            try
            {
                js = fueljsonhelper.sharedInstance().toJSONObject(warningData);
            }
            catch (JSONException exception)
            {
                Log.d("FuelIgniteEngine", "Problem coercing Map into JSONObject");
            }

            if (js != null)
            {
                eventProperties.put("warningData", js.toString());
            }
        }

        return sendAnalytics("Warnings", eventProperties);
    }

    /**
     * Returns true once the event is handed to send or cache, even though caching can fail and
     * sending finishes asynchronously; false means sampling or a missing activity stopped it.
     */
    public boolean sendAnalytics(String eventName, Map<String, Object> eventProperties)
    {
        if (!shouldSendAnalytics())
        {
            return false;
        }

        Activity activity = fuelimpl.getActivity();
        if(activity == null)
        {
            return false;
        }

        if (fuelutil.sharedInstance().hasNetworkConnection(activity))
        {
            send(activity, eventName, eventProperties);
        }
        else
        {
            cache(activity, eventName, eventProperties);
        }

        return true;
    }
}
