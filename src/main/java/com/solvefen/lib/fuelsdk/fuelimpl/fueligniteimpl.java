/*
 * Connects the Ignite product to the shared product base in the same pattern as Dynamics. The
 * constructor hands setup to the UI thread, which builds the broadcast filter and receiver, runs
 * initProduct and registers with fuelimpl. A user-values broadcast leads to updateProduct. A user
 * change or any compete outcome leads to testForNewUser. The init and update configs load stored
 * fuel data and user values as plain maps. Exported data is stored per user, either whole or by
 * chunk. Each public event, leaderboard, mission, quest and offer call wraps its arguments into a
 * list for execProductMethod.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvefen.lib.fuelsdk.fuelbroadcastreceiver;
import com.solvefen.lib.fuelsdk.fuelbroadcasttype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that controls Fuel Ignite features.
 */
public class fueligniteimpl extends fuelproductimpl {

    /**
     * Sent as hostVersion and returned by getProductVersion; unlike Dynamics, no protocolVersion
     * goes into the init config.
     */
    static private String igniteHostVersion = "1.0";

    /**
     * Both fields stay null until launchOnMainThread runs, and onResume registers them, so it
     * depends on that setup having run.
     */
    private IntentFilter mIntentFilter;
    private fuelbroadcastreceiver mMessageReceiver;

