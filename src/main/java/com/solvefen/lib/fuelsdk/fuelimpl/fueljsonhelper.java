/*
 * Lazily created singleton whose methods pass their arguments unchanged to JSONHelper's static
 * methods and return the result. Null, empty and invalid input therefore behave exactly as
 * JSONHelper defines, and the same JSONException is thrown.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.os.Bundle;

import com.solvefen.lib.propeller.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * fuelsdk's access to the SDK's JSON conversions (JSONHelper).
 */
public class fueljsonhelper {

    /**
     * Created on the first sharedInstance call and reused after that.
     */
    private static fueljsonhelper sInstance;

    public static fueljsonhelper sharedInstance() {
        if (null == sInstance)
            sInstance = new fueljsonhelper();
        return sInstance;
    }

    public JSONObject parseJSONObject(String json) {
        return JSONHelper.parseJSONObject(json);
    }

    public JSONArray parseJSONArray(String json) {
        return JSONHelper.parseJSONArray(json);
    }

    public Map<String, Object> toMap(JSONObject object) throws JSONException {
        return JSONHelper.toMap(object);
    }

    /**
     * asBundles decides whether nested objects come back as Bundles or as Maps.
     */
    public List<Object> toList(JSONArray array, boolean asBundles) throws JSONException {
        return JSONHelper.toList(array, asBundles);
    }

    public Bundle toBundle(JSONObject object) throws JSONException {
        return JSONHelper.toBundle(object);
    }

    public JSONObject toJSONObject(Bundle bundle) throws JSONException {
        return JSONHelper.toJSONObject(bundle);
    }

    public JSONObject toJSONObject(Map<?, ?> map) throws JSONException {
        return JSONHelper.toJSONObject(map);
    }

    public JSONArray toJSONArray(List<?> list) throws JSONException {
        return JSONHelper.toJSONArray(list);
    }
}
