package com.solvefen.lib.fuelsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelutil;

import java.util.Map;

/**
 * Receives the FSDK_BROADCAST_* local broadcasts: the action and its extras as a map (null when
 * there are none or they can't be converted).
 */
public abstract class fuelbroadcastreceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Map<String, Object> eventData;
        try {
            eventData = fuelutil.sharedInstance().toMap(intent.getExtras());
        } catch (IllegalArgumentException e) {
            eventData = null;
        }
        onReceive(context, intent.getAction(), eventData);
    }

    public abstract void onReceive(Context context, String action, Map<String, Object> eventData);
}
