/*
 * Static helpers for an Android SDK layer: logging that names the calling method, bitmap and unit
 * conversion, notifications, alarms, device and account identity, permission checks, Bundle/Map
 * conversion, display sizing and hiding the system UI. Many public methods check
 * Build.VERSION.SDK_INT and hand off to a private helper that calls the API available on that
 * platform level. Static fields cache the notification small icon id, the large icon bitmap and
 * the receiver and activity classes found in the manifest, and these caches are reused for the
 * rest of the process. The log overloads all end in one four-argument method and add one to the
 * call depth at each hop, so getLogString can find the original caller's stack frame. Both
 * notification paths post under one tag and id, so a new notification replaces the last one and
 * clearNotifications removes it.
 */
package com.solvefen.lib.propeller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Parcelable;
import com.solvefen.lib.fuelsdk.fuelimpl.PrimitiveParcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.RequestLogger;
import com.solvefen.lib.turbomanage.httpclient.android.AndroidHttpClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The private constructor throws, so the class holds only static members. The lint suppression
 * covers newer-API calls that sit behind runtime SDK checks.
 */
@SuppressLint("NewApi")
public final class PropellerSDKUtil {
	/**
	 * Tag used by log whenever the caller passes a null or empty tag.
	 */
	public static final String PSDK_LOG_TAG = "PropellerSDK";

	/**
	 * One MemoryInfo instance that dumpMemoryInfo fills in place on each call, so concurrent dumps
	 * write into the same object.
	 */
	private static final Debug.MemoryInfo MEMORY_INFO = new Debug.MemoryInfo();
	/**
	 * Frames skipped before callDepth is applied. They cover the stack-walk frames and
	 * getLogString itself, so a callDepth of 0 names getLogString's direct caller.
	 */
	private static final int PSDK_LOG_STACK_TRACE_DEPTH_OFFSET = 3;
	/**
	 * Lowercase hex digits for bytesToHex, indexed by a 4-bit nibble in the range 0 to 15.
	 */
	private static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
	/**
	 * Cached small icon resource id. getNotificationSmallIconResId only trusts values above 0, so
	 * a cached 0 is looked up again on the next call.
	 */
	private static int sNotificationSmallIconResId = 0;
	/**
	 * App icon decoded lazily by getNotificationLargeIconBitmap and then kept for later calls.
	 */
	private static Bitmap sNotificationLargeIconBitmap = null;
	/**
	 * Activity class resolved once from the manifest by getNotificationActivityClass.
	 */
	private static Class<?> sNotificationActivityClass = null;
	/**
	 * Receiver class resolved once from the manifest by getLocalNotificationReceiverClass.
	 */
	private static Class<?> sLocalNotificationReceiverClass = null;
	
	/**
	 * Ordered from most to least severe. In log, each value maps to exactly one android.util.Log
	 * priority.
	 */
	public enum LogLevel {
		ERROR,
		WARN,
		INFO,
		DEBUG,
		VERBOSE
	}

	public enum HttpRequestMethod {
		DELETE,
		GET,
		POST,
		PUT
	}

	/**
	 * Throws even when reached through reflection, so no instance can exist.
	 */
	private PropellerSDKUtil() {
		throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
	}

	/**
	 * Logs the throwable's type and message under the default tag. The depth of 1 accounts for
	 * this overload's own frame, so the reported location is the caller's.
	 */
	public static boolean log(final LogLevel logLevel, final Throwable throwable) {
		return PropellerSDKUtil.log(logLevel, null, throwable, null, 1);
	}

	public static boolean log(final LogLevel logLevel, final Throwable throwable, final String msg) {
		return PropellerSDKUtil.log(logLevel, null, throwable, msg, 1);
	}

	/**
	 * Adds one for this overload's frame before delegating, so callers pass the depth as counted
	 * from themselves.
	 */
	public static boolean log(final LogLevel logLevel, final Throwable throwable, final String msg, final int callDepth) {
		return PropellerSDKUtil.log(logLevel, null, throwable, msg, callDepth + 1);
	}

	/**
	 * Builds the text "SimpleName\nthrowable message\nmsg" and drops any empty part. For example,
	 * an IOException with message "timeout" and msg "retry" becomes "IOException\ntimeout\nretry".
	 * Returns false and logs nothing when throwable is null.
	 */
	public static boolean log(final LogLevel logLevel, final String tag, final Throwable throwable, final String msg, final int callDepth) {
		if (null == throwable) {
			return false;
		}

		String logMsg = "" + throwable.getClass().getSimpleName();		
		final String throwableMsg = throwable.getMessage();
		if (!TextUtils.isEmpty(throwableMsg)) {
			logMsg += "\n";
			logMsg += throwableMsg;
		}
		if (!TextUtils.isEmpty(msg)) {
			logMsg += "\n";
			logMsg += msg;
		}	
		// One more for this frame, so the string overload still reaches the original caller's
		// frame.
		return PropellerSDKUtil.log(logLevel, tag, logMsg, callDepth + 1);
	};

	/**
	 * Logs only the caller's location, with no message text.
	 */
	public static boolean log(final LogLevel logLevel) {
		return PropellerSDKUtil.log(logLevel, null, 1);
	}

	public static boolean log(final LogLevel logLevel, final String msg) {
		return PropellerSDKUtil.log(logLevel, msg, 1);
	}

	public static boolean log(final LogLevel logLevel, final String msg, final int callDepth) {
		// The cast selects the String-tag overload. A bare null would match both the String and
		// the Throwable four-argument overloads and not compile.
		return PropellerSDKUtil.log(logLevel, (String)null, msg, callDepth + 1);
	}

	/**
	 * Central sink that every log overload reaches. It resolves the tag, prefixes the caller's
	 * location and writes only when Log.isLoggable allows the level for that tag. Returns false
	 * only for a null level or an empty stack, and returns true even when isLoggable suppresses
	 * the write.
	 */
	public static boolean log(final LogLevel logLevel, final String tag, final String msg, final int callDepth) {
		if (null == logLevel) {
			return false;
		}

		final String logTag = (TextUtils.isEmpty(tag) ? PSDK_LOG_TAG : tag);
		// The extra depth skips this method's frame. Trace for log(level, "x") from app code: the
		// depth becomes 1, then 2, then 3 here, and getLogString adds the offset of 3, giving
		// index 6, which is the app's frame.
		final String logString = PropellerSDKUtil.getLogString(msg, callDepth + 1);
		if (null == logString) {
			return false;
		}

		// Log.isLoggable uses INFO as the default threshold for a tag, so DEBUG and VERBOSE output
		// appears only after the tag's level is lowered through a system property.
		switch (logLevel) {
		case ERROR:
			if (Log.isLoggable(logTag, Log.ERROR)) {
				Log.e(logTag, logString);
			}
			break;
		case WARN:
			if (Log.isLoggable(logTag, Log.WARN)) {
				Log.w(logTag, logString);
			}
			break;
		case INFO:
			if (Log.isLoggable(logTag, Log.INFO)) {
				Log.i(logTag, logString);
			}
			break;
		case DEBUG:
			if (Log.isLoggable(logTag, Log.DEBUG)) {
				Log.d(logTag, logString);
			}
			break;
		case VERBOSE:
			if (Log.isLoggable(logTag, Log.VERBOSE)) {
				Log.v(logTag, logString);
			}
			break;
		}

		return true;
	}

	/**
	 * A depth of 1 skips this overload, so the location reported is the caller's.
	 */
	public static String getLogString(final String msg) {
		return PropellerSDKUtil.getLogString(msg, 1);
	}

