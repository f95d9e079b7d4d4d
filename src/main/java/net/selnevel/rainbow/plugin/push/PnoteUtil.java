/*
 * Sends device registration, tag, message and notification requests to a push service as
 * form-encoded HTTPS POSTs signed with OAuth 1.0 HMAC-SHA1. init records the device ID. When a
 * guid is given, init also fetches an InstanceID token and starts registration. Most requests read
 * the device ID that init stored, so init should run first. Each public request method builds its
 * parameter map on a new background thread and passes it to post, which signs and sends it; errors
 * are logged rather than passed back to the caller. registerIntent reports an opened push
 * notification by posting the message ID carried by the launching intent.
 */
package net.selnevel.rainbow.plugin.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.SLGlobal;
import net.selnevel.rainbow.plugin.TokenMap;
import net.selnevel.rainbow.resources.R;

public class PnoteUtil {

	/**
	 * Public copies of the guid and device ID from the last init call; the requests themselves
	 * read s_androidID instead.
	 */
	public static String PNoteGUID = "";
	public static String PNoteAndroidID = "";
	
	/**
	 * Sent as api_version with most requests; registNotification adds it through rowParams.
	 */
	protected static final String API_VERSION = "1.7.0";
	protected static final String BASE_URL    = "https://api-pnote.noahapps.jp/";
	/** The setting that points the push service elsewhere, such as a server on this machine. */
	public static final String BASE_URL_PROPERTY = "pnote.base_url";
	protected static final String TAG         = "Pnote";

	/**
	 * Called back after a device/regist post that does not throw; the field is then cleared, so
	 * later registrations do not call it again.
	 */
	public interface RegistDeviceCallback {
	    public void registDeviceCallback();
	}
	
	/**
	 * Replaces any callback still pending; it will run on the registration thread, not the
	 * caller's.
	 */
	public static void setRegistDeviceCallback(RegistDeviceCallback callback) {
		registDeviceCallback = callback;
	}
	
	/**
	 * Sent as device_id by registration, unregistration, the counter and tag requests; it stays ""
	 * until initialize runs.
	 */
	private static String s_androidID = "";
	/**
	 * True while a registration thread is in flight; registDevice drops calls that arrive
	 * meanwhile.
	 */
	private static boolean s_isRegisting = false;
	/**
	 * Set by initialize and never cleared; registDevice refuses to run until it is true.
	 */
	private static boolean s_init = false;
	
	private static RegistDeviceCallback registDeviceCallback = null;

