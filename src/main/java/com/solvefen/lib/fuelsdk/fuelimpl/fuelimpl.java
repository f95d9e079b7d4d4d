package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelbroadcasttype;
import com.solvefen.lib.fuelsdk.fuellocalnotificationtype;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuelcloudmessagemanager;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuellocalmessagemanager;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuelmessageutil;
import com.solvefen.lib.fuelsdk.fuelnotificationtype;
import com.solvefen.lib.fuelsdk.fuelpropshim.fuelpropshim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * =========================
 *
 * FuelCore
 * Primary entry point to the FuelSDK.
 *
 * =========================
 */
public class fuelimpl {

    // Activity & Product Access.
    private static Activity sActivity = null;
    /**
     * Null until onCreate, onActivityResult, onResume, onPause or setActivity stores one; each of
     * those overwrites it.
     */
    public static Activity getActivity() { return sActivity; }
    public static void setActivity(Activity activity) { sActivity = activity; }

    // Product management.
    private static List<fuelproduct> sProductList = new ArrayList<fuelproduct>();
    public static void registerProduct(fuelproduct product) {

        // Duplicates, as judged by equals, are ignored, so each product gets one onResume and one
        // onPause per lifecycle event.
        if (false == sProductList.contains(product))
            sProductList.add(product);
    }
    /**
     * Returns the live list, not a copy, so changes made through it alter the registered set.
     */
    public static List<fuelproduct> getProducts() { return sProductList; }

    // Primary game keys.
    private String mGameID = "";
    private String mGameSecret = "";

    // Unique global instance of the current FuelCore object.
    private static fuelimpl sGlobalFuelCore = null;

    /**
     * Each construction replaces the global instance returned by globalFuelCore. The shim receives
     * the keys before the server monitor reads its environment data, which that monitor depends
     * on.
     */
    public fuelimpl(String gameID, String gameSecret,
                    boolean developmentMode, boolean sandboxMode, boolean cacheAssets) {

        // Store the global reference.
        sGlobalFuelCore = this;

        // Store the authorization information for the SDK.
        mGameID = gameID;
        mGameSecret = gameSecret;

        // Initialize the propeller shim with the game keys and flags.
        fuelpropshim.initialize(mGameID, mGameSecret, developmentMode, sandboxMode, cacheAssets);

        // Establish the API requests monitoring
        initServerAPIMonitor();

        // Emit the SDK info to the log level.
        logSDKInfo();
    }

    // Set up the server request monitoring and individual server targets.
    private void initServerAPIMonitor() {

        // The environment map comes from the propeller shim, so the shim must be initialized
        // first, as the constructor's order ensures. A missing "fuelApiUrl" gives a null base
        // path, and a non-String value fails the cast.
        final String fuelAPIBasePath = (String) getEnvironmentData().get("fuelApiUrl");
        fuelserverapi apiTarget = new fuelserverapi("FUEL_API_URL", fuelAPIBasePath);

        // A single server target, labelled "FUEL_API_URL", is monitored.
        List<fuelserverapi> serverList = new ArrayList<fuelserverapi>();
        serverList.add(apiTarget);

        // Start server API monitoring.
        fuelserverapimonitor.initialize(serverList);
    }

    /* Push Notification-related APIs. */

    public static void setNotificationToken(String token) {
        fuelpropshim.setNotificationToken(token);
    }

