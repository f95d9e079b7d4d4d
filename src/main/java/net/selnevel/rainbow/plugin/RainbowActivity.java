package net.selnevel.rainbow.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.api.GoogleApiClient;

import net.selnevel.rainbow.plugin.cloud.CloudInterface;
import net.selnevel.rainbow.plugin.social.GooglePlayInterface;

/**
 * The game's launcher activity and the plugin's start: it sets the statics the plugin reads,
 * signs in to Play Games and tells GooglePlayInterface and CloudInterface the result.
 */
public class RainbowActivity extends Activity implements GameHelper.GameHelperListener {

	public static Activity s_activity;
	public static Context s_appContext;
	public static RainbowActivity s_RainbowActivity;
	public static Intent s_intent;
	/** The URL the game was launched with, "" when none; GetStoredURL consumes it. */
	public static String launchAction = "";
	public static GameHelper s_gpgHelper;
	public static GoogleApiClient s_saveGameClient;

	private WebView m_inGameWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_activity = this;
		s_appContext = getApplicationContext();
		s_RainbowActivity = this;
		setLaunchIntent(getIntent());
		s_gpgHelper = new GameHelper(this);
		s_saveGameClient = s_gpgHelper.getGamesClient();
		GooglePlayInterface.GPInit();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		setLaunchIntent(intent);
	}

	private static void setLaunchIntent(Intent intent) {
		s_intent = intent;
		if (intent.getDataString() != null) launchAction = intent.getDataString();
	}

	@Override
	protected void onStart() {
		super.onStart();
		s_gpgHelper.onStart();
	}

	@Override
	public void onSignInSucceeded() {
		GooglePlayInterface.GPNotifySignIn(true);
		CloudInterface.GPNotifySignIn(true);
	}

	@Override
	public void onSignInFailed() {
		GooglePlayInterface.GPNotifySignIn(false);
		CloudInterface.GPNotifySignIn(false);
	}

	/** Shows the URL in a web view over the game; callable from any thread. */
	public void ShowInGameWebView(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_inGameWebView == null) {
					m_inGameWebView = new WebView(RainbowActivity.this);
					m_inGameWebView.setWebViewClient(new WebViewClient());
					addContentView(m_inGameWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				m_inGameWebView.loadUrl(url);
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (m_inGameWebView != null) {
			((ViewGroup) m_inGameWebView.getParent()).removeView(m_inGameWebView);
			m_inGameWebView.destroy();
			m_inGameWebView = null;
		} else {
			super.onBackPressed();
		}
	}
}
