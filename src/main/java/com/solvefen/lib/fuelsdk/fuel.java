package com.solvefen.lib.fuelsdk;

import android.app.Activity;
import android.content.Intent;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelimpl.fuellocalization;

import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Main entry point to the FuelSDK.<br>
 * This class initializes the core components for the FuelSDK.<br>
 * 
 */
public class fuel {
	/**
	 * Both fields stay null until setup runs. Setup assigns the implementation first, so a
	 * non-null instance implies a non-null implementation.
	 */
	static private fuel				sInstance;
	static private fuelimpl	sImplementation;

	// Public Methods

	/**
	 * Singleton instance.
	 * 
	 * @return a instance object of {@link fuel} class.
	 */
	public static fuel instance() {
		// Throws junit's AssertionFailedError when setup has not run yet, instead of returning
		// null.
		Assert.assertNotNull("You must init fuel first", sInstance);
		return sInstance;
	}

	/**
	 * Set notification registration token(key).
	 * 
	 * @param token
	 *          notification token
	 */
	public static void setNotificationToken(String token) {
		// Static pass-through to fuelimpl, so nothing here requires setup to have run first.
		fuelimpl.setNotificationToken(token);
	}

	/**
	 * Initializes the FuelSDK, together with the dynamics module and the
	 * localization. Calls after the first one have no effect.
	 * 
	 * @param serverID
	 *          id from developer center.
	 * @param secret
	 *          developer secret.
	 * @param virtualGoods
	 *          enabled.
	 * @param social
	 *          enable
	 * @param dynamics
	 *          enable
	 */
	public static void setup(String serverID, String secret, boolean virtualGoods, boolean social,
	    boolean dynamics) {
		// Only the first call takes effect. Later calls keep the first server id, secret and
		// module flags and ignore the new ones.
		if (sImplementation != null || sInstance != null) {
			return;
		}

		// The implementation is created before the instance, so instance() can never hand out an
		// object whose implementation is still null.
		sImplementation = new fuelimpl(serverID, secret, virtualGoods, social, dynamics);
		sInstance = new fuel();
		// Must come after sInstance is assigned, because fueldynamics.setup asserts that
		// fuel.instance() is non-null and would fail otherwise.
		fueldynamics.setup();
		fuellocalization.sharedInstance().setup();
	}

	/**
	 * Enable a notification type.
	 */
	public static boolean enableNotification(fuelnotificationtype type) {
		return fuelimpl.enableNotification(type);
	}

	/**
	 * Disable a notification type.
	 */
	public static boolean disableNotification(fuelnotificationtype type) {
		return fuelimpl.disableNotification(type);
	}

	/**
	 * Returns true if notifications are enabled, false otherwise.
	 * 
	 * @return true if notification is enable otherwise false.
	 */
	public static boolean isNotificationEnabled(fuelnotificationtype type) {
		return fuelimpl.isNotificationEnabled(type);
	}

	/**
	 * Sets the message of a local notification type.<br>
	 * 
	 * @see {@link enableNotification} and {@link setLocalNotificationActive}
	 */
	public static boolean setLocalNotificationMessage(fuellocalnotificationtype type, String message) {
		return fuelimpl.setLocalNotificationMessage(type, message);
	}

	/**
	 * Activates or deactivates a Local Notification.<br>
	 * 
	 * @see {@link setLocalNotificationMessage}
	 */
	public static boolean setLocalNotificationActive(fuellocalnotificationtype type, boolean active) {
		return fuelimpl.setLocalNotificationActive(type, active);
	}

	/**
	 * Returns if the Local Notification is Active.
	 */
	public static boolean isLocalNotificationActive(fuellocalnotificationtype type) {
		return fuelimpl.isLocalNotificationActive(type);
	}

	// Private methods

	private fuel() {
	}

	/**
	 * Set the language code.
	 * 
	 * @param code
	 *          Language code
	 * @see {@link getLocalizationFile}.
	 */
	public void setLanguageCode(String code) {
		// Instance methods rely on sImplementation being set, which holds once instance() has
		// returned.
		sImplementation.setLanguageCode(code);
	}

	/**
	 * Set the default notification icon.<br>
	 * 
	 * @param iconID
	 *          icon resource id is of format R.drawable.<name of icon> <br>
	 * @return true if setting notification icon is succeeded otherwise false.
	 */
	public boolean setNotificationIcon(int iconID) {
		return sImplementation.setNotificationIcon(iconID);
	}

	/**
	 * Sets the default notification icon using icon name.
	 * 
	 * @param iconName
	 *          icon name.
	 * @return true if set icon is success
	 */
	public boolean setNotificationIcon(String iconName) {
		return sImplementation.setNotificationIcon(iconName);
	}

