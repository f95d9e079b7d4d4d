/*
 * Each constant holds the wire name that value returns. The constant's name does not always match
 * that string: for example, PLATFORM_VERSION sends "platform", NOTIFICATION_PROVIDER sends
 * "pushProvider", and the two screen dimensions send "screenWidth" and "screenHeight".
 */
package com.solvefen.lib.propeller;

/**
 * Parameter names shared with the online SDK page (launch parameters and protocol queries) and
 * with the host game (match results).
 */
enum PropellerSDKParam {
	SDK_ACTION("action"),
	TOURNAMENT_ID("tournamentID"),
	MATCH_ID("matchID"),
	SCORE("score"),
	LAUNCHER_VERSION("launcherVersion"),
	BUILD_NUMBER("buildNumber"),
	GAME_ID("gameID"),
	GAME_SECRET("gameSecret"),
	DEVICE_ID("deviceID"),
	LANG_CODE("langCode"),
	OS_TYPE("osType"),
	OS_VERSION("osVersion"),
	PLATFORM_VERSION("platform"),
	SCREEN_DENSITY("screenDensity"),
	ANALYTICS_ID("analyticsID"),
	NOTIFICATION_PROVIDER("pushProvider"),
	NOTIFICATION_TOKEN("pushToken"),
	NOTIFICATION_VERSION("pushVersion"),
	DEVELOPMENT("development"),
	HOST_LOGIN("hostLogin"),
	USER_PRESENT("userPresent"),
	TYPE("type"),
	SCREEN_DIMENSION_1("screenWidth"),
	SCREEN_DIMENSION_2("screenHeight"),
	ORIENTATION("orientation"),
	CACHE_BUST("cacheBust"),
	WIDTH("width"),
	HEIGHT("height"),
	SCALE("scale"),
	AMOUNT("amount"),
	WHITELIST("whitelist"),
	WEBSITE("url"),
	EMAIL_TARGET("to"),
	EMAIL_SUBJECT("subject"),
	EMAIL_BODY("body"),
	MESSAGE("message"),
	CALLBACK("callback"),
	ALLOW_CACHE("allowCache"),
	ENABLE("enable"),
	/**
	 * Sent on the wire as the short name "gc".
	 */
	REQUEST_GARBAGE_COLLECTION("gc"),
	MY_TURN("myTurn"),
	STATUS("status"),
	SOUND_ID("soundID");

	private String mValue;

	PropellerSDKParam(String value) {
		mValue = value;
	}

	/**
	 * Use this string, not name(), when building or reading queries, because the two differ.
	 */
	public String value() {
		return mValue;
	}
}