    public static boolean handleCloudMessage(Context context, Intent intent, Intent launchIntent) {

        return fuelpropshim.handleCloudMessage(context, intent, launchIntent);
    }
    /**
     * Returns false for a null intent or an invalid notification. Without a "product" key it
     * returns the shim's answer. With one, the result is true unless a post was attempted and
     * failed. It stays true when the app is running or local notifications are off, even though
     * nothing is posted.
     */
    public static boolean handleLocalMessage(Context context, Intent intent, Intent launchIntent) {

        boolean ret = false;

        if (null != intent) {

            Bundle notificationData = intent.getExtras();
            if (fuelmessageutil.sharedInstance().validateNotification(notificationData)) {
                ret = true;

                // Local notifications may be posted at the core SDK level or by a product.
                // Notifications without a "product" key are handed to the propeller shim.
                final String productKey = notificationData.getString("product");
                // A missing or empty "product" key routes the notification to the shim.
                if (TextUtils.isEmpty(productKey)) {
                    // Pass along to the propeller shim for possible handling.
                    ret = fuelpropshim.handleLocalMessage(context, intent, launchIntent);
                }
                else {
                    // If we are running now (for some reason) then our local notification will not be posted.
                    if (!fuelutil.sharedInstance().isApplicationRunning(context, true)) {
                        // But we only post the notification if we are enabled.
                        if (isNotificationEnabled(context, fuelnotificationtype.local)) {
                            // Let the intent know to launch the application with the following "pass-thru" keys.
                            launchIntent.putExtras(notificationData);

                            // Tag the intent to return to the current game.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // Post the notification.
                            boolean isPosted = fuelmessageutil.sharedInstance().postNotification
                                    (context, launchIntent, fuelmessageutil.sharedInstance().getNotificationSmallIconResId(context),
                                            notificationData.getString("ticker"), fuelmessageutil.sharedInstance().getNotificationLargeIconBitmap(context),
                                            notificationData.getString("title"), notificationData.getString("text"),
                                            notificationData.getInt("number", 0));
                            if (isPosted == false) {
                                Log.w("FuelIgniteEngine", "Problem posting the local notification");
                                ret = false;
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * The shim is asked first. Plain notification validation decides only when the shim does not
     * claim the bundle, so the result is true if either accepts it.
     */
    public static boolean handleMessage(Context context, Bundle msgBundle, boolean clearValues) {

        fuelpropshim fuelPropShim = fuelpropshim.sharedInstance();

        // Provide cloud messaging support to the propeller shim.
        if (!fuelPropShim.handleMessage(context, msgBundle, clearValues)) {
            // Augment the evaluation with notification validation if not caught by the shim evaluator.
            return (fuelmessageutil.sharedInstance().validateNotification(msgBundle));
        }
        else {
            return true;
        }
    }
    public static boolean enableNotification(fuelnotificationtype notificationType) {
        return fuelpropshim.enableNotification(notificationType);
    }
    public static boolean disableNotification(fuelnotificationtype notificationType) {
        return fuelpropshim.disableNotification(notificationType);
    }
    /**
     * Uses the current activity as the context, which is null until onCreate or setActivity has
     * run.
     */
    public static boolean isNotificationEnabled(fuelnotificationtype notificationType) {
        return isNotificationEnabled(getActivity(), notificationType);
    }
    /**
     * A type counts as enabled if either the shim or the message util reports it enabled. The
     * message util is asked only when the shim says no.
     */
    private static boolean isNotificationEnabled(Context context, fuelnotificationtype notificationType) {

        if (fuelpropshim.isNotificationEnabled(context, notificationType)) {
            return true;
        }

        return fuelmessageutil.sharedInstance().isNotificationEnabled(context, notificationType);
    }


    public static boolean setLocalNotificationMessage(fuellocalnotificationtype notificationType, String message) {
        return fuellocalmessagemanager.sharedInstance().setMessage(notificationType, message);
    }
    public static boolean setLocalNotificationActive(fuellocalnotificationtype notificationType, boolean isActive) {
        return fuellocalmessagemanager.sharedInstance().setActive(notificationType, isActive);
    }
    public static boolean isLocalNotificationActive(fuellocalnotificationtype notificationType) {
        return fuellocalmessagemanager.sharedInstance().isActive(notificationType);
    }

    // Logs SDK info to the console.
    private void logSDKInfo() {

        Log.i("FuelSDK", "Client Version: " + fuelconstants.CLIENT_VERSION);
    }


    // Request to change the language the game is using.
    // Input:   language code
    public void setLanguageCode(String languageCode) {

        fuelpropshim.sharedInstance().setLanguageCode(languageCode);
    }

    /**
     * The message util is updated only after the shim accepts the id, and its result is returned.
     * True therefore means both stored it.
     */
    public boolean setNotificationIcon(int resourceId) {

        boolean ret = false;

        if (fuelpropshim.sharedInstance().setNotificationIcon(resourceId)) {
            ret = fuelmessageutil.sharedInstance().setNotificationSmallIconResId(resourceId);
        }

        return ret;
    }

    public boolean setNotificationIcon(String resourceName) {

        boolean ret = false;

        if (fuelpropshim.sharedInstance().setNotificationIcon(resourceName)) {
            // A null name skips the lookup and passes 0 on to the int overload.
            int resId = 0;

            if (resourceName != null) {

                // Looks up the drawable resource ID for the provided name.
                Resources r = sActivity.getResources();
                final String rPkgName = sActivity.getPackageName();
                resId = r.getIdentifier(resourceName, "drawable", rPkgName);
                // getIdentifier returns 0 when the app package has no drawable of that name. False
                // is returned then, even though the shim has already accepted the name.
                if (0 == resId) {
                    Log.w("FuelIgniteEngine", "Unable to retrieve the drawable resource ID for " + resourceName);
                    return false;
                }
            }

            ret = setNotificationIcon(resId);
        }

        return ret;
    }

    // Request to sync the virtual goods using Fuel Cloud to Cloud integration.
    public boolean syncVirtualGoods() {

        return fuelpropshim.sharedInstance().syncVirtualGoods();
    }

    // Acknowledgement of virtual goods associated with a given transaction.
    // Input:   transaction ID, goods SKU IDs, flag to set goods as consumed
    public boolean acknowledgeVirtualGoods(String transactionID, List<String> goodsSKUIDs, boolean consumed) {

        return fuelpropshim.sharedInstance().acknowledgeVirtualGoods(transactionID, goodsSKUIDs, consumed);
    }

    // Respond to the completion of a social SDK account login event.
    // Input:   map of user information
    public boolean sdkSocialLoginCompleted(Map<String, Object> userInfo) {

        return fuelpropshim.sharedInstance().sdkSocialLoginCompleted(userInfo);
    }

    // Respond to the completion of a social SDK invite event.
    public boolean sdkSocialInviteCompleted() {

        return fuelpropshim.sharedInstance().sdkSocialInviteCompleted();
    }

    // Respond to the completion of a social SDK share event.
    public boolean sdkSocialShareCompleted() {

        return fuelpropshim.sharedInstance().sdkSocialShareCompleted();
    }

    // Request to retrieve the primary game ID.
    // Returns the assigned game ID string.
    public String gameID() {

        return mGameID;
    }

    // Request to retrieve the primary game secret.
    // Returns the assigned game secret string.
    public String gameSecret() {

        return mGameSecret;
    }

    // Returns the environment data map provided by the propeller shim.
    public Map<String, Object> getEnvironmentData() {

        return fuelpropshim.sharedInstance().getEnvironmentData();
    }

    /* Managing access to the global FuelSDK Core instance */

    // Provides access to the global FuelCore instance referenced by the SDK.
    // Returns the global FuelCore instance, or 'null' if not set.
    public static fuelimpl globalFuelCore() {

        // Null until a constructor has run.
        return sGlobalFuelCore;
    }


    public boolean requestUpdateUserInfo(Map<String, Object> userInfo) {

        return fuelpropshim.sharedInstance().requestUpdateUserInfo(userInfo);
    }

    public boolean requestUserAvatars() {

        return fuelpropshim.sharedInstance().requestUserAvatars();
    }

    public boolean requestUserInfo() {

        Bundle bundle = fuelstorage.sharedInstance().loadUserDetails();
        HashMap<String, Object> userDetails = new HashMap<String, Object>();
        userDetails.put("nickname", bundle.getString("nickname"));
        userDetails.put("avatarURL", bundle.getString("avatarURL"));
        // The stored key "userAnalID" is published under the name "analyticsID". Missing keys
        // become null values in the map.
        userDetails.put("analyticsID", bundle.getString("userAnalID"));
        Bundle userBundle = fuelutil.sharedInstance().toBundle(userDetails);

        // The user info is delivered by broadcast, not returned; the method always returns true.
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO.toString(), userBundle);

        return true;
    }

    /**
     * The activity is stored before the shim's onCreate runs.
     */
    public static void onCreate(Activity activity) {

        setActivity(activity);
        fuelpropshim.onCreate(activity);
    }
    /**
     * Unlike the lifecycle callbacks, this leaves the stored activity unchanged.
     */
    public static void initializeGCM(Activity activity, String googleSenderID) {

        fuelcloudmessagemanager.init(activity, googleSenderID);
    }
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        setActivity(activity);
        fuelpropshim.onActivityResult(activity, requestCode, resultCode, data);
    }
    /**
     * Products resume before the shim.
     */
    public static void onResume(Activity activity) {

        setActivity(activity);

        for (fuelproduct p : getProducts())
            p.onResume(activity);
        fuelpropshim.onResume(activity);
    }

    /**
     * Runs in the reverse order of onResume: the shim pauses before the products.
     */
    public static void onPause(Activity activity) {

        setActivity(activity);

        fuelpropshim.onPause(activity);
        for (fuelproduct p : getProducts())
            p.onPause(activity);
        // Every pause first unschedules all product notifications, then reschedules them only when
        // local notifications are enabled. Disabling them therefore leaves nothing scheduled after
        // the next pause.
        fuellocalmessagemanager.sharedInstance().unschedule(getProducts());
        fuelwebproxy.sharedInstance().flushCache();

        if (isNotificationEnabled(activity, fuelnotificationtype.local)) {
            fuellocalmessagemanager.sharedInstance().schedule(getProducts());
        }
    }

}
