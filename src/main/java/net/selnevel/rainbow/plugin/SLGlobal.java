/*
 * Static helpers that Unity game code calls for device and app facts: locale codes, connectivity,
 * storage paths, the advertising ID, clipboard, orientation, URL launching and push-notification
 * setup. Most methods read RainbowActivity's static s_activity or s_appContext, so those must be
 * set before any call. The advertising ID and its tracking flag are static fields filled by
 * SetAdvertisingID or RestoreAdvertisingID. Those fields are kept in the SharedPreferences file
 * named after the package, which SetPushSoundTestValue also writes. Logging goes to logcat, and
 * optionally to a Unity object, only in Development builds.
 */
package net.selnevel.rainbow.plugin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Locale;

import net.selnevel.rainbow.plugin.push.PnoteUtil;
import net.selnevel.rainbow.plugin.social.GooglePlayInterface;

public final class SLGlobal {

	/**
	 * Keys in the package-named SharedPreferences file; SetAdvertisingID writes them and
	 * RestoreAdvertisingID reads them back.
	 */
	private static final String vAdvertisingIDKey = "advertising_id_key";
	private static final String vAdvertisingLATKey = "advertising_lat_key";

	/**
	 * Only ordinals leave this enum, through GetCurrentLocale, so Unity sees Other 0, US 1, Brazil
	 * 2, Japan 3, Korea 4 and China 5; reordering or inserting entries changes those numbers.
	 */
	private enum GameLocaleID 
	{
		LocaleID_Other,
		LocaleID_US,
		LocaleID_Brazil,
		LocaleID_Japan,
		LocaleID_Korea,
		LocaleID_China
	}

	/**
	 * Boolean key written by SetPushSoundTestValue into the same package-named preferences file.
	 */
	public static final String 	UseCustomPushSound = "use_custom_push_sound";

	/**
	 * Fallback for IsRotationLocked when the auto-rotate setting is absent; 1 means auto-rotate is
	 * on, so a missing setting counts as unlocked.
	 */
	private static int DEFAULT_ACCELEROMETER_ROTATION = 1;

	public static boolean isDEBUG() {
		return BuildInfo.GetBuildType() == BuildInfo.Build.Development;
	}

	/**
	 * Last result of IsConnected; it is only refreshed when that method runs.
	 */
	private static boolean 	s_hasConnection = false;
	/**
	 * Limit-ad-tracking flag, true until SetAdvertisingID or a restored value says otherwise.
	 */
	public  static boolean 	ADVERTISING_LAT = true;
	/**
	 * Stays null until SetAdvertisingID or RestoreAdvertisingID runs, which is what DeviceIdReady
	 * reports.
	 */
	private static String 	ADVERTISING_ID 	= null;

	/**
	 * Locale.equals compares language, country and variant together, so en_US gives 1 but en_GB
	 * gives 0, and ja_JP or plain ja gives 3; the Brazil value is never returned here.
	 */
	public static int GetCurrentLocale() {
		Locale currentLocale = Locale.getDefault();
		GameLocaleID identifiedId = GameLocaleID.LocaleID_Other;

		if (currentLocale.equals(Locale.US)){
			identifiedId = GameLocaleID.LocaleID_US;
		}
		else if (currentLocale.equals(Locale.JAPAN) || currentLocale.equals(Locale.JAPANESE)) {
			identifiedId = GameLocaleID.LocaleID_Japan;
		}
		else if (currentLocale.equals(Locale.KOREA) || currentLocale.equals(Locale.KOREAN)) {
			identifiedId = GameLocaleID.LocaleID_Korea;
		}
		else if (currentLocale.equals(Locale.CHINA)
				|| currentLocale.equals(Locale.CHINESE)
				|| currentLocale.equals(Locale.TAIWAN)
				|| currentLocale.equals(Locale.TRADITIONAL_CHINESE))
		{
			identifiedId = GameLocaleID.LocaleID_China;
		}

		return identifiedId.ordinal();
	}

	public static String GetISOLocale_ThreeDigit() {
		Locale currentLocale = Locale.getDefault();
		String rtnString = "";
		try {
			// Throws MissingResourceException when the country has no three-letter code, which is
			// caught below; a locale with no country yields an empty string, and en_US yields USA.
			rtnString = currentLocale.getISO3Country();
		}
		catch(Exception e) {
			return "";
		}
		return rtnString;
	}

	public static boolean IsConnected() {

		ConnectivityManager p_ConnectivityMngr = (ConnectivityManager) RainbowActivity.s_appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo p_NetworkInfo = p_ConnectivityMngr.getActiveNetworkInfo();
		// A network that is only available, not yet connected or connecting, still counts as
		// connected.
		if (p_NetworkInfo != null && (p_NetworkInfo.isConnectedOrConnecting() || p_NetworkInfo.isAvailable())) {
			if (s_hasConnection == false) {
				s_hasConnection = true;
			}
		} else {
			if (s_hasConnection == true) {
				s_hasConnection = false;
			}
		}
		return s_hasConnection;
	}

