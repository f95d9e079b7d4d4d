package com.solvefen.lib.propeller;

import android.webkit.JavascriptInterface;

/**
 * The page's bridge, grantooHostInterface: each protocol query ("action=...&key=value") is
 * handled by the activity on its UI thread.
 */
class PropellerSDKJSInterface {

	private final PropellerSDKActivity mActivity;

	PropellerSDKJSInterface(PropellerSDKActivity activity) {
		mActivity = activity;
	}

	@JavascriptInterface
	public void handleProtocolAction(final String query) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.handleProtocolAction(query);
			}
		});
	}
}
