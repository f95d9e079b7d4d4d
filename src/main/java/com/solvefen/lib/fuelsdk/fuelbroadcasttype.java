package com.solvefen.lib.fuelsdk;

/**
 * Broadcast message types.
 */
public enum fuelbroadcasttype {
	/**
	 * List of virtual goods received.
	 */
	FSDK_BROADCAST_VG_LIST("fuelSDKVirtualGoodList"),
	/**
	 * Virtual good transaction rolled back.
	 */
	FSDK_BROADCAST_VG_ROLLBACK("fuelSDKVirtualGoodRollback"),

	/**
	 * Virtual good consumed successfully.
	 */
	FSDK_BROADCAST_VG_CONSUME_SUCCESS("fuelSDKVirtualGoodConsumeSuccess"),

	/**
	 * Notifications have been enabled.
	 */
	FSDK_BROADCAST_NOTIFICATION_ENABLED("fuelSDKNotificationEnabled"),
	FSDK_BROADCAST_NOTIFICATION_DISABLED("fuelSDKNotificationDisabled"),
	FSDK_BROADCAST_SOCIAL_LOGIN_REQUEST("fuelSDKSocialLoginRequest"),
	FSDK_BROADCAST_SOCIAL_INVITE_REQUEST("fuelSDKSocialInviteRequest"),
	FSDK_BROADCAST_SOCIAL_SHARE_REQUEST("fuelSDKSocialShareRequest"),
	FSDK_BROADCAST_IMPLICIT_LAUNCH_REQUEST("fuelSDKImplicitLaunchRequest"),

	/**
	 * Broadcast when the user has changed.
	 */
	FSDK_BROADCAST_USER_CHANGED("fuelSDKUserChanged"),

	/**
	 * Local broadcast when data is received.
	 */
	FSDK_BROADCAST_RECEIVE_DATA("fuelSDKReceiveData"),

	/**
	 * User info received.
	 */
	FSDK_BROADCAST_USER_INFO("fuelSDKUserInfo"),
	/**
	 * The text drops the word Info and so does not follow the constant name. Match on this exact
	 * string.
	 */
	FSDK_BROADCAST_USER_INFO_UPDATED("fuelSDKUserUpdated"),

	/**
	 * User avatars received.
	 */
	FSDK_BROADCAST_USER_AVATARS("fuelSDKUserAvatars"),

	/**
	 * fuelSDK dynamics are loaded.
	 */
	FSDK_BROADCAST_DYNAMICS_ENGINE_LOADED("fuelSDKDynamicsLoaded"),
	FSDK_BROADCAST_USER_VALUES("fuelSDKUserValues"),
	FSDK_BROADCAST_FUEL_VALUES("fuelSDKFuelValues"),

	/**
	 * Challenge counts have been updated.
	 */
	FSDK_BROADCAST_COMPETE_CHALLENGE_COUNT("fuelSDKCompeteChallengeCount"),
	FSDK_BROADCAST_COMPETE_TOURNAMENT_INFO("fuelSDKCompeteTournamentInfo"),

	/**
	 * Compete UI completed with exit.
	 */
	FSDK_BROADCAST_COMPETE_EXIT("fuelSDKCompeteUICompletedExit"),

	/**
	 * Compete UI completed with match.
	 */
	FSDK_BROADCAST_COMPETE_MATCH("fuelSDKCompeteUICompletedMatch"),

	/**
	 * Compete UI completed with failure.
	 */
	FSDK_BROADCAST_COMPETE_FAIL("fuelSDKCompeteUICompletedFail"),

	/**
	 * Fuel Ignite is loaded.
	 */
	FSDK_BROADCAST_IGNITE_ENGINE_LOADED("fuelSDKIgniteLoaded"),
	FSDK_BROADCAST_IGNITE_EVENTS("fuelSDKIgniteEvents"),
	FSDK_BROADCAST_IGNITE_SAMPLE_EVENTS("fuelSDKIgniteSampleEvents"),
	FSDK_BROADCAST_IGNITE_LEADERBOARD("fuelSDKIgniteLeaderBoard"),
	FSDK_BROADCAST_IGNITE_MISSION("fuelSDKIgniteMission"),
	FSDK_BROADCAST_IGNITE_QUEST("fuelSDKIgniteQuest"),
	FSDK_BROADCAST_IGNITE_JOIN_EVENT("fuelSDKIgniteJoinEvent"),
	FSDK_BROADCAST_IGNITE_OFFER("fuelSDKIgniteOffer"),
	FSDK_BROADCAST_IGNITE_ACCEPT_OFFER("fuelSDKIgniteAcceptOffer"),

	/**
	 * Texts are distinct across all constants, so each text maps back to exactly one constant.
	 */
	FSDK_BROADCAST_LOCALIZATION_LOADED("fuelSDKLocalizationLoaded"),

	/**
	 * Server API status changed.
	 */
	FSDK_BROADCAST_SERVER_API_STATUS_UPDATED("fuelSDKServerAPIStatusUpdated");

	/**
	 * This text is what toString returns. It differs from name(), so valueOf must be given the
	 * constant name, not this text.
	 */
	private final String text;

	private fuelbroadcasttype(final String text) {
		this.text = text;
	}

	/**
	 * Overridden so concatenation and logging give the broadcast text, e.g. FSDK_BROADCAST_VG_LIST
	 * prints as fuelSDKVirtualGoodList.
	 */
	@Override
	public String toString() {
		return text;
	}
}