	public static void DebugLog(DebugLogType logType, String debugInfo) {
		DebugLog(logType, debugInfo, false);
	}
	/**
	 * Both logcat and the optional Unity forward are skipped outside Development builds; the Unity
	 * copy is prefixed with the log type's string form and a colon.
	 */
	public static void DebugLog(DebugLogType logType, String debugInfo, boolean bLogToUnityDebugMenu) {
		if(isDEBUG()){
			Log.d(logType.toString(), debugInfo);
			if (bLogToUnityDebugMenu) {
				SLGlobal.LogToUnityDebugMenu(logType.toString() + ": " + debugInfo);
			}
		}
	}
	
	public static void LogToUnityDebugMenu(String debugInfo) {
		if(isDEBUG()){
			// Delivers the text to the NativeLogToDebugMenu method of the Unity object
			// NativeLogReceiver.
			UnityPlayer.UnitySendMessage("NativeLogReceiver", "NativeLogToDebugMenu", debugInfo);
		}
	}

	public static void OpenURL(String url) {
		try 
		{
			// Called before the viewer activity starts; any failure, such as no app able to handle
			// the URI, is only logged.
			ApplicationLifecycle.RegisterActivityLaunch();
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			RainbowActivity.s_activity.startActivity(i);
		}
		catch (Exception e)
		{
			DebugLog(DebugLogType.Log_General, "Failed to OpenURL - " + e.getMessage());
		}
	}

	static public void OpenURLInGameWebView(String url) {
		try {
			// Exceptions from the in-game web view are logged and not passed back to the caller.
			RainbowActivity.s_RainbowActivity.ShowInGameWebView(url);
		} catch (Exception e) {
			DebugLog(DebugLogType.Log_General, "Failed to OpenURL - " + e.getMessage());
		}
	}

	public static boolean DeviceIdReady() {
		return ADVERTISING_ID != null;
	}
	
	public static String GetDeviceID() {
		// Logs and returns null if no ID has been set or restored yet.
		DebugLog(DebugLogType.Log_General, "DeviceID = " + ADVERTISING_ID);
		return ADVERTISING_ID;
	}

	public static String GetDeviceIMEI() {
		TelephonyManager manager = (TelephonyManager) RainbowActivity.s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Null when the device has no telephony service, or the app may not read the device ID
		// (no phone state permission, or a newer OS that keeps it from apps).
		String imei = null;
		try {
			imei = (manager != null) ? manager.getDeviceId() : null;
		} catch (SecurityException e) {
			DebugLog(DebugLogType.Log_General, "IMEI not readable - " + e.getMessage());
		}

		if (isDEBUG()) {
			if (imei != null) {
				SLGlobal.DebugLog(DebugLogType.Log_General, "IMEI = " + imei);
			} else {
				SLGlobal.DebugLog(DebugLogType.Log_General, "IMEI = null");
			}
		}

		return imei;
	}

	// Method to determine where to save wallpaper  as a path
	public static String FindWallpaperSaveDir() {
		String baseSaveDir;
		// Prefers shared external storage when it is mounted, otherwise the app's internal files
		// directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			baseSaveDir = Environment.getExternalStorageDirectory().getPath();
		} else {
			baseSaveDir = RainbowActivity.s_appContext.getFilesDir().getPath();
		}
		// The trailing separator lets callers append a file name directly.
		baseSaveDir += File.separator + "Oddbods" + File.separator;

