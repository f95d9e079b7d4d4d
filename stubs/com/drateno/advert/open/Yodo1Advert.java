/*
 * Plain stand-in for the ad SDK's facade (the ad service is not rebuilt): it keeps the app key and
 * the options, and starts loading the video ad.
 */
package com.drateno.advert.open;

import android.app.Activity;

import com.drateno.advert.adapter.kit.Yodo1VideoAds;
import com.drateno.d.a.c;

public class Yodo1Advert {

    static String appKey;
    static boolean loadAdForMobile = true;

    public static void initSDK(Activity activity, String key) {
        appKey = key;
        Yodo1VideoAds.loadYodo1Video(activity.getApplicationContext());
    }

    public static void setOnLog(boolean onLog) {
        c.setOnLog(onLog);
    }

    public static void setLoadAdForMobile(boolean load) {
        loadAdForMobile = load;
    }

    /** The app key given to initSDK. */
    public static String getAppKey() {
        return appKey;
    }
}
