/*
 * Connects a host game Activity to a web-based SDK activity, several server APIs, push and local
 * notifications, and a virtual goods transaction server, all through one lazily built singleton.
 * The host must forward its lifecycle calls (onCreate, onResume, onPause, onActivityResult),
 * because they keep the static sActivity current, and almost every other method uses it for
 * storage, dialogs and broadcasts. initialize creates the instance, checks the configured server
 * URLs and starts requests for user info, dynamic data and tournament info, and it resubmits any
 * backlogged match result. launch starts PropellerSDKActivity for a result; onActivityResult only
 * stores the returned Intent, and the next onResume turns it into listener callbacks.
 * Notifications are checked for a marker field, and any deep link they carry waits in a static
 * field until a launch or the open web view consumes it. Server results and state changes reach
 * the host as LocalBroadcastManager intents.
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvefen.lib.propeller.FuelAPI.Request;
import com.solvefen.lib.propeller.FuelAPI.RequestCallback;
import com.solvefen.lib.propeller.PropellerSDKDownloader.PropellerSDKDownloaderItem;
import com.solvefen.lib.propeller.PropellerSDKDownloader.PropellerSDKDownloaderListener;
import com.solvefen.lib.propeller.PropellerSDKResult.State;
import com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel;
import com.turbomanage.httpclient.HttpResponse;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing both listener interfaces lets the singleton receive notification enable and disable
 * events from PropellerSDKNotificationManager and transaction server messages from
 * FuelTransactionAPI, which is why `this` or instance() is passed to those APIs.
 */
public final class PropellerSDK implements PropellerSDKNotificationListener, FuelTransactionAPIListener {
	/* Constant data */
	private static final String LOCAL_NOTIFICATION_MESSAGE_KEY_DELIMITER = "_";
	/**
	 * The "aps" entry of a push payload is a nested Bundle; handleGCMNotification reads its
	 * "alert" string as the message and its "badge" int as the count.
	 */
	private static final String NOTIFICATION_KEY_APS = "aps";
	/**
	 * Name of an optional intent extra holding a JSON string whose "ticker" and "title" fields
	 * override the push notification defaults.
	 */
	private static final String NOTIFICATION_KEY_CUSTOM_DATA = "customData";
	/**
	 * A notification's deep link must be a nested Bundle under this key; handleDeepLinkData
	 * ignores values of any other type.
	 */
	private static final String NOTIFICATION_KEY_DEEP_LINK = "deepLink";
	private static final String NOTIFICATION_KEY_NUMBER = "number";
	/**
	 * Name of the intent extra that carries the whole push notification as one JSON string, which
	 * is parsed and converted to a Bundle before validation.
	 */
	private static final String NOTIFICATION_KEY_PAYLOAD = "payload";
	private static final String NOTIFICATION_KEY_TEXT = "text";
	private static final String NOTIFICATION_KEY_TICKER = "ticker";
	private static final String NOTIFICATION_KEY_TITLE = "title";

	/**
	 * Singleton created by initializeCore; null until initialize has run, and many static entry
	 * points return early or do nothing while it is null.
	 */
	private static PropellerSDK sInstance;

	/* Local data */
	static Activity sActivity;
	/**
	 * Set by sdkSocialLoginCompleted to whether the host supplied login data, reset to false by
	 * initialize, and reported for each login-capable provider in the HOST_LOGIN launch parameter.
	 */
	static private boolean sHasHostLoggedIn;
	/**
	 * Stays null until useDebugServers picks DEBUG or initializeCore falls back to PRODUCTION;
	 * once it is set, both useDebugServers overloads refuse to change it, so debug servers must be
	 * chosen before initialize.
	 */
	private static PropellerSDKEnvironment sEnvironment;
	/**
	 * Assigned once in the constructor; the device, platform and OS values go to the server in
	 * every launch parameter Bundle and to analytics.
	 */
	private String mGameId, mGameSecret, mDeviceId, mPlatform, mOSVersion;
	/**
	 * CURRENT_AUTO after initialize, replaced only through setOrientation; launch also falls back
	 * to CURRENT_AUTO if it is null.
	 */
	private PropellerSDKOrientation mGameOrientation;
	/**
	 * Two-letter lower-case code, "en" after initialize, sent as the LANG_CODE launch parameter.
	 */
	private String mGameLangCode;
	/**
	 * Built by initialize from the social JSON; maps provider names to capability sets.
	 * hasSocialLogin, hasSocialInvite and hasSocialShare query it, so they need initialize to have
	 * run.
	 */
	private PropellerSDKSocialProviderManager mSocialProviderManager;
	/**
	 * The social action last handed to the listener; a completion call relaunches the SDK only
	 * when it names this same action, and that relaunch clears it.
	 */
	private PropellerSDKSocialAction mSocialActionInitiated;
	/**
	 * Replaced on every launch and on delayedLaunch, even with null; the sdkOn* forwarders and the
	 * result handlers skip the callback when it is null.
	 */
	private PropellerSDKListener mListener; /* user supplied sdk event listener */
	/**
	 * Holds at most one result Intent: onActivityResult stores it and the next onResume reads it,
	 * clears it and dispatches it.
	 */
	private Intent mResultData;
	/**
	 * Last challenge total; reset to 0 by initialize and whenever empty user details are stored,
	 * and broadcast as-is when a fresh count can't be requested.
	 */
	private int mChallengeCount;
	/**
	 * Token currently registered with the server through setInnerNotificationToken; it is sent
	 * with user info requests and put into launch parameters.
	 */
	private static String sNotificationToken;
	/**
	 * Last token the host passed to setNotificationToken, kept even when it isn't applied, so that
	 * enabling PUSH later can register it.
	 */
	private static String sNotificationTokenCache;
	/**
	 * Optional host listener, called after the SDK has done its own work for a notification type
	 * being enabled or disabled.
	 */
	private static PropellerSDKNotificationListener sNotificationListener;
	/**
	 * Set by handleNotification when a deep link arrives while the SDK UI isn't open; the next
	 * onResume broadcasts it once as an implicit launch and clears it.
	 */
	private static PropellerSDKApplicationState sNotificationApplicationState;
	/**
	 * At most one pending deep link; a newer notification overwrites it, and
	 * processDeepLinkForLaunch or processDeepLinkForWebView clears it when used.
	 */
	private static Bundle sDeepLinkData;

	/**
	 * Raised by launch just before starting the SDK activity, so that the host onPause caused by
	 * that start isn't treated as the app going to the background.
	 */
	private static boolean sIsStartingPropellerSDKActivity;
	/**
	 * Set in onPause when the host is paused without finishing; the next onResume sends the resume
	 * analytics once and clears it.
	 */
	static boolean sApplicationHasResumedFromBackground;

	/**
	 * Non-null while the SDK activity has registered itself, which is what isLaunched tests; deep
	 * links are delivered to its JavaScript through this reference.
	 */
	private static PropellerSDKActivity sPropellerSDKActivity;