		File dir = new File(baseSaveDir);
		// mkdirs returns false when the folder already exists, so its result is ignored and
		// exists() decides success.
		dir.mkdirs();
		if(!dir.exists())
		{
			SLGlobal.DebugLog(DebugLogType.Log_General, "Unable to find a location for wallpaper!");
			return null;
		}
		SLGlobal.DebugLog(DebugLogType.Log_General, "Returning wallpaper save location at " + baseSaveDir);
		return baseSaveDir;
	}

	public static String GetInternalStoragePath() {
		return RainbowActivity.s_appContext.getFilesDir().getPath();
	}

	public static String GetExternalStoragePath() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return RainbowActivity.s_appContext.getExternalFilesDir(null).getPath();
		}

		// Null tells the caller that external storage is not mounted.
		return null;
	}

	public static void UpdateWallpaperMedia(String path) {
		DebugLog(DebugLogType.Log_General, "Adding wallpaper to media");

		String[] filePathPlusName = new String[1];
		if (path != null) {
			filePathPlusName[0] = path;
			// Asks the media scanner to index the file with no MIME hint and no callback; the scan
			// is asynchronous, so the file may not show up in galleries at once.
			MediaScannerConnection.scanFile(RainbowActivity.s_activity, filePathPlusName, null, null);
		}
	}

	
	public static void SetAdvertisingID(String id, boolean doNotTrack) {
		DebugLog(DebugLogType.Log_General, "Fetched Advertising ID, saving to preferences = " + id);

		ADVERTISING_ID = id;
		ADVERTISING_LAT = doNotTrack;

		SharedPreferences.Editor p_SharedPrefEditor = RainbowActivity.s_activity.getSharedPreferences(RainbowActivity.s_appContext.getPackageName(), Context.MODE_PRIVATE).edit();
		p_SharedPrefEditor.putString(vAdvertisingIDKey, ADVERTISING_ID);
		p_SharedPrefEditor.putBoolean(vAdvertisingLATKey, ADVERTISING_LAT);
		// commit writes synchronously, so both values are on disk when this returns.
		p_SharedPrefEditor.commit();
	}

	public static void RestoreAdvertisingID() {
		SharedPreferences p_SharedPref = RainbowActivity.s_activity.getSharedPreferences(RainbowActivity.s_appContext.getPackageName(), Context.MODE_PRIVATE);
		// ANDROID_ID is the fallback when no advertising ID has been saved.
		String default_id = Settings.Secure.getString(RainbowActivity.s_appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (p_SharedPref.contains(vAdvertisingIDKey)) {
			ADVERTISING_ID = p_SharedPref.getString(vAdvertisingIDKey, default_id);
			ADVERTISING_LAT = p_SharedPref.getBoolean(vAdvertisingLATKey, true);
			DebugLog(DebugLogType.Log_General, "Restored advertising ID from prefs, ID = " + ADVERTISING_ID);
		}
		else {
			// With nothing saved, the ID falls back to ANDROID_ID and tracking is treated as
			// limited.
			DebugLog(DebugLogType.Log_General, "Failed to restore advertising ID, using defaults.");
			ADVERTISING_ID = default_id;
			ADVERTISING_LAT = true;
		}
	}

	public static void SetPushSoundTestValue(boolean bFlag) {
		SharedPreferences.Editor p_SharedPrefEditor = RainbowActivity.s_activity.getSharedPreferences(RainbowActivity.s_appContext.getPackageName(), Context.MODE_PRIVATE).edit();
		p_SharedPrefEditor.putBoolean(UseCustomPushSound, bFlag);
		p_SharedPrefEditor.commit();
	}

	public static void ForceMinimize() 
	{
		SLGlobal.DebugLog(DebugLogType.Log_General, "ForceMinimize");
		// Starts the home screen as a new task, which sends this app to the background without
		// finishing it.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RainbowActivity.s_activity.startActivity(i);
	}
	
	public static String GetStoredURL() 
	{
		// Reads and clears launchAction, so a second call returns an empty string; only %20 is
		// decoded, e.g. a%20b%2Fc becomes a b%2Fc.
		String outURL = RainbowActivity.launchAction.replace("%20", " ");
		RainbowActivity.launchAction = "";
		return outURL;
	}

	public static boolean IsTablet() {
		DisplayMetrics metrics = new DisplayMetrics();
		RainbowActivity.s_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 728 dp converted to pixels, so at density 2.0 the width must reach 1456 px; the width is
		// measured in the current orientation, so one device can answer differently in portrait
		// and landscape.
		float minimumTabletSize = 728.0f * metrics.density;
		return (metrics.widthPixels  >= minimumTabletSize);
	}

	public static void CopyToClipboard(String clipboardString){
		// The clipboard write is posted to the UI thread, so it happens after this method returns.
		RainbowActivity.s_activity.runOnUiThread(
			new MyClipboardRunnable(clipboardString));
	}

	private static class MyClipboardRunnable implements Runnable {
		private String clipboardString;
		public MyClipboardRunnable(String clipboardString) {
			this.clipboardString = clipboardString;
		}
		@Override
		public void run() {
			ClipboardManager clipboard = (ClipboardManager) RainbowActivity.s_activity.getSystemService(Context.CLIPBOARD_SERVICE);
			// subSequence over the full length passes the whole string as the clip text.
			ClipData clip = ClipData.newPlainText("Sonic Dash clipboard data", clipboardString.subSequence(0, clipboardString.length()));
			clipboard.setPrimaryClip(clip);
		}
	}
	
	public static void LogFromUnityToLogCat(String debugInfo) {
		// Logs under Log_Unity and, like every DebugLog call, only in Development builds.
		SLGlobal.DebugLog(DebugLogType.Log_Unity, debugInfo);
	}

	// Wrapper for requesting notification permissions
	public static void SLRequestNotificationPermissions() 
	{	
		// Registers the activity's intent with PnoteUtil before initialising it with the GUID.
		PnoteUtil.registerIntent(RainbowActivity.s_activity, RainbowActivity.s_intent);
		SetPushNotif();
	}
	
	// Set the push notification GUID
	public static void SetPushNotif() 
	{	
		PnoteUtil.init(calculatePNoteGUID());
	}
	
	public static boolean IsDevicePortrait() {
		return RainbowActivity.s_activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	public static boolean IsRotationLocked() {
		// Reads the system auto-rotate setting; any value other than 1 means rotation is locked.
		int cur_accelerometer_rotation = Settings.System.getInt(RainbowActivity.s_appContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, DEFAULT_ACCELEROMETER_ROTATION);

		return cur_accelerometer_rotation != 1;
	}
	
	private static String calculatePNoteGUID()
	{
		// An empty GUID is passed when GPIsSignedIn is false.
		return GooglePlayInterface.GPIsSignedIn() ? GooglePlayInterface.getPnoteGUID() : "";
	}

}
