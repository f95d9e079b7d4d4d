/*
 * Bridges Unity permission requests to Android runtime permissions and reports results back
 * through UnitySendMessage to the SLAndroidPermissionsManager object. Unity passes integer codes 1
 * to 9, which are mapped to Manifest permission strings, and results go back as code:grant, pairs
 * with 0 for granted and -1 for denied. RequestPermissions answers at once on Android before 6.0
 * or when a single permission is already held; otherwise it adds a view-less FragmentClassExtern.
 * That fragment asks in onStart, reports the outcome along with optional retry or app-settings
 * callbacks for denials, then removes itself.
 */
package net.selnevel.rainbow.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public final class SLPermissionsManager {

	// Preferences
	public static boolean s_isDebug = true;

	private static final String LOG_TAG = "SL_PERMISSIONS_MANAGER";
	/**
	 * These match PackageManager.PERMISSION_DENIED (-1) and PERMISSION_GRANTED (0), so Android
	 * grant results are forwarded unchanged; -1 is also the unparseable result of
	 * ParsePermissionStringToEnumInt.
	 */
	private static final int PERMISSION_DENIED = -1;
	private static final int PERMISSION_GRANTED = 0;
	private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "SLAndroidPermissionsManager";
	private static final String UNITY_CALLBACK_METHOD_NAME = "PermissionRequestCallbackFromNative";
	private static final String UNITY_DIALOG_APP_SETTINGS_METHOD_NAME = "DialogAppSettingsRequestCallbackFromNative";
	private static final String UNITY_DIALOG_RETRY_METHOD_NAME = "DialogRetryRequestCallbackFromNative";
	/**
	 * Matched in onRequestPermissionsResult; results with any other request code are ignored
	 * there.
	 */
	private static final int REQUEST_CODE = 100;

	/**
	 * Opens this app's system details page, where the user can grant permissions that can no
	 * longer be requested in the app.
	 */
	public static void OpenPermissionSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", RainbowActivity.s_appContext.getPackageName(), null);
		intent.setData(uri);
		RainbowActivity.s_activity.startActivity(intent);
	}

	// Runtime request methods
	public static void RequestPermission(Activity activity, int requestedPermission, boolean requestDialog) {
		// An unknown code becomes null here.
		String permission = ParsePermissionEnumIntToString(requestedPermission);
		RequestPermission(activity, permission, requestDialog);
	}

	public static void RequestPermissions(Activity activity, int[] requestedPermissions, boolean requestDialog) {
		String[] permissions = ParsePermissionEnumIntToString(requestedPermissions);
		RequestPermissions(activity, permissions, requestDialog);
	}

	public static void RequestPermission(Activity activity, String requestedPermission, boolean requestDialog) {
		String[] permissions = new String[] { requestedPermission };
		RequestPermissions(activity, permissions, requestDialog);
	}

	/**
	 * Each path either reports to Unity now or adds the fragment, which reports later; only null
	 * input returns after a log alone, and Unity then gets no callback.
	 */
	public static void RequestPermissions(Activity activity, String[] requestedPermissions, boolean requestDialog) {
		if (requestedPermissions == null || activity == null) {
			DebugLog("Failed to request permissions.");
			return;
		}

		// Runtime permissions are introduced in Android 6 (API level is 23)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			DebugLog("Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT
					+ ")");
			if (s_isDebug) {
				for (int i = 0; i < requestedPermissions.length; i++) {
					DebugLog(String.format("Permission for {0}"
							+ requestedPermissions[i] + " has been already "
							+ "granted."));
				}
			}
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME,
					UNITY_CALLBACK_METHOD_NAME, CreatePermissionsResultString(
							requestedPermissions, PERMISSION_GRANTED));
			return;
		}

		if (s_isDebug) {
			for (int i = 0; i < requestedPermissions.length; i++) {
				DebugLog("Requesting permission for "
						+ requestedPermissions[i]);
			}
		}

		// With several permissions nothing is pre-checked, so held ones are requested again and
		// come back in the fragment's result; a single permission is checked first and answered
		// directly if held.
		if (requestedPermissions.length > 1) {
			MakeRequest(activity, requestedPermissions, requestDialog);
		} else {

			if (ContextCompat.checkSelfPermission(activity, requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
				MakeRequest(activity, requestedPermissions, requestDialog);
			} else {
				DebugLog("Permission has been already granted");
				// For example, CAMERA already held sends 1:0, to Unity.
				UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME,
						UNITY_CALLBACK_METHOD_NAME,
						CreatePermissionsResultString(requestedPermissions[0],
								PERMISSION_GRANTED));
			}
		}
	}

	/**
	 * Any exception while adding the fragment is reported to Unity as every requested permission
	 * denied.
	 */
	private static void MakeRequest(Activity activity, String[] requestedPermissions, boolean requestDialog) {

		try {
			FragmentManager fragmentManager = activity.getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			FragmentClassExtern fragmentClass = new FragmentClassExtern();
			// config must run before the commit because onStart reads these fields; container id 0
			// adds the fragment without a view.
			fragmentClass.config(requestedPermissions, requestDialog, fragmentManager);
			fragmentTransaction.add(0, fragmentClass);
			// commit is asynchronous; the request itself starts when the fragment reaches onStart.
			fragmentTransaction.commit();

		} catch (Exception e) {
			DebugLog("Unable to request permission: " + e.getMessage());
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME,
					UNITY_CALLBACK_METHOD_NAME,
					CreatePermissionsResultString(requestedPermissions,
							PERMISSION_DENIED));
		}
	}

	/**
	 * False both for unknown codes and for permissions not held.
	 */
	public static boolean IsPermissionGranted(Activity activity, int permission) {
		String perm = ParsePermissionEnumIntToString(permission);
		if (perm != null
				&& ContextCompat
						.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	// Mapping between the game's permission enum values and Android permission strings
	private static String ParsePermissionEnumIntToString(int permissionCode) {
		String[] arr = ParsePermissionEnumIntToString(new int[] {permissionCode} );
		if (arr != null && arr.length > 0) {
			return arr[0];
		}
		return null;
	}

	/**
	 * Codes 1 to 9 map to Manifest permissions; any other code is logged and leaves null in its
	 * slot, so positions stay aligned with the input.
	 */
	private static String[] ParsePermissionEnumIntToString(int[] permissionCodes) {

		if (permissionCodes == null || permissionCodes.length == 0) {
			return null;
		}
		String[] permissions = new String[permissionCodes.length];

		for (int i = 0; i < permissionCodes.length; i++) {
			switch (permissionCodes[i]) {
			case 1:
				permissions[i] = Manifest.permission.CAMERA;
				break;
			case 2:
				permissions[i] = Manifest.permission.GET_ACCOUNTS;
				break;
			case 3:
				permissions[i] = Manifest.permission.ACCESS_FINE_LOCATION;
				break;
			case 4:
				permissions[i] = Manifest.permission.ACCESS_COARSE_LOCATION;
				break;
			case 5:
				permissions[i] = Manifest.permission.RECORD_AUDIO;
				break;
			case 6:
				permissions[i] = Manifest.permission.READ_PHONE_STATE;
				break;
			case 7:
				permissions[i] = Manifest.permission.BODY_SENSORS;
				break;
			case 8:
				permissions[i] = Manifest.permission.READ_EXTERNAL_STORAGE;
				break;
			case 9:
				permissions[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				break;
            default:
                DebugLog("Unknown permission enum: " + permissionCodes[i]);
			}
		}
		return permissions;
	}

	/**
	 * Null or empty strings return PERMISSION_DENIED (-1), while an unrecognised non-empty string
	 * returns 0, the default value of the new int array.
	 */
	private static int ParsePermissionStringToEnumInt(String permission) {

		if (permission == null || permission.equals("")) {
			DebugLog("Permission string is null");
			return PERMISSION_DENIED;
		}

		int[] ints = ParsePermissionStringToEnumInt(new String[] {permission} );
		if (ints != null && ints.length > 0) {
			return ints[0];
		}

		DebugLog("Failed to parse string to enum int");
		return PERMISSION_DENIED;
	}

	/**
	 * Inverse of the table above; unknown strings are logged and keep 0 in their slot.
	 */
	private static int[] ParsePermissionStringToEnumInt(String[] permissions) {

		if (permissions == null || permissions.length == 0) {
			return null;
		}
		int[] permissionEnums = new int[permissions.length];

		for (int i = 0; i < permissions.length; i++) {
			switch (permissions[i]) {
			case Manifest.permission.ACCESS_COARSE_LOCATION:
				permissionEnums[i] = 4;
				break;
			case Manifest.permission.ACCESS_FINE_LOCATION:
				permissionEnums[i] = 3;
				break;
			case Manifest.permission.BODY_SENSORS:
				permissionEnums[i] = 7;
				break;
			case Manifest.permission.CAMERA:
				permissionEnums[i] = 1;
				break;
			case Manifest.permission.GET_ACCOUNTS:
				permissionEnums[i] = 2;
				break;
			case Manifest.permission.READ_EXTERNAL_STORAGE:
				permissionEnums[i] = 8;
				break;
			case Manifest.permission.READ_PHONE_STATE:
				permissionEnums[i] = 6;
				break;
			case Manifest.permission.RECORD_AUDIO:
				permissionEnums[i] = 5;
				break;
			case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				permissionEnums[i] = 9;
				break;
				default:
					DebugLog("Unknown permission string: " + permissions[i]);
			}
		}
		return permissionEnums;
	}

	/**
	 * Single result, e.g. CAMERA granted gives 1:0,; only a null or empty permission gives the
	 * error text.
	 */
	private static String CreatePermissionsResultString(String permission,
			int grantResult) {
		int permissionEnum = ParsePermissionStringToEnumInt(permission);

		if (permissionEnum == PERMISSION_DENIED) {
			return "Error creating a result";
		}

		return permissionEnum + ":" + grantResult
				+ ",";
	}

	/**
	 * Applies one grant value to every permission, e.g. CAMERA and RECORD_AUDIO denied give
	 * 1:-1,5:-1,.
	 */
	private static String CreatePermissionsResultString(String[] permissions,
			int grantResult) {

		if (permissions == null || permissions.length == 0) {
			return "Error creating a result";
		}

		int[] grantResults = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			grantResults[i] = grantResult;
		}
		return CreatePermissionsResultString(permissions, grantResults);
	}

	/**
	 * grantResults must be at least as long as permissions; e.g. CAMERA and RECORD_AUDIO with 0
	 * and -1 give 1:0,5:-1, with a trailing comma.
	 */
	private static String CreatePermissionsResultString(String[] permissions,
			int[] grantResults) {

		if (permissions == null || grantResults == null) {
			return "Error creating a result";
		}

		int[] permissionsEnums = ParsePermissionStringToEnumInt(permissions);
		if (permissionsEnums == null || permissionsEnums.length == 0) {
			return "Error creating a result";
		}

		StringBuilder sb = new StringBuilder();

		// Format: "<permissionEnum>:<grantResult>," per permission
		for (int i = 0; i < permissions.length; i++) {
			sb.append(permissionsEnums[i] + ":" + grantResults[i]
					+ ",");
		}

		return sb.toString();
	}

	// Toggles debug logging
	public static void SetDebugging(boolean isDebugOn) {
		s_isDebug = isDebugOn;
	}

	public static void DebugLog(String msg) {
		if (s_isDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	/**
	 * Headless fragment holding one pending request, from MakeRequest's commit until its result
	 * arrives.
	 */
	public static class FragmentClassExtern extends Fragment {

		private String[] currentPermissionsToRequest;
		private boolean  currentRequestDialog;
		/**
		 * Kept so the fragment can remove itself after reporting.
		 */
		private FragmentManager currentFragmentManager;

		public void config(String[] currentPermissionsToRequest, boolean currentRequestDialog, FragmentManager currentFragmentManager) {
			this.currentPermissionsToRequest = currentPermissionsToRequest;
			this.currentRequestDialog = currentRequestDialog;
			this.currentFragmentManager = currentFragmentManager;
		}

		@Override
		public void onStart() {
			super.onStart();

			DebugLog("Fragment started requesting permissions");
			// Requested in onStart so the request runs once the fragment is attached to the
			// activity.
			requestPermissions(this.currentPermissionsToRequest, REQUEST_CODE);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode,
				String[] permissions, int[] grantResults) {

			DebugLog("Received a result with requestCode: " + requestCode);

			switch (requestCode) {
				case REQUEST_CODE: {
					if (s_isDebug) {
						for (int i = 0; i < permissions.length; i++) {
							String log = grantResults[i] == PERMISSION_GRANTED ? "Granted" : "Denied";
							DebugLog("Permission " + permissions[i] + ": " + log);
						}
					}
					// For each denial, shouldShowRequestPermissionRationale returning false (the
					// user chose not to be asked again) leads to the app-settings callback, and
					// true leads to the retry callback; each callback sends the permission's code.
					if(this.currentRequestDialog) {
						DebugLog("Check request dialog");
						for (int i = 0; i < permissions.length; i++) {
							String permission = permissions[i];
							if (grantResults[i] == PERMISSION_DENIED) {
								if (!shouldShowRequestPermissionRationale(permission)) {
									UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_DIALOG_APP_SETTINGS_METHOD_NAME,
											Integer.toString(ParsePermissionStringToEnumInt(permission)));
								} else {
									UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_DIALOG_RETRY_METHOD_NAME,
											Integer.toString(ParsePermissionStringToEnumInt(permission)));
								}
							}
						}
					}
					// The combined result is sent after any dialog callbacks, whether or not
					// dialogs were requested.
					UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME,
							CreatePermissionsResultString(permissions, grantResults));

					// Removing itself keeps repeated requests from stacking fragments; each new
					// request adds a fresh one.
					FragmentTransaction fragmentTransaction = this.currentFragmentManager.beginTransaction();
					fragmentTransaction.remove(this);
					fragmentTransaction.commit();
					break;
				}
			}
		}
	}
}
