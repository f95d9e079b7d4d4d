/*
 * Each constant pairs a storage key with a default value. The type of that default also decides
 * which server values are accepted. defaultValue resolves the URL entries from the current
 * environment. value reads the stored dynamic data and falls back to the default for a null
 * context, a missing entry, an unknown type or a failed conversion.
 */
package com.solvefen.lib.propeller;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Server-tunable settings. The server's values are stored by PropellerSDK.handleDynamicData as
 * {"dataType":..., "dataValue":...} under key(); a value that is missing or of another type than
 * the default gives the default. URLs default to the current environment's. Cooldowns are in
 * seconds, delays and timeouts in milliseconds.
 */
enum PropellerSDKDynamicData {
	/**
	 * The URL entries store null because defaultValue supplies their URLs from the environment.
	 */
	ONLINE_SDK_URL("OnlineSdkUrl", null),
	FUEL_API_URL("FuelApiUrl", null),
	TOURNAMENT_API_URL("TournamentApiUrl", null),
	CHALLENGE_API_URL("ChallengeApiUrl", null),
	CDN_API_URL("CdnApiUrl", null),
	TRANSACTION_API_URL("TransactionApiUrl", null),
	ANALYTICS_API_URL("AnalyticsApiUrl", null),
	/**
	 * A Long default takes an INTEGER server value as a long.
	 */
	ANALYTICS_SAMPLING_FACTOR("AnalyticsSamplingFactor", 1L),
	/**
	 * This default is an Integer, so value returns an int: a server value of 100 comes back as the
	 * Integer 100.
	 */
	MAX_CACHED_ANALYTICS_EVENTS("MaxCachedAnalyticsEvents", 75),
	IGNITE_CORE_PATH("IgniteCorePath", "/ignite"),
	DYNAMICS_CORE_PATH("DynamicsCorePath", "/dynamics"),
	LOCALIZATION_DATA("LocalizationData", "default"),
	COLOR_LOADING_SCREEN("ColorLoadingScreen", "#000000"),
	LANDSCAPE_LOADING_SCREEN("LandscapeLoadingScreen", ""),
	PORTRAIT_LOADING_SCREEN("PortraitLoadingScreen", ""),
	COOLDOWN_SYNC_TOURNAMENT_INFO("CooldownSyncTournamentInfo", 300L),
	COOLDOWN_REQUEST_DYNAMIC_DATA("CooldownRequestDynamicData", 300L),
	COOLDOWN_SYNC_CHALLENGE_COUNTS("CooldownSyncChallengeCounts", 60L),
	COOLDOWN_SYNC_USER_VALUES("CooldownSyncUserValues", 60L),
	REQUEST_RETRY_LIMIT_SUBMIT_MATCH_RESULT("RequestRetryLimitSubmitMatchResult", 3L),
	REQUEST_RETRY_DELAY_SUBMIT_MATCH_RESULT("RequestRetryDelaySubmitMatchResult", 5000L),
	TRANSACTION_ACKNOWLEDGEMENT_AUTO_DISCONNECT_DELAY("TransactionAcknowledgementAutoDisconnectDelay", 5000L),
	TIMEOUT_LOADING_SCREEN("TimeoutLoadingScreen", 30000L),
	SOCKET_IO_DEFAULT_HEARTBEAT_TIMEOUT("SocketIODefaultHeartbeatTimeout", 30L);

	private String mKey;
	private Object mDefaultValue;

	PropellerSDKDynamicData(String key, Object defaultValue) {
		mKey = key;
		mDefaultValue = defaultValue;
	}

	public String key() {
		return mKey;
	}

	public Object defaultValue() {
		PropellerSDKEnvironment environment = PropellerSDK.getEnvironment();
		// With no environment set, the production URLs are used.
		if (environment == null) environment = PropellerSDKEnvironment.PRODUCTION;
		switch (this) {
			case ONLINE_SDK_URL: return environment.onlineSdkUrl();
			case FUEL_API_URL: return environment.fuelApiUrl();
			case TOURNAMENT_API_URL: return environment.tournamentApiUrl();
			case CHALLENGE_API_URL: return environment.challengeApiUrl();
			case CDN_API_URL: return environment.cdnApiUrl();
			case TRANSACTION_API_URL: return environment.transactionApiUrl();
			// analytics is served by the Fuel API host
			case ANALYTICS_API_URL: return environment.fuelApiUrl();
			// Every entry that is not a URL returns the default it was declared with.
			default: return mDefaultValue;
		}
	}

	public Object value(Context context) {
		Object defaultValue = defaultValue();
		// Without a context, storage is not read and the default is returned.
		Bundle dynamicData = context == null ? null : PropellerSDKStorage.loadDynamicData(context);
		JSONObject entry = dynamicData == null ? null : JSONHelper.parseJSONObject(dynamicData.getString(mKey));
		// Also covers a stored string that is not valid JSON, since parseJSONObject returns null
		// for it.
		if (entry == null || !entry.has(FuelAPI.DataField.DATA_VALUE.value())) return defaultValue;
		FuelAPI.DataType type = FuelAPI.DataType.findByValue(entry.optString(FuelAPI.DataField.DATA_TYPE.value()));
		Object value = entry.opt(FuelAPI.DataField.DATA_VALUE.value());
		try {
			// A dataType string that matches no FuelAPI.DataType gives the default.
			if (type == null) return defaultValue;
			switch (type) {
				case INTEGER:
					// Example: for COOLDOWN_SYNC_USER_VALUES, a dataValue of "120" gives the Long
					// 120. A number such as 1.9 truncates to 1. Text such as "abc" throws
					// NumberFormatException, which is caught below and gives the default. For an
					// Integer default, the cast keeps only the low 32 bits, so 3000000000 becomes
					// -1294967296.
					long number = (value instanceof Number) ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
					if (defaultValue instanceof Integer) return (int) number;
					return (defaultValue instanceof Long) ? number : defaultValue;
				case DECIMAL:
				case BOOLEAN:
					// Decimal and boolean server values never replace the default.
					return defaultValue;
				default:
					// Any other type is taken as text, but only when the default is a String. A
					// URL entry whose environment gives a null URL therefore stays null.
					return (defaultValue instanceof String) ? value.toString() : defaultValue;
			}
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
