/*
 * Receives GCM messages and forwards each one to fuelimpl.handleCloudMessage. It copies the data
 * bundle into an Intent and also passes an Intent aimed at the notification activity class chosen
 * by fuelmessageutil. Deleted-message and send-error callbacks are only logged.
 */
package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.google.android.gms.gcm.GcmListenerService;

public final class fuelcloudmessageservice extends GcmListenerService
{
    private static final String LOG_TAG = "fuelcloudmessaging";

    @Override
    public void onDeletedMessages()
    {
        Log.d( LOG_TAG, "GCM server deleted collapsible pending messages" );
    }

    @Override
    public void onSendError( String messageId, String error )
    {
        Log.d( LOG_TAG, "GCM send error (" + messageId + "): " + error );
    }

    @Override
    public void onMessageReceived( String from, Bundle data )
    {
        Log.d( LOG_TAG, "GCM message received (" + from + "): " + data.toString() );

        Intent msg = new Intent();
        msg.putExtras( data );

        fuelimpl.handleCloudMessage( this, msg,
            new Intent( this, fuelmessageutil
                .sharedInstance().getNotificationActivityClass( this ) ) );
    }

}
