package com.solvefen.lib.propeller;

/**
 * Keys of the stored user details; fuelsdk reads the same file under the same keys.
 */
enum PropellerSDKUserDetail {
	ID("userID"),
	TOKEN("userToken"),
	TYPE("userType"),
	START_DATE("userStartDate"),
	COUNTRY("userCountry"),
	ANALYTICS_ID("userAnalID"),
	ANALYTICS_PROPERTIES("analyticsProperties"),
	NICKNAME("nickname"),
	AVATAR_URL("avatarURL");

	private String mValue;

	PropellerSDKUserDetail(String value) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}
}
