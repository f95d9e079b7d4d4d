/*
 * Told, with a context, when a notification type is enabled or disabled.
 */
package com.solvefen.lib.propeller;

import android.content.Context;

public interface PropellerSDKNotificationListener {

	void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType type);

	void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType type);
}
