package com.solvefen.lib.propeller;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view of the SDK UI: JavaScript, DOM storage, mixed content and third-party cookies on.
 */
class PropellerSDKWebView extends WebView {

	private boolean mMultiTouch = true;

	PropellerSDKWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		PropellerSDKCookieManager.setAcceptThirdPartyCookies(this, true);
	}

	/**
	 * Without multi-touch there is no zoom and only the first pointer is handled.
	 */
	void enableMultiTouch(boolean enable) {
		mMultiTouch = enable;
		getSettings().setSupportZoom(enable);
		getSettings().setBuiltInZoomControls(enable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mMultiTouch && event.getPointerCount() > 1) return true;
		return super.onTouchEvent(event);
	}

	void free() {
		clearCache(false);
	}

	void cleanUp() {
		stopLoading();
		if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
		destroy();
	}
}
