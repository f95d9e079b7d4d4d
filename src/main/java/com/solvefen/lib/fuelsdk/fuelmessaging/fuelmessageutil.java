/*
 * Builds and posts the SDK's status-bar notifications and resolves the settings they rely on:
 * which activity opens on tap, the small and large icons, whether a notification type is enabled,
 * and whether an incoming payload belongs to this SDK. One lazily created instance is reached
 * through sharedInstance. The activity class and both icons are cached after their first lookup,
 * the icons in static fields. postNotification picks a builder by API level; the framework path
 * adds JELLY_BEAN and LOLLIPOP settings on top and chooses its build call by level.
 */
package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solvefen.lib.fuelsdk.fuel;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelconstants;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelutil;
import com.solvefen.lib.fuelsdk.fuelnotificationtype;

public class fuelmessageutil {

    /*
    singleton
     */
    private static fuelmessageutil sInstance = null;
    /**
     * Creates the instance on the first call and returns that same one afterwards; the private
     * constructor prevents any other instances.
     */
    public static fuelmessageutil sharedInstance() {
        if(sInstance == null) {
            sInstance = new fuelmessageutil();
        }
        return sInstance;
    }

    private fuelmessageutil() {
    }


    /*
    activity
     */
    private Class<?> mNotificationActivityClass = null;
    /**
     * Scans the app's declared activities in manifest order and returns the first one that is
     * fuelmessageactivity or a subclass of it. It falls back to fuelmessageactivity itself when
     * nothing matches or the package info is unavailable. The result is cached, so later calls
     * skip the scan even with a different context.
     */
    public Class<?> getNotificationActivityClass(final Context context) {
        if(mNotificationActivityClass == null) {
            Class<?> clazz = fuelmessageactivity.class;
            PackageInfo pi = fuelutil.sharedInstance().getPackageInfo(context, context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if(pi != null && pi.activities != null) {
                for(ActivityInfo ai : pi.activities) {
                    Class<?> activityClass = null;
                    try {
                        // A name that cannot be loaded is logged and skipped, and the scan
                        // continues.
                        activityClass = Class.forName(ai.name);
                    } catch (ClassNotFoundException e) {
                        Log.d("FuelIgniteEngine", "Invalid activity class " + ai.name);
                        continue;
                    }
                    // isAssignableFrom also matches fuelmessageactivity itself, so a manifest that
                    // declares the base class directly ends the scan there.
                    if(fuelmessageactivity.class.isAssignableFrom(activityClass)) {
                        clazz = activityClass;
                        break;
                    }
                }
            }
            mNotificationActivityClass = clazz;
        }
        return mNotificationActivityClass;
    }

    /*
    message
     */

    public boolean postNotification(final Context context,
                                    final Intent intent,
                                    final int smallIconResId,
                                    final String tickerText,
                                    final Bitmap largeIconBitmap,
                                    final String contentTitle,
                                    final String contentText,
                                    final int noticeCounter) {
        // Devices below HONEYCOMB get the support-library builder; the rest get the framework
        // builder so that level-specific setters can be applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return postNotification1(context, intent, smallIconResId, tickerText, largeIconBitmap, contentTitle, contentText, noticeCounter);
        } else {
            return postNotification11(context, intent, smallIconResId, tickerText, largeIconBitmap, contentTitle, contentText, noticeCounter);
        }
    }

    private boolean postNotification1(final Context context,
                                      final Intent intent,
                                      final int smallIconResId,
                                      final String tickerText,
                                      final Bitmap largeIconBitmap,
                                      final String contentTitle,
                                      final String contentText,
                                      final int noticeCounter) {
        // On the compat path every field is set on one builder and the result is posted straight
        // away, with no level-dependent build step.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(tickerText);
        builder.setSmallIcon(smallIconResId);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setLargeIcon(largeIconBitmap);
        builder.setNumber(noticeCounter);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        // With a null intent the notification is posted without a tap action.
        if (intent != null) {
            // On KITKAT the matching PendingIntent (request code 0, same intent) is cancelled
            // first, so the following getActivity creates a new token instead of updating the
            // existing one.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel();
            }
            // With the fixed request code 0 and FLAG_UPDATE_CURRENT, every post shares one
            // pending-intent slot, and each call replaces its extras with those of the new intent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag is the fuel class name and the id is 0 for every post, so each call replaces the
        // previous SDK notification instead of adding a new one. There is no false path.
        notificationManager.notify(fuel.class.getName(), 0, builder.build());
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean postNotification11(final Context context,
                                       final Intent intent,
                                       final int smallIconResId,
                                       final String tickerText,
                                       final Bitmap largeIconBitmap,
                                       final String contentTitle,
                                       final String contentText,
                                       final int noticeCounter) {
        // On the framework path the shared fields are set first. Setters that exist only on newer
        // levels are then applied in ascending order, and the notification is built last.
        final Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(tickerText);
        builder.setSmallIcon(smallIconResId);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setLargeIcon(largeIconBitmap);
        builder.setNumber(noticeCounter);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        if (intent != null) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel();
            }
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            initNotification16(builder, context, intent, smallIconResId, tickerText, largeIconBitmap, contentText, contentTitle, noticeCounter);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initNotification21(builder, context, intent, smallIconResId, tickerText, largeIconBitmap, contentText, contentTitle, noticeCounter);
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder here may run as early as HONEYCOMB, so buildNotification chooses the
        // finishing call by level.
        notificationManager.notify(fuel.class.getName(), 0, buildNotification(builder));

        return true;
    }

