/*
 * Maps orientation names to constants and turns each constant into either an Activity
 * screen-orientation value or a portrait/landscape category. The fixed constants translate
 * directly. CURRENT and CURRENT_AUTO first ask current(), which reads the display rotation and the
 * configuration orientation, and then reuse the fixed constant it returns. findByValue looks
 * constants up by their string through a map filled once when the enum class loads.
 */
package com.solvefen.lib.propeller;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

enum PropellerSDKOrientation {
    PORTRAIT("portrait"),
    PORTRAIT_REVERSE("portraitReverse"),
    PORTRAIT_AUTO("portraitAuto"),
    LANDSCAPE("landscape"),
    LANDSCAPE_REVERSE("landscapeReverse"),
    LANDSCAPE_AUTO("landscapeAuto"),
    CURRENT("current"),
    CURRENT_AUTO("currentAuto");
    
    private String mValue;
    
    /**
     * Filled in the static block below from each constant's string, so
     * findByValue("landscapeAuto") gives LANDSCAPE_AUTO, and any unlisted or null string gives
     * null.
     */
    private static Map<String, PropellerSDKOrientation> mValueEnumMap;
    static {
        mValueEnumMap = new HashMap<>();
        for (PropellerSDKOrientation o : PropellerSDKOrientation.values()) {
            mValueEnumMap.put(o.value(), o);
        }
    }
    
    private PropellerSDKOrientation(String value) {
        mValue = value;
    }
    
    public String value() {
        return mValue;
    }
    
    // Categories are landscape or portrait.
    public PropellerSDKOrientation category(Context context) {
        // The fixed constants fold into PORTRAIT or LANDSCAPE. The CURRENT variants recurse once
        // on the result of current(), which is always a fixed constant, and stay null when
        // current() cannot tell the orientation.
        PropellerSDKOrientation category = null;
        switch (this) {
            case PORTRAIT:
            case PORTRAIT_REVERSE:
            case PORTRAIT_AUTO:
                category = PORTRAIT;
                break;
            case LANDSCAPE:
            case LANDSCAPE_REVERSE:
            case LANDSCAPE_AUTO:
                category = LANDSCAPE;
                break;
            case CURRENT:
            case CURRENT_AUTO:
                PropellerSDKOrientation current = current(context);
                if (current != null) {
                    category = current.category(context);
                }
                break;
            default:
                category = null;
                break;
        }
        return category;
    }
    
    public int screenOrientation(Context context) {
        // UNSPECIFIED is kept when CURRENT or CURRENT_AUTO cannot resolve the device orientation.
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        switch (this) {
            case PORTRAIT:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case PORTRAIT_REVERSE:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case PORTRAIT_AUTO:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            case LANDSCAPE:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case LANDSCAPE_REVERSE:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case LANDSCAPE_AUTO:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            // CURRENT_AUTO locks to the sensor-driven variant of the present category. For
            // example, a portrait-natural phone at ROTATION_90 resolves to LANDSCAPE, so the
            // result is SENSOR_LANDSCAPE and the screen may still flip between the two landscapes.
            case CURRENT_AUTO:
                PropellerSDKOrientation current = current(context);
                if (current != null) {
                    switch (current.category(context)) {
                        case PORTRAIT:
                            screenOrientation = PORTRAIT_AUTO.screenOrientation(context);
                            break;
                        case LANDSCAPE:
                            screenOrientation = LANDSCAPE_AUTO.screenOrientation(context);
                            break;
                        default:
                            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                            break;
                    }
                }
                break;
            // CURRENT pins the exact present orientation. For example, a portrait-natural phone at
            // ROTATION_180 resolves to PORTRAIT_REVERSE, which gives REVERSE_PORTRAIT with no
            // sensor rotation.
            case CURRENT:
                PropellerSDKOrientation curOrient = current(context);
                if (curOrient != null) {
                    screenOrientation = curOrient.screenOrientation(context);
                }
                break;
        }
        
        return screenOrientation;
    }
    
    public static PropellerSDKOrientation findByValue(String value) {
        return mValueEnumMap.get(value);
    }
    
    /**
     * Works in two steps: it first infers the device's natural orientation from the rotation and
     * the configuration orientation, then reads the rotation relative to that natural orientation.
     * It returns null when the configuration orientation is neither portrait nor landscape,
     * because orientation then stays 0 and no case of the switch below matches.
     */
    public static PropellerSDKOrientation current(Context context) {
        final int portrait = 1;
        final int landscape = 2;
        
        int orientation = 0;
        
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        
        Configuration cnf = context.getResources().getConfiguration();
        // At ROTATION_0 or ROTATION_180 the configuration matches the natural orientation, while
        // at ROTATION_90 or ROTATION_270 it is the opposite. For example, ROTATION_90 with a
        // landscape configuration means a portrait-natural device.
        if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (cnf.orientation == Configuration.ORIENTATION_LANDSCAPE )) {
            orientation = landscape;
        } else if (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (cnf.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            orientation = landscape;
        } else if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (cnf.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            orientation = portrait;
        } else if (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (cnf.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            orientation = portrait;
        }
        
        PropellerSDKOrientation ret = null;
        switch (orientation) {
            case portrait:
                if (rotation == Surface.ROTATION_0) {
                    ret = PORTRAIT;
                } else if (rotation == Surface.ROTATION_90) {
                    ret = LANDSCAPE;
                } else if (rotation == Surface.ROTATION_180) {
                    ret = PORTRAIT_REVERSE;
                } else if (rotation == Surface.ROTATION_270) {
                    ret = LANDSCAPE_REVERSE;
                }
                break;
            // On a landscape-natural device a quarter turn gives portrait: ROTATION_90 maps to
            // PORTRAIT_REVERSE and ROTATION_270 to PORTRAIT. The portrait-natural case above
            // instead maps ROTATION_90 to LANDSCAPE and ROTATION_270 to LANDSCAPE_REVERSE.
            case landscape:
                if (rotation == Surface.ROTATION_0) {
                    ret = LANDSCAPE;
                } else if (rotation == Surface.ROTATION_90) {
                    ret = PORTRAIT_REVERSE;
                } else if (rotation == Surface.ROTATION_180) {
                    ret = LANDSCAPE_REVERSE;
                } else if (rotation == Surface.ROTATION_270) {
                    ret = PORTRAIT;
                }
                break;
        }
        return ret;
    }
}
