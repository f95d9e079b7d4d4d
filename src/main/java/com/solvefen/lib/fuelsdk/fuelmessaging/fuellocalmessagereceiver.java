package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;

/**
 * Receives the alarms of the products' local notifications and hands them to fuelimpl, with the
 * notification activity as the tap's target.
 */
public class fuellocalmessagereceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        fuelimpl.handleLocalMessage(context, intent,
            new Intent(context, fuelmessageutil.sharedInstance().getNotificationActivityClass(context)));
    }
}