    /**
     * Only the priority is applied; the other parameters are accepted but not read.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initNotification16(Notification.Builder builder,
                                    final Context context,
                                    final Intent intent,
                                    final int smallIconResId,
                                    final String tickerText,
                                    final Bitmap largeIconBitmap,
                                    final String contentTitle,
                                    final String contentText,
                                    final int noticeCounter) {
        builder.setPriority(Notification.PRIORITY_DEFAULT);
    }

    /**
     * VISIBILITY_PUBLIC lets the full content show on the lock screen. The other parameters are
     * not read.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initNotification21(Notification.Builder builder,
                                    final Context context,
                                    final Intent intent,
                                    final int smallIconResId,
                                    final String tickerText,
                                    final Bitmap largeIconBitmap,
                                    final String contentTitle,
                                    final String contentText,
                                    final int noticeCounter) {
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /**
     * Below JELLY_BEAN the builder is finished with getNotification, and otherwise with build.
     */
    private Notification buildNotification(Notification.Builder builder) {
        Notification notification = null;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = buildNotification11(builder);
        } else {
            notification = buildNotification16(builder);
        }
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Notification buildNotification11(Notification.Builder builder) {
        return builder.getNotification();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification buildNotification16(Notification.Builder builder) {
        return builder.build();
    }

    /**
     * A payload is accepted only when its id key is present and equals the SolveFen value. A
     * null bundle, a missing id or any other id returns false.
     */
    public boolean validateNotification(Bundle bundle) {
        if (bundle == null) {
            return false;
        }

        // parse out our id for the notification
        String id = bundle.getString(fuelconstants.FUEL_NOTIFICATION_ID_KEY);
        if (id == null) {
            Log.w("FuelIgniteEngine", "Notification ID is missing");
            return false;
        }

        // if the push message is not from SolveFen don't
        // process it
        if (!id.equals(fuelconstants.FUEL_NOTIFICATION_ID_VALUE)) {
            return false;
        }

        return true;
    }

    /**
     * Returns false for a null context or type. Otherwise the stored enabled mask is ANDed with
     * the type's value, and any shared bit counts as enabled. For example, a mask of 3 and a value
     * of 2 give 2, which is true, while a mask of 1 and a value of 2 give 0, which is false.
     */
    public boolean isNotificationEnabled(final Context context, final fuelnotificationtype notificationType) {
        if(context == null || notificationType == null) {
            return false;
        }
        return (fuelstorage.sharedInstance().loadEnabledNotificationsMask(context) & notificationType.value()) != 0;
    }

    /**
     * The icon caches are static, so a value set or loaded once is shared by every caller for the
     * life of the process.
     */
    private static int mNotificationSmallIconResId = 0;
    private static Bitmap mNotificationLargeIconBitmap = null;

    /**
     * A negative id is refused with false. An id of 0 is accepted and makes the getter fall back
     * to the stored icons on its next call.
     */
    public boolean setNotificationSmallIconResId(final int resId) {
        if(resId < 0) {
            return false;
        }
        mNotificationSmallIconResId = resId;
        return true;
    }

    /**
     * A cached id above 0 is returned as it is. Otherwise the stored notification icon is tried,
     * then the stored application icon; a result of 0 or less is kept but looked up again on the
     * next call. A null context returns 0 without touching the cache.
     */
    public int getNotificationSmallIconResId(final Context context) {
        if(mNotificationSmallIconResId <= 0) {
            if(context == null) {
                return 0;
            }
            mNotificationSmallIconResId = fuelstorage.sharedInstance().loadNotificationIcon(context);
            if(mNotificationSmallIconResId <= 0) {
                mNotificationSmallIconResId = fuelstorage.sharedInstance().loadApplicationIconData(context);
            }
        }
        return mNotificationSmallIconResId;
    }

    public Bitmap getNotificationLargeIconBitmap(final Context context) {
        if(mNotificationLargeIconBitmap == null) {
            if(context == null) {
                return null;
            }
            // The large icon is decoded from the stored application icon. When no id above 0 is
            // stored the cache stays null, and decoding is tried again on later calls.
            final int resId = fuelstorage.sharedInstance().loadApplicationIconData(context);
            if(resId <= 0) {
                mNotificationLargeIconBitmap = null;
            } else {
                mNotificationLargeIconBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            }
        }
        // The manifest meta-data flag is read on every call, after caching. The bitmap therefore
        // stays cached, and the flag only withholds it from the caller.
        Boolean disabled = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(ai.metaData != null) {
                disabled = ai.metaData.getBoolean("com.solvefen.notification.application.icon.disable");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(disabled) {
            return null;
        }
        return mNotificationLargeIconBitmap;
    }

}
