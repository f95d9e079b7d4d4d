/*
 * Connects the Dynamics product to the shared product base. The constructor hands setup to the
 * activity's UI thread. Setup builds a broadcast filter and receiver, then calls initProduct and
 * registers the instance with fuelimpl. While an activity is resumed, user-change and compete
 * exit, fail and match broadcasts each lead to testForNewUser. Engine startup uses a script URL
 * built from environment data, plus an init config of stored dynamic data, stored user conditions
 * and device facts. Exported engine data is stored by chunk key.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvefen.lib.fuelsdk.fuelbroadcastreceiver;
import com.solvefen.lib.fuelsdk.fuelbroadcasttype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that controls Fuel Dynamics features.
 */
public class fueldynamicsimpl extends fuelproductimpl {

    /**
     * Sent to the engine as protocolVersion; the host version below goes out as hostVersion and is
     * also what getProductVersion returns.
     */
    static private String dynamicsProtocolVersion = "1.1";
    static private String dynamicsHostVersion = "1.1";

    /**
     * Both fields stay null until launchOnMainThread runs, and onResume and onPause pass them to
     * LocalBroadcastManager, so they rely on that setup having run.
     */
    private IntentFilter mIntentFilter;
    private fuelbroadcastreceiver mMessageReceiver;

    /**
     * runOnUiThread runs setup at once on the UI thread but only posts it from other threads,
     * where the constructor returns before the receiver exists or the product is registered.
     */
    public fueldynamicsimpl(){
        fuelimpl.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                launchOnMainThread();
            }
        });
    }

    /**
     * The filter and receiver are built before initProduct and registerProduct, so both exist once
     * the product is registered.
     */
    private void launchOnMainThread(){
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_USER_CHANGED.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_MATCH.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT.toString());
        mMessageReceiver = new fuelbroadcastreceiver() {
            // Handle broadcast messages here depending on message
            final Handler handler = new Handler();
            @Override
            public void onReceive(Context context, final String action, Map<String, Object> eventData) {
                // All four filtered actions take the same path, so a user switch or any compete
                // outcome ends in testForNewUser.
                if (action.equals(fuelbroadcasttype.FSDK_BROADCAST_USER_CHANGED.toString())||
                                action.equals(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT.toString())||
                                action.equals(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL.toString())||
                                action.equals(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_MATCH.toString())) {
                    testForNewUser();
                }
            }
        };
        initProduct();
        fuelimpl.registerProduct(this);
    }

    /**
     * The map becomes a Bundle before the chunk check. "uc" stores it as user conditions, "fv" as
     * fuel data and "gv" as user values. Any other key stores nothing, yet the method still
     * returns true.
     */
    @Override
    protected boolean exportProductData(String chunk, Map<String, Object> data) {
        Bundle outBundle = fuelutil.sharedInstance().toBundle(data);
        if(chunk.equals("uc")){
            fuelstorage.sharedInstance().storeDynamicsUserConditions(outBundle);
        }else if(chunk.equals("fv")){
            fuelstorage.sharedInstance().storeDynamicsFuelData(outBundle);
        }else if(chunk.equals("gv")) {
            fuelstorage.sharedInstance().storeDynamicsUserValues(outBundle);
        }
        return true;
    }

    /**
     * The parts are joined with no separator added: cdnApiUrl "A/" and dynamicsCorePath "dyn" give
     * "A/dyn/coreV1.js".
     */
    @Override
    protected String getEngineUrl() {
        Map<String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
        String cdnUrl = (String) environmentData.get("cdnApiUrl");
        String dynamicsPath = (String) environmentData.get("dynamicsCorePath");
        return cdnUrl + dynamicsPath + "/coreV1.js";
    }

    /**
     * Each stored Bundle goes through JSONObject into a plain Map. A JSONException from any
     * conversion skips the rest, and the method returns null instead of a partial config.
     */
    @Override
    protected Map<String, Object> getUserInitConfig(String userID) {
        Map<String, Object> configData = null;
        Bundle dynamicBundle = fuelstorage.sharedInstance().loadDynamicData();
        Bundle userDynamicBundle = fuelstorage.sharedInstance().loadDynamicsUserConditions();
        try {
            JSONObject dynamicData = fueljsonhelper.sharedInstance().toJSONObject(dynamicBundle);
            Map<String, Object> dynamicDataMap = fueljsonhelper.sharedInstance().toMap(dynamicData);
            JSONObject userConditionsObject = fueljsonhelper.sharedInstance().toJSONObject(userDynamicBundle);
            Map<String, Object> userConditions = fueljsonhelper.sharedInstance().toMap(userConditionsObject);
            Map<String, Object> autoConditions = getAutoConditions();
            Map<String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
            String gameId = fuelimpl.globalFuelCore().gameID();
            String gameSecret = fuelimpl.globalFuelCore().gameSecret();
            configData = new HashMap<>();
            configData.put("protocolVersion", dynamicsProtocolVersion);
            configData.put("hostVersion", dynamicsHostVersion);
            configData.put("uuid", userID);
            configData.put("dynamicData", dynamicDataMap);
            configData.put("gameID", gameId);
            configData.put("gameSecret", gameSecret);
            configData.put("environmentData", environmentData);
            configData.put("userConditions", userConditions);
            configData.put("autoConditions", autoConditions);
        } catch (JSONException e) {
            Map <String, Object> params = new HashMap<>();
            params.put("method", "getUserInitConfig");
            params.put("param", "uuid");
            // The param entry is the literal text "uuid", not the user ID.
            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Dynamics Exception", e.getMessage(), params);

        }
        return configData;
    }

    // Dynamics passes no extra data to the engine on update
    @Override
    protected Map<String, Object> getUserUpdateConfig() {
        return null;
    }

    /**
     * Announces the engine load through fuelresponder with no event data, then returns false to
     * the base class.
     */
    @Override
    protected boolean onEngineLoaded() {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_DYNAMICS_ENGINE_LOADED.toString(), null);
        return false;
    }

    private Map<String, Object> getAutoConditions(){
        Map<String, Object> configData;
        Map<String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
        configData = new HashMap<>();
        configData.put("deviceID", fuelutil.sharedInstance().getDeviceID(fuelimpl.getActivity()));
        configData.put("platform", fuelutil.sharedInstance().getPlatform());
        configData.put("osVersion", fuelutil.sharedInstance().getOSVersion());
        configData.put("countryCode", fuelutil.sharedInstance().getCountry());
        configData.put("gameVersion", fuelutil.sharedInstance().getApplicationVersionNumber(fuelimpl.getActivity()));
        configData.put("gameBuild", fuelutil.sharedInstance().getApplicationBuildNumber(fuelimpl.getActivity()));
        configData.put("os", "Android");
        configData.put("buildNumber", environmentData.get("buildNumber"));
        Point p = fuelutil.sharedInstance().getRawDisplaySize(fuelimpl.getActivity());
        // The longer side always goes to resolutionL. A raw size of 1080 by 1920 gives resolutionL
        // "1920" and resolutionS "1080"; a square display takes the else branch with both equal.
        if (p.x < p.y) {
            configData.put("resolutionL", Integer.toString(p.y));
            configData.put("resolutionS", Integer.toString(p.x));
        } else {
            configData.put("resolutionL", Integer.toString(p.x));
            configData.put("resolutionS", Integer.toString(p.y));
        }
        // The float cast comes before dividing, so fractional zones survive: 19800000 ms gives
        // 5.5, sent as "5.5". getRawOffset excludes daylight saving.
        float tz = ((float) TimeZone.getDefault().getRawOffset()) / 3600000; // timezone offset in hours
        configData.put("timezone", Float.toString(tz));
        return configData;
    }

    // Public methods for product

    public boolean execMethod(String methodName, List<Object> params) {
        // The public entry to execProductMethod, which the named wrappers below go through.
        return execProductMethod(methodName, params);
    }

    public boolean setUserConditions(Map<String, Object> conditions){
        boolean result = false;
        // A null or empty map returns false without calling the engine; otherwise the whole map
        // becomes the single SetUserConditions parameter.
        if(conditions!= null && !conditions.isEmpty()){
            List<Object> params = new ArrayList<>();
            params.add(conditions);
            result = execMethod("SetUserConditions", params);
        }
        return result;
    }

    public boolean syncUserValues(){
        // Passes null rather than an empty list, so the call carries no parameters.
        return execMethod("SyncUserValues", null);
    }

    // Abstract methods
    @Override
    public String getProductVersion() {
        return dynamicsHostVersion;
    }

    /**
     * Registers on the given activity's LocalBroadcastManager; onPause unregisters the same
     * receiver, so the two must stay paired.
     */
    @Override
    public void onResume(Activity activity) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        localBroadcastManager.registerReceiver(mMessageReceiver, mIntentFilter);
    }

    @Override
    public void onPause(Activity activity){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        localBroadcastManager.unregisterReceiver(mMessageReceiver);
    }

    @Override
    public String getProductName() {
        return "dynamics";
    }

}
