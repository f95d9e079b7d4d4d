/*
 * Base class for the host's callbacks. There are six abstract methods: an exit, a finished match
 * given as a map, a failure with a message and data, and social login, invite and share requests
 * that each return a boolean. The lifecycle hooks receive the activity's context and its
 * arguments.
 */
package com.solvefen.lib.propeller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * The host's listener for the results of the SDK UI. The lifecycle mirrors of
 * PropellerSDKActivity are optional.
 */
public abstract class PropellerSDKListener {

	public abstract void sdkCompletedWithExit();

	public abstract void sdkCompletedWithMatch(Map<String, Object> match);

	public abstract void sdkFailed(String message, Map<String, Object> data);

	public abstract boolean sdkSocialLogin(boolean allowCache);

	public abstract boolean sdkSocialInvite(Map<String, Object> inviteDetail);

	public abstract boolean sdkSocialShare(Map<String, Object> shareDetail);

	/**
	 * Each lifecycle hook has an empty body, so a subclass overrides only the hooks it needs and
	 * the others do nothing.
	 */
	public void sdkOnCreate(Context context, Bundle savedInstanceState) {
	}

	public void sdkOnRestart(Context context) {
	}

	public void sdkOnStart(Context context) {
	}

	public void sdkOnRestoreInstanceState(Context context, Bundle savedInstanceState) {
	}

	public void sdkOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
	}

	public void sdkOnResume(Context context) {
	}

	public void sdkOnPause(Context context) {
	}

	public void sdkOnSaveInstanceState(Context context, Bundle outState) {
	}

	public void sdkOnStop(Context context) {
	}

	public void sdkOnDestroy(Context context) {
	}
}