	/* Initialize methods */
	public static void onCreate(Activity activity) {
		/* Finish a duplicate launcher instance that was brought to the front */
		Intent intent = activity.getIntent();
		// The activity finishes only when the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT and is
		// also a MAIN action in the LAUNCHER category; setActivity is then skipped, so sActivity
		// keeps pointing at the earlier instance.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MAIN)) {
				activity.finish();
				return;
			}
		}
		// For a normal start, the activity is recorded first, because the storage call and any
		// later SDK call read sActivity, and then notifications already posted by the app are
		// removed.
		setActivity(activity);
		PropellerSDKUtil.clearNotifications(activity);
		/* Update stored application data */
		PropellerSDKStorage.storeApplicationData(activity);
	}

	/**
	 * Performs three independent steps in order: resume analytics, a pending notification state
	 * broadcast, and dispatch of a stored SDK result, which reaches the listener's completion or
	 * failure callbacks.
	 */
	public static void onResume(Activity activity) {
		setActivity(activity);
		/* Send Active User analytics event on resume only if the app has been resumed */
		if(sApplicationHasResumedFromBackground) {
			// Cleared before anything is sent, so that a later resume without a pause in between
			// sends no second APP_RUN event.
			sApplicationHasResumedFromBackground = false;
			PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
			// PropellerSDKAnalytics.instance() is null-checked because onResume can run before
			// initialize has created analytics; ACTIVE_USER is sent only when PropellerSDKUtil
			// reports a valid stored user.
			if(analytics != null && analytics.shouldSendAnalytics(activity)) {
				Map<PropellerSDKAnalytics.Property,Object> properties = new HashMap<PropellerSDKAnalytics.Property,Object>();
				properties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "resume");
				analytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.APP_RUN, properties);
				if(PropellerSDKUtil.hasValidUser(activity)) {
					properties = new HashMap<PropellerSDKAnalytics.Property,Object>();
					properties.put(PropellerSDKAnalytics.Property.CONTEXT, "resume");
					analytics.sendAnalytics(activity, PropellerSDKAnalytics.Event.ACTIVE_USER, properties);
				}
			}
		}
		/* Broadcast notification app resume state to listeners */
		if(sNotificationApplicationState != null) {
			// Copied and cleared before broadcasting, so that each notification launch state is
			// reported on exactly one resume.
			PropellerSDKApplicationState applicationState = sNotificationApplicationState;
			sNotificationApplicationState = null;
			if(PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) PropellerSDKUtil.log(LogLevel.DEBUG, "Notification application state: " + applicationState.value());
			broadcastImplicitLaunch(activity, applicationState);
		} else {
			if(PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) PropellerSDKUtil.log(LogLevel.DEBUG, "Notification application state is not defined");
		}
		/* Return early if an undefined or invalid PropellerSDK instance */
		PropellerSDK instance = instance();
		// Before initialize there is no instance and no stored result, so the rest of the method
		// is skipped.
		if(instance == null) return;
		Intent resultData = instance.mResultData;
		if(resultData == null) return;
		// Cleared before dispatch, so that each stored result is handled once even if a handler
		// starts another launch.
		instance.mResultData = null;
		// Same package-name-prefixed key scheme that launch uses for its extras; the SDK activity
		// is expected to return a PropellerSDKResult parcel under this key.
		String extraKey = activity.getApplicationContext().getPackageName() + ".intent_extra_psdk_result";
		PropellerSDKResult result = (PropellerSDKResult)resultData.getParcelableExtra(extraKey);
		// A missing parcel or missing state is not dropped silently; reportSdkFailed logs it and
		// passes it to the listener's sdkFailed callback.
		if(result == null) instance.reportSdkFailed(activity, "Missing or undefined Intent extra " + extraKey);
		else {
			State state = result.getState();
			if(state == null) instance.reportSdkFailed(activity, "Result state is not set");
			else switch(state) {
				case SUCCESS:
					instance.handleActivityResultSuccess(activity, result);
					break;
				case FAILED:
					instance.handleActivityResultFailed(activity, result);
					break;
			}
		}
		if(PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY)) PropellerSDKUtil.dumpMemoryInfo(true);
	}

	/**
	 * Records the SDK activity's result for processing in onResume, which Android calls after
	 * onActivityResult when the host returns to the foreground.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
		setActivity(activity);
		PropellerSDK instance = instance();
		// Nothing is recorded without an instance. Beyond that, only request code 12345, the code
		// launch passes to startActivityForResult, is handled, and a RESULT_CANCELED return is
		// ignored without any report.
		if(instance == null) return;
		/* Check to see if this is a result for the PropellerSDK application */
		if(requestCode != 12345) return;
		/* Check if immediate return - no launch result present */
		if(resultCode == Activity.RESULT_CANCELED) return;
		/* Expecting a result intent */
		if(intent == null) {
			// Any non-cancelled result must bring an Intent; a null one reaches the listener as a
			// failure.
			instance.reportSdkFailed(activity, "Missing or undefined expected Intent");
			return;
		}
		/* Store result for processing later - onResume */
		instance.mResultData = intent;
	}

	/**
	 * Tells a real move to the background apart from the pause caused by starting the SDK
	 * activity, so that resume analytics are sent only for the former.
	 */
	public static void onPause(Activity activity) {
		setActivity(activity);
		// Skips the single pause that follows launch, and clears the flag so that the next pause
		// is judged normally.
		if(sIsStartingPropellerSDKActivity) {
			sIsStartingPropellerSDKActivity = false;
			return;
		}
		// A finishing activity is leaving for good, so its pause doesn't count as going to the
		// background.
		sApplicationHasResumedFromBackground = !activity.isFinishing();
	}

	/**
	 * Parses the push payload extra into a Bundle and validates it. When the app is running, the
	 * notification is never shown and only its deep link is routed; otherwise it is posted through
	 * receiverIntent if push is enabled. Returns false for a missing context or intent, bad data
	 * or a posting failure, and true when the notification was handled or deliberately not shown.
	 */
	public static boolean handleGCMNotification(Context context, Intent messageIntent, Intent receiverIntent) {
		if(context == null || messageIntent == null) return false;
		String payload = messageIntent.getStringExtra(NOTIFICATION_KEY_PAYLOAD);
		// A null result from JSONHelper.parseJSONObject, as well as a failed Bundle conversion
		// below, ends handling with false before validation.
		JSONObject responseJSONObject = JSONHelper.parseJSONObject(payload);
		if(responseJSONObject == null) {
			PropellerSDKUtil.log(LogLevel.WARN, "Problem parsing the GCM notification playload");
			return false;
		}
		Bundle notificationData;
		try {
			notificationData = JSONHelper.toBundle(responseJSONObject);
		} catch(JSONException e) {
			PropellerSDKUtil.log(LogLevel.WARN, e, "Problem coercing JSON object to a Bundle");
			return false;
		}
		/* Validate the notification */
		if(!validateNotification(context, notificationData)) return false;
		if(PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) PropellerSDKUtil.log(LogLevel.DEBUG, "GCM notification: " + notificationData.toString());
		// In the running case the result is always true, whether or not a deep link was found.
		if(PropellerSDKUtil.isApplicationRunning(context, true)) {
			/* Handle the state of the app when message is received */
			if(handleDeepLinkData(context, notificationData)) {
				// With the SDK UI open, the deep link goes straight to its web view; otherwise a
				// RUNNING implicit launch broadcast tells the host, and the stored deep link waits
				// for the next getLaunchParams.
				if(isLaunched()) instance().processDeepLinkForWebView();
				else broadcastImplicitLaunch(context, PropellerSDKApplicationState.RUNNING);
			}
			/* Don't display notification */
			return true;
		}
		// A disabled push type counts as handled, so the result is true even though nothing is
		// posted.
		if(!isNotificationEnabled(context, PropellerSDKNotificationType.PUSH)) return true;
		/* Handle the display of the notification message */
		Bundle aps = notificationData.getBundle(NOTIFICATION_KEY_APS);
		if(aps == null) {
			PropellerSDKUtil.log(LogLevel.WARN, "GCM notification aps content is missing or invalid");
			return false;
		}
		String message = aps.getString("alert");
		// The badge count defaults to 0 when the aps Bundle has no "badge" int.
		int number = aps.getInt("badge", 0);
		String customDataString = messageIntent.getStringExtra(NOTIFICATION_KEY_CUSTOM_DATA);
		JSONObject customDataJSONObject;
		String messageTicker = null, messageTitle = null;
		// The custom data extra is optional, but if it is present and can't be parsed, the
		// notification is dropped with false.
		if(!TextUtils.isEmpty(customDataString)) {
			customDataJSONObject = JSONHelper.parseJSONObject(customDataString);
			if(customDataJSONObject == null) {
				PropellerSDKUtil.log(LogLevel.WARN, "Problem parsing the GCM notification custom data");
				return false;
			}
			messageTicker = customDataJSONObject.optString(NOTIFICATION_KEY_TICKER, null);
			messageTitle = customDataJSONObject.optString(NOTIFICATION_KEY_TITLE, null);
		}
		// Example: with no custom data, the ticker becomes the alert text and the title becomes
		// the application label.
		if(messageTicker == null) messageTicker = message;
		if(messageTitle == null) messageTitle = PropellerSDKUtil.getApplicationLabel(context);
		// The whole notification Bundle, including the marker field and any deepLink, is copied
		// onto the posted intent. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
		// non-Activity context.
		receiverIntent.putExtras(notificationData);
		receiverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(!PropellerSDKUtil.postNotification(context, receiverIntent, PropellerSDKUtil.getNotificationSmallIconResId(context), messageTicker, PropellerSDKUtil.getNotificationLargeIconBitmap(context), messageTitle, message, number)) {
			PropellerSDKUtil.log(LogLevel.WARN, "Problem posting the GCM notification message");
			return false;
		}
		return true;
	}

	/**
	 * Same decisions as the push path, but the data is the intent's own extras and the displayed
	 * fields are the "ticker", "title", "text" and "number" entries that
	 * scheduleTournamentNotification writes; the LOCAL type gates display.
	 */
	public static boolean handleLocalNotification(Context context, Intent messageIntent, Intent receiverIntent) {
		if(context == null || messageIntent == null) return false;
		Bundle notificationData = messageIntent.getExtras();
		/* Validate the notification */
		if(!validateNotification(context, notificationData)) return false;
		if(PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) PropellerSDKUtil.log(LogLevel.DEBUG, "Local notification: " + notificationData.toString());
		if(PropellerSDKUtil.isApplicationRunning(context, true)) {
			/* Handle the state of the app when message is received */
			if(handleDeepLinkData(context, notificationData)) {
				if(isLaunched()) instance().processDeepLinkForWebView();
				else broadcastImplicitLaunch(context, PropellerSDKApplicationState.RUNNING);
			}
			/* Don't display notification */
			return true;
		}
		// A disabled local type returns true without posting, matching the push path.
		if(!isNotificationEnabled(context, PropellerSDKNotificationType.LOCAL)) return true;
		/* Handle the display of the notification message */
		receiverIntent.putExtras(notificationData);
		receiverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A missing "number" becomes 0; missing strings are passed on as null.
		if(!PropellerSDKUtil.postNotification(context, receiverIntent, PropellerSDKUtil.getNotificationSmallIconResId(context), notificationData.getString("ticker"), PropellerSDKUtil.getNotificationLargeIconBitmap(context), notificationData.getString("title"), notificationData.getString("text"), notificationData.getInt("number", 0))) {
			PropellerSDKUtil.log(LogLevel.WARN, "Problem posting the local notification");
			return false;
		}
		return true;
	}

	/**
	 * Handles a notification whose content the app has received as a Bundle, with fromLaunch
	 * choosing between the STARTING and RESUMING states. Nothing is displayed; only the deep link
	 * and the pending application state are recorded. Returns true for any valid notification,
	 * with or without a deep link.
	 */
	public static boolean handleNotification(Context context, Bundle extra, boolean fromLaunch) {
		if(!validateNotification(context, extra)) return false;
		/* Handle the state of the app when message is received */
		if(handleDeepLinkData(context, extra)) {
			// With the SDK UI closed, the state is kept for onResume, which broadcasts the
			// implicit launch once the host activity is in front.
			if(isLaunched()) instance().processDeepLinkForWebView();
			else sNotificationApplicationState = fromLaunch ? PropellerSDKApplicationState.STARTING : PropellerSDKApplicationState.RESUMING;
		}
		return true;
	}

	/**
	 * Accepts a notification only when its Bundle holds a "grantooId" string exactly equal to the
	 * fixed marker compared below; a null Bundle, a missing field or any other value returns
	 * false, with a warning logged for the last two.
	 */
	private static boolean validateNotification(Context context, Bundle notificationData) {
		if(notificationData == null) return false;
		String id = notificationData.getString("grantooId");
		if(id == null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Notification ID is missing");
			return false;
		}
		if(!id.equals("faddface")) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Notification ID is invalid");
			return false;
		}
		return true;
	}

	/**
	 * Logs build and environment details at three levels: versions at INFO, environment and game
	 * ID at DEBUG, and server URLs at VERBOSE. It reads sEnvironment, so the environment must
	 * already be settled, as initializeCore ensures before construction.
	 */
	private void logSDKInfo() {
		StringBuilder info = new StringBuilder();
		info.append("Client Version: ").append("SDK_VERSION.BUILD_NUMBER")
				.append("\nLibrary Version: ").append("4.3.BUILD_NUMBER");
		PropellerSDKUtil.log(LogLevel.INFO, info.toString());
		String environment = sEnvironment.value();
		String rawEnvironment = String.valueOf(sEnvironment);
		String gameId = mGameId;
		PropellerSDKUtil.log(LogLevel.DEBUG, "Environment: " + environment + " (" + rawEnvironment + ")" + "\nGame ID: " + gameId);
		String gameSecret = mGameSecret;
		String onlineSdkUrl = sEnvironment.onlineSdkUrl();
		String fuelApiUrl = sEnvironment.fuelApiUrl();
		String tournamentApiUrl = sEnvironment.tournamentApiUrl();
		String challengeApiUrl = sEnvironment.challengeApiUrl();
		String cdnApiUrl = sEnvironment.cdnApiUrl();
		String transactionApiUrl = sEnvironment.transactionApiUrl();
		String analyticsId = sEnvironment.analyticsId();
		/* The game secret itself is never written to the log */
		PropellerSDKUtil.log(LogLevel.VERBOSE, "Game Secret: " + (TextUtils.isEmpty(gameSecret) ? "" : "********") + "\nOnline SDK URL: " + onlineSdkUrl + "\nFuel API URL: " + fuelApiUrl + "\nTournament API URL: " + tournamentApiUrl + "\nChallenge API URL: " + challengeApiUrl + "\nCDN API URL: " + cdnApiUrl + "\nTransaction API URL: " + transactionApiUrl + "\nAnalytics ID: " + analyticsId);
	}

	/**
	 * Runs only from initializeCore, with sActivity and the environment already set. Field
	 * assignment, logging, analytics setup and FuelAPI setup run in that order.
	 */
	private PropellerSDK(String gameId, String gameSecret, PropellerSDKEnvironment environment) {
		// junit.framework.Assert throws AssertionFailedError, so a missing environment or a bad
		// Fuel API URL aborts construction and sInstance is never assigned.
		Assert.assertNotNull("The SDK environment is undefined", environment);
		Assert.assertTrue("The Fuel API server URL is undefined or the format is invalid", PropellerSDK.isValidUrl((String)PropellerSDKDynamicData.FUEL_API_URL.value(sActivity)));
		if(environment.fuelApiUrl().equals(PropellerSDKEnvironment.PRODUCTION.fuelApiUrl())) {
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = PropellerSDKUtil.createAlertDialogBuilder(sActivity);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle("Attention");
					builder.setMessage("This Propeller SDK is a debug version and should not be submitted to Google");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setCancelable(true);
					builder.create().show();
				}
			});
		}
		mGameId = gameId;
		mGameSecret = gameSecret;
		// Example: on a device reporting SDK_INT 30, mOSVersion becomes "level 30", and mPlatform
		// is the device model string from android.os.Build.
		mDeviceId = PropellerSDKUtil.getUID(sActivity);
		mPlatform = android.os.Build.MODEL;
		mOSVersion = "level " + android.os.Build.VERSION.SDK_INT;
		// initAnalytics reads mOSVersion and mPlatform, so they must be assigned first;
		// initFuelAPI comes last because it starts the dynamic data request, which needs FuelAPI
		// initialized.
		logSDKInfo();
		initAnalytics(gameId, environment.analyticsId());
		initFuelAPI(gameId, gameSecret);
	}

	/**
	 * Full initialization: core setup, URL checks, per-instance defaults, then background work. A
	 * second call only logs a warning inside initializeCore and then continues here, so the social
	 * data, orientation, language and challenge count of the existing instance are reset again.
	 */
	private static void initialize(String gameId, String gameSecret, String socialData) {
		/* Initialize the core SDK */
		initializeCore(gameId, gameSecret);
		/* Check server URL configuration */
		String onlineSdkUrl = (String)PropellerSDKDynamicData.ONLINE_SDK_URL.value(sActivity);
		// Each configured server URL comes from PropellerSDKDynamicData for sActivity and must be
		// non-empty and parse as a java.net.URI; otherwise the assertion throws and the steps
		// below never run.
		String tournamentApiUrl = (String)PropellerSDKDynamicData.TOURNAMENT_API_URL.value(sActivity);
		String challengeApiUrl = (String)PropellerSDKDynamicData.CHALLENGE_API_URL.value(sActivity);
		String cdnApiUrl = (String)PropellerSDKDynamicData.CDN_API_URL.value(sActivity);
		String transactionApiUrl = (String)PropellerSDKDynamicData.TRANSACTION_API_URL.value(sActivity);
		Assert.assertTrue("The online SDK server URL is undefined or the format is invalid", PropellerSDK.isValidUrl(onlineSdkUrl));
		Assert.assertTrue("The Tournament API server URL is undefined or the format is invalid", PropellerSDK.isValidUrl(tournamentApiUrl));
		Assert.assertTrue("The Challenge API server URL is undefined or the format is invalid", PropellerSDK.isValidUrl(challengeApiUrl));
		Assert.assertTrue("The CDN API server URL is undefined or the format is invalid", PropellerSDK.isValidUrl(cdnApiUrl));
		Assert.assertTrue("The TRANSACTION API server URL is undefined or the format is invalid", PropellerSDK.isValidUrl(transactionApiUrl));
		// Non-null here, because initializeCore either created the instance or found an existing
		// one, and any failed assertion has already thrown.
		PropellerSDK instance = PropellerSDK.instance();
		sHasHostLoggedIn = false;
		instance.mSocialActionInitiated = null;
		// Null or malformed social data yields an empty provider manager, which turns off social
		// login, invite and share.
		instance.mSocialProviderManager = PropellerSDK.parseSocialProviderManager(socialData);
		instance.mGameOrientation = PropellerSDKOrientation.CURRENT_AUTO;
		instance.mGameLangCode = "en";
		instance.mChallengeCount = 0;
		/* Initialize local cooldowns */
		instance.initCooldowns();
		/* Initialize local notification schedules */
		instance.initNotifications();
		/* Initialize server API monitor */
		instance.initServerAPIMonitor();
		/* Submit any backlogged match result and retrieve the tournament info */
		instance.processMatchResultBacklog();
		// Passing false makes the callback cache the tournaments and schedule notifications
		// without broadcasting, so startup sends no tournament intent.
		instance.requestTournamentInfo(false);
	}

	/**
	 * Builds the social JSON for a single provider entry whose "cap" array always has three slots,
	 * with a disabled capability written as JSON null. Example: requestApproval true and the other
	 * flags false give [LOGIN value, null, null], and parseSocialProviderManager keeps only LOGIN
	 * because it skips nulls.
	 */
	public static void initialize(String gameId, String gameSecret, boolean requestApproval, boolean supportsInvite, boolean supportsShare) {
		initialize(gameId, gameSecret, "{\"social\":[{\"provider\":\"facebook\",\"cap\":[" + TextUtils.join(",", new String[] {
			requestApproval ? "\"" + PropellerSDKSocialAction.LOGIN.value() + "\"" : "null",
			supportsInvite ? "\"" + PropellerSDKSocialAction.INVITE.value() + "\"" : "null",
			supportsShare ? "\"" + PropellerSDKSocialAction.SHARE.value() + "\"" : "null"
		}) + "]}]}");
	}

	/**
	 * Without social data no provider is registered, so the delayed social login prompt in launch
	 * is never shown.
	 */
	public static void initialize(String gameId, String gameSecret) {
		initialize(gameId, gameSecret, (String)null);
	}

	/**
	 * Builds the singleton once. sActivity must already be set, normally through onCreate or
	 * onResume; the game ID and secret must be non-empty; and any debug environment must have been
	 * chosen before this point.
	 */
	private static void initializeCore(String gameId, String gameSecret) {
		/* Handle re-initialization */
		if(PropellerSDK.instance() != null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to re-initialize the Propeller SDK");
			return;
		}
		/* Check game ID parameter */
		Assert.assertTrue("The game ID is undefined or the format is invalid", PropellerSDK.isValidGameId(gameId));
		/* Check game secret parameter */
		Assert.assertTrue("The game secret is undefined or the format is invalid", PropellerSDK.isValidGameSecret(gameSecret));
		/* User local data check */
		Assert.assertNotNull("Must call setActivity() first", sActivity);
		// Falls back to PRODUCTION when no debug servers were configured; from then on
		// useDebugServers always refuses.
		if(sEnvironment == null) sEnvironment = PropellerSDKEnvironment.PRODUCTION;
		// sInstance is assigned before requestUserInfo, which returns false while the instance is
		// null.
		sInstance = new PropellerSDK(gameId, gameSecret, sEnvironment);
		/* Retrieve initial user information data */
		PropellerSDK.requestUserInfo();
	}

	/**
	 * Returns null until initialize has succeeded; callers across this class check for that.
	 */
	public static PropellerSDK instance() {
		return sInstance;
	}

	private static boolean isLaunched() {
		return sPropellerSDKActivity != null;
	}

	private static boolean isValidGameId(String gameId) {
		return !TextUtils.isEmpty(gameId);
	}

	private static boolean isValidGameSecret(String gameSecret) {
		return !TextUtils.isEmpty(gameSecret);
	}

	private static boolean isValidGameOrientation(String gameOrientation) {
		return PropellerSDKOrientation.findByValue(gameOrientation) != null;
	}

	/**
	 * Only emptiness and java.net.URI syntax are checked. Example: a relative string such as "abc"
	 * passes, while "a b" fails because of the space.
	 */
	private static boolean isValidUrl(String url) {
		if(TextUtils.isEmpty(url)) return false;
		try {
			new URI(url);
		} catch(URISyntaxException e) {
			return false;
		}
		return true;
	}

	/**
	 * Any non-null value counts as a score, whatever its type.
	 */
	private static boolean isValidScore(Object score) {
		return score != null;
	}

	private static boolean isValidTournamentId(String tournamentId) {
		return !TextUtils.isEmpty(tournamentId);
	}

	private static boolean isValidMatchId(String matchId) {
		return !TextUtils.isEmpty(matchId);
	}

	/**
	 * All three keys must be present. The tournament and match IDs must be non-empty Strings,
	 * because Bundle.getString returns null for a value of another type, and the score must be
	 * non-null.
	 */
	private static boolean isValidMatchResult(Bundle result) {
		if(result == null) return false;
		/* tournamentId, matchId and score are required */
		if(!(result.containsKey(PropellerSDKParam.TOURNAMENT_ID.value()) && result.containsKey(PropellerSDKParam.MATCH_ID.value()) && result.containsKey(PropellerSDKParam.SCORE.value()))) return false;
		if(!isValidTournamentId(result.getString(PropellerSDKParam.TOURNAMENT_ID.value()))) return false;
		if(!isValidMatchId(result.getString(PropellerSDKParam.MATCH_ID.value()))) return false;
		if(!isValidScore(result.get(PropellerSDKParam.SCORE.value()))) return false;
		return true;
	}

	/**
	 * Every lifecycle hook calls this, so the newest host activity is used for dialogs, storage
	 * and broadcasts; a null activity throws AssertionFailedError.
	 */
	private static void setActivity(Activity activity) {
		Assert.assertNotNull("The Activity set for the SDK is null", activity);
		sActivity = activity;
	}

	/**
	 * A non-null value makes isLaunched true and routes deep links to that activity; null marks
	 * the SDK UI as closed.
	 */
	static void setPropellerSDKActivity(PropellerSDKActivity activity) {
		sPropellerSDKActivity = activity;
	}

	/**
	 * Parses the social JSON leniently: null or empty input, bad JSON or a missing "social" array
	 * all give an empty manager. Within each entry, a missing "cap" gives an empty set, null
	 * capabilities are dropped, and a missing provider is added under a null key. A JSONException
	 * partway through keeps the providers added before it.
	 */
	private static PropellerSDKSocialProviderManager parseSocialProviderManager(String data) {
		PropellerSDKSocialProviderManager manager = new PropellerSDKSocialProviderManager();
		if(TextUtils.isEmpty(data)) return manager;
		JSONObject data_ = null;
		try {
			data_ = new JSONObject(data);
		} catch(JSONException e) {
			PropellerSDKUtil.log(LogLevel.WARN, e, "Problem parsing social provider data");
			return manager;
		}
		if(data_.isNull("social")) return manager;
		try {
			JSONArray providers = data_.getJSONArray("social");
			int i, providersLength = providers.length();
			for(i = 0; i < providersLength; i++) {
				JSONObject provider = providers.getJSONObject(i);
				String key = provider.isNull("provider") ? null : provider.getString("provider");
				JSONArray values = provider.isNull("cap") ? new JSONArray() : provider.getJSONArray("cap");
				Set<String> value = new HashSet<String>();
				int j, valuesLength = values.length();
				for(j = 0; j < valuesLength; j++) {
					String capability = values.isNull(j) ? null : values.getString(j);
					if(capability != null) value.add(capability);
				}
				manager.add(key, value);
			}
		} catch(JSONException e) {
			PropellerSDKUtil.log(LogLevel.WARN, e, "Problem parsing social provider data");
			return manager;
		}
		return manager;
	}

	/* Custom set methods */
	void setChallengeCounts(int challengeCount) {
		mChallengeCount = challengeCount;
	}

	/* Public set methods */
	public void setOrientation(String orientation) {
		// The value is logged before the check, and an unknown orientation string throws
		// AssertionFailedError instead of being ignored.
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "setOrientation to " + orientation);
		/* Check gameOrientation parameter */
		Assert.assertTrue("The gameOrientation format is invalid", PropellerSDK.isValidGameOrientation(orientation));
		mGameOrientation = PropellerSDKOrientation.findByValue(orientation);
	}

	/**
	 * Keeps only the first two characters, lower-cased, and forwards them to LocalizedString.
	 * Example: "PT-br" becomes "pt". Null or one-character codes are logged and ignored.
	 */
	public void setLanguageCode(String languageCode) {
		if (languageCode == null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Undefined language code");
			return;
		}
		if (languageCode.length() < 2) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid language code: " + languageCode);
			return;
		}

		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Setting language code to " + languageCode);
		mGameLangCode = languageCode.substring(0, 2).toLowerCase();
		LocalizedString.sharedInstance().setLanguage(mGameLangCode);
	}

	/**
	 * Passes the resource ID to PropellerSDKUtil, whose result is returned as-is.
	 */
	public boolean setNotificationIcon(int iconResId) {
		return PropellerSDKUtil.setNotificationSmallIconResId(sActivity, iconResId);
	}

	/**
	 * Resolves a drawable resource name within the app package. A null name passes 0 on to the int
	 * overload, while an unknown name returns false without calling it.
	 */
	public boolean setNotificationIcon(String iconResId) {
		int notificationIconResId = 0;
		if (iconResId != null) {
			String pkgName = sActivity.getPackageName();
			/* Locate resource identifier */
			notificationIconResId = sActivity.getResources().getIdentifier(iconResId, "drawable", pkgName);
			if (notificationIconResId == 0) {
				PropellerSDKUtil.log(LogLevel.WARN, "Unable to retrieve the drawable resource ID for " + iconResId);
				return false;
			}
		}
		return setNotificationIcon(notificationIconResId);
	}

	/**
	 * Registers a new token only in two cases: a registered token is being cleared while PUSH is
	 * disabled, or a first token arrives while PUSH is enabled. Example: with "A" registered and
	 * PUSH enabled, passing "B" only updates the cache, and the cached value is applied later by
	 * sdkOnNotificationEnabled.
	 */
	public static void setNotificationToken(String token) {
		/* Return early if the notification token hasn't changed */
		if (TextUtils.equals(token, sNotificationTokenCache)) return;
		sNotificationTokenCache = token;
		/* Refresh notification information with server */
		boolean isNotificationEnabled = PropellerSDK.isNotificationEnabled(sActivity, PropellerSDKNotificationType.PUSH);
		/* Flag indicating whether to disable notification or not */
		boolean shouldDisableNotification = TextUtils.isEmpty(token) && !isNotificationEnabled && !TextUtils.isEmpty(sNotificationToken);
		/* Flag indicating whether to enable notification or not */
		boolean shouldEnableNotification = !TextUtils.isEmpty(token) && isNotificationEnabled && TextUtils.isEmpty(sNotificationToken);
		/* Disable or enable notification scheduling depending on whether the token is new or not */
		boolean executeSetNotificationToken = shouldDisableNotification || shouldEnableNotification;
		if (executeSetNotificationToken) PropellerSDK.setInnerNotificationToken(token);
	}

	/**
	 * Records the token and asks the server to update it. If that request can't be sent, the flag
	 * makes requestUserInfo's callback retry once after user details have been stored.
	 */
	private static void setInnerNotificationToken(String token) {
		/* Return early if the notification id hasn't changed */
		if (TextUtils.equals(token, sNotificationToken)) return;
		sNotificationToken = token;
		sRequestUpdatePushNotificationDetails = !requestUpdatePushNotificationDetails(sNotificationToken);
	}

	/* Set data methods */
	private boolean setSocialLoginData(Map<String,Object> socialLoginData) {
		/* Early return if either activity and/or social login data is missing */
		if(sActivity == null || socialLoginData == null) return false;
		// Login data needs non-empty String values for provider, ID and token; any failure, or no
		// activity, returns false before anything is stored.
		if(!validateSocialLoginData(socialLoginData)) return false;
		JSONObject socialLoginData_;
		try {
			socialLoginData_ = JSONHelper.toJSONObject(socialLoginData);
		} catch(JSONException e) {
			PropellerSDKUtil.log(LogLevel.WARN, e, "Problem coercing a Map into a JSON object");
			return false;
		}
		/* Cache social login data */
		PropellerSDKStorage.storeSocialLoginData(sActivity, socialLoginData_.toString());
		/* Reset user details pulled from Fuel and reload ensure user details */
		updateUserDetails(new Bundle());
		requestUserInfo();
		return true;
	}

	public boolean setUserConditions(Map<String,Object> userConditions) {
		return false;
	}

	public boolean setUserConditions(String gaid) {
		return false;
	}

	private boolean setUserConditionsAutos() {
		return false;
	}

	/**
	 * Maps each LOGIN-capable provider name to the current sHasHostLoggedIn value. Example: for a
	 * provider "x" after a completed login the result is {"x":true}. Empty names are skipped, and
	 * a failed put only logs.
	 */
	private JSONObject getHostLoginData() {
		String[] capabilities = new String[] { PropellerSDKSocialAction.LOGIN.value() };
		Set<String> providers = mSocialProviderManager.getProviders(capabilities);
		JSONObject hostLoginData = new JSONObject();
		for(String provider : providers) {
			if(TextUtils.isEmpty(provider)) continue;
			try {
				hostLoginData.put(provider, sHasHostLoggedIn);
			} catch(JSONException e) {
				PropellerSDKUtil.log(LogLevel.WARN, e, "Problem setting the host login data for " + provider);
			}
		}
		return hostLoginData;
	}

	/**
	 * Returns the cached tournament list, or null when nothing is cached or the cache can't be
	 * parsed; callers treat each element as a Bundle.
	 */
	private List<Object> getTournaments() {
		String data = PropellerSDKStorage.loadTournamentInfoData(sActivity);
		if(data == null) return null;
		try {
			return JSONHelper.toList(new JSONArray(data), true);
		} catch(JSONException e) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing tournament info");
			return null;
		}
	}

	/**
	 * Picks the tournament that ends soonest among those not yet ended and having both dates,
	 * whether or not it has started. Example: with now at 4,000,000 ms and end dates of 5,000,000
	 * and 9,000,000 ms, the first is chosen and its dates are returned in seconds, here an endDate
	 * of 5000.
	 */
	private Bundle getTournamentInfo() {
		List<Object> tournaments = getTournaments();
		if(tournaments == null) return null;
		// minEndDate starts at Long.MAX_VALUE so that the first unexpired tournament always
		// qualifies.
		long curTime = System.currentTimeMillis(), minStartDate = 0, minEndDate = Long.MAX_VALUE;
		Bundle curTournament = null;
		for(Bundle tournament : (List<Bundle>)(Object)tournaments) {
			long startDate = tournament.getLong("startDate", -1);
			long endDate = tournament.getLong("endDate", -1);
			// Bundle.getLong returns the -1 default when a date is missing, so tournaments whose
			// date parsing failed in requestTournamentInfo are skipped.
			if(startDate == -1 || endDate == -1) continue;
			if(curTime < endDate && endDate < minEndDate) {
				minStartDate = startDate;
				minEndDate = endDate;
				curTournament = tournament;
			}
		}
		if(curTournament != null) {
			// Only the Bundle just parsed from the cache is changed; the stored JSON keeps its
			// millisecond values.
			curTournament.putLong("startDate", minStartDate / 1000);
			curTournament.putLong("endDate", minEndDate / 1000);
		}
		return curTournament;
	}

	/* Action methods */
	private boolean launch(PropellerSDKAction action, Bundle resultData, PropellerSDKListener listener) {
		// Builds the SDK activity intent, with every extra keyed by package name plus a suffix,
		// and starts it for result with the code that onActivityResult checks. It returns false
		// only for a null action.
		if(action == null) return false;
		mListener = listener;
		String pkgName = sActivity.getApplicationContext().getPackageName();
		Intent intent = new Intent(sActivity, PropellerSDKActivity.class);
		// The SDK's start page URL comes from dynamic data, so a changed configuration takes
		// effect on the next launch.
		intent.putExtra(pkgName + ".intent_extra_psdk_url", Uri.parse((String)PropellerSDKDynamicData.ONLINE_SDK_URL.value(sActivity)));
		intent.putExtra(pkgName + ".intent_extra_psdk_params", (resultData == null) ? new Bundle() : resultData);
		intent.putExtra(pkgName + ".intent_extra_psdk_launch_params", getLaunchParams(action));
		// The action travels as its enum ordinal, so reordering PropellerSDKAction constants
		// changes what the SDK activity receives.
		intent.putExtra(pkgName + ".intent_extra_psdk_launch_action", action.ordinal());
		intent.putExtra(pkgName + ".intent_extra_psdk_launch_orientation", (mGameOrientation == null ? PropellerSDKOrientation.CURRENT_AUTO : mGameOrientation).value());
		/* Set the volume control stream to what the parent activity is set to use */
		intent.putExtra(pkgName + ".intent_extra_psdk_volume_control_stream", sActivity.getVolumeControlStream());
		/* When launching the PropellerSDKActivity use FLAG_ACTIVITY_NO_ANIMATION flag. */
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Must be set before startActivityForResult, because the host's onPause follows and has to
		// see it.
		sIsStartingPropellerSDKActivity = true;
		sActivity.startActivityForResult(intent, 12345);
		// Passing 0 for both animations, together with FLAG_ACTIVITY_NO_ANIMATION, starts the SDK
		// activity with no transition.
		sActivity.overridePendingTransition(0, 0);

		if(PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY)) PropellerSDKUtil.dumpMemoryInfo(true);
		return true;
	}

	/**
	 * Tries, in order: relaunch with a stored online match result, a social login prompt when
	 * required, then a plain launch. It returns false when the SDK UI is already open.
	 */
	public boolean launch(PropellerSDKListener listener) {
		/* Early return if the Propeller SDK is already launched (and active) */
		if(isLaunched()) return false;
		/* Check local match result caches for backlogged match result before launching the SDK */
		Bundle matchResult = PropellerSDKStorage.loadLastOnlineMatchResultData(sActivity);
		// submitMatchResult stores each valid result for the next launch, so the SDK opens with
		// the RESULT action and that match; data that fails validation is erased instead.
		if(isValidMatchResult(matchResult)) return launchWithMatchResult(matchResult, listener);
		else if(matchResult != null && !matchResult.isEmpty()) PropellerSDKStorage.storeLastOnlineMatchResultData(sActivity, null); // Clear bad data
		PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
		// PropellerSDKAnalytics.init runs in the constructor, so the instance is available here
		// once initialize has run.
		if(analytics.shouldSendAnalytics(sActivity)) analytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.LAUNCH);
		// When delayedLaunch shows its dialog this returns true at once, and the SDK activity
		// starts later from the dialog's button handlers.
		if(validateDelayedLaunch(sActivity) && delayedLaunch(listener)) return true;
		return launch(PropellerSDKAction.LAUNCH, null, listener);
	}

	/**
	 * Sends the tournament and match IDs to analytics and then launches with the RESULT action,
	 * passing the match Bundle as the params extra.
	 */
	private boolean launchWithMatchResult(Bundle matchResult, PropellerSDKListener listener) {
		PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
		if(analytics.shouldSendAnalytics(sActivity)) {
			Map<PropellerSDKAnalytics.Property,Object> properties = new HashMap<PropellerSDKAnalytics.Property,Object>();
			properties.put(PropellerSDKAnalytics.Property.TOURNAMENT_ID, matchResult.get(PropellerSDKParam.TOURNAMENT_ID.value()));
			properties.put(PropellerSDKAnalytics.Property.MATCH_ID, matchResult.get(PropellerSDKParam.MATCH_ID.value()));
			analytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.LAUNCH_WITH_RESULT, properties);
		}
		return launch(PropellerSDKAction.RESULT, matchResult, listener);
	}

	/**
	 * Stores the listener even when it is null, and returns false in that case so the caller
	 * launches directly. Otherwise the prompt's yes button asks the host to log in and launches at
	 * once only if the host declines; a no or a cancel launches straight away.
	 */
	private boolean delayedLaunch(final PropellerSDKListener listener) {
		mListener = listener;
		if(listener == null) return false;
		/* Do not block Propeller SDK launch if user cancels social permission request */
		return requestSocialLoginPermission(sActivity, new Runnable() {
			public void run() {
				if(socialLogin(true, listener)) return;
				launch(PropellerSDKAction.LAUNCH, null, listener);
			}
		}, new Runnable() {
			public void run() {
				launch(PropellerSDKAction.LAUNCH, null, listener);
			}
		});
	}

	/**
	 * Collects the identity, device, notification, display, social and user fields the SDK
	 * activity needs, including the game secret, and then merges any pending deep link.
	 */
	private Bundle getLaunchParams(PropellerSDKAction action) {
		Bundle params = new Bundle();
		params.putString(PropellerSDKParam.LAUNCHER_VERSION.value(), "4.3");
		params.putString(PropellerSDKParam.BUILD_NUMBER.value(), "BUILD_NUMBER");
		params.putString(PropellerSDKParam.SDK_ACTION.value(), action.value());
		params.putString(PropellerSDKParam.GAME_ID.value(), mGameId);
		params.putString(PropellerSDKParam.GAME_SECRET.value(), mGameSecret);
		params.putString(PropellerSDKParam.DEVICE_ID.value(), mDeviceId);
		params.putString(PropellerSDKParam.LANG_CODE.value(), mGameLangCode);
		params.putString(PropellerSDKParam.OS_TYPE.value(), "Android");
		params.putString(PropellerSDKParam.OS_VERSION.value(), mOSVersion);
		params.putString(PropellerSDKParam.PLATFORM_VERSION.value(), mPlatform);
		/* Only update running user notification token if user is actually capable of receiving push notifications */
		boolean running = sNotificationToken != null && isNotificationEnabled(sActivity, PropellerSDKNotificationType.PUSH);
		if(running) {
			params.putString(PropellerSDKParam.NOTIFICATION_PROVIDER.value(), "gcms");
			params.putString(PropellerSDKParam.NOTIFICATION_TOKEN.value(), sNotificationToken);
			params.putString(PropellerSDKParam.NOTIFICATION_VERSION.value(), "2");
		}
		DisplayMetrics metrics = sActivity.getResources().getDisplayMetrics();
		// Example: a density of 2.0 is sent as the string "2.0".
		params.putString(PropellerSDKParam.SCREEN_DENSITY.value(), Float.toString(metrics.density));
		if(PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) params.putString(PropellerSDKParam.DEVELOPMENT.value(), "1");
		if(hasSocialLogin()) params.putString(PropellerSDKParam.HOST_LOGIN.value(), getHostLoginData().toString());
		/* A user is present when a user start date is stored */
		Bundle userDetails = PropellerSDKStorage.loadUserDetails(sActivity);
		String startDate = userDetails != null ? userDetails.getString(PropellerSDKUserDetail.START_DATE.value()) : null;
		boolean hasValidUser = !TextUtils.isEmpty(startDate);
		params.putString(PropellerSDKParam.USER_PRESENT.value(), hasValidUser ? "1" : "0");
		String analyticsId = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
		params.putString(PropellerSDKParam.ANALYTICS_ID.value(), analyticsId);
		/* Merge any pending deep link data into the launch parameters */
		processDeepLinkForLaunch(params);
		// The deep link was merged after every other key, so a deep link key equal to one set
		// above, such as SDK_ACTION, has replaced it.
		return params;
	}

	/**
	 * Asks for the count of tournament ID "0", the game-wide total. When the request can't be
	 * sent, the held count is broadcast right away; otherwise the callback broadcasts the fresh
	 * total.
	 */
	public void syncChallengeCounts() {
		List<String> tournamentIds = new ArrayList<String>();
		/* Request retrieval of total game challenges */
		tournamentIds.add("0");
		if(!requestChallengeCounts(tournamentIds)) broadcastChallengeCount(mChallengeCount);
	}

	/**
	 * When the request can't be sent, the cached current tournament is broadcast right away; when
	 * it is sent, the callback broadcasts after caching, because this call passes true.
	 */
	public void syncTournamentInfo() {
		if(!requestTournamentInfo(true)) broadcastTournamentInfo(getTournamentInfo());
	}

	/**
	 * Starts a virtual goods session. It needs a network connection and no session already active,
	 * and it returns false otherwise. The CONNECT message is sent on the UI thread, and the rest
	 * of the exchange continues in fuelTransactionAPICallback.
	 */
	public boolean syncVirtualGoods() {
		PropellerSDKUtil.log(LogLevel.DEBUG, "syncVirtualGoods");
		if(!PropellerSDKUtil.hasNetworkConnection(sActivity)) return false;
		FuelTransactionAPI.init(sActivity, this, mGameId, mGameSecret);
		if(FuelTransactionAPI.instance().vgServerActive()) return false;
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				requestVirtualGoods();
			}
		});
		return true;
	}

	/**
	 * Acknowledges without SKUs, so a null list is passed on to the PROCESS message.
	 */
	public boolean acknowledgeVirtualGoods(String transactionId, boolean success) {
		return acknowledgeVirtualGoods(transactionId, null, success);
	}

	/**
	 * Accepted only for the transaction ID of the active session; the answer is sent on the UI
	 * thread. A success sends PROCESS and falls back to a rollback if that can't be sent, while a
	 * failure only disconnects.
	 */
	public boolean acknowledgeVirtualGoods(final String transactionId, final List<String> skus, final boolean success) {
		PropellerSDKUtil.log(LogLevel.DEBUG, "acknowledgeVirtualGoods");
		if(transactionId == null) return false;
		FuelTransactionAPI.init(sActivity, this, mGameId, mGameSecret);
		if(!FuelTransactionAPI.instance().vgServerActive()) return false;
		if(!transactionId.equals(FuelTransactionAPI.instance().vgServerTransactionID())) return false;
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				ackVirtualGoods(transactionId, skus, success);
			}
		});
		return true;
	}

	/**
	 * Makes sure an analytics ID is stored, initializes analytics, then sends APP_RUN with "init"
	 * and, when a valid user is stored, ACTIVE_USER with "init".
	 */
	private void initAnalytics(String gameId, String analyticsId) {
		initDefaultUserAnalyticsId(sActivity);
		PropellerSDKUtil.log(LogLevel.DEBUG, "PropellerSDK Initialize starting Analytics");
		PropellerSDKAnalytics.init(gameId, analyticsId, "Android", mOSVersion, mPlatform, "4.3", "BUILD_NUMBER");
		PropellerSDKUtil.log(LogLevel.DEBUG, "PropellerSDK sending analytics");
		PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
		if(!analytics.shouldSendAnalytics(sActivity)) return;
		Map<PropellerSDKAnalytics.Property,Object> properties = new HashMap<PropellerSDKAnalytics.Property,Object>();
		properties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "init");
		analytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.APP_RUN, properties);
		if(!PropellerSDKUtil.hasValidUser(sActivity)) return;
		properties = new HashMap<PropellerSDKAnalytics.Property,Object>();
		properties.put(PropellerSDKAnalytics.Property.CONTEXT, "init");
		analytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.ACTIVE_USER, properties);
	}

	/**
	 * Leaves an existing ID untouched, so the random UUID is generated only once per install
	 * unless the stored details lose it.
	 */
	private void initDefaultUserAnalyticsId(Context context) {
		/* Initialize analyticsId only if one doesn't exist for the current device */
		Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
		String analyticsId = userDetails != null ? userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value()) : null;
		if(!TextUtils.isEmpty(analyticsId)) return;
		if(userDetails == null) userDetails = new Bundle();
		/* Generate the default unique user analyticsId value */
		userDetails.putString(PropellerSDKUserDetail.ANALYTICS_ID.value(), UUID.randomUUID().toString());
		PropellerSDKStorage.storeUserDetails(context, userDetails);
	}

	/**
	 * Initializes the FuelAPI singleton with the game credentials and then starts the dynamic data
	 * request, which needs it.
	 */
	private void initFuelAPI(String gameId, String gameSecret) {
		/* Initialize singletons */
		PropellerSDKUtil.log(LogLevel.DEBUG, "PropellerSDK Initialize starting Fuel API");
		FuelAPI.init(gameId, gameSecret);
		requestDynamicData(); // Must be called after FuelAPI is initialized
	}

	/**
	 * Restores the two persisted cooldowns, tournament sync and dynamic data, so that they survive
	 * an app restart.
	 */
	private void initCooldowns() {
		initCooldown(sActivity, PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO);
		initCooldown(sActivity, PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA);
	}

	/**
	 * Stored end times are milliseconds. The remaining time is capped at the configured seconds
	 * times 1000. Example: with 600 configured, now at 1,000,000 and a stored end of 2,000,000,
	 * maxEnd is 1,600,000 and the cooldown runs for 600,000 ms.
	 */
	private void initCooldown(Context context, PropellerSDKDynamicData data) {
		long end = PropellerSDKStorage.loadCooldownData(sActivity, data.key());
		long now = System.currentTimeMillis();
		/* Return early if no end defined */
		if(end <= now) return;
		/* Ensure end date doesn't exceed expected limits */
		long maxEnd = now + ((Long)data.value(context) * 1000);
		long duration = (end > maxEnd ? maxEnd : end) - now;
		PropellerSDKCooldownManager.instance().start(context, data.key(), duration);
	}

	/**
	 * Turns on every notification type on the first run, or whenever no enabled mask has been
	 * stored, passing this instance as the manager's listener.
	 */
	private void initNotifications() {
		boolean isFirstRun = PropellerSDKUtil.isApplicationFirstRun(sActivity);
		if(isFirstRun || !PropellerSDKStorage.hasEnabledNotificationsMask(sActivity)) PropellerSDKNotificationManager.setEnabled(sActivity, true, PropellerSDK.instance(), PropellerSDKNotificationType.ALL);
	}

	/**
	 * Monitors a single API, the Fuel API URL registered under its enum constant name, and enables
	 * monitoring only for Fuel SDK builds.
	 */
	private void initServerAPIMonitor() {
		List<PropellerSDKServerAPI> apis = new ArrayList<PropellerSDKServerAPI>();
		PropellerSDKDynamicData data = PropellerSDKDynamicData.FUEL_API_URL;
		PropellerSDKServerAPI api = new PropellerSDKServerAPI(data.name(), (String)data.value(sActivity));
		apis.add(api);
		PropellerSDKServerAPIMonitor.initialize(apis);
		PropellerSDKServerAPIMonitor.instance().setEnabled(PropellerSDKUtil.isFuelSDKBuild());
	}

	/**
	 * Resubmits a result left over from a request the server never answered, starting again at
	 * attempt 0; invalid leftovers are erased instead.
	 */
	private void processMatchResultBacklog() {
		Bundle matchResult = PropellerSDKStorage.loadLastMatchResultData(sActivity);
		if(isValidMatchResult(matchResult)) performSubmitMatchResult(matchResult, 0);
		else if(matchResult != null && !matchResult.isEmpty()) PropellerSDKStorage.storeLastMatchResultData(sActivity, null);
	}

	/**
	 * Only works before the environment is set; the environment name is resolved by
	 * PropellerSDKEnvironment, and failure leaves sEnvironment null.
	 */
	private static boolean useDebugServers(String serversName) {
		if(sEnvironment != null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to use a Debug configuration on an already defined " + sEnvironment.value() + " environment");
			return false;
		}
		if(!PropellerSDKEnvironment.setDebugEnvironment(serversName)) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Failed to set the debug environment. Invalid or undefined environment name specified");
			return false;
		}
		sEnvironment = PropellerSDKEnvironment.DEBUG;
		return true;
	}

	/**
	 * Must be called before initialize, because initializeCore fixes the environment to PRODUCTION
	 * otherwise; invalid or missing URLs leave it unset and return false.
	 */
	public static boolean useDebugServers(String onlineSdkUrl, String fuelApiUrl, String tournamentApiUrl, String challengeApiUrl, String cdnApiUrl, String transactionApiUrl, String dynamicsApiUrl) {
		if(sEnvironment != null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to use a Debug configuration on an already defined " + sEnvironment.value() + " environment");
			return false;
		}
		if(!PropellerSDKEnvironment.setDebugEnvironment(onlineSdkUrl, fuelApiUrl, tournamentApiUrl, challengeApiUrl, cdnApiUrl, transactionApiUrl, dynamicsApiUrl)) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Failed to set the debug environment. One or more debug server URLs is either invalid or undefined");
			return false;
		}
		sEnvironment = PropellerSDKEnvironment.DEBUG;
		return true;
	}

	/**
	 * True only when LOGIN is supported, the stored social login data isn't valid and no valid
	 * user is stored; that is the case in which launch shows the login prompt first.
	 */
	private boolean validateDelayedLaunch(Context context) {
		if(!hasSocialLogin()) return false;
		if(validateSocialLoginData(PropellerSDKStorage.loadSocialLoginData(context))) return false;
		return !PropellerSDKUtil.hasValidUser(context);
	}

	/**
	 * Checks provider, ID and token in that order, stopping at the first problem. Example: a token
	 * held as an Integer fails with the value-type warning even if the provider and ID are fine.
	 */
	private static boolean validateSocialLoginData(Map<String,Object> socialLoginData) {
		/* Early return if the socialLoginData data is missing or empty */
		if(socialLoginData == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Social login data is undefined");
            return false;
        }
        if(socialLoginData.isEmpty()) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Social login data is empty");
            return false;
        }
		PropellerSDKSocialParam[] reqParams = new PropellerSDKSocialParam[] {
			PropellerSDKSocialParam.PROVIDER,
			PropellerSDKSocialParam.ID,
			PropellerSDKSocialParam.TOKEN
		};
		int i, reqParamsLength = reqParams.length;
		for(i = 0; i < reqParamsLength; i++) {
			String key = reqParams[i].value();
			if(!socialLoginData.containsKey(key)) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing expected required parameter: " + key);
				return false;
			}
			Object object = socialLoginData.get(key);
			if(object == null) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid value for parameter: " + key);
				return false;
			}
			if(!(object instanceof String)) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid value type for parameter: " + key);
				return false;
			}
			if(TextUtils.isEmpty((String)object)) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Empty value for parameter: " + key);
				return false;
			}
		}
		return true;
	}

	/**
	 * Parses stored login JSON into a Map and applies the same checks; null or unparseable text
	 * returns false.
	 */
	static boolean validateSocialLoginData(String socialLoginData) {
		if(socialLoginData == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Social login data is undefined");
            return false;
        }
		JSONObject socialLoginData_ = JSONHelper.parseJSONObject(socialLoginData);
		if(socialLoginData_ == null) {
			PropellerSDKUtil.log(LogLevel.WARN, "Problem parsing social login data");
			return false;
		}
		Map<String,Object> socialLoginData_map;
		try {
			socialLoginData_map = JSONHelper.toMap(socialLoginData_);
		} catch(JSONException e) {
			PropellerSDKUtil.log(LogLevel.WARN, e, "Problem coercing JSON object into a Map");
			return false;
		}
		return validateSocialLoginData(socialLoginData_map);
	}

	/* Image cache methods */
	private void updateCachedImages(Context context) {
		// Runs after every dynamic data response, so a changed loading screen URL is downloaded
		// and replaces the old file.
		updateCachedImage(context, PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.key(), (String)PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.value(context));
		updateCachedImage(context, PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.key(), (String)PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.value(context));
	}

	/**
	 * Caches one image under cacheKey, using the last "/" segment of the URL as the file name; for
	 * example "a/b/c.png" gives "c.png". An existing file with that name counts as already cached,
	 * while an entry whose file is gone is removed first. A successful download stores the new
	 * path and deletes the previous file.
	 */
	private void updateCachedImage(final Context context, final String cacheKey, String imageUrl) {
		if(TextUtils.isEmpty(imageUrl)) return;
		String[] urlParts = TextUtils.split(imageUrl, "/");
		if(urlParts.length == 0) return;
		final String fileName = urlParts[urlParts.length - 1];
		final Bundle cachedImageData = PropellerSDKStorage.loadCachedImageData(context);
		// Without a cached-image Bundle from storage, nothing is downloaded.
		if(cachedImageData == null) return;
		final String cachedImageFilePath = cachedImageData.getString(cacheKey); /* Path to previous cached image for replacement */
		if(cachedImageFilePath != null) {
			File cachedImageFile = new File(cachedImageFilePath);
			if(!cachedImageFile.exists() || !cachedImageFile.isFile()) {
				cachedImageData.remove(cacheKey); // Clear bad data
				PropellerSDKStorage.storeCachedImageData(context, cachedImageData);
			} else if(cachedImageFile.getName().equals(fileName)) return; // Image already cached
		}
		PropellerSDKUtil.downloadFile(context, imageUrl, null, fileName, new PropellerSDKDownloaderListener() {
			public void onCompleted(PropellerSDKDownloaderItem... items) {
				// Only the first downloaded item is examined; a failed download deletes its
				// partial file and leaves the stored path unchanged.
				if(items == null || items.length == 0) return;
				PropellerSDKDownloaderItem item = items[0];
				if(!item.completed()) {
					PropellerSDKUtil.log(LogLevel.WARN, "Problem downloading image to cache");
					/* Cleanup partial */
					if(!item.destinationFile().delete()) PropellerSDKUtil.log(LogLevel.WARN, "Problem cleaning up cached image partial");
					return;
				}
				cachedImageData.putString(cacheKey, item.destinationFile().getAbsolutePath());
				PropellerSDKStorage.storeCachedImageData(context, cachedImageData);
				/* Cleanup previous image */
				if(cachedImageFilePath == null) return;
				if(!new File(cachedImageFilePath).delete()) PropellerSDKUtil.log(LogLevel.WARN, "Problem cleaning up previous cached image");
			}
		});
	}

	/* User details methods */
	boolean updateUserDetails(Bundle userDetails) {
		// Returns whether storing succeeded. The broadcast is independent of that result, and is
		// sent even when storing fails.
		if(userDetails == null) return false;
		boolean updated = false;
		/* Reset the challenge count when the user details are cleared */
		if(userDetails.isEmpty()) mChallengeCount = 0;
		/* Broadcast a user change unless the stored and new user IDs match */
		Bundle oldDetails = PropellerSDKStorage.loadUserDetails(sActivity);
		String oldId, newId;
		// Example: old ID "u1" and new ID "u1" mean the same user, so no change is broadcast; an
		// empty Bundle or a new ID "u2" broadcasts PropellerSDKUserChanged.
		if(oldDetails != null && !TextUtils.isEmpty(oldId = oldDetails.getString(PropellerSDKUserDetail.ID.value())) && !TextUtils.isEmpty(newId = userDetails.getString(PropellerSDKUserDetail.ID.value())) && newId.equals(oldId)) updated = true;
		boolean stored = PropellerSDKStorage.storeUserDetails(sActivity, userDetails);
		if(!updated) broadcastUserChange(null);
		return stored;
	}

	/**
	 * Sends the user change without extras when given null, which is what the only call in this
	 * class passes.
	 */
	private void broadcastUserChange(Bundle userBundle) {
		Intent intent = new Intent("PropellerSDKUserChanged");
		if(userBundle != null) intent.putExtras(userBundle);
		LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
	}

	final void broadcastUserValues(Bundle data) {
	}

	/* Social action methods */
	boolean hasSocialLogin() {
		// Needs the provider manager that initialize builds; it is true when some registered
		// provider has the LOGIN capability.
		return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.LOGIN.value());
	}

	boolean hasSocialInvite() {
		return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.INVITE.value());
	}

	boolean hasSocialShare() {
		return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.SHARE.value());
	}

	/**
	 * Uses the listener from the most recent launch; this is the path the SDK activity's social
	 * login result takes.
	 */
	boolean socialLogin(boolean allowCache) {
		return socialLogin(allowCache, mListener);
	}

	/**
	 * The initiated action is recorded before the host is called, so a completion that the host
	 * reports during the call still matches. The host's return value is passed through.
	 */
	private boolean socialLogin(boolean allowCache, PropellerSDKListener listener) {
		if(!hasSocialLogin()) return false;
		if(listener == null) return false;
		mSocialActionInitiated = PropellerSDKSocialAction.LOGIN;
		return listener.sdkSocialLogin(allowCache);
	}

	/**
	 * Needs the INVITE capability and a listener, and records INVITE before handing the data to
	 * the host.
	 */
	boolean socialInvite(Map<String,Object> data) {
		if(!hasSocialInvite()) return false;
		if(mListener == null) return false;
		mSocialActionInitiated = PropellerSDKSocialAction.INVITE;
		return mListener.sdkSocialInvite(data);
	}

	/**
	 * Needs the SHARE capability and a listener, and records SHARE before handing the data to the
	 * host.
	 */
	boolean socialShare(Map<String,Object> data) {
		if(!hasSocialShare()) return false;
		if(mListener == null) return false;
		mSocialActionInitiated = PropellerSDKSocialAction.SHARE;
		return mListener.sdkSocialShare(data);
	}

	/**
	 * Null data means the host did not log in, and leaves stored login data untouched. Data that
	 * can't be stored makes the result false even if the relaunch succeeds.
	 */
	public boolean sdkSocialLoginCompleted(Map<String,Object> socialLoginData) {
		sHasHostLoggedIn = (socialLoginData != null);
		boolean success = true;
		if(socialLoginData != null) {
			success = setSocialLoginData(socialLoginData);
			if(!success) {
				/* Only the keys are logged, the values contain the social login token */
				PropellerSDKUtil.log(LogLevel.WARN, "Unable to store the social login data: " + socialLoginData.keySet());
			}
		}
		return sdkSocialActionCompleted(PropellerSDKSocialAction.LOGIN) && success;
	}
	/**
	 * Relaunches the SDK only if INVITE was the action handed to the host.
	 */
	public boolean sdkSocialInviteCompleted() {
		return sdkSocialActionCompleted(PropellerSDKSocialAction.INVITE);
	}

	public boolean sdkSocialShareCompleted() {
		return sdkSocialActionCompleted(PropellerSDKSocialAction.SHARE);
	}

	/**
	 * Relaunches only when the completed action is the one recorded. Example: after INVITE was
	 * initiated, a share completion returns true, launches nothing and leaves INVITE recorded.
	 */
	private boolean sdkSocialActionCompleted(PropellerSDKSocialAction action) {
		if(mSocialActionInitiated == action) {
			mSocialActionInitiated = null;
			return launch(PropellerSDKAction.LAUNCH, null, mListener);
		}
		return true;
	}

	/* SDK event listener methods */
	void sdkOnCreate(Context context, Bundle savedInstanceState) {
		// Each sdkOn* method forwards a lifecycle event to the listener given at the last launch,
		// and does nothing when that listener is null.
		if(mListener != null) mListener.sdkOnCreate(context, savedInstanceState);
	}

	void sdkOnRestart(Context context) {
		if(mListener != null) mListener.sdkOnRestart(context);
	}

	void sdkOnStart(Context context) {
		if(mListener != null) mListener.sdkOnStart(context);
	}

	void sdkOnRestoreInstanceState(Context context, Bundle savedInstanceState) {
		if(mListener != null) mListener.sdkOnRestoreInstanceState(context, savedInstanceState);
	}

	void sdkOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		if(mListener != null) mListener.sdkOnActivityResult(context, requestCode, resultCode, data);
	}

	void sdkOnResume(Context context) {
		if(mListener != null) mListener.sdkOnResume(context);
	}

	void sdkOnPause(Context context) {
		if(mListener != null) mListener.sdkOnPause(context);
	}

	void sdkOnSaveInstanceState(Context context, Bundle outState) {
		if(mListener != null) mListener.sdkOnSaveInstanceState(context, outState);
	}

	void sdkOnStop(Context context) {
		if(mListener != null) mListener.sdkOnStop(context);
	}

	void sdkOnDestroy(Context context) {
		if(mListener != null) mListener.sdkOnDestroy(context);
	}

	/**
	 * Null until useDebugServers or initializeCore sets it.
	 */
	static PropellerSDKEnvironment getEnvironment() {
		return sEnvironment;
	}

	/* Fuel server API methods */
	private PropellerSDKAction getResultAction(Context context, Bundle result) {
		// Reads the SDK_ACTION string from the result and maps it to an action, then removes the
		// key so the handlers see only payload fields. Each failure is reported to the listener
		// and returns null.
		if(result == null || result.isEmpty()) {
			reportSdkFailed(context, "Missing expected result data");
			return null;
		}
		String key = PropellerSDKParam.SDK_ACTION.value();
		String data = result.getString(key);
		if(TextUtils.isEmpty(data)) {
			reportSdkFailed(context, "Missing expected result data type " + key);
			return null;
		}
		PropellerSDKAction action = PropellerSDKAction.findByValue(data);
		if(action == null) {
			reportSdkFailed(context, "Invalid or unhandled result data action");
			return null;
		}
		result.remove(key);
		return action;
	}

	/**
	 * LOGOUT and DISMISS both end in sdkCompletedWithExit, and the social cases start host social
	 * flows whose boolean results are not used. Any other action is reported as a failure.
	 */
	private void handleActivityResultSuccess(Context context, PropellerSDKResult resultData) {
		Bundle result = resultData.getData();
		PropellerSDKAction action = getResultAction(context, result);
		if(action == null) return;
		switch(action) {
			case LOGOUT:
			case DISMISS:
				handleSdkCompletedWithExit(context);
				break;
			case RESPOND:
				handleSdkCompletedWithMatch(context, result);
				break;
			case SOCIAL_LOGIN:
				handleSdkSocialLogin(result);
				break;
			case SOCIAL_INVITE:
				handleSdkSocialPost(result, PropellerSDKSocialAction.INVITE);
				break;
			case SOCIAL_SHARE:
				handleSdkSocialPost(result, PropellerSDKSocialAction.SHARE);
				break;
			default:
				reportSdkFailed(context, "Invalid or unhandled success result (" + action.name() + ")");
				break;
		}
	}

	/**
	 * A failure without data goes straight to the listener with its message; with data, the only
	 * accepted action is FAILED.
	 */
	private void handleActivityResultFailed(Context context, PropellerSDKResult resultData) {
		Bundle result = resultData.getData();
		String message = resultData.getMessage();
		if(result == null) handleSdkFailed(context, message, result);
		else {
			PropellerSDKAction action = getResultAction(context, result);
			if(action == null) return;
			switch(action) {
				case FAILED:
					handleSdkFailed(context, message, result);
					break;
				default:
					reportSdkFailed(context, "Invalid or unhandled failed result (" + action.name() + ")");
					break;
			}
		}
	}

	private void handleSdkCompletedWithExit(Context context) {
		if(mListener != null) mListener.sdkCompletedWithExit();
	}

	/**
	 * Rebuilds the match as a Map for the listener: the "paramsJSON" string is replaced by a
	 * parsed "params" Map, which is always present even when empty. Example: {"round":"3"} becomes
	 * params with round as the Integer 3.
	 */
	private void handleSdkCompletedWithMatch(Context context, Bundle match) {
		if(match == null) {
			reportSdkFailed(context, "Missing expected match result");
			return;
		}
		Map<String,Object> result = new HashMap<String,Object>();
		try {
			// If conversion throws, the listener still gets a Map containing only "params".
			result.putAll(PropellerSDKUtil.toMap(match));
		} catch(IllegalArgumentException e) {
			PropellerSDKUtil.log(LogLevel.ERROR, e, "Problem converting sdk match result data bundle to a map");
		}
        Map<String,Object> params = new HashMap<String,Object>();
		result.put("params", params);
        JSONObject paramsJSONObject = JSONHelper.parseJSONObject((String)result.remove("paramsJSON"));
        if(paramsJSONObject != null) {
	        try {
				params.putAll(JSONHelper.toMap(paramsJSONObject));
			} catch(JSONException e) {
				PropellerSDKUtil.log(LogLevel.WARN, e, "Problem parsing sdk match result params JSON to a map");
			}
	        /* The round field may arrive as a String and is coerced back to an Integer */
	        Object round = params.get("round");
	        if(round instanceof String) params.put("round", Integer.valueOf((String)round));
        }
		if(mListener != null) mListener.sdkCompletedWithMatch(result);
	}

	/**
	 * The listener gets null error info when conversion throws. In DEFAULT debug mode an alert
	 * also shows the message, using the given context.
	 */
	private void handleSdkFailed(Context context, String message, Bundle data) {
		Map<String,Object> errorInfo = null;
		try {
			errorInfo = PropellerSDKUtil.toMap(data);
		} catch(IllegalArgumentException e) {
			PropellerSDKUtil.log(LogLevel.ERROR, e, "Problem converting sdk failure data bundle to a map");
		}
		if(mListener != null) mListener.sdkFailed(message, errorInfo);
		if(PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
			AlertDialog.Builder builder = PropellerSDKUtil.createAlertDialogBuilder(context);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("Propeller SDK Failure");
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setCancelable(true);
			builder.create().show();
		}
	}

	/**
	 * Requires an ALLOW_CACHE string that PropellerSDKUtil recognizes as true or false; a missing
	 * or unrecognized value logs an error and starts no login.
	 */
	private boolean handleSdkSocialLogin(Bundle data) {
		String key = PropellerSDKParam.ALLOW_CACHE.value();
		String value = data.getString(key);
		if(value == null) {
			PropellerSDKUtil.log(LogLevel.ERROR, "Missing expected query parameter " + key);
			return false;
		}
		if(!PropellerSDKUtil.isFalse(value) && !PropellerSDKUtil.isTrue(value)) {
			PropellerSDKUtil.log(LogLevel.ERROR, "Invalid value for " + key + ": " + value);
			return false;
		}
		return socialLogin(PropellerSDKUtil.isTrue(value));
	}

	/**
	 * A null or empty post Map is rejected. Only INVITE and SHARE are routed; any other action
	 * logs an error and returns false.
	 */
	private boolean handleSdkSocialPost(Bundle data, PropellerSDKSocialAction action) {
		Map<String,Object> data_ = PropellerSDKUtil.toMap(data);
		if(data_ == null) {
			PropellerSDKUtil.log(LogLevel.ERROR, "Invalid social post details");
			return false;
		}
		if(data_.isEmpty()) {
			PropellerSDKUtil.log(LogLevel.ERROR, "Missing social post details");
			return false;
		}
		switch(action) {
			case INVITE:
				return socialInvite(data_);
			case SHARE:
				return socialShare(data_);
		}
		PropellerSDKUtil.log(LogLevel.ERROR, "Social action is not a 'post' type: " + action.value());
		return false;
	}

	/**
	 * Logs the message at ERROR and passes it to handleSdkFailed without data, so the listener and
	 * the debug alert both see it.
	 */
	private void reportSdkFailed(Context context, String message) {
		PropellerSDKUtil.log(LogLevel.ERROR, message, 1);
		handleSdkFailed(context, PropellerSDKUtil.getLogString(message, 1), null);
	}

	/**
	 * Requires an activity and an instance, and sends the device UID, the registered token and
	 * version "2". On success it stores the returned user, retries a pending push token update,
	 * then sends ACTIVE_USER with "login"; on error it only reports analytics.
	 */
	private static boolean requestUserInfo() {
		if(sActivity == null || PropellerSDK.sInstance == null) return false;
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onCompleted(Request request, Map<String,Object> response) {
				super.onCompleted(request, response);
				// Results arriving while the SDK UI is open are dropped, and the stored user
				// details stay as they were.
				if(isLaunched()) {
					PropellerSDKUtil.log(LogLevel.DEBUG, "SDK active ... user info request result ignored");
					return;
				}
				Map<String,Object> result = (Map<String,Object>)response.get(FuelAPI.DataField.RESULT.value());
				Map<String,Object> userDetails = (Map<String,Object>)result.get(FuelAPI.DataField.USER.value());
				
				Bundle userInfo = new Bundle();
				// The user fields come from the nested USER Map, except the player token, which
				// comes from the top-level result; fields that are missing or blank are left out
				// of the Bundle.
				setUserDetail(userInfo, PropellerSDKUserDetail.ID, userDetails, FuelAPI.DataField.ID);
				setUserDetail(userInfo, PropellerSDKUserDetail.TOKEN, result, FuelAPI.DataField.PLAYER_TOKEN);
				setUserDetail(userInfo, PropellerSDKUserDetail.ANALYTICS_ID, userDetails, FuelAPI.DataField.ANALYTICS_ID);
				setUserDetail(userInfo, PropellerSDKUserDetail.TYPE, userDetails, FuelAPI.DataField.USER_TYPE);
				setUserDetail(userInfo, PropellerSDKUserDetail.START_DATE, userDetails, FuelAPI.DataField.CREATED_AT);
				setUserDetail(userInfo, PropellerSDKUserDetail.COUNTRY, userDetails, FuelAPI.DataField.COUNTRY_CODE);
				setUserDetail(userInfo, PropellerSDKUserDetail.ANALYTICS_PROPERTIES, userDetails, FuelAPI.DataField.ANALYTICS_PROPERTIES);
				setUserDetail(userInfo, PropellerSDKUserDetail.NICKNAME, userDetails, FuelAPI.DataField.NICKNAME);
				setUserDetail(userInfo, PropellerSDKUserDetail.AVATAR_URL, userDetails, FuelAPI.DataField.AVATAR_URL);
				PropellerSDK instance = PropellerSDK.instance();
				if(instance == null) {
					PropellerSDKUtil.log(LogLevel.ERROR, "Propeller SDK instance is null");
					return;
				}
				if(!instance.updateUserDetails(userInfo)) {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to update user details");
					return;
				}
				/* Update the notification information on the server */
				if(sRequestUpdatePushNotificationDetails) {
					sRequestUpdatePushNotificationDetails = false;
					/* Ignore return value */
					requestUpdatePushNotificationDetails(sNotificationToken);
				}
				PropellerSDKUtil.log(LogLevel.DEBUG, "Logged in user");
				PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
				if(analytics != null && analytics.shouldSendAnalytics(sActivity) && PropellerSDKUtil.hasValidUser(sActivity)) {
					Map<PropellerSDKAnalytics.Property,Object> properties = new HashMap<PropellerSDKAnalytics.Property,Object>();
					properties.put(PropellerSDKAnalytics.Property.CONTEXT, "login");
					analytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.ACTIVE_USER, properties);
				}
			}
			@Override
			public void onError(Request request, Map<String,Object> response) {
				super.onError(request, response);
				PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
				if(analytics != null) {
					Map<String,Object> data = new HashMap<String,Object>();
					String key = PropellerSDKAnalytics.ErrorDataField.CODE.value();
					Object value = response.get(FuelAPI.DataField.ERROR_CODE.value());
					data.put(key, value);
					key = PropellerSDKAnalytics.ErrorDataField.URL.value();
					value = request.url;
					data.put(key, value);
					analytics.sendErrorAnalytics(sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_INFO, "Server application error", data);
				}
			}
			// Stores every value as a String: a Map becomes JSON object text, a List becomes JSON
			// array text, and anything else is trimmed toString output. Example: 42 becomes "42",
			// while "  " is rejected.
			private boolean setUserDetail(Bundle userInfo, PropellerSDKUserDetail userDetail, Map<String,Object> userDetails, FuelAPI.DataField dataField) {
				Object value = userDetails.get(dataField.value());
				if(value == null) {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing " + dataField.name() + " info field");
					return false;
				}
				String value_;
				if(value instanceof Map<?,?>) {
					JSONObject value__;
					try {
						value__ = JSONHelper.toJSONObject((Map<?,?>)value);
					} catch(JSONException e) {
						PropellerSDKUtil.log(LogLevel.WARN, e, "Unable to coerce Map into JSONObject");
						return false;
					}
					value_ = value__.toString();
				} else if(value instanceof List<?>) {
					JSONArray value__;
					try {
						value__ = JSONHelper.toJSONArray((List<?>)value);
					} catch(JSONException e) {
						PropellerSDKUtil.log(LogLevel.WARN, e, "Unable to coerce List into JSONArray");
						return false;
					}
					value_ = value__.toString();
				} else {
					value_ = value.toString().trim();
					if(TextUtils.isEmpty(value_)) {
						PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid " + dataField.name() + " info field");
						return false;
					}
				}
				userInfo.putString(userDetail.value(), value_);
				return true;
			}
		};
		return FuelAPI.instance().requestUserInfo(sActivity, PropellerSDKUtil.getUID(sActivity), sNotificationToken, "2", callback);
	}

	/**
	 * Sums the COUNT of every returned tournament, each cast to Integer. Example: counts 2 and 3
	 * give 5, which is stored and broadcast.
	 */
	private boolean requestChallengeCounts(List<String> tournamentIds) {
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onCompleted(Request request, Map<String,Object> response) {
				super.onCompleted(request, response);
				int challengeCountTotal = 0;
				List<Map<String,Object>> result = (List<Map<String,Object>>)response.get(FuelAPI.DataField.RESULT.value());
				for(Map<String,Object> tournament : result) {
					int challengeCount = (Integer)tournament.get(FuelAPI.DataField.COUNT.value());
					PropellerSDKUtil.log(LogLevel.DEBUG, "retrieveChallengeCount of " + challengeCount);
					challengeCountTotal += challengeCount;
				}
				PropellerSDK instance = PropellerSDK.instance();
				if(instance == null) {
					PropellerSDKUtil.log(LogLevel.WARN, "Propeller SDK instance is null");
					return;
				}
				mChallengeCount = challengeCountTotal;
				instance.broadcastChallengeCount(mChallengeCount);
			}
		};
		return FuelAPI.instance().requestChallengeCounts(sActivity, tournamentIds, callback);
	}

	/**
	 * The callback keeps tournaments that target the user's country or, when a tournament has no
	 * country list, that list the user ID as a test target. If any test tournament matches, only
	 * test tournaments are used. It then schedules notifications, caches the list, and broadcasts
	 * only when asked to.
	 */
	private boolean requestTournamentInfo(boolean printOnFailure) {
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onCompleted(Request request, Map<String,Object> response) {
				super.onCompleted(request, response);
				if(response == null || response.isEmpty()) {
					PropellerSDKUtil.log(LogLevel.WARN, "Missing tournament info request result");
					return;
				}
				List<Map<String,Object>> result = (List<Map<String,Object>>)response.get(FuelAPI.DataField.RESULT.value());
				if(result == null) {
					PropellerSDKUtil.log(LogLevel.WARN, "Missing tournament info result");
					return;
				}
				List<Object> tournamentInfo = new ArrayList<Object>();
				List<Bundle> tournamentNotificationInfo = new ArrayList<Bundle>();
				List<Object> testTournamentInfo = new ArrayList<Object>();
				List<Bundle> testTournamentNotificationInfo = new ArrayList<Bundle>();
				// The device locale's country is the default; a stored user country replaces it
				// unless it is "unknown".
				String countryCode = Locale.getDefault().getCountry();
				String userId = null;
				Bundle userDetails = PropellerSDKStorage.loadUserDetails(sActivity);
				if(userDetails != null) {
					String countryCode_ = userDetails.getString(PropellerSDKUserDetail.COUNTRY.value());
					if(countryCode_ != null && !countryCode_.equals("unknown")) countryCode = countryCode_;
					userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
				}
				// An unknown user ID becomes "", which never matches because empty targets are
				// skipped.
				if(userId == null) userId = "";
				PropellerSDK instance = PropellerSDK.instance();
				if(instance == null) {
					PropellerSDKUtil.log(LogLevel.WARN, "Propeller SDK instance is null");
					return;
				}
				for(Map<String,Object> tournament : result) {
					List<String> tournamentCountries = (List<String>)tournament.get(FuelAPI.DataField.COUNTRIES.value());
					boolean matchesCountry = false;
					boolean matchesUserId = false;
					// A tournament with a non-empty country list is kept only if the country code
					// is in it, and its test targets are ignored.
					if(tournamentCountries != null && !tournamentCountries.isEmpty()) {
						for(String tournamentCountry : tournamentCountries) if(countryCode.equals(tournamentCountry)) {
							matchesCountry = true;
							break;
						}
						if(!matchesCountry) continue;
					} else {
						String userIdListKey = FuelAPI.DataField.USER_ID_LIST.value();
						if(!tournament.containsKey(userIdListKey)) {
							PropellerSDKUtil.log(LogLevel.WARN, "Missing expected test tournament targets");
							continue;
						}
						Object testTournamentTargets = tournament.get(userIdListKey);
						if(!(testTournamentTargets instanceof List<?>)) {
							PropellerSDKUtil.log(LogLevel.WARN, "Invalid test tournament targets");
							continue;
						}
						for(Object testTournamentTarget : (List<?>)testTournamentTargets) {
							if(testTournamentTarget == null) {
								PropellerSDKUtil.log(LogLevel.WARN, "Undefined test tournament target");
								continue;
							}
							if(!(testTournamentTarget instanceof String)) {
								PropellerSDKUtil.log(LogLevel.WARN, "Invalid test tournament target type");
								continue;
							}
							if(TextUtils.isEmpty((String)testTournamentTarget)) {
								PropellerSDKUtil.log(LogLevel.WARN, "Invalid test tournament target");
								continue;
							}
							if(userId.equals((String)testTournamentTarget)) {
								matchesUserId = true;
								break;
							}
						}
						if(!matchesUserId) continue;
					}
					Map<String, Object> tournamentData = new HashMap<String, Object>();
					Bundle notificationData = new Bundle();
					String key = FuelAPI.DataField.ID.value();
					if(tournament.containsKey(key)) {
						String value = (String)tournament.get(key);
						tournamentData.put("id", value);
						notificationData.putString("id", value);
					}
					key = FuelAPI.DataField.NAME.value();
					if(tournament.containsKey(key)) {
						Object value = tournament.get(key);
						tournamentData.put("name", value);
					}
					key = FuelAPI.DataField.CAMPAIGN_NAME.value();
					if(tournament.containsKey(key)) {
						Object value = tournament.get(key);
						tournamentData.put("campaignName", value);
					}
					key = FuelAPI.DataField.SPONSOR_NAME.value();
					if(tournament.containsKey(key)) {
						Object value = tournament.get(key);
						tournamentData.put("sponsorName", value);
					}
					key = FuelAPI.DataField.START_DATE.value();
					if(tournament.containsKey(key)) {
						try {
							// Dates arrive as strings of seconds and are kept in milliseconds.
							// Example: "120" becomes 120000. An unparseable value leaves the date
							// out.
							long value = Long.parseLong((String)tournament.get(key)) * 1000;
							tournamentData.put("startDate", value);
							notificationData.putLong("startDate", value);
						} catch(NumberFormatException e) {
							PropellerSDKUtil.log(LogLevel.WARN, e, "Problem parsing start date");
						}
					}
					key = FuelAPI.DataField.END_DATE.value();
					if(tournament.containsKey(key)) {
						try {
							long value = Long.parseLong((String)tournament.get(key)) * 1000;
							tournamentData.put("endDate", value);
							notificationData.putLong("endDate", value);
						} catch(NumberFormatException e) {
							PropellerSDKUtil.log(LogLevel.WARN, e, "Problem parsing end date");
						}
					}
					key = FuelAPI.DataField.SDK_LOGO.value();
					if(tournament.containsKey(key)) {
						Object value = tournament.get(key);
						tournamentData.put("logo", value);
					}
					key = FuelAPI.DataField.NOTIFICATIONS.value();
					if(tournament.containsKey(key)) {
						try {
							notificationData.putBundle("notifications", PropellerSDKUtil.toBundle((Map<String,Object>)tournament.get(key)));
						} catch(IllegalArgumentException e) {
							PropellerSDKUtil.log(LogLevel.WARN, e, "Problem converting tournament notifications data map to a bundle");
						}
					}
					// matchesUserId can be true only in the test-target branch, so each tournament
					// goes to exactly one of the two lists.
					if(matchesUserId) {
						testTournamentInfo.add(tournamentData);
						testTournamentNotificationInfo.add(notificationData);
					} else {
						tournamentInfo.add(tournamentData);
						tournamentNotificationInfo.add(notificationData);
					}
				}
				// Any matching test tournament replaces the whole regular list, for both the cache
				// and the notifications.
				boolean useTestInfo = !testTournamentInfo.isEmpty();
				if(useTestInfo) tournamentInfo = testTournamentInfo;
				List<Bundle> tournamentNotifications = useTestInfo ? testTournamentNotificationInfo : tournamentNotificationInfo;
				/* Only schedule tournament notifications if the corresponding notification type is enabled */
				if(isNotificationEnabled(sActivity, PropellerSDKNotificationType.LOCAL)) {
					Class<?> receiverClass = PropellerSDKUtil.getLocalNotificationReceiverClass(sActivity);
					for(Bundle tournamentNotification : tournamentNotifications) {
						// A fresh set per tournament limits time-normalized notifications to one
						// per tournament, and the call order decides which one wins: END_NOW is
						// tried first.
						Set<PropellerSDKLocalNotification> overscheduled = new HashSet<PropellerSDKLocalNotification>();
						instance.scheduleTournamentNotification(sActivity, receiverClass, PropellerSDKLocalNotification.TOURNAMENT_END_NOW, tournamentNotification, overscheduled);
						instance.scheduleTournamentNotification(sActivity, receiverClass, PropellerSDKLocalNotification.TOURNAMENT_END_WARN, tournamentNotification, overscheduled);
						instance.scheduleTournamentNotification(sActivity, receiverClass, PropellerSDKLocalNotification.TOURNAMENT_START_NOW, tournamentNotification, overscheduled);
						instance.scheduleTournamentNotification(sActivity, receiverClass, PropellerSDKLocalNotification.TOURNAMENT_START_WARN, tournamentNotification, overscheduled);
					}
				}
				JSONArray tournamentInfo_;
				try {
					// Encoding failure stops here, before caching, so the previous cache and no
					// broadcast remain.
					tournamentInfo_ = JSONHelper.toJSONArray(tournamentInfo);
				} catch(JSONException e) {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem encoding the tournament info");
					return;
				}
				/* Broadcast the tournament info only after it's cached */
				PropellerSDKStorage.storeTournamentInfoData(sActivity, tournamentInfo_.toString());
				// Only syncTournamentInfo passes true; getTournamentInfo then reads back the cache
				// just written.
				if(printOnFailure) instance.broadcastTournamentInfo(instance.getTournamentInfo());
			}
		};
		return FuelAPI.instance().requestTournamentInfo(sActivity, callback);
	}

	/**
	 * Without cached dynamic data it returns false and sends nothing. Otherwise the stored
	 * checksum is sent, and any kind of failure tries the fallback request once with the same
	 * checksum.
	 */
	boolean requestDynamicData() {
		final Bundle dynamicDataCache = PropellerSDKStorage.loadDynamicData(sActivity);
		if(dynamicDataCache == null) return false;

		final String checksum = dynamicDataCache.getString(FuelAPI.DataField.CHECKSUM.value());
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onCompleted(Request request, Map<String,Object> response) {
				super.onCompleted(request, response);
				handleDynamicData(sActivity, response, checksum);
			}
			@Override
			public void onError(Request request, Map<String,Object> response) {
				/* Retry using the fallback request on any error */
				requestDynamicDataFallback(checksum);
			}
			@Override
			public void onNonRecoverableError(Request request, Exception e) {
				requestDynamicDataFallback(checksum);
			}
			@Override
			public void onFailed(Request request, HttpResponse response) {
				requestDynamicDataFallback(checksum);
			}
		};
		return FuelAPI.instance().requestDynamicData(sActivity, checksum, callback);
	}

	/**
	 * Second attempt for dynamic data; its failures are left to RequestCallback's default
	 * handling, with no further fallback.
	 */
	private boolean requestDynamicDataFallback(final String checksum) {
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onCompleted(Request request, Map<String,Object> response) {
				super.onCompleted(request, response);
				handleDynamicData(sActivity, response, checksum);
			}
		};
		return FuelAPI.instance().requestDynamicDataFallback(sActivity, checksum, callback);
	}

	/**
	 * A missing remote checksum ends processing with a warning. A checksum equal to the stored one
	 * keeps the cache. A different one rebuilds the whole Bundle from DATA, so keys missing from
	 * the response disappear. Cached images are refreshed in both of the last two cases.
	 */
	private void handleDynamicData(Context context, Map<String,Object> response, String checksum) {
		/* Parse dynamic data response */
		Map<String,Object> result = (Map<String,Object>)response.get(FuelAPI.DataField.RESULT.value());
		String remoteChecksum = (String)result.get(FuelAPI.DataField.CHECKSUM.value());
		/* Check for remote checksum error */
		if(TextUtils.isEmpty(remoteChecksum)) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing expected checksum value from result");
			return;
		}
		/* Only process dynamic data if its checksum is different from the stored checksum */
		if(!remoteChecksum.equals(checksum)) {
			/* Coerce dynamic data to a bundle to be stored locally */
			Bundle dynamicDataBundle = new Bundle();
			Map<String,Map<String,Object>> data = (Map<String,Map<String,Object>>)result.get(FuelAPI.DataField.DATA.value());
			if(data != null && !data.isEmpty()) {
				for(String dataKey : data.keySet()) {
					Map<String,Object> dynamicData = data.get(dataKey);
					JSONObject dynamicData_;
					try {
						dynamicData_ = JSONHelper.toJSONObject(dynamicData);
					} catch(JSONException e) {
						PropellerSDKUtil.log(LogLevel.WARN, e, "Problem parsing dynamic data");
						continue;
					}
					/* Skip empty dynamic data entries */
					if(dynamicData_.length() == 0) continue;
					// Each dynamic data entry is stored as JSON text under its own key; entries
					// that fail conversion or are empty are left out.
					dynamicDataBundle.putString(dataKey, dynamicData_.toString());
				}
			}
			/* Cache new checksum */
			dynamicDataBundle.putString(FuelAPI.DataField.CHECKSUM.value(), remoteChecksum);
			/* Flush new dynamic data to disk */
			PropellerSDKStorage.storeDynamicData(context, dynamicDataBundle);
		}
		/* Update cached images that may have changed */
		updateCachedImages(context);
	}

	/**
	 * Set when a push token update couldn't be sent; requestUserInfo's callback retries once and
	 * clears it.
	 */
	private static boolean sRequestUpdatePushNotificationDetails;

	/**
	 * A null token clears the registration on the server by also sending a null provider and
	 * version; otherwise "gcms" and "2" are sent. It returns false without an instance.
	 */
	private static boolean requestUpdatePushNotificationDetails(String notificationToken) {
		if(sInstance == null) return false;
		String provider = notificationToken == null ? null : "gcms";
		String version = notificationToken == null ? null : "2";
		RequestCallback callback = new RequestCallback() {};
		return FuelAPI.instance().requestUpdatePushNotificationDetails(sActivity, notificationToken, provider, version, PropellerSDKUtil.getUID(sActivity), callback);
	}

	/**
	 * Sends the changes; on success it updates only keys already stored locally and only String
	 * values, stores the result, and broadcasts whether anything was saved. Example: changes
	 * {k1:"x", k9:"y"} with only k1 stored update k1 alone. Every failure broadcasts false.
	 */
	private boolean requestUpdateUserInfo(final Map<String,Object> userDetails) {
		if(userDetails == null || userDetails.isEmpty()) return false;
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onCompleted(Request request, Map<String,Object> response) {
				super.onCompleted(request, response);
				/* Save user details */
				Bundle userDetails_ = PropellerSDKStorage.loadUserDetails(sActivity);
				boolean changed = false;
				for(String userDetailKey : userDetails.keySet()) {
					// Stored details are assumed to exist at this point; a key not already present
					// is skipped rather than added.
					if(!userDetails_.containsKey(userDetailKey)) continue;
					Object userDetail = userDetails.get(userDetailKey);
					/* All user details are stored as strings */
					if(!(userDetail instanceof String)) continue;
					changed = true;
					userDetails_.putString(userDetailKey, (String)userDetail);
				}
				if(changed) changed = PropellerSDKStorage.storeUserDetails(sActivity, userDetails_);
				broadcastUserInfoUpdated(changed);
			}
			@Override
			public void onError(Request request, Map<String,Object> response) {
				super.onError(request, response);
				broadcastUserInfoUpdated(false);
			}
			@Override
			public void onNonRecoverableError(Request request, Exception e) {
				super.onNonRecoverableError(request, e);
				broadcastUserInfoUpdated(false);
			}
			@Override
			public void onFailed(Request request, HttpResponse response) {
				super.onFailed(request, response);
				broadcastUserInfoUpdated(false);
			}
		};
		return FuelAPI.instance().requestUpdateUserInfo(sActivity, userDetails, callback);
	}

	/**
	 * Broadcasts the avatar URLs as a String array under "avatarUrls"; an empty result or any
	 * failure broadcasts with no extras.
	 */
	private boolean requestUserAvatars() {
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onCompleted(Request request, Map<String,Object> response) {
				super.onCompleted(request, response);
				List<String> avatarUrlList = (List<String>)response.get(FuelAPI.DataField.RESULT.value());
				if(avatarUrlList == null || avatarUrlList.isEmpty()) {
					broadcastUserAvatars(null);
					return;
				}
				String[] avatarUrls = avatarUrlList.toArray(new String[avatarUrlList.size()]);
				Bundle userAvatars = new Bundle();
				userAvatars.putStringArray("avatarUrls", avatarUrls);
				broadcastUserAvatars(userAvatars);
			}
			@Override
			public void onError(Request request, Map<String,Object> response) {
				super.onError(request, response);
				broadcastUserAvatars(null);
			}
			@Override
			public void onNonRecoverableError(Request request, Exception e) {
				super.onNonRecoverableError(request, e);
				broadcastUserAvatars(null);
			}
			@Override
			public void onFailed(Request request, HttpResponse response) {
				super.onFailed(request, response);
				broadcastUserAvatars(null);
			}
		};
		return FuelAPI.instance().requestUserAvatars(sActivity, callback);
	}

	/**
	 * A Map that can't be converted to a Bundle returns false before anything is stored or sent.
	 */
	public boolean submitMatchResult(Map<String,Object> matchResult) {
		Bundle matchResult_ = null;
		try {
			matchResult_ = PropellerSDKUtil.toBundle(matchResult);
		} catch(IllegalArgumentException e) {
			PropellerSDKUtil.log(LogLevel.ERROR, e, "Problem converting match result data map to a bundle");
			return false;
		}
		return submitMatchResult(matchResult_);
	}

	/* Fuel match result methods */
	private boolean submitMatchResult(Bundle matchResult) {
		/* Validate match result - tournamentId, matchId and score are required */
		if(!PropellerSDK.isValidMatchResult(matchResult)) return false;
		/* Backlog the match result for processing later if match recording fails */
		PropellerSDKStorage.storeLastMatchResultData(sActivity, matchResult);
		/* Backlog the match result for the next SDK launch */
		PropellerSDKStorage.storeLastOnlineMatchResultData(sActivity, matchResult);
		// The result was stored in two slots before sending: the last-match slot, cleared once the
		// server answers, and the last-online slot that launch reads. The return value only tells
		// whether the request was sent.
		return performSubmitMatchResult(matchResult, 0);
	}

	/**
	 * An answer from the server, success or error, clears the backlog; a transport failure or an
	 * exception retries after the configured delay. requestCount starts at 0 for a fresh
	 * submission.
	 */
	private boolean performSubmitMatchResult(final Bundle matchResult, final long requestCount) {
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onCompleted(Request request, Map<String,Object> response) {
				super.onCompleted(request, response);
				cleanupSubmitMatchResult();
			}
			@Override
			public void onError(Request request, Map<String,Object> response) {
				super.onError(request, response);
				cleanupSubmitMatchResult();
			}
			@Override
			public void onFailed(Request request, HttpResponse response) {
				super.onFailed(request, response);
				retrySubmitMatchResult();
			}
			@Override
			public void onNonRecoverableError(Request request, Exception e) {
				super.onNonRecoverableError(request, e);
				retrySubmitMatchResult();
			}
			// A limit of 0 means unlimited retries. Example: with a limit of 3, attempts 0, 1 and
			// 2 are retried and attempt 3 stops, which makes at most four requests.
			private void retrySubmitMatchResult() {
				long retryLimit = (Long)PropellerSDKDynamicData.REQUEST_RETRY_LIMIT_SUBMIT_MATCH_RESULT.value(sActivity);
				/* A value of 0 indicates that retries limits are disabled for submitMatchResult */
				if(retryLimit > 0 && requestCount >= retryLimit) return;
				long retryDelay = (Long)PropellerSDKDynamicData.REQUEST_RETRY_DELAY_SUBMIT_MATCH_RESULT.value(sActivity);
				performSubmitMatchResult(matchResult, requestCount + 1, retryDelay);
			}
			// The backlog is cleared only if it still holds this match's ID, so a newer result
			// stored meanwhile survives.
			private void cleanupSubmitMatchResult() {
				/* Remove backlog match result data */
				Bundle backlogMatchResult = PropellerSDKStorage.loadLastMatchResultData(sActivity);
				if(backlogMatchResult == null || backlogMatchResult.isEmpty()) return;
				String backlogMatchResultId = backlogMatchResult.getString(PropellerSDKParam.MATCH_ID.value());
				String submitMatchResultId = matchResult.getString(PropellerSDKParam.MATCH_ID.value());
				/* Clear the backlog match result data only if it belongs to the match currently being processed */
				if(!TextUtils.equals(backlogMatchResultId, submitMatchResultId)) return;
				PropellerSDKStorage.storeLastMatchResultData(sActivity, null);
			}
		};
		return FuelAPI.instance().requestSubmitMatchResult(sActivity, matchResult, callback);
	}

	private void performSubmitMatchResult(final Bundle matchResult, final long requestCount, long requestRetryDelay) {
		// Handler() binds to the calling thread's Looper, so the retry runs on the thread that
		// delivered the failure; the delay is in milliseconds.
		final Handler delayHandler = new Handler();
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				performSubmitMatchResult(matchResult, requestCount);
			}
		}, requestRetryDelay);
	}

	/* Fuel transaction server methods */
	@Override
	public void fuelTransactionAPICallback(boolean connected, Bundle responseData) {
		// Receives each transaction server message. Connection errors, empty payloads, an
		// unsuccessful status and unknown types go to the error handler, which rolls back or
		// disconnects. Otherwise the type index selects a VGServerResponse constant: a connection
		// leads to a QUERY, a query result is broadcast, and a processed result is broadcast
		// before disconnecting.
		PropellerSDKUtil.log(LogLevel.DEBUG, "fuelTransactionAPICallback");
		String transactionId = FuelTransactionAPI.instance().vgServerTransactionID();
		/* Handle the sending of virtual goods rollback requests for any connection errors */
		if(!connected) {
			handleFuelTransactionAPICallbackResponseError(transactionId, PropellerSDKUtil.LogLevel.ERROR, "Transaction connection error");
			return;
		}
		/* Handle invalid response messages from the transaction server */
		if(responseData == null || responseData.isEmpty()) {
			handleFuelTransactionAPICallbackResponseError(transactionId, PropellerSDKUtil.LogLevel.ERROR, "Missing expected transaction response payload");
			return;
		}
		boolean success = responseData.getBoolean("success", false);
		if(!success) {
			handleFuelTransactionAPICallbackResponseError(transactionId, PropellerSDKUtil.LogLevel.ERROR, "Transaction response failed status");
			return;
		}
		FuelTransactionAPI.VGServerResponse[] vgServerResponses = FuelTransactionAPI.VGServerResponse.values();
		// The type is an index into VGServerResponse.values(); a missing type defaults to -1 and
		// is rejected together with out-of-range values.
		int responseType = responseData.getInt("type", -1);
		if(responseType < 0 || responseType >= vgServerResponses.length) {
			handleFuelTransactionAPICallbackResponseError(transactionId, PropellerSDKUtil.LogLevel.ERROR, "Invalid transaction response type: " + responseType);
			return;
		}
		FuelTransactionAPI.VGServerResponse vgServerResponse = vgServerResponses[responseType];
		PropellerSDKUtil.log(LogLevel.DEBUG, "Processing transaction response: " + vgServerResponse.name());
		switch(vgServerResponse) {
			case VGSR_CONNECTED:
				// A successful connection is followed by the virtual goods query; a failed
				// connection or a QUERY that can't be sent goes to the error handler.
				success = responseData.getBoolean("result", false);
				if(success) {
					if(!FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_QUERY))
						handleFuelTransactionAPICallbackResponseError(transactionId, PropellerSDKUtil.LogLevel.WARN, "Problem sending the virtual goods query to the transaction server");
				} else
					handleFuelTransactionAPICallbackResponseError(transactionId, PropellerSDKUtil.LogLevel.WARN, "Connection result was unsuccessful");
				break;
			case VGSR_QUERYRESULT: {
				final Map<String,Object> result = new HashMap<String,Object>();
				result.put("transactionID", transactionId);
				// A missing or unparseable result is broadcast as an empty virtualGoods list,
				// together with the transactionID.
				String transactionResult = responseData.getString("result");
				if(transactionResult == null) PropellerSDKUtil.log(LogLevel.WARN, "Missing expected query result field");
				JSONArray resultJSONArray = JSONHelper.parseJSONArray(transactionResult);
				if(resultJSONArray == null) resultJSONArray = new JSONArray();
				List<Object> transactionResult_ = null;
				try {
					transactionResult_ = JSONHelper.toList(resultJSONArray, false);
				} catch(JSONException e) {
					PropellerSDKUtil.log(LogLevel.WARN, "Problem converting the JSON array into a native list");
				}
				if(transactionResult_ == null) transactionResult_ = new ArrayList<Object>();
				result.put("virtualGoods", transactionResult_);
				Bundle result_ = null;
				try {
					result_ = PropellerSDKUtil.toBundle(result);
				} catch(IllegalArgumentException e) {
					PropellerSDKUtil.log(LogLevel.WARN, e, "Problem converting virtual goods data map to a bundle");
				}
				broadcastVirtualGoodList(result_);
				// With goods pending, the session stays open for acknowledgeVirtualGoods; with
				// none, it is disconnected after the configured delay in milliseconds.
				if(transactionResult_.isEmpty()) {
					ScheduledThreadPoolExecutor disconnecter = new ScheduledThreadPoolExecutor(1);
					disconnecter.schedule(new Runnable() {
						@Override
						public void run() {
							/* Disconnect from the transaction server when there are no virtual goods */
							FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
						}
					}, (Long)PropellerSDKDynamicData.TRANSACTION_ACKNOWLEDGEMENT_AUTO_DISCONNECT_DELAY.value(sActivity), TimeUnit.MILLISECONDS);
					// the scheduled disconnect still runs; the thread ends after it
					disconnecter.shutdown();
				}
				break;
			}
			case VGSR_PROCESSED:
				// On success the host gets the consume-success broadcast and the session is
				// closed; otherwise the error handler rolls back.
				success = responseData.getBoolean("result", false);
				if(success) {
					Bundle result = new Bundle();
					result.putString("transactionID", transactionId);
					broadcastVirtualGoodConsumeSuccess(result);
					FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
				} else
					handleFuelTransactionAPICallbackResponseError(transactionId, PropellerSDKUtil.LogLevel.WARN, "Process result was unsuccessful");
				break;
			case VGSR_CLOSED:
				/* Ignore this message - but it must be handled for the 'default' */
				break;
			default:
				PropellerSDKUtil.log(LogLevel.WARN, "Unsupported transaction response type " + vgServerResponse.name());
				break;
		}
	}

	/**
	 * Every path ends the session: with a transaction ID the rollback broadcasts and then
	 * disconnects, and without one it disconnects directly.
	 */
	private void handleFuelTransactionAPICallbackResponseError(String transactionId, PropellerSDKUtil.LogLevel logLevel, String message) {
		PropellerSDKUtil.log(logLevel, message);
		/* Roll back the transaction if there is one, otherwise disconnect */
		if(!TextUtils.isEmpty(transactionId)) rollbackVirtualGoods(transactionId);
		else FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
	}

	/* Transaction server methods */
	private void requestVirtualGoods() {
		// Sends DISCONNECT when CONNECT can't be sent, so that a later syncVirtualGoods doesn't
		// see an active session.
		PropellerSDKUtil.log(LogLevel.DEBUG, "requestVirtualGoods");
		/* Initiate transaction handling by sending a virtual goods connection request to the transaction server */
		if(!FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_CONNECT)) FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
	}

	/**
	 * A success hands delivery of the consume confirmation to the server's PROCESSED message; if
	 * PROCESS can't be sent the goods are rolled back. A failure just disconnects.
	 */
	private void ackVirtualGoods(String transactionId, List<String> skus, boolean success) {
		PropellerSDKUtil.log(LogLevel.DEBUG, "ackVirtualGoods");
		if(success) {
			/* The responsibility is now on the transaction server to deliver consume success callback */
			if(!FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_PROCESS, skus))
				/* Virtual good(s) not processed */
				rollbackVirtualGoods(transactionId);
		} else
			/* Virtual good(s) not processed */
			FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
	}

	/**
	 * Broadcasts PropellerSDKVirtualGoodRollback with the transactionID before disconnecting.
	 */
	private void rollbackVirtualGoods(String transactionId) {
		PropellerSDKUtil.log(LogLevel.DEBUG, "rollbackVirtualGoods");
		Bundle result = new Bundle();
		result.putString("transactionID", transactionId);
		broadcastVirtualGoodRollback(result);
		/* Virtual good(s) not processed */
		FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
	}

	/* Broadcast methods */
	private void broadcastChallengeCount(int count) {
		// Every broadcast here goes through LocalBroadcastManager, so only receivers registered
		// within this app process get it.
		Intent intent = new Intent("PropellerSDKChallengeCountChanged");
		intent.putExtra("count", count);
		LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
	}

	/**
	 * A null Bundle, meaning no current tournament, is sent as the same action with no extras.
	 */
	private void broadcastTournamentInfo(Bundle data) {
		Intent intent = new Intent("PropellerSDKTournamentInfo");
		if(data != null) intent.putExtras(data);
		LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
	}

	/**
	 * Carries the transactionID and virtualGoods entries built in fuelTransactionAPICallback.
	 */
	private void broadcastVirtualGoodList(Bundle data) {
		Intent intent = new Intent("PropellerSDKVirtualGoodList");
		if(data != null) intent.putExtras(data);
		LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
	}

	private void broadcastVirtualGoodRollback(Bundle data) {
		Intent intent = new Intent("PropellerSDKVirtualGoodRollback");
		if(data != null) intent.putExtras(data);
		LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
	}

	private void broadcastVirtualGoodConsumeSuccess(Bundle data) {
		Intent intent = new Intent("PropellerSDKVirtualConsumeSuccess");
		if(data != null) intent.putExtras(data);
		LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
	}

	/**
	 * Static and given a context, so it works from notification handlers before initialize; the
	 * state is sent as its string value under "applicationState".
	 */
	private static void broadcastImplicitLaunch(Context context, PropellerSDKApplicationState applicationState) {
		Intent intent = new Intent("PropellerSDKImplicitLaunch");
		intent.putExtra("applicationState", applicationState.value());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		if(PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) PropellerSDKUtil.log(LogLevel.DEBUG, "Broadcasting implicit launch for application state: " + applicationState.value());
	}

	/**
	 * Tells the host whether requestUpdateUserInfo saved any change.
	 */
	private void broadcastUserInfoUpdated(boolean updated) {
		Intent intent = new Intent("PropellerSDKUserInfoUpdated");
		intent.putExtra("updated", updated);
		LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
	}

	private void broadcastUserAvatars(Bundle data) {
		Intent intent = new Intent("PropellerSDKUserAvatars");
		if(data != null) intent.putExtras(data);
		LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
	}

	/* Tournament notification methods */
	private boolean scheduleTournamentNotification(Context context, Class<?> receiverClass, PropellerSDKLocalNotification localNotification, Bundle tournamentInfo, Set<PropellerSDKLocalNotification> overscheduled) {
		/* Check required parameters and data */
		if(context == null
				|| localNotification == null
				|| tournamentInfo == null || tournamentInfo.isEmpty()
				|| overscheduled == null) {
			// Returns false without scheduling when the context, type, tournament data or tracking
			// set is missing; receiverClass is not checked here.
			return false;
		}
		/* Handle inactive notifications */
		if(!isLocalNotificationActive(context, localNotification)) return false;
		/* Validate tournament id */
		String tournamentId = tournamentInfo.getString("id");
		// The alarm ID comes from the notification type and the tournament ID, so rescheduling the
		// same pair reuses the alarm ID, which is what cancelTournamentNotifications relies on.
		if(tournamentId == null) return false;
		/* Retrieve local notification message */
		String message;
		// A stored message wins; a blank or missing one falls back to the fixed English text for
		// that type.
		switch(localNotification) {
			case TOURNAMENT_END_WARN:
				message = getLocalNotificationMessage(context, localNotification);
				if(message == null) message = "Tournament is ending soon. Play more to improve your chance of winning!";
				break;
			case TOURNAMENT_END_NOW:
				message = getLocalNotificationMessage(context, localNotification);
				if(message == null) message = "Tournament has ended";
				break;
			case TOURNAMENT_START_WARN:
				message = getLocalNotificationMessage(context, localNotification);
				if(message == null) message = "A new tournament will start in 1 day";
				break;
			case TOURNAMENT_START_NOW:
				message = getLocalNotificationMessage(context, localNotification);
				if(message == null) message = "A new tournament has started.";
				break;
			default:
				/* Unable to schedule the local notification - invalid notification type specified */
				return false;
		}
		/* Retrieve notification date */
		long date;
		switch(localNotification) {
			case TOURNAMENT_END_WARN:
			case TOURNAMENT_END_NOW:
				// Dates are milliseconds, as requestTournamentInfo stored them, and Bundle.getLong
				// returns 0 when the key is missing, which is rejected below.
				date = tournamentInfo.getLong("endDate");
				break;
			case TOURNAMENT_START_WARN:
			case TOURNAMENT_START_NOW:
				date = tournamentInfo.getLong("startDate");
				break;
			default:
				/* Unable to schedule the local notification - invalid notification type specified */
				return false;
		}
		/* Return early if notification date is invalid */
		if(date == 0) return false;
		/* Additional pre-end notification date calculation */
		switch(localNotification) {
			case TOURNAMENT_END_WARN:
				// END_WARN fires 3 hours, or 10,800,000 ms, before the end, and START_WARN fires
				// 24 hours, or 86,400,000 ms, before the start; the NOW types use the date as it
				// is.
				date -= (3 * 60 * 60 * 1000);
				break;
			case TOURNAMENT_START_WARN:
				date -= (24 * 60 * 60 * 1000);
				break;
			default:
				/* There is no additional processing required for other notification types */
				break;
		}
		// When PropellerSDKUtil moves the time, the type is recorded, and a second moved type for
		// the same tournament is not scheduled.
		long date_ = PropellerSDKUtil.normalizeLocalNotificationTime(date);
		boolean normalized = date_ != date;
		if(normalized) {
			/* Track notifications whose time had to be normalized */
			overscheduled.add(localNotification);
			/* Do not allow more than one overscheduled local notification per tournament */
			if(overscheduled.size() > 1) return false;
		}
		// These are the fields handleLocalNotification displays when the alarm fires.
		Bundle data = new Bundle();
		data.putString("ticker", message);
		data.putString("title", PropellerSDKUtil.getApplicationLabel(context));
		data.putString("text", message);
		data.putInt("number", 0);
		Bundle deepLink = new Bundle();
		// The deep link asks the SDK for its tournament view and names the notification type;
		// getLaunchParams or the web view receives it after the notification is opened.
		deepLink.putString(PropellerSDKParam.SDK_ACTION.value(), "tournament");
		deepLink.putString(PropellerSDKParam.TYPE.value(), localNotification.name());
		data.putBundle("deepLink", deepLink);
		return PropellerSDKUtil.scheduleAlarm(context, localNotification.notificationId(tournamentId), receiverClass, data, normalized ? date_ : date, Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Cancels one notification type for every cached tournament, rebuilding the same alarm ID and
	 * receiver class. Entries that are null or lack an ID are skipped, and an empty or missing
	 * cache returns false.
	 */
	private boolean cancelTournamentNotifications(Context context, Class<?> receiverClass, PropellerSDKLocalNotification localNotification, List<Object> tournamentInfo) {
		/* Check required parameters and data */
		if(context == null
				|| receiverClass == null
				|| localNotification == null
				|| tournamentInfo == null || tournamentInfo.isEmpty()) {
			return false;
		}
		for(Object tournamentInfo_ : tournamentInfo) {
			if(tournamentInfo_ == null) continue;
			String tournamentId = ((Bundle)tournamentInfo_).getString("id");
			if(tournamentId == null) continue;
			/* Must create the same PendingIntent for the cancel call to work */
			PropellerSDKUtil.cancelAlarm(context, localNotification.notificationId(tournamentId), receiverClass);
		}
		return true;
	}

	/**
	 * Always returns true: the dialog is only posted to the UI thread, and the user's choice
	 * arrives later through one of the two Runnables.
	 */
	private boolean requestSocialLoginPermission(final Context context, final Runnable nonnullButtonClickListener, final Runnable nullButtonClickListener) {
		String provider;
		String[] capabilities = new String[] { PropellerSDKSocialAction.LOGIN.value() };
		Set<String> providers = mSocialProviderManager.getProviders(capabilities);
		/* Use the last legitimate provider  */
		provider = "";
		for(String provider_ : providers) {
			// The last non-blank provider wins and its first letter is capitalized for the
			// message. Example: "abc" becomes "Abc".
			provider_ = provider_.trim();
			if(TextUtils.isEmpty(provider_)) continue;
			provider = provider_;
		}
		if(provider.length() > 0) provider = provider.substring(0, 1).toUpperCase() + provider.substring(1, provider.length());
		final String message = LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Connect_Social, provider);
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PropellerSDKUtil.createAlertDialogBuilder(sActivity)
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(message)
				.setPositiveButton(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						nonnullButtonClickListener.run();
					}
				})
				.setNegativeButton(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_No), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The negative button and a cancelled dialog both run the same Runnable,
						// so dismissing the prompt still launches the SDK.
						nullButtonClickListener.run();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						nullButtonClickListener.run();
					}
				})
				.show();
			}
		});
		return true;
	}

	/**
	 * PUSH registers the host's cached token. LOCAL clears the tournament sync cooldown both in
	 * memory and in storage before syncing, so the request runs and reschedules alarms. Other
	 * types log and return without telling the host listener.
	 */
	@Override
	public void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType notificationType) {
		switch(notificationType) {
			case PUSH:
				PropellerSDK.setInnerNotificationToken(sNotificationTokenCache);
				break;
			case LOCAL:
				/* Clear last tournament info request cooldown to force an update */
				String cooldownKey = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key();
				PropellerSDKCooldownManager.instance().clear(cooldownKey);
				PropellerSDKStorage.storeCooldownData(context, cooldownKey, 0L);
				/* This sync call updates (or creates) the local notifications */
				syncTournamentInfo();
				break;
			default:
				PropellerSDKUtil.log(LogLevel.WARN, "Unhandled notification type " + notificationType.name());
				return;
		}
		if(sNotificationListener != null) sNotificationListener.sdkOnNotificationEnabled(context, notificationType);
	}

	/**
	 * PUSH clears the registered token, which sends a null token update. LOCAL cancels all four
	 * tournament alarm types for every cached tournament. Other types log and return without
	 * telling the host listener.
	 */
	@Override
	public void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType notificationType) {
		switch(notificationType) {
			case PUSH:
				PropellerSDK.setInnerNotificationToken(null);
				break;
			case LOCAL:
				/* Cancel the scheduled tournament notifications */
				Class<?> receiverClass = PropellerSDKUtil.getLocalNotificationReceiverClass(context);
				List<Object> tournamentInfo = getTournaments();
				cancelTournamentNotifications(context, receiverClass, PropellerSDKLocalNotification.TOURNAMENT_END_NOW, tournamentInfo);
				cancelTournamentNotifications(context, receiverClass, PropellerSDKLocalNotification.TOURNAMENT_END_WARN, tournamentInfo);
				cancelTournamentNotifications(context, receiverClass, PropellerSDKLocalNotification.TOURNAMENT_START_NOW, tournamentInfo);
				cancelTournamentNotifications(context, receiverClass, PropellerSDKLocalNotification.TOURNAMENT_START_WARN, tournamentInfo);
				break;
			default:
				PropellerSDKUtil.log(LogLevel.WARN, "Unhandled notification type " + notificationType.name());
				return;
		}
		if(sNotificationListener != null) sNotificationListener.sdkOnNotificationDisabled(context, notificationType);
	}

	/**
	 * Replaces any earlier listener; null stops forwarding.
	 */
	public static void setNotificationListener(PropellerSDKNotificationListener listener) {
		sNotificationListener = listener;
	}

	/**
	 * A null type returns false; the instance is passed as the manager's listener so that the
	 * SDK's own enable handling runs.
	 */
	public static boolean enableNotification(PropellerSDKNotificationType notificationType) {
		if(notificationType == null) return false;
		return PropellerSDKNotificationManager.setEnabled(sActivity, true, PropellerSDK.instance(), notificationType);
	}

	/**
	 * A null type returns false; the instance is passed so that push token clearing and alarm
	 * cancelling run.
	 */
	public static boolean disableNotification(PropellerSDKNotificationType notificationType) {
		if(notificationType == null) return false;
		return PropellerSDKNotificationManager.setEnabled(sActivity, false, PropellerSDK.instance(), notificationType);
	}

	/**
	 * A null context, such as sActivity before onCreate, reports the type as disabled.
	 */
	public static boolean isNotificationEnabled(Context context, PropellerSDKNotificationType notificationType) {
		if(context == null || notificationType == null) return false;
		return PropellerSDKNotificationManager.isEnabled(context, notificationType);
	}

	/**
	 * The type's key is split on "_" and walked through nested Bundles. Example: key "a_b_c" reads
	 * Bundle a, then Bundle b, then String c. A missing level or a blank string gives null, so the
	 * caller uses its default text.
	 */
	private String getLocalNotificationMessage(Context context, PropellerSDKLocalNotification localNotification) {
		if(context == null || localNotification == null) return null;
		Bundle localNotificationData = PropellerSDKStorage.loadLocalNotificationMessages(context);
		if(localNotificationData == null || localNotificationData.isEmpty()) return null;
		String localNotificationKey = localNotification.key();
		String[] localNotificationKeys = localNotificationKey.split(LOCAL_NOTIFICATION_MESSAGE_KEY_DELIMITER);
		int localNotificationKeysLength = localNotificationKeys.length;
		for(int i = 0; i < localNotificationKeysLength; i++) {
			String key = localNotificationKeys[i];
			if(i == localNotificationKeysLength - 1) {
				String value = localNotificationData.getString(key);
				return TextUtils.isEmpty(value) ? null : value;
			}
			localNotificationData = localNotificationData.getBundle(key);
			if(localNotificationData == null) return null;
		}
		return null;
	}

	/**
	 * Walks the same nested path as getLocalNotificationMessage, but the leaf is a boolean; a
	 * missing store, level or leaf falls back to the type's default active state.
	 */
	private boolean isLocalNotificationActive(Context context, PropellerSDKLocalNotification localNotification) {
		if(context == null || localNotification == null) return false;
		Bundle localNotificationData = PropellerSDKStorage.loadLocalNotificationActiveStates(context);
		if(localNotificationData == null || localNotificationData.isEmpty()) return localNotification.defaultActiveState();
		String localNotificationKey = localNotification.key();
		String[] localNotificationKeys = localNotificationKey.split(LOCAL_NOTIFICATION_MESSAGE_KEY_DELIMITER);
		int localNotificationKeysLength = localNotificationKeys.length;
		for(int i = 0; i < localNotificationKeysLength; i++) {
			String key = localNotificationKeys[i];
			if(i == localNotificationKeysLength - 1) return localNotificationData.containsKey(key) ? localNotificationData.getBoolean(key) : localNotification.defaultActiveState();
			localNotificationData = localNotificationData.getBundle(key);
			if(localNotificationData == null) return localNotification.defaultActiveState();
		}
		return localNotification.defaultActiveState();
	}

	/* Notification deep link methods */
	private boolean processDeepLinkForLaunch(Bundle launchParams) {
		// A pending deep link is merged into the launch parameters and cleared. A RESULT launch
		// discards it instead, so it isn't applied to a later launch either.
		if(sDeepLinkData == null) return false;
		String action = launchParams.getString(PropellerSDKParam.SDK_ACTION.value());
		if(TextUtils.isEmpty(action)) return false;
		if(action.equals(PropellerSDKAction.RESULT.value())) {
			/* Discard the deep link data when launching with a match result */
			sDeepLinkData = null;
			return false;
		}
		Bundle deepLink = sDeepLinkData;
		sDeepLinkData = null;
		launchParams.putAll(deepLink);
		if(PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEEP_LINK)) {
			Map<String,Object> data = PropellerSDKUtil.toMap(deepLink);
			String data_ = PropellerSDKUtil.toString(data);
			PropellerSDKUtil.log(LogLevel.DEBUG, data_);
		}
		return true;
	}

	/**
	 * Clears the pending deep link before delivery, so it is lost if JSON conversion or the
	 * JavaScript call fails. It requires sPropellerSDKActivity, which callers check through
	 * isLaunched.
	 */
	private boolean processDeepLinkForWebView() {
		if(sDeepLinkData == null) return false;
		Bundle deepLink = sDeepLinkData;
		sDeepLinkData = null;
		if(PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEEP_LINK)) {
			Map<String,Object> data = PropellerSDKUtil.toMap(deepLink);
			String data_ = PropellerSDKUtil.toString(data);
			PropellerSDKUtil.log(LogLevel.DEBUG, data_);
		}
		/* Repackage data payload from native Bundle to Javascript object */
		JSONObject deepLinkObject = null;
		try {
			deepLinkObject = JSONHelper.toJSONObject(deepLink);
		} catch(JSONException e) {
			PropellerSDKUtil.log(LogLevel.WARN, e, "Problem coercing bundle into a JSON object");
		}
		String deepLink_ = deepLinkObject == null ? null : deepLinkObject.toString();
		if(deepLink_ == null) return false;
		// The deep link is passed as JSON text to the page's "deepLink" JavaScript function.
		if(!sPropellerSDKActivity.callJSFunction("deepLink", deepLink_)) return false;
		return true;
	}

	/**
	 * Stores a nested "deepLink" Bundle as the pending deep link, replacing any earlier one; a
	 * missing value or one of another type returns false and leaves the pending one unchanged.
	 */
	private static boolean handleDeepLinkData(Context context, Bundle data) {
		if(data == null || data.isEmpty()) return false;
		/* Retrieve deep link data if present */
		Object deepLink = data.get(NOTIFICATION_KEY_DEEP_LINK);
		if(deepLink == null || !(deepLink instanceof Bundle)) return false;
		sDeepLinkData = (Bundle)deepLink;
		if(PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEEP_LINK)) {
			Map<String,Object> data_ = PropellerSDKUtil.toMap(sDeepLinkData);
			String data__ = PropellerSDKUtil.toString(data_);
			PropellerSDKUtil.log(LogLevel.DEBUG, data__);
		}
		return true;
	}

	/* PropellerSDKActivity methods */
	private Map<String,Object> getPropellerEnvironment() {
		// Collects the environment URLs, selected dynamic data values and device details into one
		// Map; the dynamic values are read for sActivity when called.
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("onlineSdkUrl", sEnvironment.onlineSdkUrl());
		data.put("fuelApiUrl", sEnvironment.fuelApiUrl());
		data.put("tournamentApiUrl", sEnvironment.tournamentApiUrl());
		data.put("challengeApiUrl", sEnvironment.challengeApiUrl());
		data.put("cdnApiUrl", sEnvironment.cdnApiUrl());
		data.put("transactionApiUrl", sEnvironment.transactionApiUrl());
		data.put("igniteCorePath", PropellerSDKDynamicData.IGNITE_CORE_PATH.value(sActivity));
		data.put("dynamicsCorePath", PropellerSDKDynamicData.DYNAMICS_CORE_PATH.value(sActivity));
		data.put("analyticsApiUrl", PropellerSDKDynamicData.ANALYTICS_API_URL.value(sActivity));
		data.put("analyticsSamplingFactor", PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(sActivity));
		data.put("fuelV2ApiUrl", sEnvironment.dynamicsApiUrl());
		data.put("analyticsId", sEnvironment.analyticsId());
		data.put("osType", "Android");
		data.put("osVersion", mOSVersion);
		data.put("platform", mPlatform);
		data.put("competeHostVersion", "4.3");
		data.put("buildNumber", "BUILD_NUMBER");
		data.put("localizationData", PropellerSDKDynamicData.LOCALIZATION_DATA.value(sActivity));
		return data;
	}

	public static void initializeDynamics(String versionName, String buildNumber) {
	}

	private boolean requestUserValues(boolean force) {
		return false;
	}

	private boolean syncFuelData() {
		return false;
	}

	public boolean syncUserValues() {
		return false;
	}
}
