/*
 * Reports the outcome of server requests as local broadcasts. A request URL is matched against a
 * list of server API prefixes, and on a match an intent carrying that API's name, a success flag
 * and a description is sent within the app. A single instance is created by initialize and
 * returned by instance(). It starts disabled, so update sends nothing until setEnabled(true) is
 * called.
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

class PropellerSDKServerAPIMonitor {
    // Intent action.
    private static String PROPELLER_SDK_SERVER_API_MONITOR_INTENT_ACTION =
            "PropellerSDKServerAPIStatusUpdated";
    
    // Intent extras.
    private static String PROPELLER_SDK_SERVER_API_MONITOR_INTENT_EXTRA_NAME = "name";
    private static String PROPELLER_SDK_SERVER_API_MONITOR_INTENT_EXTRA_SUCCESS = "success";
    private static String PROPELLER_SDK_SERVER_API_MONITOR_INTENT_EXTRA_DESCRIPTION = "description";
    
    // Singleton support.
    private static PropellerSDKServerAPIMonitor sInstance;
    
    /**
     * Returns null until initialize has been called.
     */
    public static PropellerSDKServerAPIMonitor instance() {
        return sInstance;
    }
    
    public static void initialize(List<PropellerSDKServerAPI> serverAPIs) {
        // Only the first call creates the instance; later calls keep the original API list.
        if (sInstance == null) {
            sInstance = new PropellerSDKServerAPIMonitor(serverAPIs);
        }
    }
    
    // Interface.
    
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
    
    public boolean update(
            Activity activity, String url, boolean success, String description) {
        boolean ret = false;
        if (mEnabled) {
            if ((activity != null) && (!TextUtils.isEmpty(url))) {
                for (PropellerSDKServerAPI serverAPI : mServerAPIs) {
                    if (serverAPI != null) {
                        if (url.startsWith(serverAPI.endPointPrefix())) {
                            report(activity, serverAPI.name(), success, description);
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }
    
    // Internal implementation.
    
    private boolean mEnabled;
    private List<PropellerSDKServerAPI> mServerAPIs;
    
    // Private constructor.
    private PropellerSDKServerAPIMonitor(List<PropellerSDKServerAPI> serverAPIs) {
        if (serverAPIs == null) {
            mServerAPIs = new ArrayList<>();
        } else {
            // Copies the list, so later changes to the caller's list do not affect matching; a
            // null list becomes empty, so update never matches anything.
            mServerAPIs = new ArrayList<>(serverAPIs);
        }
        mEnabled = false;
    }
    
    private void report(
            Context context, String name, boolean success, String description) {
        Intent intent = new Intent();
        intent.setAction(PROPELLER_SDK_SERVER_API_MONITOR_INTENT_ACTION);
        intent.putExtra(PROPELLER_SDK_SERVER_API_MONITOR_INTENT_EXTRA_NAME, name);
        intent.putExtra(PROPELLER_SDK_SERVER_API_MONITOR_INTENT_EXTRA_SUCCESS, success);
        intent.putExtra(PROPELLER_SDK_SERVER_API_MONITOR_INTENT_EXTRA_DESCRIPTION, description);
        LocalBroadcastManager lbm =
                LocalBroadcastManager.getInstance(context);
        lbm.sendBroadcast(intent);
    }
}
