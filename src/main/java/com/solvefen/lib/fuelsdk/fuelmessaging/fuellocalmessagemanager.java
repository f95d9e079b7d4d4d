package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelimpl.PrimitiveParcelable;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelconstants;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelproduct;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelutil;
import com.solvefen.lib.fuelsdk.fuellocalnotificationtype;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class fuellocalmessagemanager
{
    private static final String LOCAL_NOTIFICATION_MESSAGE_KEY_DELIMITER = "_";

    private static final String LOCAL_NOTIFICATION_URI_SCHEME = "fuelsdk://";

    private static fuellocalmessagemanager sInstance;
    /**
     * Resolved once by getLocalNotificationReceiverClass and reused for every alarm afterwards.
     */
    private static Class<?> sLocalNotificationReceiverClass;

    public static fuellocalmessagemanager sharedInstance()
    {
        if ( sInstance == null ) {
            sInstance = new fuellocalmessagemanager();
        }
        return sInstance;
    }

    private fuellocalmessagemanager() {}

    /**
     * Receivers are checked in manifest order, and the first class that is or extends
     * fuellocalmessagereceiver is cached; a class that fails to load is logged and skipped.
     */
    private Class<?> getLocalNotificationReceiverClass( Context context )
    {
        // Find the local notification receiver class defined in the package manifest.  If none is
        // defined, we'll just go with the default class.
        if ( sLocalNotificationReceiverClass == null ) {
            sLocalNotificationReceiverClass = fuellocalmessagereceiver.class;

            fuelutil utl = fuelutil.sharedInstance();
            PackageInfo packageInfo =
                utl.getPackageInfo( context, context.getPackageName(), PackageManager.GET_RECEIVERS );

            if ( packageInfo != null && packageInfo.receivers != null ) {
                Class<?> receiver;
                for ( ActivityInfo ai : packageInfo.receivers ) {
                    try {
                        receiver = Class.forName( ai.name );
                    } catch ( ClassNotFoundException ex ) {
                        Log.e( "FuelIgniteEngine", "Invalid receiver class " + ai.name, ex );
                        continue;
                    }
                    if ( fuellocalmessagereceiver.class.isAssignableFrom( receiver ) ) {
                        sLocalNotificationReceiverClass = receiver;
                        break;
                    }
                }
            }
        }

        return sLocalNotificationReceiverClass;
    }

    @SuppressWarnings( "ResourceType" )
    private PendingIntent createAlarm( Context context, String notificationId, Bundle payload )
    {
        if ( context == null ) return null;

        Uri data = Uri.parse( LOCAL_NOTIFICATION_URI_SCHEME +
            context.getPackageName() + "/" + notificationId );
        Class<?> receiver = getLocalNotificationReceiverClass( context );

        Intent intent = new Intent( context, receiver );
        intent.setData( data );
        if ( payload != null ) {
            intent.putExtras( payload );
        }

        return PendingIntent.getBroadcast( context, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT );
    }

    @SuppressWarnings( "ResourceType" )
    private boolean scheduleAlarm( Context context, String notificationId, Bundle payload,
        long alarmTime )
    {
        PendingIntent pending = createAlarm( context, notificationId, payload );
        if ( pending == null ) return false;

        // A time already past is refused, so schedule does not record the ID.
        if ( alarmTime < System.currentTimeMillis() ){
            return false;
        }

        AlarmManager alarm = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
        if ( alarm == null ) return false;
        // From KitKat on, set may fire late, so setExact is used there to keep the requested time.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            setAlarm1( alarm, alarmTime, pending );
        } else {
            setAlarm19( alarm, alarmTime, pending );
        }

        return true;
    }

    private void setAlarm1( AlarmManager alarm, long alarmTime, PendingIntent pending )
    {
        //noinspection WrongConstant
        alarm.set( AlarmManager.RTC_WAKEUP, alarmTime, pending );
    }

    @TargetApi( Build.VERSION_CODES.KITKAT )
    private static void setAlarm19( AlarmManager alarm, long alarmTime, PendingIntent pending )
    {
        //noinspection WrongConstant
        alarm.setExact( AlarmManager.RTC_WAKEUP, alarmTime, pending );
    }

    @SuppressWarnings( "ResourceType" )
    private boolean cancelAlarm( Context context, String notificationId )
    {
        // Rebuilding the Intent with the same URI and receiver class gives a PendingIntent that
        // matches the scheduled one, which cancel needs; leaving out the payload does not affect
        // matching.
        PendingIntent pending = createAlarm( context, notificationId, null );
        if ( pending == null ) return false;

        AlarmManager alarm = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
        if ( alarm == null ) return false;
        alarm.cancel( pending );

        return true;
    }

    /**
     * Moves a time inside its own day's quiet window, from NOTIFICATION_OFF_HOUR_START up to but
     * not including NOTIFICATION_OFF_HOUR_END, to the window's end. With hours 0 and 8, 03:15
     * becomes 08:00 and 09:00 is unchanged. Both bounds fall on the same calendar day, so the
     * window is empty unless the end hour is after the start hour.
     */
    private long normalizeNotificationTime( long time )
    {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis( time );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );

        calendar.set( Calendar.HOUR_OF_DAY, fuelconstants.NOTIFICATION_OFF_HOUR_START );

        long start = calendar.getTimeInMillis();

        calendar.set( Calendar.HOUR_OF_DAY, fuelconstants.NOTIFICATION_OFF_HOUR_END );

        long end = calendar.getTimeInMillis();

        long adjustedTime = ( time >= start && time < end ) ? end : time;

        return adjustedTime;
    }

    /**
     * Cancels every recorded alarm for each product and test type, then stores null for that type.
     * With a null activity createAlarm returns null, so no alarm is cancelled, yet the records are
     * still cleared.
     */
    public void unschedule( List<fuelproduct> products )
    {
        if ( products == null || products.isEmpty() ) return;

        Activity activity = fuelimpl.getActivity();

        Bundle postedNotifications = fuelstorage.sharedInstance().loadPostedLocalNotifications();

        for ( fuelproduct product : products ) {
            if ( product == null ) continue;

            Bundle productNotifications =
                postedNotifications.getBundle( product.getProductName() );
            if ( productNotifications == null ) continue;

            ArrayList<PrimitiveParcelable> notificationIds;
            for ( String testType : productNotifications.keySet() ) {
                notificationIds = productNotifications.getParcelableArrayList( testType );
                if ( notificationIds == null ) continue;

                for ( PrimitiveParcelable notificationId : notificationIds ) {
                    String id = (String)notificationId.value();
                    if ( id == null ) continue;
                    cancelAlarm( activity, id );
                }

                fuelstorage.sharedInstance().storePostedLocalNotifications(
                    product.getProductName(), testType, null );
            }
        }
    }

    /**
     * A definition needs a parseable date or it is skipped. Only alarms that scheduleAlarm
     * accepted have their IDs recorded for unschedule. Once a test type is done, its pending
     * definitions are cleared, skipped ones included.
     */
    public void schedule( List<fuelproduct> products )
    {
        if ( products == null || products.isEmpty() ) return;

        Activity activity = fuelimpl.getActivity();

        Bundle localNotifications = fuelstorage.sharedInstance().loadLocalNotifications();

        fuelutil utl = fuelutil.sharedInstance();

        String appTitle = utl.getApplicationLabel( activity );
        if ( appTitle == null ) appTitle = "";

        Bundle payload;
        List<String> postedNotificationIds = new ArrayList<>();

        ArrayList<Bundle> notifications;
        for ( fuelproduct product : products ) {
            if ( product == null ) continue;

            Bundle productNotifications =
                localNotifications.getBundle( product.getProductName() );
            if ( productNotifications == null ) continue;

            for ( String testType : productNotifications.keySet() ) {
                // One list is reused, so it is emptied before collecting each test type's IDs.
                postedNotificationIds.clear();

                notifications = productNotifications.getParcelableArrayList( testType );
                if ( notifications == null ) continue;

                for ( Bundle notification : notifications ) {
                    // A random ID per alarm keeps each notification's URI, and so its
                    // PendingIntent, distinct.
                    String notificationId = UUID.randomUUID().toString();

                    Object notificationDate = notification.get( "date" );
                    if ( notificationDate == null ) continue;

                    String notificationText = notification.getString( "message" );
                    if ( notificationText == null ) notificationText = "";

                    String notificationTicker = notification.getString( "subject" );
                    // The ticker falls back to the message text, and a missing count reads as 0.
                    if ( notificationTicker == null ) notificationTicker = notificationText;

                    int count = notification.getInt( "count" );

                    // The definition's own payload bundle is extended in place with the display
                    // fields and the product name.
                    payload = notification.getBundle( "payload" );
                    if ( payload == null ) payload = new Bundle();

                    payload.putString( "ticker", notificationTicker );
                    payload.putString( "title", appTitle );
                    payload.putString( "text", notificationText );
                    payload.putInt( "number", count );

                    payload.putString( "product", product.getProductName() );
                    payload.putString( fuelconstants.FUEL_NOTIFICATION_ID_KEY,
                        fuelconstants.FUEL_NOTIFICATION_ID_VALUE );

                    long alarmTime;
                    try {
                        // The date may be stored as a number or a string; either is read through
                        // toString as epoch milliseconds.
                        alarmTime = Long.parseLong( notificationDate.toString() );
                    } catch ( NumberFormatException ex ) {
                        Log.w( "FuelIgniteEngine", "Unable to parse local notification date: " +
                            notificationDate.toString(), ex );
                        continue;
                    }

                    // A missing flag reads as false, so times are used unchanged by default.
                    boolean normalizeDate = notification.getBoolean( "normalizeDate" );
                    if ( normalizeDate ) {
                        alarmTime = normalizeNotificationTime( alarmTime );
                    }

                    if ( scheduleAlarm( activity, notificationId, payload, alarmTime ) ) {
                        postedNotificationIds.add( notificationId );
                    }
                }

                fuelstorage.sharedInstance().storePostedLocalNotifications(
                    product.getProductName(), testType, postedNotificationIds );

                fuelstorage.sharedInstance().storeLocalNotifications(
                    product.getProductName(), testType, null );
            }
        }
    }

    /**
     * The key's underscore segments form a path of nested bundles: key a_b_c stores the message at
     * messages[a][b][c], and a null or empty message removes that leaf. parents records each level
     * so that empty bundles can be pruned afterwards.
     */
    public boolean setMessage( fuellocalnotificationtype notification, String message )
    {
        if ( notification == null ) return false;

        Bundle messages = fuelstorage.sharedInstance().loadLocalNotificationMessages();
        if ( messages == null ) messages = new Bundle();

        String[] segments = notification.key().split( "_" );
        int segmentCount = segments.length;

        Bundle bundle = messages, parent;
        Bundle[] parents = new Bundle[ segmentCount ];
        parents[ 0 ] = bundle;

        for ( int i = 0; i < segmentCount; ++i ) {
            String segment = segments[ i ];
            if ( i == ( segmentCount - 1 ) ) {
                if ( TextUtils.isEmpty( message ) ) {
                    bundle.remove( segment );
                } else {
                    bundle.putString( segment, message );
                }
            } else {
                parent = bundle;

                bundle = parent.getBundle( segment );

                if ( bundle == null ) {
                    bundle = new Bundle();
                    parent.putBundle( segment, bundle );
                }

                parents[ i + 1 ] = bundle;
            }
        }

        // Prunes from the bottom up: for a_b_c, an empty [a][b] is removed from [a], and then an
        // [a] left empty is removed from the root.
        for ( int i = segmentCount - 1; i > 0; --i ) {
            if ( parents[ i ].isEmpty() ) {
                parents[ i - 1 ].remove( segments[ i - 1 ] );
            }
        }

        return fuelstorage.sharedInstance().storeLocalNotificationMessages( messages );
    }

    /**
     * Follows the same path as setMessage; a missing level or an empty string gives null.
     */
    public String getMessage( fuellocalnotificationtype notification )
    {
        if ( notification == null ) return null;

        Bundle messages = fuelstorage.sharedInstance().loadLocalNotificationMessages();
        if ( messages == null || messages.isEmpty() ) return null;

        String[] segments = notification.key().split( "_" );
        int segmentCount = segments.length;

        Bundle bundle = messages;

        for ( int i = 0; i < segmentCount; ++i ) {
            String segment = segments[ i ];
            if ( i == ( segmentCount - 1 ) ) {
                String message = bundle.getString( segment );
                if ( TextUtils.isEmpty( message ) ) {
                    message = null;
                }
                return message;
            } else {
                bundle = bundle.getBundle( segment );
            }

            if ( bundle == null ) return null;
        }

        return null;
    }

    /**
     * Creates missing levels along the key's path and stores the flag at the leaf. Unlike
     * setMessage it never prunes, so false is kept as a stored value.
     */
    public boolean setActive( fuellocalnotificationtype notification, boolean active )
    {
        if ( notification == null ) return false;

        Bundle activeStates = fuelstorage.sharedInstance().loadLocalNotificationActiveStates();
        if ( activeStates == null ) activeStates = new Bundle();

        String[] segments = notification.key().split( "_" );
        int segmentCount = segments.length;

        Bundle bundle = activeStates, parent;

        for ( int i = 0; i < segmentCount; ++i ) {
            String segment = segments[ i ];

            if ( i == ( segmentCount - 1 ) ) {
                bundle.putBoolean( segment, active );
            } else {
                parent = bundle;

                bundle = parent.getBundle( segment );

                if ( bundle == null ) {
                    bundle = new Bundle();
                    parent.putBundle( segment, bundle );
                }
            }
        }

        return fuelstorage.sharedInstance().storeLocalNotificationActiveStates( activeStates );
    }

    /**
     * An empty store, a missing level or a missing leaf all fall back to the type's
     * defaultActiveState; only a stored leaf overrides it.
     */
    public boolean isActive( fuellocalnotificationtype notification )
    {
        if ( notification == null ) return false;

        Bundle activeStates = fuelstorage.sharedInstance().loadLocalNotificationActiveStates();
        if ( activeStates == null || activeStates.isEmpty() )
            return notification.defaultActiveState();

        String[] segments = notification.key().split( "_" );
        int segmentCount = segments.length;

        Bundle bundle = activeStates;

        for ( int i = 0; i < segmentCount; ++i ) {
            String segment = segments[ i ];

            if ( i == ( segmentCount - 1 ) ) {
                if ( bundle.containsKey( segment ) )
                    return bundle.getBoolean( segment );
                else
                    return notification.defaultActiveState();
            } else {
                bundle = bundle.getBundle( segment );
            }

            if ( bundle == null ) break;
        }

        return notification.defaultActiveState();
    }
}
