/*
 * Registers the app for Google Cloud Messaging push tokens and caches the token for each app
 * build. init checks the sender ID and Google Play Services, marks the manager initialized, then
 * calls register. register and unregister refuse to run until that flag is set. register reuses a
 * cached token saved under the current build number; otherwise it fetches one on a background
 * AsyncTask. Every path ends by handing the token, or null, to fuelimpl.setNotificationToken.
 */
package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelutil;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class fuelcloudmessagemanager
{
    private static final String LOG_TAG = "fuelcloudmessaging";
    /**
     * Request code handed to the Play Services error dialog shown by hasGooglePlayServices.
     */
    private static final int REQUEST_CODE_GOOGLE_PLAY_SERVICES = 9000;
    private static final String SHARED_PREFERENCES_PROPERTY_APPLICATION_VERSION = "appVersion";
    private static final String SHARED_PREFERENCES_PROPERTY_REGISTRATION_ID = "registrationId";
    /**
     * Appended to the package name to form the preferences file name, so package com.example.game
     * stores under com.example.game.psdk.gcm.
     */
    private static final String SHARED_PREFERENCES_QUALIFIER = ".psdk.gcm";

    /**
     * Set only by a successful init and never cleared here, so every later init returns false.
     */
    private static boolean sInitialized;
    private static String sSenderId;

    private fuelcloudmessagemanager()
    {
        throw new java.lang.AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    /**
     * Returns false on a repeat call, a null context, or a null or whitespace-only sender ID; once
     * it passes the checks, the result is whatever register returns.
     */
    public static boolean init( Context context, String senderId )
    {
        if ( sInitialized ) {
            Log.d( LOG_TAG, "Attempting to re-initialize fuelcloudmessagemanager" );
            return false;
        }
        if ( context == null ) {
            Log.d( LOG_TAG, "Undefined context" );
            return false;
        }
        if ( senderId == null ) {
            Log.d( LOG_TAG, "Undefined sender ID" );
            return false;
        }
        // Trimming first means "  123 " is stored as "123", and an ID made only of spaces is
        // rejected.
        senderId = senderId.trim();
        if ( TextUtils.isEmpty( senderId ) ) {
            Log.d( LOG_TAG, "Invalid sender ID" );
            return false;
        }
        // Stored before the Play Services check, so a failed check leaves this sender ID in place
        // while the manager stays uninitialized.
        sSenderId = senderId;

        if ( !hasGooglePlayServices( context, REQUEST_CODE_GOOGLE_PLAY_SERVICES ) ) {
            Log.d( LOG_TAG, "Missing Google Play Services APK" );
            return false;
        }

        // The flag must be set before register, which returns false while it is unset.
        sInitialized = true;
        return register( context );
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. For a user-resolvable error it also shows the
     * error dialog, which needs the context to be an Activity or the cast throws
     * ClassCastException.
     */
    private static boolean hasGooglePlayServices( Context context, int requestCode )
    {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable( context );
        if ( result != com.google.android.gms.common.ConnectionResult.SUCCESS ) {
            if ( api.isUserResolvableError( result ) ) {
                api.getErrorDialog( (Activity)context, result, requestCode ).show();
            }
            return false;
        }
        return true;
    }

    private static SharedPreferences getSharedPreferences( Context context )
    {
        // The application context makes every caller, Activity or Service, resolve to the same
        // preferences file.
        context = context.getApplicationContext();

        return context.getSharedPreferences(
            context.getPackageName() + SHARED_PREFERENCES_QUALIFIER, Context.MODE_PRIVATE );
    }

    /**
     * Returns the token only when it is non-empty and was saved under the current build number;
     * otherwise it returns null, which makes register fetch a fresh one.
     */
    private static String getCachedGCMRegistrationId( Context context )
    {
        final SharedPreferences preferences = getSharedPreferences( context );

        String registrationId =
            preferences.getString( SHARED_PREFERENCES_PROPERTY_REGISTRATION_ID, null );
        if ( TextUtils.isEmpty( registrationId ) ) return null;

        // Integer.MIN_VALUE marks a missing version. The comparison below unboxes it, so a stored
        // 41 against a current build of 42 yields null and forces re-registration.
        Integer appVersion = preferences.getInt(
            SHARED_PREFERENCES_PROPERTY_APPLICATION_VERSION, Integer.MIN_VALUE );

        fuelutil utl = fuelutil.sharedInstance();
        int currentVersion = utl.getApplicationBuildNumber( context );

        if ( appVersion != currentVersion ) return null;

        return registrationId;
    }

    /**
     * Writes the token, or removes it for null, always stamping the current build number, and
     * returns the result of the synchronous commit.
     */
    private static boolean setCachedGCMRegistrationId( Context context, String registrationId )
    {
        final SharedPreferences preferences = getSharedPreferences( context );

        SharedPreferences.Editor editor = preferences.edit();

        if ( registrationId == null ) {
            editor.remove( SHARED_PREFERENCES_PROPERTY_REGISTRATION_ID );
        } else {
            editor.putString( SHARED_PREFERENCES_PROPERTY_REGISTRATION_ID, registrationId );
        }
        editor.putInt( SHARED_PREFERENCES_PROPERTY_APPLICATION_VERSION,
            fuelutil.sharedInstance().getApplicationBuildNumber( context ) );

        return editor.commit();
    }

    public static boolean register( Context context )
    {
        return register( context, false );
    }

    /**
     * Returns true once the request is accepted, not when a token arrives; a background fetch
     * publishes its token later from onPostExecute.
     */
    public static boolean register( Context context, boolean forceRegistration )
    {
        if ( context == null ) {
            Log.d( LOG_TAG, "Undefined calling context" );
            return false;
        }
        if ( !sInitialized ) {
            Log.d( LOG_TAG, "Fuel Powered SDK cloud message manager has not been initialized" );
            return false;
        }

        String registrationId = getCachedGCMRegistrationId( context );

        if ( forceRegistration || TextUtils.isEmpty( registrationId ) ) {
            registerInBackground( context );
        } else {
            fuelimpl.setNotificationToken( registrationId );
        }

        return true;
    }

    /**
     * doInBackground runs the blocking getToken off the main thread, and onPostExecute then caches
     * and publishes the token on the main thread.
     */
    private static void registerInBackground( final Context context )
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground( Void... params )
            {
                InstanceID instanceId = InstanceID.getInstance( context );

                String registrationId;
                try {
                    registrationId = instanceId.getToken(
                        sSenderId, "GCM", null );
                } catch ( IOException ex ) {
                    // A network failure yields null, and onPostExecute skips null, so the cache
                    // and the published token stay unchanged.
                    registrationId = null;
                    Log.d( LOG_TAG, "Unable to register with the GCM servers" );
                }

                return registrationId;
            }

            @Override
            protected void onPostExecute( String registrationId )
            {
                if ( registrationId == null ) return;

                setCachedGCMRegistrationId( context, registrationId );
                fuelimpl.setNotificationToken( registrationId );
            }
        }.execute( (Void)null );
    }

    public static boolean unregister( Context context )
    {
        if ( context == null ) {
            Log.d( LOG_TAG, "Undefined calling context" );
            return false;
        }
        if ( !sInitialized ) {
            Log.d( LOG_TAG, "Fuel Powered SDK cloud message manager has not been initialized" );
            return false;
        }

        unregisterInBackground( context );

        return true;
    }

    private static void unregisterInBackground( final Context context )
    {
        new AsyncTask<Void, Void, Boolean>()
        {
           @Override
           protected Boolean doInBackground( Void... params )
           {
               InstanceID instanceId = InstanceID.getInstance( context );

               boolean result = true;
               try {
                   instanceId.deleteToken(
                       sSenderId, "GCM" );
               } catch ( IOException ex ) {
                   result = false;
                   Log.d( LOG_TAG, "Unable to unregister with the GCM servers" );
               }

               return result;
           }

           @Override
           protected void onPostExecute( Boolean success )
           {
               // Only a successful deletion clears the cached token and publishes null; on failure
               // the old token stays cached.
               if ( !success ) return;

               setCachedGCMRegistrationId( context, null );
               fuelimpl.setNotificationToken( null );
           }
       }.execute( (Void)null );
    }
}
