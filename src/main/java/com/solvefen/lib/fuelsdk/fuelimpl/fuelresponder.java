/*
 * Forwards responses to in-app listeners as local broadcasts: respond posts to the UI thread,
 * where an Intent whose action is the response key carries the optional Bundle as its extras.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class fuelresponder {

    private static fuelresponder sInstance;
    public static fuelresponder sharedInstance() {
        if (sInstance == null) {
            sInstance = new fuelresponder();
        }
        return sInstance;
    }

    private fuelresponder() {}

    public void respond(final String responseKey, final Bundle data) {
        fuelimpl.getActivity().runOnUiThread(new Runnable(){
            public void run(){
                respondOnMainThread(responseKey, data);
            }
        });
    }
    private void respondOnMainThread(String responseKey, Bundle data) {

        Intent intent = new Intent(responseKey);
        // A null Bundle sends the broadcast with no extras.
        if (data != null) {
            intent.putExtras(data);
        }
        LocalBroadcastManager
                .getInstance(fuelimpl.getActivity())
                .sendBroadcast(intent);

    }
}
