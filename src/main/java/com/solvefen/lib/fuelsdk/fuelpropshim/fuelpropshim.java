/*
 * Adapts the Propeller SDK to the fuel SDK's types and event channel. Static methods forward
 * lifecycle, initialization and notification calls, converting fuelnotificationtype to the
 * Propeller enum. Instance methods forward to PropellerSDK.instance(), and three of them reach
 * non-public Propeller methods through reflection, returning null or false when that fails. Events
 * come back two ways: the singleton is Propeller's listener for launches and notification changes,
 * and a static receiver turns Propeller local broadcasts into fuelresponder broadcasts. The
 * receiver is registered in onResume and removed in onPause.
 */
package com.solvefen.lib.fuelsdk.fuelpropshim;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvefen.lib.fuelsdk.fuelbroadcasttype;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelresponder;
import com.solvefen.lib.fuelsdk.fuelnotificationtype;
import com.solvefen.lib.fuelsdk.fuelorientationtype;
import com.solvefen.lib.propeller.PropellerSDK;
import com.solvefen.lib.propeller.PropellerSDKListener;
import com.solvefen.lib.propeller.PropellerSDKNotificationListener;
import com.solvefen.lib.propeller.PropellerSDKNotificationType;
import com.solvefen.lib.propeller.PropellerSDKUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class fuelpropshim extends PropellerSDKListener implements PropellerSDKNotificationListener {
    /*
      singleton
    */
    private static fuelpropshim sInstance = null;

    /**
     * Creating the instance also registers it as Propeller's notification listener. Notification
     * enable and disable callbacks therefore reach fuelresponder only after this has been called
     * once.
     */
    public static fuelpropshim sharedInstance() {
        if (sInstance == null) {
            sInstance = new fuelpropshim();
        }
        return sInstance;
    }

    public static void setNotificationToken(String token) {
        PropellerSDK.setNotificationToken(token);
    }

    public static void initialize(String gameId, String gameSecret, boolean requestApproval, boolean supportsInvite, boolean supportsShare) {
        PropellerSDK.initialize(gameId, gameSecret, requestApproval, supportsInvite, supportsShare);
    }

    /**
     * The cloud and local handlers pass both the received intent and the launch intent to
     * Propeller and return its result unchanged.
     */
    public static boolean handleCloudMessage(final Context context, final Intent intent, final Intent launch) {
        return PropellerSDK.handleGCMNotification(context, intent, launch);
    }

    public static boolean handleLocalMessage(final Context context, final Intent intent, final Intent launch) {
        return PropellerSDK.handleLocalNotification(context, intent, launch);
    }

    public static boolean handleMessage(final Context context, final Bundle bundle, final boolean alert) {
        return PropellerSDK.handleNotification(context, bundle, alert);
    }

    /**
     * Maps none, push and local to their Propeller namesakes; every other value, including all,
     * maps to ALL.
     */
    private static PropellerSDKNotificationType convertFtoPNotificationType(final fuelnotificationtype type) {
        PropellerSDKNotificationType ntype = PropellerSDKNotificationType.ALL;
        switch (type) {
            case none: {
                ntype = PropellerSDKNotificationType.NONE;
            }
            break;
            case push: {
                ntype = PropellerSDKNotificationType.PUSH;
            }
            break;
            case local: {
                ntype = PropellerSDKNotificationType.LOCAL;
            }
            break;
            default: {
                ntype = PropellerSDKNotificationType.ALL;
            }
            break;
        }
        return ntype;
    }

    /**
     * Each notification toggle converts the type first, so a fuel value without a Propeller
     * namesake acts on ALL.
     */
    public static boolean enableNotification(fuelnotificationtype type) {
        return PropellerSDK.enableNotification(convertFtoPNotificationType(type));
    }

    public static boolean disableNotification(fuelnotificationtype type) {
        return PropellerSDK.disableNotification(convertFtoPNotificationType(type));
    }

    public static boolean isNotificationEnabled(final Context context, fuelnotificationtype type) {
        return PropellerSDK.isNotificationEnabled(context, convertFtoPNotificationType(type));
    }


    private fuelpropshim() {
        PropellerSDK.setNotificationListener(this);
    }

    /**
     * Looks up getPropellerEnvironment as declared on PropellerSDK itself, makes it accessible and
     * invokes it on the shared instance. A missing method, an access error or an exception thrown
     * inside the call returns null instead of propagating.
     */
    public Map<String, Object> getEnvironmentData() {
        PropellerSDK propellerSDK = PropellerSDK.instance();
        java.lang.reflect.Method privatePropellerEnvironment;
        try {
            privatePropellerEnvironment = PropellerSDK.class.getDeclaredMethod("getPropellerEnvironment");
        } catch (NoSuchMethodException e) {
            return null;
        }
        privatePropellerEnvironment.setAccessible(true);
        try {
            return (Map<String, Object>) privatePropellerEnvironment.invoke(propellerSDK);
        } catch (IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }

    public void setLanguageCode(final String code) {
        PropellerSDK.instance().setLanguageCode(code);
    }

    public boolean setNotificationIcon(final int resId) {
        return PropellerSDK.instance().setNotificationIcon(resId);
    }

    public boolean setNotificationIcon(final String iconName) {
        return PropellerSDK.instance().setNotificationIcon(iconName);
    }

    public boolean syncVirtualGoods() {
        return PropellerSDK.instance().syncVirtualGoods();
    }

    public boolean acknowledgeVirtualGoods(String requestId, List<String> someSKUs, boolean didProcessSuccessfully) {
        return PropellerSDK.instance().acknowledgeVirtualGoods(requestId, someSKUs, didProcessSuccessfully);
    }

    public boolean sdkSocialLoginCompleted(Map<String, Object> mapRegister) {
        return PropellerSDK.instance().sdkSocialLoginCompleted(mapRegister);
    }

    public boolean sdkSocialInviteCompleted() {
        return PropellerSDK.instance().sdkSocialInviteCompleted();
    }

    public boolean sdkSocialShareCompleted() {
        return PropellerSDK.instance().sdkSocialShareCompleted();
    }

    public boolean submitMatchResult(Map<String, Object> mapResult) {
        return PropellerSDK.instance().submitMatchResult(mapResult);
    }

    public void syncChallengeCounts() {
        PropellerSDK.instance().syncChallengeCounts();
    }

    public void syncTournamentInfo() {
        PropellerSDK.instance().syncTournamentInfo();
    }

    /**
     * auto is sent as currentAuto. Any other value is sent as its toString followed by Auto, so a
     * constant printing as portrait becomes portraitAuto.
     */
    public void setOrientation(fuelorientationtype orientation) {
        if (orientation.equals(fuelorientationtype.auto)) {
            PropellerSDK.instance().setOrientation("currentAuto");
        } else {
            PropellerSDK.instance().setOrientation(orientation.toString() + "Auto");
        }
    }

    /**
     * Passes this instance as the Propeller listener, so the completion, failure and social
     * callbacks below are delivered to it.
     */
    public boolean launch() {
        return PropellerSDK.instance().launch(this);
    }

    /**
     * Looks up requestUpdateUserInfo(Map) on the instance's runtime class, which finds non-public
     * methods but not inherited ones. Any exception is caught and returns false, including a null
     * result that fails unboxing to boolean.
     */
    public boolean requestUpdateUserInfo(Map<String, Object> userInfo) {
        PropellerSDK propellerSDK = PropellerSDK.instance();
        java.lang.reflect.Method requestUpdateUserInfo;
        try {
            requestUpdateUserInfo = propellerSDK.getClass().getDeclaredMethod("requestUpdateUserInfo", Map.class);
            requestUpdateUserInfo.setAccessible(true);
            return (Boolean) requestUpdateUserInfo.invoke(propellerSDK, userInfo);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Uses the same reflective pattern as requestUpdateUserInfo with no arguments; any failure
     * returns false.
     */
    public boolean requestUserAvatars() {
        PropellerSDK propellerSDK = PropellerSDK.instance();
        java.lang.reflect.Method requestUserAvatars;
        try {
            requestUserAvatars = propellerSDK.getClass().getDeclaredMethod("requestUserAvatars");
            requestUserAvatars.setAccessible(true);
            return (Boolean) requestUserAvatars.invoke(propellerSDK);
        } catch (Exception ex) {
            return false;
        }
    }

    /*
    listener
     */
    private static BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Maps each Propeller action string to one fuelbroadcasttype and forwards the intent's
        // extras unchanged; an action that matches nothing is ignored. Every action compared here
        // must also be added to the filter in onResume, or it is never delivered.
        @Override
        public final void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // getExtras returns null when the sender attached no extras, and that null is passed
            // on as it is.
            Bundle intentData = intent.getExtras();

            if (intentAction.equals("PropellerSDKChallengeCountChanged")) {
                fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_CHALLENGE_COUNT.toString(), intentData);
            } else if (intentAction.equals("PropellerSDKTournamentInfo")) {
                fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_TOURNAMENT_INFO.toString(), intentData);
            } else if (intentAction.equals("PropellerSDKVirtualGoodList")) {
                fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_VG_LIST.toString(), intentData);
            } else if (intentAction.equals("PropellerSDKVirtualGoodRollback")) {
                fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_VG_ROLLBACK.toString(), intentData);
            } else if (intentAction.equals("PropellerSDKVirtualConsumeSuccess")) {
                fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_VG_CONSUME_SUCCESS.toString(), intentData);
            } else if (intentAction.equals("PropellerSDKUserValues")) {
                fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_USER_VALUES.toString(), intentData);
            } else if (intentAction.equals("PropellerSDKUserChanged")) {
                fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_USER_CHANGED.toString(), intentData);
            } else if (intentAction.equals("PropellerSDKImplicitLaunch")) {
                fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_IMPLICIT_LAUNCH_REQUEST.toString(), intentData);
            } else if (intentAction.equals("PropellerSDKUserInfoUpdated")) {
                fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO_UPDATED.toString(), intentData);
            } else if (intentAction.equals("PropellerSDKUserAvatars")) {
                fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_USER_AVATARS.toString(), intentData);
            } else if (intentAction.equals("PropellerSDKServerAPIStatusUpdated")) {
                fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_SERVER_API_STATUS_UPDATED.toString(), intentData);
            }
        }
    };

    /**
     * Mirrors convertFtoPNotificationType: NONE, PUSH and LOCAL map to their fuel namesakes and
     * anything else maps to all.
     */
    private fuelnotificationtype convertPtoFNotificationType(final PropellerSDKNotificationType type) {
        fuelnotificationtype ntype = fuelnotificationtype.all;
        switch (type) {
            case NONE: {
                ntype = fuelnotificationtype.none;
            }
            break;
            case PUSH: {
                ntype = fuelnotificationtype.push;
            }
            break;
            case LOCAL: {
                ntype = fuelnotificationtype.local;
            }
            break;
            default: {
                ntype = fuelnotificationtype.all;
            }
            break;
        }
        return ntype;
    }

    @Override
    public void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType type) {
        Bundle data = new Bundle();
        // The fuel type's integer value travels under notificationType, so listeners receive the
        // fuel encoding rather than Propeller's enum.
        data.putInt("notificationType", convertPtoFNotificationType(type).value());
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_NOTIFICATION_ENABLED.toString(), data);
    }

    @Override
    public void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType type) {
        Bundle data = new Bundle();
        data.putInt("notificationType", convertPtoFNotificationType(type).value());
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_NOTIFICATION_DISABLED.toString(), data);
    }

    @Override
    public void sdkCompletedWithExit() {
        // An exit carries no data, so respond gets a null bundle.
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT.toString(), null);
    }

    @Override
    public void sdkCompletedWithMatch(Map<String, Object> info) {
        // The match info map is converted with PropellerSDKUtil.toBundle before broadcasting.
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_MATCH.toString(), PropellerSDKUtil.toBundle(info));
    }

    @Override
    public void sdkFailed(String message, Map<String, Object> info) {
        // A null message or null info is replaced, so a message entry is always put. When info is
        // given, the caller's own map gains or overwrites its message key.
        if (message == null) {
            message = "";
        }
        if (info == null) {
            info = new HashMap<String, Object>();
        }
        info.put("message", message);
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL.toString(), PropellerSDKUtil.toBundle(info));
    }

    @Override
    public boolean sdkSocialLogin(boolean render) {
        // The render flag is forwarded under allowCache. The request reaches the app as a
        // broadcast, and true is returned at once without waiting for the login to finish.
        Bundle data = new Bundle();
        data.putBoolean("allowCache", render);
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_SOCIAL_LOGIN_REQUEST.toString(), data);
        return true;
    }

    @Override
    public boolean sdkSocialInvite(Map<String, Object> invite) {
        // Invite and share requests likewise forward their maps as bundles and return true
        // immediately.
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_SOCIAL_INVITE_REQUEST.toString(), PropellerSDKUtil.toBundle(invite));
        return true;
    }

    @Override
    public boolean sdkSocialShare(Map<String, Object> share) {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_SOCIAL_SHARE_REQUEST.toString(), PropellerSDKUtil.toBundle(share));
        return true;
    }

    /**
     * These lifecycle hooks forward to Propeller; onResume and onPause also manage the receiver.
     */
    public static void onCreate(Activity a) {
        PropellerSDK.onCreate(a);
    }

    public static void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
        PropellerSDK.onActivityResult(a, requestCode, resultCode, data);
    }

    public static void onResume(Activity a) {
        // The filter lists the same eleven actions that messageReceiver compares. Registration
        // happens before PropellerSDK.onResume, so broadcasts Propeller sends while resuming are
        // already matched.
        IntentFilter filter = new IntentFilter();
        filter.addAction("PropellerSDKChallengeCountChanged");
        filter.addAction("PropellerSDKTournamentInfo");
        filter.addAction("PropellerSDKVirtualGoodList");
        filter.addAction("PropellerSDKVirtualGoodRollback");
        filter.addAction("PropellerSDKVirtualConsumeSuccess");
        filter.addAction("PropellerSDKUserValues");
        filter.addAction("PropellerSDKUserChanged");
        filter.addAction("PropellerSDKImplicitLaunch");
        filter.addAction("PropellerSDKUserInfoUpdated");
        filter.addAction("PropellerSDKUserAvatars");
        filter.addAction("PropellerSDKServerAPIStatusUpdated");
        LocalBroadcastManager.getInstance(a).registerReceiver(messageReceiver, filter);
        PropellerSDK.onResume(a);
    }

    public static void onPause(Activity a) {
        // The receiver is removed before PropellerSDK.onPause, so broadcasts sent after this point
        // are not forwarded until the next onResume.
        LocalBroadcastManager.getInstance(a).unregisterReceiver(messageReceiver);
        PropellerSDK.onPause(a);
    }

}
