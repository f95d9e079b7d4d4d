/*
 * Handles a notification tap and then closes itself. It passes the Intent extras to
 * fuelimpl.handleMessage along with whether it is the task root. When it is the root, it starts
 * the app's launch activity with the same extras. The launch activity's class name comes from
 * fuelstorage, and the loaded class is cached statically.
 */
package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;

public class fuelmessageactivity extends Activity
{
    /**
     * Cached after the first successful lookup; failures are not cached, so a later call tries
     * again.
     */
    private static Class<?> mLaunchActivityClass;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Bundle data = getIntent().getExtras();

        // Being root means this activity started the task, so none of the app sits under it and
        // the launch activity must be started to show it.
        Boolean isRoot = isTaskRoot();

        fuelimpl.handleMessage( this, data, isRoot );

        if ( isRoot ) {
            Class<?> launchActivityClass = getLaunchActivityClass( this );
            // Without a known launch activity there is nothing to bring up
            if ( launchActivityClass != null ) {
                Intent intent = new Intent( this, launchActivityClass );
                // NEW_TASK with MULTIPLE_TASK starts the launch activity in a new task instead of
                // bringing an existing one forward.
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
                intent.putExtras( data );

                startActivity( intent );
            }
        }

        // Finishing in every case keeps this activity off the back stack.
        finish();
    }

    private static Class<?> getLaunchActivityClass( Context context )
    {
        if ( mLaunchActivityClass == null )
        {
            if ( context == null ) return null;

            String launchActivityClassName =
                fuelstorage.sharedInstance().loadApplicationLaunchActivityData( context );

            if ( launchActivityClassName == null) {
                Log.d( "FuelIgniteEngine", "No launch activity class set" );
                return null;
            }

            try {
                mLaunchActivityClass = Class.forName( launchActivityClassName );
            } catch ( ClassNotFoundException ex ) {
                Log.d( "FuelIgniteEngine", "No launch activity class found for " +
                    launchActivityClassName );
                return null;
            }
        }

        return mLaunchActivityClass;
    }
}
