package net.selnevel.rainbow.plugin;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in to Play Games: silently when the game starts, or when the player asks,
 * and reports the result to its listener.
 */
public class GameHelper {

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private final GoogleApiClient mGamesClient = new GoogleApiClient();
	private final GameHelperListener mListener;
	private boolean mSignedOut = false;

	public GameHelper(GameHelperListener listener) {
		mListener = listener;
	}

	public GoogleApiClient getGamesClient() {
		return mGamesClient;
	}

	public boolean isSignedIn() {
		return mGamesClient.isConnected();
	}

	/** The silent sign-in at start, unless the player signed out. */
	public void onStart() {
		if (mSignedOut) mListener.onSignInFailed();
		else connect();
	}

	public void beginUserInitiatedSignIn() {
		mSignedOut = false;
		connect();
	}

	public void signOut(boolean clearScopes) {
		mSignedOut = true;
		mGamesClient.disconnect();
	}

	private void connect() {
		mGamesClient.connect();
		if (mGamesClient.isConnected()) mListener.onSignInSucceeded();
		else mListener.onSignInFailed();
	}
}
