package com.solvefen.lib.propeller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms of the SDK's local notifications and posts them.
 */
public class PropellerSDKLocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PropellerSDK.handleLocalNotification(context, intent, new Intent(context, PropellerSDKUtil.getNotificationActivityClass(context)));
	}
}
