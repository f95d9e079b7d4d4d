/*
 * Enumerates actions identified by fixed strings and resolves a string back to its constant
 * through a map filled once when the enum class loads. Lookups are exact and case-sensitive, so
 * "getCredentials" matches but "getcredentials" does not.
 */
package com.solvefen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

enum PropellerSDKAction {
	
	LAUNCH("launch"),
	RESULT("result"),
	RELOAD("reload"),
	LOGOUT("logout"),
	DISMISS("dismiss"),
	RESPOND("respond"),
	FAILED("failed"),
	SET_USER_DETAIL("setuserdetail"),
	PLAY_SOUND("playsound"),
	LOADED("loaded"),
	READY("ready"),
	WHITELIST("whitelist"),
	WEBSITE("website"),
	EMAIL("email"),
	LOG("log"),
	INTERRUPTABLE("interruptable"),
	INTERRUPTIBLE("interruptible"),
	CREDENTIALS("getCredentials"),
	SOCIAL_LOGIN("sociallogin"),
	SOCIAL_INVITE("socialinvite"),
	SOCIAL_SHARE("socialshare"),
	MEMORY_DUMP("memoryDump"),
	CHALLENGE_COUNT("challengecount"),
	RESULT_POST("resultpost"),
	SPLASH("splash"),
	LOAD_UPDATE("loadedamount"),
	CONFIGURATION("configuration");
		
	private static Map<String, PropellerSDKAction> mValueEnumMap = new HashMap<String, PropellerSDKAction>();
	static {
		for (PropellerSDKAction enumBit : PropellerSDKAction.values()) {
			mValueEnumMap.put(enumBit.value(), enumBit);
		}
	}
	
	private String mValue;
	
	PropellerSDKAction(String value) {
		mValue = value;
	}
	
	public String value() {
		return mValue;
	}
	
	public static PropellerSDKAction findByValue(String value) {
		// Returns null for any string not listed.
		return mValueEnumMap.get(value);
	}
}
