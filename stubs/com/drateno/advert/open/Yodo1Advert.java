/*
 * Plain stand-in for the ad SDK's facade (the ad service is not rebuilt): it keeps the app key,
 * switches the bridge's log and starts loading the video ad; the mobile-data option is accepted
 * and not applied.
 */
package com.drateno.advert.open;

import android.app.Activity;

import com.drateno.advert.adapter.kit.Yodo1VideoAds;
import com.drateno.d.a.c;

public class Yodo1Advert {

    static String appKey;

    public static void initSDK(Activity activity, String key) {
        appKey = key;
        Yodo1VideoAds.loadYodo1Video(activity.getApplicationContext());
    }

    public static void setOnLog(boolean onLog) {
        c.setOnLog(onLog);
    }

    public static void setLoadAdForMobile(boolean load) {
    }

    /** The app key given to initSDK. */
    public static String getAppKey() {
        return appKey;
    }
}
