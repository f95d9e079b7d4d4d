/*
 * Static bridge holding one Activity and one message listener shared by every call, and forwarding
 * log and mobile-loading settings to Yodo1Advert. initSDK stores the activity, installs a
 * listener, then initializes Yodo1Advert; unitySendMessage relays messages to whichever listener
 * onCreate set last.
 */
package com.drateno.advert.unity;

import android.app.Activity;

import com.drateno.advert.open.Yodo1Advert;
import com.drateno.d.a.c;

public class UnityYodo1SDK {

	private static Activity activity = null;
	private static UnityYodo1MessageListener listener = null;

	public static void initSDK(Activity context, String appKey) {
		c.c("Yodo1SDK, Unity call Android ---  UnityYodo1SDK initSDK  ");
		activity = context;
		// This listener ignores every message, so a later onCreate call with a real listener is
		// needed before unitySendMessage delivers anything.
		UnityYodo1SDK.onCreate(activity, new UnityYodo1MessageListener() {

			@Override
			public void unitySendMessage(String objectName, String callName, String sendMsg) {

			}
		});
		Yodo1Advert.initSDK(context, appKey);

	}

	public static void setLogEnable(boolean onLog){
		Yodo1Advert.setOnLog(onLog);
	}

	public static void setLoadAdForMobile(boolean loadAdForMobile){
		Yodo1Advert.setLoadAdForMobile(loadAdForMobile);
	}

	public static void onCreate(Activity context, UnityYodo1MessageListener listener) {
		UnityYodo1SDK.activity = context;
		UnityYodo1SDK.listener = listener;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static void unitySendMessage(String objectName, String callName, String sendMsg) {
		c.c("Yodo1SDK, Android call Unity --- callname ：  " + callName + "   sendMsg:  " + sendMsg);
		// Before any initSDK or onCreate call the listener is null and the message is dropped.
		if (listener != null) {
			listener.unitySendMessage(objectName, callName, sendMsg);
		}
	}

	public static void onDestroy() {

	}

	public static void onStop() {

	}

	public static void onStart() {

	}

	public static void onPause() {

	}

	public static void onRestart() {

	}

	public static void onResume() {

	}

}
