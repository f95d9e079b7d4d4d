package com.solvefen.lib.propeller;

/**
 * Keys of the host's social login data and of the social invite and share requests.
 */
enum PropellerSDKSocialParam {
	PROVIDER("provider"),
	ID("id"),
	TOKEN("token"),
	SUBJECT("subject"),
	LONG_MESSAGE("longMessage"),
	SHORT_MESSAGE("shortMessage"),
	LINK_URL("linkUrl");

	private String mValue;

	PropellerSDKSocialParam(String value) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}
}