	/**
	 * Finds the frame callDepth levels above its caller and formats it as "Class.method:(line)".
	 * When msg is non-empty, it follows on a new line, for example "Foo.bar:(12)\nhello".
	 */
	public static String getLogString(final String msg, final int callDepth) {
		int adjCallDepth = 0;
		// A negative depth is treated as 0.
		if (callDepth >= 0) {
			adjCallDepth = callDepth;
		}
		adjCallDepth += PSDK_LOG_STACK_TRACE_DEPTH_OFFSET;

		int adjLength = 0;

		final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		String className = null;
		String methodName = null;
		int lineNumber = 0;
		final int length = stackTraceElements.length;
		if (length == 0) {
			// With no stack there is nothing to attribute, and log then returns false without
			// writing anything.
			return null;
		}
		// Clamps the index to the last frame, so a depth larger than the stack names the outermost
		// frame.
		if (adjCallDepth >= length) {
			adjCallDepth = length - 1;
		}
		StackTraceElement stackTraceElement = stackTraceElements[adjCallDepth];
		methodName = stackTraceElement.getMethodName();
		// Walks one frame further out while the method name contains '$', so frames from generated
		// accessor and lambda methods are passed over in favour of a named method.
		while (methodName.contains("$") && (adjCallDepth < length)) {
			adjCallDepth++;
			stackTraceElement = stackTraceElements[adjCallDepth];
			methodName = stackTraceElement.getMethodName();
		}
		className = stackTraceElement.getClassName();
		// Keeps only the text after the last '.', so "com.a.B" becomes "B". A nested class keeps
		// its "Outer$Inner" form, because only the package part is cut.
		int index = className.lastIndexOf('.');
		if (-1 != index) {
			adjLength = 1;
			className = className.substring(index + adjLength);
		}
		lineNumber = stackTraceElement.getLineNumber();

		String logString = "";
		logString += className;
		logString += ".";
		logString += methodName;
		logString += ":(";
		logString += lineNumber;
		logString += ")";

		if (!TextUtils.isEmpty(msg)) {
			logString += "\n";
			logString += msg;
		}

		return logString;
	}
	
	/**
	 * Decodes Base64 in DEFAULT mode to bytes, then to a Bitmap. Returns null for null or empty
	 * input. BitmapFactory also returns null when the bytes are not a decodable image.
	 */
	public static Bitmap getBitmapFromBase64String(final String data) {
		if (TextUtils.isEmpty(data)) {
			return null;
		}
		
		final byte[] bytes = Base64.decode(data, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
	
	/**
	 * Returns a new black-and-white ARGB_8888 copy and leaves the source bitmap untouched. Returns
	 * null for a null or recycled source.
	 */
	public static Bitmap get1BppBitmap(final Bitmap bitmap) {
		if ((null == bitmap) || bitmap.isRecycled()) {
			return null;
		}
		
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		
		// conversion to 1-bit greyscale
		final Bitmap bWBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// Saturation 0 renders the drawn copy in grey, so red, green and blue are equal for every
		// pixel.
		final ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		final ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);

		final Paint paint = new Paint();
		paint.setColorFilter(colorMatrixColorFilter);

		final Canvas canvas = new Canvas(bWBitmap);
		canvas.drawBitmap(bitmap, 0, 0, paint);

		// Threshold at 128: a grey level of 127 becomes black and 128 becomes white. Pixels are
		// read and written one at a time, so the cost grows with width times height.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = bWBitmap.getPixel(x, y);
				// The low byte of an ARGB int is the blue channel. After desaturation it equals
				// red and green, so it serves as the grey level.
				int r = pixel & 0xFF;
				bWBitmap.setPixel(x, y, (r < 128) ? Color.BLACK : Color.WHITE);
			}
		}

