/*
 * Maps request endpoints to named server APIs and broadcasts each status update locally.
 * initialize must be called before sharedInstance returns anything but null, and calls after the
 * first are ignored. update picks the first API in list order whose prefix starts the endpoint and
 * sends a broadcast with that API's name, the success flag and the description.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvefen.lib.fuelsdk.fuelbroadcasttype;

import java.util.ArrayList;
import java.util.List;

public class fuelserverapimonitor
{
    private static fuelserverapimonitor sInstance;

    private static String FUEL_SDK_SERVER_API_MONITOR_INTENT_EXTRA_NAME = "name";
    private static String FUEL_SDK_SERVER_API_MONITOR_INTENT_EXTRA_SUCCESS = "success";
    private static String FUEL_SDK_SERVER_API_MONITOR_INTENT_EXTRA_DESCRIPTION = "description";

    private List<fuelserverapi> mServerAPIs;

    public static fuelserverapimonitor sharedInstance()
    {
        return sInstance;
    }

    public static void initialize(List<fuelserverapi> serverAPIs)
    {
        if ( sInstance == null )
        {
            sInstance = new fuelserverapimonitor( serverAPIs );
        }
    }

    private fuelserverapimonitor(List<fuelserverapi> serverAPIs)
    {
        // The list is copied, so later changes to the caller's list are not seen; null gives an
        // empty list that matches nothing.
        if ( serverAPIs == null ) mServerAPIs = new ArrayList<>();
        else mServerAPIs = new ArrayList<>(serverAPIs);
    }

    // returns true if matching server api found and status updated
    public boolean update(Activity activity, String endPoint, boolean success, String description)
    {
        boolean rc = false;
        // A null activity or an empty endpoint returns false without searching.
        if ( activity != null && !TextUtils.isEmpty( endPoint ) )
        {
            for ( fuelserverapi serv : mServerAPIs )
            {
                if ( serv != null )
                {
                    String prefix = serv.endPointPrefix();
                    // Only the first match is reported, so with prefixes /api and /api/v2 the
                    // endpoint /api/v2/x goes to whichever of the two comes first in the list.
                    if ( endPoint.startsWith( prefix ) )
                    {
                        report( activity, serv.name(), success, description );
                        rc = true;
                        break;
                    }
                }
            }
        }
        return rc;
    }

    private void report( Context context, String name, boolean success, String description )
    {
        // send broadcast
        Intent intent = new Intent();
        // Listeners filter on this action and read the name, success and description extras.
        intent.setAction(fuelbroadcasttype.FSDK_BROADCAST_SERVER_API_STATUS_UPDATED.toString());
        intent.putExtra(FUEL_SDK_SERVER_API_MONITOR_INTENT_EXTRA_NAME, name);
        intent.putExtra(FUEL_SDK_SERVER_API_MONITOR_INTENT_EXTRA_SUCCESS, success);
        intent.putExtra(FUEL_SDK_SERVER_API_MONITOR_INTENT_EXTRA_DESCRIPTION, description);

        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intent);
    }
}
