/*
 * Converts in both directions. Each public converter returns null for null input. JSON to Java
 * goes through fromJSON, which recurses into objects and arrays. JSON to Bundle goes through
 * toBundle and toParcelableList. Java to JSON goes through toJSON, which picks the right
 * toJSONObject or toJSONArray for each value.
 */
package com.solvefen.lib.propeller;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.solvefen.lib.fuelsdk.fuelimpl.PrimitiveParcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts JSON to Maps, Lists and Bundles and back. Numbers keep org.json's types, JSON null
 * becomes null, and lists inside a Bundle hold Bundles and PrimitiveParcelables.
 */
public final class JSONHelper {

	private JSONHelper() {
	}

	public static JSONObject parseJSONObject(String json) {
		// Null or empty text gives null, and so does invalid JSON, so a caller cannot tell these
		// cases apart.
		if (TextUtils.isEmpty(json)) return null;
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONArray parseJSONArray(String json) {
		if (TextUtils.isEmpty(json)) return null;
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			return null;
		}
	}

	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		if (object == null) return null;
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Nested objects inside a map always become Maps, because asBundles is false here.
			map.put(key, fromJSON(object.get(key), false));
		}
		return map;
	}

	/**
	 * Objects in the array become Bundles when asBundles is set, Maps otherwise.
	 */
	public static List<Object> toList(JSONArray array, boolean asBundles) throws JSONException {
		if (array == null) return null;
		List<Object> list = new ArrayList<Object>();
		// asBundles is passed down, so objects in nested arrays follow the same choice.
		for (int i = 0; i < array.length(); i++) list.add(fromJSON(array.get(i), asBundles));
		return list;
	}

	private static Object fromJSON(Object value, boolean asBundles) throws JSONException {
		// The JSONObject.NULL sentinel becomes Java null, both in maps and in lists.
		if (value == JSONObject.NULL) return null;
		if (value instanceof JSONObject) return asBundles ? toBundle((JSONObject) value) : toMap((JSONObject) value);
		if (value instanceof JSONArray) return toList((JSONArray) value, asBundles);
		// Scalars are returned as org.json produced them, for example Integer, Long, Double,
		// Boolean or String.
		return value;
	}

	public static Bundle toBundle(JSONObject object) throws JSONException {
		if (object == null) return null;
		Bundle bundle = new Bundle();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = object.get(key);
			// The order of checks matters: Integer and Long are tested before the general Number
			// case, so only other numbers, such as 1.5, are stored as a double. A JSONObject.NULL
			// value matches no branch, so its key is left out of the Bundle.
			if (value instanceof JSONObject) bundle.putBundle(key, toBundle((JSONObject) value));
			else if (value instanceof JSONArray) bundle.putParcelableArrayList(key, toParcelableList((JSONArray) value));
			else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
			else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
			else if (value instanceof Long) bundle.putLong(key, (Long) value);
			else if (value instanceof Number) bundle.putDouble(key, ((Number) value).doubleValue());
			else if (value instanceof String) bundle.putString(key, (String) value);
		}
		return bundle;
	}

	/**
	 * Example: the array [1, {"a":2}, [3], null] becomes [PrimitiveParcelable(1), Bundle{a=2},
	 * null, null]. Nested arrays and nulls both become null entries.
	 */
	private static ArrayList<Parcelable> toParcelableList(JSONArray array) throws JSONException {
		ArrayList<Parcelable> list = new ArrayList<Parcelable>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof JSONObject) list.add(toBundle((JSONObject) value));
			else if (value == JSONObject.NULL || value instanceof JSONArray) list.add(null);
			else list.add(new PrimitiveParcelable(value));
		}
		return list;
	}

	public static JSONObject toJSONObject(Map<?, ?> map) throws JSONException {
		if (map == null) return null;
		JSONObject object = new JSONObject();
		// Keys go through String.valueOf, so an Integer key 7 becomes "7" and a null key becomes
		// "null".
		for (Map.Entry<?, ?> entry : map.entrySet()) object.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
		return object;
	}

	public static JSONObject toJSONObject(Bundle bundle) throws JSONException {
		if (bundle == null) return null;
		JSONObject object = new JSONObject();
		for (String key : bundle.keySet()) object.put(key, toJSON(bundle.get(key)));
		return object;
	}

	public static JSONArray toJSONArray(List<?> list) throws JSONException {
		if (list == null) return null;
		JSONArray array = new JSONArray();
		for (Object value : list) array.put(toJSON(value));
		return array;
	}

	private static Object toJSON(Object value) throws JSONException {
		// Null maps to JSONObject.NULL so that null entries stay in the output as JSON null.
		if (value == null) return JSONObject.NULL;
		if (value instanceof Map) return toJSONObject((Map<?, ?>) value);
		if (value instanceof Bundle) return toJSONObject((Bundle) value);
		if (value instanceof List) return toJSONArray((List<?>) value);
		// Collections that are not Lists, such as a Set, are first copied into a list, so the
		// output order is their iteration order.
		if (value instanceof Collection) return toJSONArray(new ArrayList<Object>((Collection<?>) value));
		// The wrapped value is unwrapped and converted again, so a list read back from a Bundle
		// yields plain JSON values.
		if (value instanceof PrimitiveParcelable) return toJSON(((PrimitiveParcelable) value).value());
		// Everything else, such as numbers, strings, booleans and arrays, goes through
		// JSONObject.wrap.
		return JSONObject.wrap(value);
	}
}