		return bWBitmap;
	}

	/**
	 * The Context, Resources and DisplayMetrics overloads chain into each other. Each returns -1
	 * on a null argument, so -1 marks failure rather than a size.
	 */
	public static float dipsToPx(final Context context, final float dips) {
		if (null == context) {
			return -1.0f;
		}

		return PropellerSDKUtil.dipsToPx(context.getResources(), dips);
	}

	public static float dipsToPx(final Resources resources, final float dips) {
		if (null == resources) {
			return -1.0f;
		}

		return PropellerSDKUtil.dipsToPx(resources.getDisplayMetrics(), dips);
	}

	public static float dipsToPx(final DisplayMetrics displayMetrics, final float dips) {
		// Negative input is also rejected with -1. Example: 16 dips at density 2.0 gives 32 px.
		if ((null == displayMetrics) || (dips < 0.0f)) {
			return -1.0f;
		}

		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, displayMetrics);
	}

	public static float pxToSp(final Context context, final float px) {
		if (null == context) {
			return -1.0f;
		}

		return PropellerSDKUtil.pxToSp(context.getResources(), px);
	}

	public static float pxToSp(final Resources resources, final float px) {
		if (null == resources) {
			return -1.0f;
		}

		return PropellerSDKUtil.pxToSp(resources.getDisplayMetrics(), px);
	}

	/**
	 * Divides by scaledDensity, which combines screen density and the user's font scale. Example:
	 * 30 px at density 1.5 with font scale 1.0 gives 20 sp. Negative px returns -1.
	 */
	public static float pxToSp(final DisplayMetrics displayMetrics, final float px) {
		if ((null == displayMetrics) || (px < 0.0f)) {
			return -1.0f;
		}

		return (px / displayMetrics.scaledDensity);
	}

	/**
	 * Needs a non-null context. Returns true only when there is an active network that reports
	 * itself connected, and logs a warning otherwise.
	 */
	public static boolean hasNetworkConnection(final Context context) {
		boolean connected = false;

		final ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if ((null != networkInfo) && networkInfo.isConnected()) {
			connected = true;
		}

		if (!connected) {
			PropellerSDKUtil.log(LogLevel.WARN, "No active network connection found");
		}
		return connected;
	}

	public static String getBaseUrl(final Uri uri) {		
		if (null == uri) {
			return null;
		}

		String baseUrl = "";		
		final String scheme = uri.getScheme();
		final String authority = uri.getEncodedAuthority();
		if (null != scheme) {
			baseUrl += scheme;
			baseUrl += "://";
		}
		if (null != authority) {
			baseUrl += authority;
		}

		return baseUrl;
	}

	public static String getUrlPath(final Uri uri) {
		if (null == uri) {
			return null;
		}

		final List<String> pathSegments = uri.getPathSegments();

		String urlPath = "";
		for (final String urlSegment : pathSegments) {
			urlPath += ("/" + urlSegment);
		}

		return urlPath;
	}

	/**
	 * The client uses 45-second connect and read timeouts and up to 3 retries. Unless the DEFAULT
	 * debug mode is enabled, a RequestLogger that reports logging as disabled and ignores every
	 * call replaces the client's request logging.
	 */
	public static AsyncHttpClient getHttpClient(final Context context, String baseUrl) {
		final AndroidHttpClient httpClient = new AndroidHttpClient(context, baseUrl);
		httpClient.setConnectionTimeout(45 * 1000);
		httpClient.setReadTimeout(45 * 1000);
		httpClient.setMaxRetries(3);
		if (!PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
			httpClient.setRequestLogger(new RequestLogger() {
				@Override
				public boolean isLoggingEnabled() {
					return false;
				}

				@Override
				public void log(String message) {}

				@Override
				public void logRequest(HttpURLConnection connection, Object content) throws IOException {}

				@Override
				public void logResponse(HttpResponse res) {}
			});
		}
		return httpClient;
	}

	/**
	 * Picks the builder by platform level: NotificationCompat below Honeycomb, the framework
	 * Notification.Builder from Honeycomb on. Both paths return true once notify has been called.
	 */
	public static boolean postNotification(final Context context, final Intent intent, final int smallIconResId,
			final String tickerText, final Bitmap largeIcon, final String title, final String text, final int number) {		
		boolean success = false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			success = PropellerSDKUtil.postNotification1(context, intent, smallIconResId, tickerText, largeIcon,
					title, text, number);
		} else {
			success = PropellerSDKUtil.postNotification11(context, intent, smallIconResId, tickerText, largeIcon,
					title, text, number); 
		} 

		return success;
	}

	/**
	 * Compat builder path. Every field, including priority, is set directly because the compat
	 * builder accepts them on all levels.
	 */
	private static boolean postNotification1(final Context context, final Intent intent, final int smallIconResId,
			final String tickerText, final Bitmap largeIcon, final String title, final String text, final int number) {
		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setTicker(tickerText);
		notificationBuilder.setSmallIcon(smallIconResId);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(text);
		notificationBuilder.setLargeIcon(largeIcon);
		notificationBuilder.setNumber(number);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
		notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		if (null != intent) {
			// On KitKat only, any existing PendingIntent matching this intent is cancelled before
			// a new one is created, so the content intent is a fresh PendingIntent rather than an
			// updated one.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel();
			}
			notificationBuilder.setContentIntent(
					PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)); 
		}

		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 

		// The fixed tag and id 0 mean each post replaces the previous SDK notification instead of
		// stacking a new one.
		notificationManager.notify(PropellerSDK.class.getName(), 0, notificationBuilder.build());

		return true;
	}

	/**
	 * Framework builder path for Honeycomb and later. Fields that only some levels support are set
	 * through the level-gated helpers below.
	 */
	@SuppressWarnings("deprecation")
	private static boolean postNotification11(final Context context, final Intent intent, final int smallIconResId,
			final String tickerText, final Bitmap largeIcon, final String title, final String text, final int number) {
		final Notification.Builder notificationBuilder = new Notification.Builder(context);
		notificationBuilder.setTicker(tickerText);
		notificationBuilder.setSmallIcon(smallIconResId);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(text);
		notificationBuilder.setLargeIcon(largeIcon);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
		// The badge number is applied only below Android N, through a helper that carries the
		// deprecation suppression.
		PropellerSDKUtil.setNotificationNumber(notificationBuilder, number);
		if (null != intent) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel();
			}
			notificationBuilder.setContentIntent(
					PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)); 
		}

		// Levels stack: 16 and later get a default priority, and 21 and later also get public
		// lock-screen visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			initNotification16(notificationBuilder, context, intent, smallIconResId, tickerText, largeIcon, text,
					title, number);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			initNotification21(notificationBuilder, context, intent, smallIconResId, tickerText, largeIcon, text,
					title, number);
		}

		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 

		// Same tag and id as the compat path, so clearNotifications removes a notification posted
		// by either path.
		notificationManager.notify(PropellerSDK.class.getName(), 0, PropellerSDKUtil.buildNotification(notificationBuilder));

		return true;
	}

	/**
	 * Leaves the number unset from Android N on.
	 */
	private static void setNotificationNumber(final Notification.Builder notificationBuilder, final int number) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			PropellerSDKUtil.setNotificationNumber11(notificationBuilder, number);
		}
	}

	@SuppressWarnings("deprecation")
	private static void setNotificationNumber11(final Notification.Builder notificationBuilder, final int number) {
		notificationBuilder.setNumber(number);
	}

	@SuppressLint("NewApi")
	private static void initNotification16(final Notification.Builder notificationBuilder, Context context,
			final Intent intent, final int smallIconResId, final String tickerText, final Bitmap largeIcon,
			final String text, final String title, final int number) {
		notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
	}

	@SuppressLint("NewApi")
	private static void initNotification21(final Notification.Builder notificationBuilder, Context context,
			final Intent intent, final int smallIconResId, final String tickerText, final Bitmap largeIcon,
			final String text, final String title, final int number) {
		notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
	}

    /**
     * Uses getNotification below Jelly Bean, where build() does not exist, and build() from Jelly
     * Bean on.
     */
    private static Notification buildNotification(final Notification.Builder notificationBuilder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return PropellerSDKUtil.buildNotification11(notificationBuilder);
        }

        return PropellerSDKUtil.buildNotification16(notificationBuilder);
    }

    @SuppressWarnings("deprecation")
	private static Notification buildNotification11(final Notification.Builder notificationBuilder) {
        return notificationBuilder.getNotification();
    }

    @SuppressLint("NewApi")
	private static Notification buildNotification16(final Notification.Builder notificationBuilder) {
        return notificationBuilder.build();
    }

	/**
	 * Cancels by the same tag and id that postNotification uses.
	 */
	public static void clearNotifications(final Context context) {
		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		notificationManager.cancel(PropellerSDK.class.getName(), 0);
	}

	/**
	 * Negative ids are stored as 0. The id is persisted first, and the in-memory cache changes
	 * only when storage succeeds, so a failed store leaves the old cached value in place.
	 */
	public static boolean setNotificationSmallIconResId(final Context context, int notificationIconResId) {
		if (notificationIconResId < 0) {
			notificationIconResId = 0;
		}
		if (!PropellerSDKStorage.storeNotificationIcon(context, notificationIconResId)) {
			return false;
		}

		sNotificationSmallIconResId = notificationIconResId;

		return true;
	}
	
	public static int getNotificationSmallIconResId(final Context context) {
		// A positive cached id is returned without touching storage.
		if (sNotificationSmallIconResId > 0) {
			return sNotificationSmallIconResId;
		}
		
		// Tries the stored notification icon first and falls back to the stored application icon
		// when that is 0 or below. The result is cached even when it is 0, but a 0 is looked up
		// again on the next call.
		int resId = PropellerSDKStorage.loadNotificationIcon(context);
		if (resId <= 0) {
			resId = PropellerSDKStorage.loadApplicationIconData(context);
		}
		
		sNotificationSmallIconResId = resId;
		
		return sNotificationSmallIconResId;
	}

	/**
	 * The icon is decoded once and kept. If no positive icon id is found, the field stays null and
	 * the lookup is retried on the next call.
	 */
	public static Bitmap getNotificationLargeIconBitmap(final Context context) {
		if (null == sNotificationLargeIconBitmap) {
			final int resId = PropellerSDKStorage.loadApplicationIconData(context);
			sNotificationLargeIconBitmap = ((resId > 0) ? BitmapFactory.decodeResource(context.getResources(), resId) : null);
		}
		
		// The manifest meta-data flag is read on every call. When it is true the method returns
		// null, though the decoded bitmap stays cached. A missing key reads as false.
		Boolean disableNotificationAppIcon = false;
		try {
			final Bundle metaData = context.getPackageManager().getApplicationInfo(
				context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (null != metaData) {
				disableNotificationAppIcon = metaData.getBoolean(
					"com.solvefen.notification.application.icon.disable");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (disableNotificationAppIcon) {
			return null;
		}
		
		return sNotificationLargeIconBitmap;
	}

	/**
	 * Looks for a running process whose name equals the package name, so processes with a suffix
	 * such as ":remote" do not count. Only the first match is checked. With foregroundOnly set,
	 * that process must also have IMPORTANCE_FOREGROUND.
	 */
	public static boolean isApplicationRunning(final Context context, final boolean foregroundOnly) {
		final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if (null == activityManager) {			
			return false;
		}

		final List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
		if (runningAppProcessInfoList.isEmpty()) {
			return false;
		}

		final String applicationName = context.getPackageName();		
		boolean running = false;
		for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessInfoList) {
			if (!applicationName.equals(runningAppProcessInfo.processName)) {
				continue;
			}

			running = true;
			if (foregroundOnly) {
				running = (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);				
			}
			break;
		}

		return running;
	}

	/**
	 * Returns the manifest icon resource id, or 0 when the ApplicationInfo cannot be read.
	 */
	public static int getApplicationIconResId(final Context context) {
		final String applicationName = context.getPackageName();
		final ApplicationInfo applicationInfo = PropellerSDKUtil.getApplicationInfo(context, applicationName);
		if (null == applicationInfo) {
			PropellerSDKUtil.log(LogLevel.ERROR, "Unable to retrieve the application icon for " + applicationName);
			return 0;
		}
		
		return applicationInfo.icon;
	}

	/**
	 * Returns the label the PackageManager resolves for this app, or null when the context is null
	 * or the info cannot be read.
	 */
	public static String getApplicationLabel(final Context context) {
		if (null == context) {
			return null;
		}

		final String applicationName = context.getPackageName();
		final ApplicationInfo applicationInfo = PropellerSDKUtil.getApplicationInfo(context, applicationName);
		if (null == applicationInfo) {
			PropellerSDKUtil.log(LogLevel.ERROR, "Unable to retrieve the application label for " + applicationName);
			return null;
		}
		
		return context.getPackageManager().getApplicationLabel(applicationInfo).toString();
	}

	/**
	 * -1 marks a null context or unreadable package info.
	 */
	public static int getApplicationVersionCode(final Context context) {
		if (null == context) {
			return -1;
		}

		final String applicationName = context.getPackageName();
		final PackageInfo packageInfo = PropellerSDKUtil.getPackageInfo(context, applicationName);
		if (null == packageInfo) {
			PropellerSDKUtil.log(LogLevel.ERROR, "Unable to retrieve the application version code for " + applicationName);
			return -1;
		}

		return packageInfo.versionCode;
	}

	public static String getApplicationVersionName(final Context context) {
		if (null == context) {
			return null;
		}

		final String applicationName = context.getPackageName();
		final PackageInfo packageInfo = PropellerSDKUtil.getPackageInfo(context, applicationName);
		if (null == packageInfo) {
			PropellerSDKUtil.log(LogLevel.ERROR, "Unable to retrieve the application version code for " + applicationName);
			return null;
		}

		return packageInfo.versionName;
	}

	/**
	 * Returns null for a null context, an empty name or an unknown package. The last case is also
	 * logged at WARN.
	 */
	public static ApplicationInfo getApplicationInfo(final Context context, final String packageName) {
		if ((null == context) || TextUtils.isEmpty(packageName)) {
			return null;
		}

		final PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;

		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			PropellerSDKUtil.log(LogLevel.WARN, e, "Unable to find package name " + packageName);
		}

		return applicationInfo;
	}

	public static PackageInfo getPackageInfo(final Context context, final String packageName) {
		return getPackageInfo(context, packageName, 0);
	}
	
	/**
	 * The flags choose which extra fields are filled in, such as GET_PERMISSIONS for
	 * requestedPermissions or GET_RECEIVERS for receivers.
	 */
	public static PackageInfo getPackageInfo(final Context context, final String packageName, final int flags) {
		if ((null == context) || TextUtils.isEmpty(packageName)) {
			return null;
		}

		final PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;

		try {
			packageInfo = packageManager.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			PropellerSDKUtil.log(LogLevel.WARN, e, "Unable to find package name " + packageName);
		}

		return packageInfo;
	}

	/**
	 * Builds "g2_" + ANDROID_ID + the 32-character MD5 hex of (account name + MAC address).
	 * StringBuilder appends a null value as the text "null", so a missing account or MAC still
	 * yields a hash. The hash is omitted only when MD5 is unavailable.
	 */
	public static String getUID(final Context context) {
		// Initial value
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("g2_");
        
        // Android id
        stringBuilder.append(PropellerSDKUtil.getAndroidId(context));
        
        // MD5 hash of a Google user account or the first user account and the device's MAC address
		final StringBuilder temp = new StringBuilder();
		// Prefers a Google account with an email-shaped name, then any account with an
		// email-shaped name.
		String accountName = PropellerSDKUtil.getGoogleAccountName(context);
		if (TextUtils.isEmpty(accountName)) {
			final Pair<String, String> accountData = PropellerSDKUtil.getDeviceAccount(context);
			if (null != accountData) {
				accountName = accountData.first;
			}
		}
		temp.append(accountName);
		temp.append(PropellerSDKUtil.getMACAddress(context));
		final String hashed = PropellerSDKUtil.md5(temp.toString());
		if (null != hashed) {
			stringBuilder.append(hashed);
		}
                
        return stringBuilder.toString();
	}

	/**
	 * Returns null when the device has no Wi-Fi service. Otherwise it returns what WifiInfo
	 * reports for the current connection.
	 */
	public static String getMACAddress(final Context context) {
		final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// A device without Wi-Fi has no MAC address
		if (wifiManager == null) return null;
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}

	public static String getAndroidId(final Context context) {
		// Reads through the application context's ContentResolver.
		return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
	}
		
	/**
	 * Checks that the exact permission string appears among the permissions the manifest requests.
	 * It logs a warning for each reason it returns false: bad arguments, no permissions at all, or
	 * this permission missing.
	 */
	private static boolean hasDefinedPermission(final Context context, final String permission) {
		if ((null == context) || TextUtils.isEmpty(permission)) {
			PropellerSDKUtil.log(LogLevel.WARN, "Unable to evaluate permission definition");
			return false;
		}
		
		// Collect the list of requested permissions
        final PackageInfo packageInfo = PropellerSDKUtil.getPackageInfo(context, context.getPackageName(),
                PackageManager.GET_PERMISSIONS);
		if (null == packageInfo) {
			return false;
		}
		
		// First make sure it has been defined in the manifest
		if (null == packageInfo.requestedPermissions) {
			PropellerSDKUtil.log(LogLevel.WARN, "No permissions have been defined");
			return false;
		}
		boolean hasDefinedPermission = false;
		for (final String p : packageInfo.requestedPermissions) {
			if (p.equals(permission)) {
				hasDefinedPermission = true;
				break;
			}
		}
		if (!hasDefinedPermission) {
			PropellerSDKUtil.log(LogLevel.WARN, "Permission " + permission + " has not been defined");
		}

		return hasDefinedPermission;
	}
	
	private static boolean hasGrantedPermission(final Context context, final String permission) {
		// Below Android M permissions are granted at install time, so a permission declared in the
		// manifest counts as granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		
		return PropellerSDKUtil.hasGrantedPermission23(context, permission);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private static boolean hasGrantedPermission23(final Context context, final String permission) {
		return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission));
	}
	
	/**
	 * True only when the manifest requests the permission and, on M and later, it is also granted
	 * at runtime.
	 */
	public static boolean hasPermission(final Context context, final String permission) {
		if (!PropellerSDKUtil.hasDefinedPermission(context, permission)) {
			return false;
		}
		
		return PropellerSDKUtil.hasGrantedPermission(context, permission);
	}
	
	/**
	 * Returns an empty array rather than null when GET_ACCOUNTS is not available, so callers
	 * simply loop zero times. A null or empty type lists accounts of every type.
	 */
	private static Account[] getDeviceAccounts(final Context context, final String type) {
		if (!PropellerSDKUtil.hasPermission(context, android.Manifest.permission.GET_ACCOUNTS)) {
			return new Account[0];
		}
		
		final AccountManager accountManager = AccountManager.get(context);
		if (TextUtils.isEmpty(type)) {
			return accountManager.getAccounts();
		} else {
			return accountManager.getAccountsByType(type);
		}
	}
	
	/**
	 * Returns the first "com.google" account whose name matches the email pattern, or null after
	 * logging a warning.
	 */
	public static String getGoogleAccountName(final Context context) {
		final Account[] accounts = PropellerSDKUtil.getDeviceAccounts(context, "com.google");
		
		for (final Account account : accounts) {
			final String name = account.name;
			if (TextUtils.isEmpty(name)) {
				continue;
			}
			
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				return name;
			}
		}
		
		PropellerSDKUtil.log(LogLevel.WARN, "No Google user account data granted or found on the device");
		return null;
	}
	
	/**
	 * Like getGoogleAccountName but across all account types. The account also needs a non-empty
	 * type, and the method returns the name and type together.
	 */
	public static Pair<String, String> getDeviceAccount(final Context context) {
		final Account[] accounts = PropellerSDKUtil.getDeviceAccounts(context, null);
		
		for (final Account account : accounts) {
			final String name = account.name;
			final String type = account.type;
			
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type)) {
				continue;
			}
			
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				return new Pair<String, String>(name, type);
			}
		}
		
		PropellerSDKUtil.log(LogLevel.WARN, "No user account data granted or found on the device");
		return null;
	}

	/**
	 * Produces JSON of the form {"provider":"android","email":NAME}. NAME is the Google or other
	 * email-shaped account name, or "" when none is found. Returns null only if building the JSON
	 * fails.
	 */
	public static String getDefaultCredentials(final Context context) {
		String accountName = PropellerSDKUtil.getGoogleAccountName(context);
		if (TextUtils.isEmpty(accountName)) {
			final Pair<String, String> deviceAccount = PropellerSDKUtil.getDeviceAccount(context);
			if (null == deviceAccount) {
				PropellerSDKUtil.log(LogLevel.WARN, "Using generic default credentials");
			} else {
				accountName = deviceAccount.first;
			}
		}
		
		if (null == accountName) {
			accountName = "";
		}
		
		String credentials = null;
		
		final JSONObject data = new JSONObject();
		try {
			data.put("provider", "android");
			data.put("email", accountName);
			
			credentials = data.toString();
		} catch (JSONException e) {
			PropellerSDKUtil.log(LogLevel.WARN, e, "Problem constructing the default credentials");
		}
		
		return credentials;
	}
	
	/**
	 * A null array gives a null set, null elements are skipped and duplicates collapse. For
	 * example, ("a", null, "a") gives {"a"}.
	 */
	public static <T> Set<T> arrayToSet(final T... array) {
		Set<T> set = null;
		
		if (null != array) {
			set = new HashSet<T>();
			
			for (final T value : array) {
				if (null != value) {
					set.add(value);
				}
			}
		}
		
		return set;
	}
	
	/**
	 * Uses setBackground from Jelly Bean on and the deprecated setBackgroundDrawable before that.
	 */
	public static void setBackgroundDrawable(final View view, final Drawable drawable) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			PropellerSDKUtil.setBackgroundDrawable1(view, drawable);
		} else {
			PropellerSDKUtil.setBackgroundDrawable16(view, drawable);
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void setBackgroundDrawable1(final View view, final Drawable drawable) {
		view.setBackgroundDrawable(drawable);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void setBackgroundDrawable16(final View view, final Drawable drawable) {
		view.setBackground(drawable);
	}
	
	/**
	 * Case-insensitive match on "false". Null and any other text give false, so isFalse and isTrue
	 * can both be false for the same value.
	 */
	public static boolean isFalse(final String value) {
		if ((null != value) && value.equalsIgnoreCase("false")) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isTrue(final String value) {
		if ((null != value) && value.equalsIgnoreCase("true")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Logs heap size, allocated and free figures for the native and Java heaps, plus Pss and
	 * dirty-page rows from Debug.MemoryInfo, as a fixed-width table at DEBUG level. The optional
	 * gc runs first so the free figures reflect collected memory.
	 */
	@SuppressLint("DefaultLocale")
	public static void dumpMemoryInfo(final boolean runGarbageCollector) {	
		if (runGarbageCollector) {
			System.gc();
		}
		
		final Runtime runtime = Runtime.getRuntime();
    	// Divisor that turns bytes into decimal kilobytes (1000, not 1024). For example, 2,048,000
    	// bytes becomes 2048.
    	final long maxBytes = 1000;  // Bytes in 1 kB
    	final long freeBytes = runtime.freeMemory() / maxBytes;
    	final long totalBytes = runtime.totalMemory() / maxBytes;
    	// Computed from the already-divided figures, so each term is rounded down on its own
    	// before subtracting.
    	final long usedBytes = totalBytes - freeBytes;

    	final long nativeFreeBytes = Debug.getNativeHeapFreeSize() / maxBytes;
    	final long nativeTotalBytes = Debug.getNativeHeapSize() / maxBytes;
    	// The native allocated figure comes straight from the allocated-size call, not from total
    	// minus free.
    	final long nativeUsedBytes = Debug.getNativeHeapAllocatedSize() / maxBytes;

    	final String delimiter = "\n";
    	final String table = String.format("%15s%10s%10s%10s%10s%s", "", "native", "dalvik", "other", "total", delimiter); 
    	final String size = String.format("%14s:%10d%10d%10s%10d%s", "size", nativeTotalBytes, totalBytes, "N/A", nativeTotalBytes + totalBytes, delimiter);
    	final String allocated = String.format("%14s:%10d%10d%10s%10d%s", "allocated", nativeUsedBytes, usedBytes, "N/A", nativeUsedBytes + usedBytes, delimiter);
    	final String free = String.format("%14s:%10d%10d%10s%10d%s", "free", nativeFreeBytes, freeBytes, "N/A", nativeFreeBytes + freeBytes, delimiter);
    	
		// Fills the shared MEMORY_INFO. Its Pss and dirty fields are already in kB and are printed
		// as they are.
		Debug.getMemoryInfo(MEMORY_INFO);

		final String pss = String.format("%14s:%10d%10d%10d%10d%s", "(Pss)", MEMORY_INFO.nativePss, MEMORY_INFO.dalvikPss, MEMORY_INFO.otherPss, MEMORY_INFO.getTotalPss(), delimiter);
        final String sharedDirty = String.format("%14s:%10d%10d%10d%10d%s", "(shared dirty)", MEMORY_INFO.nativeSharedDirty, MEMORY_INFO.dalvikSharedDirty, MEMORY_INFO.otherSharedDirty, MEMORY_INFO.getTotalSharedDirty(), delimiter);
        final String privateDirty = String.format("%14s:%10d%10d%10d%10d%s", "(priv dirty)", MEMORY_INFO.nativePrivateDirty, MEMORY_INFO.dalvikPrivateDirty, MEMORY_INFO.otherPrivateDirty, MEMORY_INFO.getTotalPrivateDirty(), delimiter);

        final String dump = "** MEM INFO **\n" + table + size + allocated + free + pss + sharedDirty + privateDirty;
		PropellerSDKUtil.log(LogLevel.DEBUG, dump);
	}
	
	/**
	 * Builds a broadcast PendingIntent aimed at the receiver class, with a data URI that encodes
	 * the package and the operation. A later lookup matches this alarm by its receiver and URI,
	 * not by its extras, which is why cancelAlarm can rebuild it without the original extras.
	 */
	private static PendingIntent createAlarm(final Context context, final String operation,
			final Class<?> receiver, final Bundle extras, final int uniqueKey) {
		if ((null == context) || (null == operation) || (null == receiver)) {
			return null;
		}
		
		final Uri uri = Uri.parse("grantoohost://" + context.getPackageName() + "/" + operation);
		
		Bundle bundle = extras;
		// When extras are given, the caller's Bundle itself receives the extra key below.
		if (null == extras) {
			bundle = new Bundle();
		}

		bundle.putString("grantooId", "faddface");
		
		final Intent intent = new Intent(context, receiver);
		intent.setData(uri);
		intent.putExtras(bundle);

		// FLAG_CANCEL_CURRENT drops any existing matching PendingIntent and creates a new one, so
		// the newest extras are the ones delivered.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		return pendingIntent;
	}
	
	/**
	 * Returns false for a null argument, a trigger time already in the past or a missing
	 * AlarmManager, and true once the alarm is set with RTC_WAKEUP.
	 */
	public static boolean scheduleAlarm(final Context context, final String operation, final Class<?> receiver,
			final Bundle extras, final long triggerAtMillis, final int uniqueKey) {
		final PendingIntent pendingIntent = PropellerSDKUtil.createAlarm(context, operation, receiver, extras, uniqueKey);
		if (null == pendingIntent) {
			return false;
		}
    	
		if (triggerAtMillis < System.currentTimeMillis()) {
			// Only schedule a notification for a time that has not passed
			return false;
		}
		
		final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (null == alarmManager) {
			return false;
		}
		
		// From KitKat on, set() may be delivered inexactly and batched, so setExact is used to
		// keep the requested time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			PropellerSDKUtil.setAlarm1(alarmManager, triggerAtMillis, pendingIntent);
		} else {	
			PropellerSDKUtil.setAlarm19(alarmManager, triggerAtMillis, pendingIntent);
		}
		
		return true;
	}
	
	@SuppressWarnings("deprecation")
	private static void setAlarm1(final AlarmManager alarmManager, long triggerAtMillis, PendingIntent pendingIntent) {
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setAlarm19(final AlarmManager alarmManager, long triggerAtMillis, PendingIntent pendingIntent) {
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
	}
	
	/**
	 * Rebuilds an intent with the same receiver and URI, and no extras, so AlarmManager.cancel
	 * matches the alarm scheduled for this operation.
	 */
	public static boolean cancelAlarm(final Context context, final String operation, final Class<?> receiver) {
		final PendingIntent pendingIntent = PropellerSDKUtil.createAlarm(context, operation, receiver, null, 0);
		if (null == pendingIntent) {
			return false;
		}
		
		final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (null == alarmManager) {
			return false;
		}
		
		alarmManager.cancel(pendingIntent);
		
		return true;
	}
	
	/**
	 * Moves a time that falls between local midnight and 07:00 to 07:00 on the same day, and
	 * returns any other time unchanged. For example, 03:30 becomes 07:00, while 07:00 and 23:10
	 * stay as they are. It uses the default time zone.
	 */
	public static long normalizeLocalNotificationTime(final long triggerMillis) {
    	final Calendar calendar = Calendar.getInstance();
    	
    	calendar.setTimeInMillis(triggerMillis);
    	calendar.set(Calendar.MINUTE, 0);
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MILLISECOND, 0);
    	calendar.set(Calendar.HOUR_OF_DAY, 0);
    	// Every time field is cleared before reading, so this is local midnight of the trigger's
    	// day.
    	final long startMillis = calendar.getTimeInMillis();
    	
    	calendar.set(Calendar.HOUR_OF_DAY, 7);
    	final long endMillis = calendar.getTimeInMillis();
		
		if ((triggerMillis >= startMillis) && (triggerMillis < endMillis)) {
			return endMillis;
		}
		
		return triggerMillis;
	}
	
	/**
	 * Converts recursively: nested Bundles become Maps, ArrayLists become Lists, and null,
	 * Boolean, Byte, Float, Double, Integer, Long and String values are copied. Any other type,
	 * such as int[] or Short, throws IllegalArgumentException and aborts the whole conversion.
	 * Keys with null values are kept.
	 */
	public static Map<String, Object> toMap(final Bundle bundle) throws IllegalArgumentException {
		if (null == bundle) {
			return null;
		}
		
		final HashMap<String, Object> map = new HashMap<String, Object>();
		
		for (final String key : bundle.keySet()) {
			final Object value = bundle.get(key);
			if (value instanceof Bundle) {
				map.put(key, PropellerSDKUtil.toMap((Bundle)value));
			} else if (value instanceof ArrayList) {
				// The list's elements are expected to be Bundles, PrimitiveParcelables or null,
				// the forms toParcelableArrayList produces.
				map.put(key, PropellerSDKUtil.toList((ArrayList<Parcelable>)value));
			} else if ((null == value) || (value instanceof Boolean) ||	(value instanceof Byte)
					|| (value instanceof Float) || (value instanceof Double) || (value instanceof Integer) 
					|| (value instanceof Long) || (value instanceof String)) {
				map.put(key, value);
			} else {
				throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
			}
		}
		
		return map;
	}
	
	/**
	 * Inverse of toMap. Null values are skipped here, so a Map to Bundle to Map round trip loses
	 * keys whose values were null. Nested Maps and Lists recurse, and unsupported types throw
	 * IllegalArgumentException.
	 */
	public static Bundle toBundle(final Map<String, Object> map) throws IllegalArgumentException {
		if (null == map) {
			return null;
		}
		
		final Bundle bundle = new Bundle();
		
		for (final String key : map.keySet()) {			
			final Object value = map.get(key);		
			if (null == value) {
				continue;
			}
			
			if (value instanceof Map) {
				bundle.putBundle(key, PropellerSDKUtil.toBundle((Map<String, Object>)value));
			} else if (value instanceof List) {
				bundle.putParcelableArrayList(key, PropellerSDKUtil.toParcelableArrayList((List<Object>)value));
			} else if  (value instanceof Boolean) {
				bundle.putBoolean(key, (Boolean)value);
			} else if (value instanceof Byte) {
				bundle.putByte(key, (Byte)value);
			} else if (value instanceof Float) {
				bundle.putFloat(key, (Float)value);
			} else if (value instanceof Double) {
				bundle.putDouble(key, (Double)value);
			} else if (value instanceof Integer) {
				bundle.putInt(key, (Integer)value);
			} else if (value instanceof Long) {
				bundle.putLong(key, (Long)value);
			} else if (value instanceof String) {
				bundle.putString(key, (String)value);
			} else {
				throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
			}
		}
		
		return bundle;
	}
	
	/**
	 * Keeps null elements, converts Bundles back to Maps and unwraps PrimitiveParcelable values.
	 * Any other Parcelable throws.
	 */
	static List<Object> toList(final ArrayList<Parcelable> list) throws IllegalArgumentException {
		if (null == list) {
			return null;
		}
		
		final List<Object> out = new ArrayList<Object>();
		for (final Parcelable parcelable : list) {
			if (null == parcelable) {
				out.add(null);
			} else if (parcelable instanceof Bundle) {
				out.add(PropellerSDKUtil.toMap((Bundle)parcelable));
			} else if (parcelable instanceof PrimitiveParcelable) {
				out.add(((PrimitiveParcelable)parcelable).value());
			} else {
				throw new IllegalArgumentException("Unsupported data type " + parcelable.getClass().getSimpleName());
			}
		}
		
		return out;
	}
	
	/**
	 * Wraps primitives and Strings in PrimitiveParcelable, because a Bundle list can only hold
	 * Parcelables. Maps become Bundles and null elements are kept.
	 */
	static ArrayList<Parcelable> toParcelableArrayList(final List<Object> list) throws IllegalArgumentException {
		if (null == list) {
			return null;
		}
		
		final ArrayList<Parcelable> out = new ArrayList<Parcelable>();
		for (final Object item : list) {
			if (null == item) {
				out.add(null);
			} else if (item instanceof Map) {
				out.add(PropellerSDKUtil.toBundle((Map<String, Object>)item));
			} else if  ((item instanceof Boolean) || (item instanceof Byte) || (item instanceof Float) 
					|| (item instanceof Double) || (item instanceof Integer) || (item instanceof Long) 
					|| (item instanceof String)) {
				out.add(new PrimitiveParcelable(item));
			} else {
				throw new IllegalArgumentException("Unsupported data type " + item.getClass().getSimpleName());
			}
		}
		
		return out;
	}
	
	/**
	 * Reads the display size with the API for this platform level, then clamps each side to the
	 * DisplayMetrics size. The result is never larger than DisplayMetrics.widthPixels and
	 * heightPixels.
	 */
	public static Point getDisplaySize(final Context context) {
		final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		
		Point size = null;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			size = PropellerSDKUtil.getDisplaySize(display);
		} else {
			size = PropellerSDKUtil.getDisplaySizePost13(display);
		}
		
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    size.x = Math.min(size.x, displayMetrics.widthPixels);
	    size.y = Math.min(size.y, displayMetrics.heightPixels);
		
		return size;
	}
	
	@SuppressWarnings("deprecation")
	private static Point getDisplaySize(final Display display) {
		return new Point(display.getWidth(), display.getHeight());
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static Point getDisplaySizePost13(final Display display) {
		final Point size = new Point();
		
		display.getSize(size);
		
		return size;
	}
	
	/**
	 * Like getDisplaySize but aims at the full physical size. It uses getSize before level 14, the
	 * reflective getRawWidth and getRawHeight on 14 to 16, and getRealSize from 17 on. The result
	 * is still clamped to the DisplayMetrics width and height.
	 */
	public static Point getRawDisplaySize(final Context context) {
		final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		
		Point size = null;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			size = PropellerSDKUtil.getRawDisplaySize(display);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			size = PropellerSDKUtil.getRawDisplaySizePost13(display);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			size = PropellerSDKUtil.getRawDisplaySizePost14(display);
		} else {
			size = PropellerSDKUtil.getRawDisplaySizePost17(display);
		}
		
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    size.x = Math.min(size.x, displayMetrics.widthPixels);
	    size.y = Math.min(size.y, displayMetrics.heightPixels);
		
		return size;
	}
	
	@SuppressWarnings("deprecation")
	private static Point getRawDisplaySize(final Display display) {
		return new Point(display.getWidth(), display.getHeight());
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static Point getRawDisplaySizePost13(Display display) {
		final Point size = new Point();	
		display.getSize(size);
		
		return size;
	}
	
	/**
	 * Calls getRawWidth and getRawHeight through reflection. On any failure it logs a warning and
	 * falls back to getSize, so a size is always filled in.
	 */
	private static Point getRawDisplaySizePost14(Display display) {		
		final Point size = new Point();
		
		try {
			Method rawWidth = Display.class.getMethod("getRawWidth");
			Method rawHeight = Display.class.getMethod("getRawHeight");
			size.x = (Integer)rawWidth.invoke(display);
			size.y = (Integer)rawHeight.invoke(display);
		} catch (Exception e) {
			PropellerSDKUtil.log(LogLevel.WARN, e, "Problem retrieving raw screen dimensions");
			display.getSize(size);
		}
		
		return size;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static Point getRawDisplaySizePost17(Display display) {
		Point size = new Point();
		
		display.getRealSize(size);
		
		return size;
	}

	/**
	 * The target path is the app files directory + "/psdk" + directory + "/" + filename, so a
	 * non-empty directory needs its own leading '/'. For example, "/img" gives
	 * files/psdk/img/NAME, while "img" gives files/psdkimg/NAME. The download runs through
	 * PropellerSDKDownloader, which reports to the listener.
	 */
	public static void downloadFile(final Context context, final String url, final String directory, final String filename, final PropellerSDKDownloader.PropellerSDKDownloaderListener listener) {
		final StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(context.getFilesDir().getAbsolutePath());
		pathBuilder.append("/psdk");
		if (!TextUtils.isEmpty(directory)) {
			pathBuilder.append(directory);
		}
		final File downloadFile = new File(pathBuilder.toString(), filename);

		final PropellerSDKDownloader downloader = new PropellerSDKDownloader(true, listener);
		downloader.execute(new PropellerSDKDownloader.PropellerSDKDownloaderItem(url, downloadFile));
	}
	
	/**
	 * Returns false for a null window and on levels below Honeycomb, where nothing is attempted.
	 */
	public static boolean hideSystemUi(final Window window) {
		if (null == window) {
			return false;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return PropellerSDKUtil.hideSystemUi11(window);
		}
		
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static boolean hideSystemUi11(final Window window) {
		if (null == window) {
			return false;
		}
		
		int current = 0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			current = PropellerSDKUtil.getHideSystemUiFlagsPost19();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			current = PropellerSDKUtil.getHideSystemUiFlagsPost16();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			current = PropellerSDKUtil.getHideSystemUiFlagsPost14();
		}
		
		if (current != 0) {
			final View decorView = window.getDecorView();

			decorView.setSystemUiVisibility(current);
			// Re-hide the system UI a few seconds after it becomes visible again
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				@Override
				public void onSystemUiVisibilityChange(final int visibility) {
					if (((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) ||
						((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0)) {
						decorView.postDelayed(new Runnable() {
							@Override
							public void run() {
								PropellerSDKUtil.hideSystemUi(window);
							}
						}, 3000);
					}
				}
			});
		}
		
		return true;
	}

	private static int getHideSystemUiFlagsPost14() {
		int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		
		return flags;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static int getHideSystemUiFlagsPost16() {
		int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		
		return flags;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static int getHideSystemUiFlagsPost19() {
		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		
		return flags;
	}
	
	/**
	 * Returns the MD5 of the value's bytes in the platform default charset as 32 lowercase hex
	 * characters, or null if the MD5 algorithm is unavailable.
	 */
	public static String md5(final String value) {		
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		return PropellerSDKUtil.bytesToHex(messageDigest.digest(value.getBytes()));
	}
	
	/**
	 * Turns each byte into two hex characters, high nibble first. Masking with 0xFF stops negative
	 * bytes from sign-extending, so byte -81 (0xAF) becomes "af" and the digits index stays in 0
	 * to 15. Output length is twice the input length.
	 */
	private static String bytesToHex(final byte[] bytes) {
		if (null == bytes) {
			return null;
		}
		
	    final int length = bytes.length;
	    final char[] hexChars = new char[length * 2];

	    for (int i = 0; i < length; i++) {
	        final int intVal = bytes[i] & 0xFF;
	        hexChars[i * 2] = HEX_ARRAY[intVal >>> 4];
	        hexChars[i * 2 + 1] = HEX_ARRAY[intVal & 0x0F];
	    }

	    return new String(hexChars);
	}
	
	public static boolean isDebugBuild() {
		return true;
	}
	
	/**
	 * Reads the first-run flag from PropellerSDKStorage.
	 */
	public static boolean isApplicationFirstRun(final Context context) {
		return PropellerSDKStorage.loadApplicationFirstRun(context); 
	}
	
	public static String toString(final Map<String, Object> map) {
		return PropellerSDKUtil.toString(null, map, 0);
	}
	
	/**
	 * Pretty-prints a map, with 4 spaces of indent per level, quoted strings and skipped null
	 * values. Example: {a:"x", b:{c:1}} prints "{", then "    a : \"x\"", then "    b : {", then "
	 * c : 1", then "    }", then "}", each line ending in a newline.
	 */
	private static String toString(final String tag, final Map<String, Object> map, final int level) {
		if ((null == map) || (level < 0)) {
			return "";
		}
		
		// The buffer first builds the indent prefix, then is cleared and reused for the output.
		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < level; ++i) {
			buffer.append("    ");
		}
		final String prefix = buffer.toString();
		
		buffer.setLength(0);
		buffer.append(prefix);
		if (!TextUtils.isEmpty(tag)) {
			buffer.append(tag + " : ");
		}
		buffer.append("{\n");		
		
		for (final String key : map.keySet()) {
			final Object value = map.get(key);
			
			if (null == value) {
				continue;
			}
			
			if (value instanceof Map) {
				final String outValue = PropellerSDKUtil.toString(key, (Map<String, Object>)value, level + 1);
				if (null == outValue) {
					continue;
				}
				buffer.append(outValue);
			} else if (value instanceof List) {
				final String outValue = PropellerSDKUtil.toString(key, (List<Object>)value, level + 1);
				if (null == outValue) {
					continue;
				}
				buffer.append(outValue);
			} else if (value instanceof String) {
				buffer.append(prefix + "    " + key + " : " + "\"" + (String)value + "\"\n");
			} else {
				buffer.append(prefix + "    " + key + " : " + value.toString() + "\n");
			}
		}
		
		buffer.append(prefix + "}\n");
		
		return buffer.toString();
	}
	
	public static String toString(final List<Object> list) {
		return PropellerSDKUtil.toString(null, list, 0);
	}
	
	/**
	 * Same layout as the map printer, using brackets. Elements print without keys, nested maps and
	 * lists print without a tag, and null elements are skipped.
	 */
	private static String toString(final String tag, final List<Object> list, final int level) {
		if ((null == list) || (level < 0)) {
			return "";
		}
		
		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < level; ++i) {
			buffer.append("    ");
		}
		final String prefix = buffer.toString();
		
		buffer.setLength(0);
		buffer.append(prefix);
		if (!TextUtils.isEmpty(tag)) {
			buffer.append(tag + " : ");
		}
		buffer.append("[\n");		
		
		for (final Object value : list) {	
			if (null == value) {
				continue;
			}
			
			if (value instanceof Map) {
				final String outValue = PropellerSDKUtil.toString(null, (Map<String, Object>)value, level + 1);
				if (null == outValue) {
					continue;
				}
				buffer.append(outValue);
			} else if (value instanceof List) {
				final String outValue = PropellerSDKUtil.toString(null, (List<Object>)value, level + 1);
				if (null == outValue) {
					continue;
				}
				buffer.append(outValue);
			} else if (value instanceof String) {
				buffer.append(prefix + "    " + "\"" + (String)value + "\"\n");
			} else {
				buffer.append(prefix + "    " + value.toString() + "\n");
			}
		}
		
		buffer.append(prefix + "]\n");
		
		return buffer.toString();
	}
	
	/**
	 * Flattens a Bundle into string parameters: Strings as they are, nested Bundles as JSON object
	 * text, ArrayLists as JSON array text and other values through toString. Null values and
	 * failed conversions are logged and skipped, so the method returns true even when some keys
	 * were dropped.
	 */
	public static boolean appendToParameterMap(final ParameterMap parameterMap, final Bundle content) {
		if ((null == parameterMap) || (null == content)) {
			return false;
		}
		
		for (final String key : content.keySet()) {			
			final Object value = content.get(key);		
			if (null == value) {
				PropellerSDKUtil.log(LogLevel.WARN, "Ignoring NULL parameter " + key);
				continue;
			}
			
			if (value instanceof String) {
				parameterMap.add(key, (String)value);
			} else if (value instanceof Bundle) {
				try {
					parameterMap.add(key,
							JSONHelper.toJSONObject(PropellerSDKUtil.toMap((Bundle)value)).toString());
				} catch (Exception e) {
					PropellerSDKUtil.log(LogLevel.WARN, e, "Problem converting Bundle parameter" + key);
					continue;
				}
			} else if (value instanceof ArrayList) {
				try {
					parameterMap.add(key,
									JSONHelper.toJSONArray(PropellerSDKUtil.toList((ArrayList<Parcelable>)value)).toString());
				} catch (Exception e) {
					PropellerSDKUtil.log(LogLevel.WARN, e, "Problem converting ArrayList parameter " + key);
					continue;
				}
			} else {
				parameterMap.add(key, value.toString());
			}
		}
		
		return true;
	}
	
	/**
	 * Scans the manifest's receivers once. The first class that can be loaded and extends
	 * PropellerSDKLocalNotificationReceiver is used, otherwise that base class itself. The choice
	 * is cached for the process, and receivers that cannot be loaded are logged and skipped.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static Class<?> getLocalNotificationReceiverClass(final Context context) {
		if (null == sLocalNotificationReceiverClass) {
			Class<?> localNotificationReceiverClass = PropellerSDKLocalNotificationReceiver.class;		
	
			final PackageInfo packageInfo = PropellerSDKUtil.getPackageInfo(context, context.getPackageName(),
					PackageManager.GET_RECEIVERS);
			if ((null != packageInfo) && (null != packageInfo.receivers)) {
				for (final ActivityInfo receiverInfo : packageInfo.receivers) {
					try {
						final Class<?> receiverClass = Class.forName(receiverInfo.name);
						if (PropellerSDKLocalNotificationReceiver.class.isAssignableFrom(receiverClass)) {
							localNotificationReceiverClass = receiverClass;
							break;
						}
					} catch (ClassNotFoundException e) {
						PropellerSDKUtil.log(LogLevel.WARN, e, "Registered receiver class " + receiverInfo.name + " does not exist");
					}
				}
			}
	
			sLocalNotificationReceiverClass = localNotificationReceiverClass;
		}
		
		return sLocalNotificationReceiverClass;
	}

	/**
	 * Same scan over the manifest's activities, for subclasses of
	 * PropellerSDKNotificationActivity. It falls back to that class, logs unloadable entries at
	 * ERROR and caches the result for the process.
	 */
	public static Class<?> getNotificationActivityClass(final Context context) {
		if (null != sNotificationActivityClass) {
			return sNotificationActivityClass;
		}
		
		Class<?> activityClass = PropellerSDKNotificationActivity.class;
		final PackageInfo packageInfo = PropellerSDKUtil.getPackageInfo(context, context.getPackageName(),
				PackageManager.GET_ACTIVITIES);
		if ((null != packageInfo) && (null != packageInfo.activities)) {
			for (final ActivityInfo activity : packageInfo.activities) {
				try {
					final Class<?> declaredClass = Class.forName(activity.name);
					if (PropellerSDKNotificationActivity.class.isAssignableFrom(declaredClass)) {
						activityClass = declaredClass;
						break;
					}
				} catch (ClassNotFoundException e) {
					PropellerSDKUtil.log(LogLevel.ERROR, e, "Invalid activity class " + activity.name);
				}
			}
		}

		sNotificationActivityClass = activityClass;
		
		return sNotificationActivityClass;
	}
	
	/**
	 * From Lollipop on the dialog uses the Material alert theme, and before that the default
	 * dialog theme.
	 */
	public static AlertDialog.Builder createAlertDialogBuilder(final Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return new AlertDialog.Builder(context);
		} else {
			return PropellerSDKUtil.createAlertDialogBuilder21(context);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static AlertDialog.Builder createAlertDialogBuilder21(final Context context) {
		return new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
	}
	
	/**
	 * Loads the stored user details and checks them with the Bundle overload.
	 */
	public static boolean hasValidUser(final Context context) {
		final Bundle userData = PropellerSDKStorage.loadUserDetails(context);
		
		return PropellerSDKUtil.hasValidUser(userData);
	}
	
	/**
	 * A user counts as valid when both the ID and TOKEN strings are present and non-empty. Nothing
	 * else about them is checked.
	 */
	public static boolean hasValidUser(final Bundle userData) {
		if (null == userData) {
			return false;
		}
		
		final String userId = userData.getString(PropellerSDKUserDetail.ID.value());
		final String token = userData.getString(PropellerSDKUserDetail.TOKEN.value());
		
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * True when the named class can be loaded in this build, and false on any exception, including
	 * ClassNotFoundException.
	 */
	static boolean isFuelSDKBuild() {
		try {
			Class.forName("com.solvefen.lib.fuelsdk.fuel");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