	//=========================================================================
	// api
	/**
	 * 初期化
	 */
	public static void init(String guid) {
		String androidID = SLGlobal.GetDeviceID();
		PNoteAndroidID = androidID;
		// Must come before registDevice, which returns early while isInit is false.
		initialize(androidID);
		PNoteGUID = guid;
		// An empty guid only records the device ID; no token is fetched and nothing is posted.
		if (guid.length() > 0) {
			try {
				Context appContext = RainbowActivity.s_appContext;
				String senderId = appContext.getString(R.string.app_id);
				// getToken runs on the calling thread and does network work; an IOException is
				// logged and registration is skipped.
				registDevice(InstanceID.getInstance(appContext).getToken(senderId, "GCM", null), guid);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Holds the same class lock as registDevice.
	 */
	private synchronized static void initialize(String androidID) {
		s_init = true;
		s_androidID = androidID;
	}

	/**
	 * デバイス登録
	 * @param deviceToken デバイストークン
	 */
	private synchronized static void registDevice(final String deviceToken , final String GUID) {

		if (!isInit()) {
			logDebug("PNote has not been initialised.");
			return;
		}

		if (s_isRegisting) {
			logDebug("isRegisting");
			return;
		}
    	// Set under the class lock, so two concurrent callers cannot both start a thread; run
    	// clears it at the end whether or not post throws.
    	s_isRegisting = true;

		new Thread(
				new Runnable	() {
	
					@Override
					public void run() {
						Map<String, String> params = new TreeMap<String, String>();
						params.put("device_id"   , s_androidID);
						params.put("device_token", deviceToken);
						params.put("guid"        , GUID);
						params.put("app_id"      , TokenMap.GetPNoteAppId());
						params.put("app_version" , getApplicationVersionName(RainbowActivity.s_activity)); 
						// "2" is the os value used by every request here that sends os.
						params.put("os"          , "2");
						params.put("os_version"  , Build.VERSION.RELEASE);
	
						// Pattern "Z" gives the zone offset as a sign and four digits; a zone at
						// UTC+9 yields "+0900".
						SimpleDateFormat df =
								new SimpleDateFormat("Z", Locale.US);
						df.setTimeZone(TimeZone.getDefault());
						params.put("timezone", df.format(new Date()));
	
						// Only the first two letters of the language code are sent, e.g. "en".
						params.put("language", Locale
										.getDefault().getLanguage()
										.substring(0, 2));
						params.put("api_version", API_VERSION);
	
						try {
							post("device/regist", params);
							// post returns null on an HTTP error status instead of throwing, so
							// the callback also fires in that case.
							if (registDeviceCallback != null) {
					    		registDeviceCallback.registDeviceCallback();    			
					    		registDeviceCallback = null;
					    	}
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}

						// Reached after the catch as well, so a failed post does not block later
						// registrations.
						s_isRegisting = false;
					}
				}
		).start();
	}

	/**
	 * デバイス登録解除
	 */
	public static void unregistDevice() {

		new Thread(
				new Runnable	() {
	
					@Override
					public void run() {
						// Leaves s_init and any pending callback untouched; only the device ID is
						// posted for removal.
						Map<String, String> params = new TreeMap<String, String>();
						params.put("device_id"   , s_androidID);
						params.put("app_id"      , TokenMap.GetPNoteAppId());
						params.put("api_version" , API_VERSION);
	
						try {
							post("device/unregist", params);
						} catch (InvalidKeyException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (NoSuchAlgorithmException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
		).start();
	}

	/**
	 * メッセージ送信
	 * @param senderGuid 送信元ユーザーの「 guid 」
	 * @param guids 送信先のユーザーの「 guid 」「CSVで区切り指定」
	 * @param message メッセージ本文
	 * @param launch メッセージに付加したいデータ
	 */
	public static void sendMessage(final String senderGuid,
			final String guids,
			final String message,
			final String launch)
	{
		new Thread(
				new Runnable	() {
	
					@Override
					public void run() {
						Map<String, String> params = new TreeMap<String, String>();
						params.put("app_id", TokenMap.GetPNoteAppId());
						params.put("sender_guid", senderGuid);
						params.put("receiver_guids", guids);
						params.put("launch", launch);
	
						try {
							// The message is URL-encoded here and again by retrieveParams inside
							// post, so a space is sent in the body as "%2520". If encoding fails,
							// no message key is sent at all.
							params.put("message", urlEncode(message));
						} catch (UnsupportedEncodingException e1) {
							Log.e(TAG, e1.getMessage(), e1);
						}
	
						params.put("language"
								, Locale.getDefault().getLanguage()
										.substring(0, 2));
						// Unlike registDevice, this formats the offset with the default locale.
						SimpleDateFormat df =
								new SimpleDateFormat("Z",
										Locale.getDefault());
						df.setTimeZone(TimeZone.getDefault());
						params.put("timezone", df.format(new Date()));
						params.put("api_version", API_VERSION);
	
						try {
							post("message/regist", params);
						} catch (InvalidKeyException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (NoSuchAlgorithmException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
		).start();
	}

	/**
	 * 開封確認メッセージ送信
	 * @param mid メッセージID
	 */
	public static void sendMessageCounter(final String mid) {
	
		new Thread(
				new Runnable	() {
	
					@Override
					public void run() {
						Map<String, String> params = new TreeMap<String, String>();
						params.put("app_id"      , TokenMap.GetPNoteAppId());
						params.put("mid"         , mid);
						params.put("os"          , "2");
						params.put("api_version" , API_VERSION);
						params.put("device_id"   , s_androidID);

						try {
							post("message/counter", params);
						} catch (InvalidKeyException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (NoSuchAlgorithmException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
		).start();
	}

	/**
	 * ステータスタグ更新
	 * @param context 「 RainbowActivity.s_activity 」
	 * @param guids タグ
	 * @param guid guid
	 */
	public static void registTags(final Context context,
			final String guids,
			final String guid)
	{
		new Thread(
				new Runnable	() {
	
					@Override
					public void run() {
						Map<String, String> params = new TreeMap<String, String>();
						params.put("app_id", TokenMap.GetPNoteAppId());
						params.put("tags", guids);
						params.put("device_id", s_androidID);

						// The guid is optional; a null or empty value leaves the key out.
						if (guid != null && !guid.equals("")) {
							params.put("guid", guid);
						}
	
						params.put("api_version", API_VERSION);
	
						try {
							post("tag/regist", params);
						} catch (InvalidKeyException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (NoSuchAlgorithmException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
		).start();
	}

	/**
	 * ステータスタグ更新
	 * @param context 「 RainbowActivity.s_activity 」
	 * @param guids タグ
	 * @param tags tag値のリスト
	 * @param guid guid
	 */
	public static void registTags(final Context context,
			final String guids,
			final ArrayList<Integer> tags,
			final String guid)
	{
		new Thread(
				new Runnable	() {
	
					@Override
					public void run() {
						Map<String, Object> rowParams = new TreeMap<String, Object>();
						rowParams.put("app_id", TokenMap.GetPNoteAppId());
						rowParams.put("tags", guids);
						
						// Tags are numbered from 1 in list order, and a negative value is sent as
						// an empty string: [3, -1] gives tag1=3 and tag2="".
						for (int i = 0; i < tags.size(); ++i) {
							int tag = tags.get(i);
							String value = String.valueOf(tag);
							if (tag < 0) {
								value = "";
							}
							rowParams.put("tag" + (i + 1), value);
						}
	
						// Every value placed in rowParams is a String, so this copy only changes
						// the map's type.
						Map<String, String> params = new TreeMap<String, String>();
						for (String key : rowParams.keySet()) {
							params.put(key, (String)rowParams.get(key));
						}
						params.put("device_id", s_androidID);

						if (guid != null && !guid.equals("")) {
							params.put("guid", guid);
						}
	
						params.put("api_version", API_VERSION);
	
						try {
							post("tag/regist", params);
						} catch (InvalidKeyException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (NoSuchAlgorithmException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
		).start();
	}

	/**
	 * ステータスタグ更新
	 * @param index タグ番号
	 * @param tagNum tag値
	 * @param guid guid
	 */
	public static void registSingleTag(final int index,
			final int tagNum,
			final String guid) {
		new Thread(
				new Runnable	() {
	
					@Override
					public void run() {
						Map<String, Object> rowParams = new TreeMap<String, Object>();
						rowParams.put("app_id", TokenMap.GetPNoteAppId());
						String value = String.valueOf(tagNum);
						if (tagNum < 0) {
							value = "";
						}
						// The index is used as given with no range check; 2 gives the key "tag2".
						rowParams.put("tag"+index, value);
	
						Map<String, String> params = new TreeMap<String, String>();
						for (String key : rowParams.keySet()) {
							params.put(key, (String)rowParams.get(key));
						}
						params.put("device_id", s_androidID);

						if (guid != null && !guid.equals("")) {
							params.put("guid", guid);
						}
	
						params.put("api_version", API_VERSION);
	
						try {
							post("tag/regist", params);
						} catch (InvalidKeyException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (NoSuchAlgorithmException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
		).start();
	}

	/**
	 * プッシュ通知登録
	 * @param context 「 RainbowActivity.s_activity 」
	 * @param message メッセージ本文
	 * @param sendOs OS
	 * @param params その他のパラメータ
	 */
	public static void registNotification(final Context context,
			final String message,
			final String sendOs,
			final Map<String, String> params)
	{
		new Thread(
				new Runnable	() {
	
					@Override
					public void run() {
						Map<String, Object> rowParams = new TreeMap<String, Object>();
						rowParams.put("app_id", TokenMap.GetPNoteAppId());
						rowParams.put("api_version", API_VERSION);
						rowParams.put("send_os", sendOs);
						rowParams.put("message", message);
	
						String[] keys = {
								"badge",
								"launch",
								"reservation",
								"sending_at",
								"sound",
								"debug"
						};
						// Only these six keys are copied from the caller's map, and only when
						// present and non-empty; any other entries are dropped.
						for (int i = 0; i < keys.length; ++i) {
							if (params.containsKey(keys[i])
									&& !params.get(keys[i]).equals("")) {
								rowParams.put(keys[i], params.get(keys[i]));
							}
						}
	
						logDebug("params:");
						for (String key : rowParams.keySet()) {
							logDebug("   " + key + " :"
									+ (String)rowParams.get(key));
						}
	
						// From here on, this new local map shadows the caller's params; the loop
						// above read the caller's map.
						Map<String, String> params = new TreeMap<String, String>();
						for (String key : rowParams.keySet()) {
							params.put(key, (String)rowParams.get(key));
						}
	
						try {
							post("notification/regist", params);
						} catch (InvalidKeyException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (NoSuchAlgorithmException e) {
							Log.e(TAG, e.getMessage(), e);
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
		).start();
	}

	/**
	 * post
	 * @param path 接続先
	 * @param params bodyで送るパラメータ
	 * @return 実行結果のRAWデータ
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static String post(String path, Map<String, String> params)
			throws InvalidKeyException,
			NoSuchAlgorithmException,
			IOException {
		// The path is appended directly, so a base given through the property needs a trailing
		// slash, as BASE_URL has.
		URL url = new URL(System.getProperty(BASE_URL_PROPERTY, BASE_URL) + path);
	
		// Each call gets a fresh timestamp and nonce.
		Map<String, String> oauthParams = addOAuthParams(new TreeMap<String, String>());
	
		// The signature covers both the OAuth fields and the body parameters, merged into one map
		// sorted by key; a body key equal to an OAuth key replaces it only in this signed set.
		Map<String, String> signParams = new TreeMap<String, String>();
		signParams.putAll(oauthParams);
		signParams.putAll(params);
	
		String sigBaseString = createSignatureBaseString("POST",
				url.toString(), signParams);
	
		// The signed text is, for example, "POST&" followed by the encoded URL, "&", and the
		// encoded sorted parameter string; the 20-byte HMAC result is Base64-encoded with no line
		// breaks.
		byte[] encrypted = encryptHmacSha1(TokenMap.GetPNoteSecret(), sigBaseString);
		String oauthSign = Base64.encodeToString(encrypted, Base64.NO_WRAP);
	
		// Added only after signing, so the signature goes into the header but is not part of the
		// signed text.
		oauthParams.put("oauth_signature", oauthSign);
	
		String headerAuthor = createAuthorizationHeader(oauthParams);
	
		// The body carries only the request parameters; the OAuth fields travel in the
		// Authorization header.
		String p = retrieveParams(params);
	
		logDebug("BASE          :" + BASE_URL);
		logDebug("POST          :" + path);
		logDebug("BODY          :" + p);
		logDebug("AUTHORIZATION :" + headerAuthor);

		BufferedReader reader = null;
		String txt = "";

		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.addRequestProperty("Authorization", headerAuthor);
		con.addRequestProperty("Accept", "*/*");
	
		// Writing the body through getOutputStream already opens the connection, so the connect
		// call after it adds nothing further.
		PrintStream	ps = new PrintStream(con.getOutputStream());
		ps.print(p);
		ps.close();
		
		con.connect();

		try {
			// Lines are joined without separators, so any line breaks in the reply are lost.
			reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				txt += line;
			}
			logDebug(
					"RESPONSE    :" + con.getResponseCode() + " : " + txt);
			return txt;
		} catch (IOException e) {
			try {
				int resultCode = con.getResponseCode();
				// A reply without a body has no error stream; it reads as empty.
				InputStream errorStream = con.getErrorStream();
				reader = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));

				txt = "";
				String line = null;
				while ((line = reader.readLine()) != null) {
					txt += line;
				}

				Log.e(TAG, "RESPONSE    :" + resultCode + " : " + txt);
				return null;
			} catch (IOException ie) {
				// If reading the error reply also fails, the first exception is logged and control
				// falls through to return null.
				Log.e(TAG, e.getMessage(), e);
			}
		} finally {
			// Closes the response streams with the connection.
			con.disconnect();
		}
		return null;
	}

	//=========================================================================
	// Internal (implementation details, not API)
	private static Map<String, String> addOAuthParams(Map<String, String> params) {
		// The consumer key is the same app ID that requests also send as app_id.
		params.put("oauth_consumer_key", TokenMap.GetPNoteAppId());
		params.put("oauth_signature_method", "HMAC-SHA1");
		// Whole seconds since the epoch.
		params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
		params.put("oauth_nonce", String.valueOf(UUID.randomUUID()));
		params.put("oauth_version", "1.0");

		return params;
	}

	private static byte[] encryptHmacSha1(String appSecret, String baseString)
			throws NoSuchAlgorithmException , InvalidKeyException
	{
		// The HMAC key is the secret followed by "&"; nothing is appended after the separator.
		String key = appSecret + "&";
		SecretKey secretKey =
				new SecretKeySpec(key.getBytes(), "HmacSHA1");
		Mac mac = Mac.getInstance(secretKey.getAlgorithm());
		mac.init(secretKey);
		return mac.doFinal(baseString.getBytes());
	}

	public static String retrieveParams(Map<String, String> params)
			throws UnsupportedEncodingException {
		String p = "";
		// Entries come out in the map's order, and a null value is sent as empty: {a="x y",
		// b=null} gives "a=x%20y&b=".
		for (Map.Entry<String, String> e : params.entrySet()) {
			String v = e.getValue();
			if (v == null) {
				v = "";
			}

			if (p.equals("")) {
				p += e.getKey() + "=" + urlEncode(v);
			}
			else {
				p += "&"+ e.getKey() + "=" + urlEncode(v);
			}
		}
	
		return p;
	}

	public static String urlEncode(String str)
			throws UnsupportedEncodingException
	{
		String ret = URLEncoder.encode(str, "UTF-8");
	
		// '+'→'%20'にエンコードする
		if (ret.indexOf("+") != -1) {
			// URLEncoder has already turned any literal '+' into %2B, so only the encoded spaces
			// are changed here.
			ret = ret.replaceAll("\\+", "%20");
		}
	
		return ret;
	}

	/**
	 * アプリバージョン
	 * @param context 「 RainbowActivity.s_activity 」
	 */
	private static String getApplicationVersionName(Context context) {
		String info = "";
		try {
			// If the lookup fails, the error is logged and "" is returned.
			PackageInfo pack = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
									PackageManager.GET_META_DATA);
			info = pack.versionName;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	
		return info;
	}

	private static String createSignatureBaseString(
			String method, String url, Map<String, String> params)
	{
		String ret = "";
	
		try {
			String p = retrieveParams(params);
	
			// Both the URL and the parameter string are encoded again here, so '=' and '&' inside
			// the parameter string become %3D and %26. If encoding fails, the result is "".
			ret = String.format("%s&%s&%s",
								method,
								urlEncode(url),
								urlEncode(p));
		}
		catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	
		return ret;
	}

	/**
	 * Builds a header of the form OAuth k1="v1", k2="v2", with keys in sorted order and both keys
	 * and values URL-encoded.
	 */
	private static String createAuthorizationHeader(Map<String, String> oauthParams) {
		String ret = "";
	
		StringBuilder builder = new StringBuilder();
		builder.append("OAuth ");
		try {
			for (String key : oauthParams.keySet()) {
				builder.append(String.format("%s=\"%s\", ",
						urlEncode(key),
						urlEncode(oauthParams.get(key))));
			}
	
			int l = builder.length();
			// Drops the trailing ", " left by the last entry.
			ret = builder.substring(0, l - 2);
		}
		catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	
		return ret;
	}

	/**
	 * Uses the default locale and time zone; an invalid pattern makes SimpleDateFormat throw
	 * IllegalArgumentException.
	 */
	public static String getNowDateString(String format) {
		DateFormat df = new SimpleDateFormat(format);
		Calendar calendar = Calendar.getInstance();
		return df.format(calendar.getTime());
	}

	public static boolean isInit() {
		return s_init;
	}

	private static void logDebug(String message) {
		// Output appears only when SLGlobal.isDEBUG() returns true.
		if (SLGlobal.isDEBUG())
			Log.d(TAG, message);

	}
	
	public static void pause(Activity activity) {
	}
	
	public static void resume(Activity activity) {
	}

	public static void registerIntent(Activity activity, Intent intent) {
		String launch = intent.getStringExtra("launch");
		// Only intents whose launch extra is exactly "fromPushNotif" are reported; all others are
		// ignored.
		if (launch != null && launch.equals("fromPushNotif")) {

			String mid = intent.getStringExtra("mid");
			if (mid != null) {
				PnoteUtil.sendMessageCounter(mid);
			}
			else {
				mid = "mid was null!";
				PnoteUtil.sendMessageCounter(mid);
				mid = "";
			}
			
			HashMap<String,String> hm = new HashMap<String,String>();
			hm.put("notificationID", mid);
		}
	}
}