	/**
	 * Synchronizes all virtual goods with server.<br>
	 * 
	 * @see {@link fuelbroadcasttype#FSDK_BROADCAST_VG_LIST}
	 * @return true if sync successfully otherwise false.
	 */
	public boolean syncVirtualGoods() {
		return sImplementation.syncVirtualGoods();
	}

	/**
	 * Acknowledge the result of a virtual good without purchase types.
	 * 
	 * @param id
	 *          unique id for the virtual good
	 * @param purchased
	 *          passed on as the acknowledgement flag
	 */
	public boolean acknowledgeVirtualGoods(String id, boolean purchased) {
		// A null list, not an empty one, is passed to mean no purchase types.
		List<String> purchaseTypes = null;
		return sImplementation.acknowledgeVirtualGoods(id, purchaseTypes, purchased);
	}

	/**
	 * @param id
	 *          unique id for the virtual good
	 * @param types
	 *          list specifying how good was acquired.
	 * @param cancelled
	 *          acknowledgement flag
	 * @return boolean true if call to acknowledgeVirtualGoods success otherwise false.
	 */
	public boolean acknowledgeVirtualGoods(String id, List<String> types, boolean cancelled) {
		// The flag goes in the same position as purchased in the two-argument overload.
		return sImplementation.acknowledgeVirtualGoods(id, types, cancelled);
	}

	public boolean sdkSocialLoginCompleted(Map<String, Object> socialInfo) {
		return sImplementation.sdkSocialLoginCompleted(socialInfo);
	}

	/**
	 * Notifies the SDK that the user has finished the invite process.
	 * 
	 * @see {@link fuelbroadcasttype#FSDK_BROADCAST_SOCIAL_INVITE_REQUEST}
	 */
	public boolean sdkSocialInviteCompleted() {
		return sImplementation.sdkSocialInviteCompleted();
	}

	/**
	 * Notifies the SDK that the user has finished the share process.
	 * 
	 * @see {@link fuelbroadcasttype#FSDK_BROADCAST_SOCIAL_SHARE_REQUEST}
	 */
	public boolean sdkSocialShareCompleted() {
		return sImplementation.sdkSocialShareCompleted();
	}

	/**
	 * Initializes GCM support on the UI thread of the given activity.<br>
	 * 
	 * @param activity
	 *          The activity to use to initialize GCM.
	 * @param senderID
	 *          GCM sender id.
	 */
	public static void initializeGCM(final Activity activity, final String senderID) {
		// runOnUiThread runs the task at once when already on the UI thread and posts it
		// otherwise, so initialization may finish after this method returns.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fuelimpl.initializeGCM(activity, senderID);
			}
		});
	}

	/**
	 * Returns the result of the localization file name lookup.<br>
	 * 
	 * @see {@link fuellocalization#getFileName}
	 * @see {@link setLanguageCode}
	 */
	public static boolean getLocalizationFile() {
		// Static, so it does not go through instance().
		return fuellocalization.sharedInstance().getFileName();
	}

	/**
	 * Update information about the user.
	 * 
	 * @see {@link fuel#requestUserInfo}
	 * @see {@link fuelbroadcasttype#FSDK_BROADCAST_USER_INFO_UPDATED}
	 */
	public boolean requestUpdateUserInfo(Map<String, Object> values) {
		return sImplementation.requestUpdateUserInfo(values);
	}

	/**
	 * Request for Avatar data.<br>
	 * 
	 * @see {@link fuelbroadcasttype#FSDK_BROADCAST_USER_AVATARS}
	 */
	public boolean requestUserAvatars() {
		return sImplementation.requestUserAvatars();
	}

	/**
	 * Send request for user information.
	 */
	public boolean requestUserInfo() {
		return sImplementation.requestUserInfo();
	}

	/**
	 * Called inside of your activity's onCreate method.
	 * 
	 * @param activity
	 *          calling activity.
	 */
	public static void onCreate(Activity activity) {
		// The lifecycle hooks below are static and forward straight to fuelimpl, so they do not
		// assert that setup has run.
		fuelimpl.onCreate(activity);
	}

	/**
	 * Called inside of your activity's onActivityResult method.
	 * 
	 * @param activity
	 *          to be inserted into the activity results method.
	 * @param requestCode
	 *          request code.
	 * @param resultCode
	 *          result code.
	 * @param data
	 *          Intent to be inserted into the activity result method.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		fuelimpl.onActivityResult(activity, requestCode, resultCode, data);
	}

	/**
	 * Call onResume method on fuelsdk.
	 * This should be called when activities onresume is called.
	 * 
	 * @param activity
	 *          for which on resume is called.
	 */
	public static void onResume(Activity activity) {
		fuelimpl.onResume(activity);
	}

	/**
	 * Call onpause method on fuelsdk.
	 * This should be called when activities onpause is called.
	 * 
	 * @param activity
	 *          for which on pause is called.
	 */
	public static void onPause(Activity activity) {
		fuelimpl.onPause(activity);
	}
}