    /**
     * From a thread other than the UI thread, runOnUiThread only posts setup, so the constructor
     * returns before the receiver exists or registerProduct is called.
     */
    public fueligniteimpl(){
        fuelimpl.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                launchOnMainThread();
            }
        });

    }

    private void launchOnMainThread(){
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_USER_VALUES.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_USER_CHANGED.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_MATCH.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT.toString());
        mMessageReceiver = new fuelbroadcastreceiver() {
            // Handle broadcast messages here depending on message
            final Handler handler = new Handler();
            @Override
            public void onReceive(Context context, final String action, Map<String, Object> eventData) {
                // User values are checked first and handled apart: they lead to updateProduct,
                // while the other four actions lead to testForNewUser.
                if (action.equals(fuelbroadcasttype.FSDK_BROADCAST_USER_VALUES.toString())) {
                    updateProduct();
                } else if (action.equals(fuelbroadcasttype.FSDK_BROADCAST_USER_CHANGED.toString())||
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

    @Override
    protected boolean exportProductData(String chunk, Map<String, Object> data) {
        // TextUtils.isEmpty treats null and "" alike, so either stores the data as the user's
        // whole Ignite record. Any other key stores it as that named chunk. Both paths use
        // getUserID at export time and return true.
        if(TextUtils.isEmpty(chunk)) {
            fuelstorage.sharedInstance().storeUserIgniteData(getUserID(), data);
        }else {
            fuelstorage.sharedInstance().storeUserIgniteDataChunk(chunk,getUserID(),data);
        }
        return true;
    }

    @Override
    protected String getEngineUrl() {
        // Same joining rule as Dynamics, but with igniteCorePath: "A/" and "ign" give
        // "A/ign/coreV1.js".
        Map<String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
        String cdnUrl = (String) environmentData.get("cdnApiUrl");
        String dynamicsPath = (String) environmentData.get("igniteCorePath");
        return cdnUrl + dynamicsPath + "/coreV1.js";
    }

    @Override
    protected Map<String, Object> getUserInitConfig(String userID) {
        Map<String, Object> configData = null;
        // Loaded before the try and passed as storedData without conversion.
        Map<String, Object> storedData = fuelstorage.sharedInstance().loadUserIgniteData(userID);
        Bundle dynamicBundle = fuelstorage.sharedInstance().loadDynamicData();
        Bundle userBundle = fuelstorage.sharedInstance().loadDynamicsUserValues();
        // These are the storage's Dynamics fuel data and user values, the same kinds
        // fueldynamicsimpl stores for chunks "fv" and "gv".
        Bundle fuelBundle = fuelstorage.sharedInstance().loadDynamicsFuelData();
        try {
            JSONObject dynamicData = fueljsonhelper.sharedInstance().toJSONObject(dynamicBundle);
            JSONObject userDataObject = fueljsonhelper.sharedInstance().toJSONObject(userBundle);
            JSONObject fuelDataObject = fueljsonhelper.sharedInstance().toJSONObject(fuelBundle);
            Map<String, Object> dynamicDataMap = fueljsonhelper.sharedInstance().toMap(dynamicData);
            Map <String, Object> fuelDataMap = fueljsonhelper.sharedInstance().toMap(fuelDataObject);
            Map<String, Object> userDataMap = fueljsonhelper.sharedInstance().toMap(userDataObject);
            Map<String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
            String gameId = fuelimpl.globalFuelCore().gameID();
            String gameSecret = fuelimpl.globalFuelCore().gameSecret();
            configData = new HashMap<>();
            configData.put("hostVersion", igniteHostVersion);
            configData.put("uuid", userID);
            configData.put("dynamicData", dynamicDataMap);
            configData.put("gameID", gameId);
            configData.put("gameSecret", gameSecret);
            configData.put("fuelData", fuelDataMap);
            configData.put("userData",userDataMap);
            configData.put("environmentData", environmentData);
            configData.put("storedData", storedData);
        } catch (JSONException e) {
            Map <String, Object> params = new HashMap<>();
            params.put("method", "getUserInitConfig");
            // The real user ID is reported here. After this report the method returns null instead
            // of a partial config.
            params.put("param", userID);
            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Ignite Exception", e.getMessage(), params);

        }
        return configData;
    }

    // Fuel and user values passed to the engine when the product is updated
    @Override
    protected Map<String, Object> getUserUpdateConfig() {
        // Holds only fuelData and userData, reloaded from storage on each call, so the engine sees
        // values stored after init. A conversion failure returns null once the error is reported.
        Map<String, Object> configData = null;
        Bundle userBundle = fuelstorage.sharedInstance().loadDynamicsUserValues();
        Bundle fuelBundle = fuelstorage.sharedInstance().loadDynamicsFuelData();
        try {
            JSONObject userDataObject = fueljsonhelper.sharedInstance().toJSONObject(userBundle);
            JSONObject fuelDataObject = fueljsonhelper.sharedInstance().toJSONObject(fuelBundle);
            Map<String, Object> fuelDataMap = fueljsonhelper.sharedInstance().toMap(fuelDataObject);
            Map<String, Object> userDataMap = fueljsonhelper.sharedInstance().toMap(userDataObject);
            configData = new HashMap<>();
            configData.put("fuelData", fuelDataMap);
            configData.put("userData",userDataMap);
        } catch (JSONException e) {
            Map <String, Object> params = new HashMap<>();
            params.put("method", "receiveUserValues");
            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Ignite Exception", e.getMessage(), params);
        }
        return configData;
    }

    @Override
    protected boolean onEngineLoaded() {
        // Announces the Ignite engine load with no event data, then returns false to the base
        // class.
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_IGNITE_ENGINE_LOADED.toString(), null);
        return false;
    }

    public boolean execMethod(String methodName, List<Object> params) {
        return execProductMethod(methodName, params);
    }

    /**
     * Always sends two parameters in fixed order, progress then eventIds, even when either is
     * null.
     */
    public boolean sendProgress(Map<String, Object> progress, List<Object> eventIds) {
        List<Object> params = new ArrayList<>();
        params.add(progress);
        params.add(eventIds);
        return execMethod("SendProgress", params);
    }

    public boolean getEvents(List<Object> eventIds) {
        List<Object> params = null;
        // A null list sends no parameters at all rather than a null argument. Otherwise the list
        // goes in whole as one parameter, so ["a","b"] gives [["a","b"]].
        if(eventIds != null) {
            params = new ArrayList<>();
            params.add(eventIds);
        }
        return execMethod("GetEvents", params);
    }
    public boolean getSampleEvents(List<Object> eventIds) {
        List<Object> params = null;
        // Same rule as getEvents: null sends no parameters, and a list is wrapped as the single
        // parameter.
        if(eventIds != null) {
            params = new ArrayList<>();
            params.add(eventIds);
        }
        return execMethod("GetSampleEvents", params);
    }
    public boolean joinEvent(String eventId) {
        // Each single-ID call from here down passes its ID, null included, as the only parameter
        // and returns execProductMethod's result.
        List<Object> params = new ArrayList<>();
        params.add(eventId);
        return execMethod("JoinEvent", params);
    }
    public boolean getLeaderBoard(String leaderBoardId) {
        List<Object> params = new ArrayList<>();
        params.add(leaderBoardId);
        return execMethod("GetLeaderBoard", params);
    }

    public boolean getMission(String missionId) {
        List<Object> params = new ArrayList<>();
        params.add(missionId);
        return execMethod("GetMission", params);
    }

    public boolean getQuest(String questId) {
        List<Object> params = new ArrayList<>();
        params.add(questId);
        return execMethod("GetQuest", params);
    }

    public boolean getOffer(String offerId) {
        List<Object> params = new ArrayList<>();
        params.add(offerId);
        return execMethod("GetOffer", params);
    }

    public boolean acceptOffer(String offerId) {
        List<Object> params = new ArrayList<>();
        params.add(offerId);
        return execMethod("AcceptOffer", params);
    }

    // Abstract methods
    @Override
    public String getProductVersion() {
        return igniteHostVersion;
    }

    @Override
    public void onResume(Activity activity) {
        // Pairs with onPause on the same activity's LocalBroadcastManager; the receiver only gets
        // broadcasts between the two calls.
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
        return "ignite";
    }

}
