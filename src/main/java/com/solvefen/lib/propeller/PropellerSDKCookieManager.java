/*
 * Wraps WebView cookie operations in static methods that each check the running API level and pick
 * an implementation: below Lollipop they call CookieSyncManager or the older CookieManager
 * methods, and from Lollipop on they call the newer CookieManager methods or do nothing. On older
 * devices initialize must run before startSync, stopSync or sync, because those call
 * CookieSyncManager.getInstance(), which fails unless createInstance was called first. The
 * @TargetApi private methods keep each version's calls apart from the dispatching public ones.
 */
package com.solvefen.lib.propeller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

public class PropellerSDKCookieManager {

    // Core
    public static void initialize(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            initialize1(context);
        } else {
            initialize21(context);
        }
    }

    @TargetApi(1)
    private static void initialize1(Context context) {
        CookieSyncManager.createInstance(context);
    }

    /**
     * From Lollipop on, CookieManager persists cookies itself, so no sync manager has to be
     * created.
     */
    @TargetApi(21)
    private static void initialize21(Context context) {
        // Do nothing
    }

    // Sync
    public static void startSync() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startSync1();
        } else {
            startSync21();
        }
    }

    /**
     * Depends on initialize having created the sync manager; otherwise getInstance throws
     * IllegalStateException.
     */
    @TargetApi(1)
    private static void startSync1() {
        CookieSyncManager.getInstance().startSync();
    }

    @TargetApi(21)
    private static void startSync21() {
        // Do nothing
    }

    public static void stopSync() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopSync1();
        } else {
            stopSync21();
        }
    }

    @TargetApi(1)
    private static void stopSync1() {
        CookieSyncManager.getInstance().stopSync();
    }

    @TargetApi(21)
    private static void stopSync21() {
        // Do nothing
    }

    public static void sync() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sync1();
        } else {
            sync21();
        }
    }

    @TargetApi(1)
    private static void sync1() {
        CookieSyncManager.getInstance().sync();
    }

    /**
     * The same holds for syncing: on Lollipop and later the WebView flushes cookies without a sync
     * manager.
     */
    @TargetApi(21)
    private static void sync21() {
        // Do nothing
    }

    // Cookies
    public static void removeAllCookies() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            removeAllCookies1();
        } else {
            removeAllCookies21();
        }
    }

    @TargetApi(1)
    private static void removeAllCookies1() {
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Removal runs asynchronously here, and the null callback means the caller is not told when it
     * finishes.
     */
    @TargetApi(21)
    private static void removeAllCookies21() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    public static void removeExpiredCookies() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            removeExpiredCookies1();
        } else {
            removeExpiredCookies21();
        }
    }

    @TargetApi(1)
    private static void removeExpiredCookies1() {
        CookieManager.getInstance().removeExpiredCookie();
    }

    /**
     * On these versions the WebView drops expired cookies by itself, so no call is made.
     */
    @TargetApi(21)
    private static void removeExpiredCookies21() {
        // Do nothing
    }

    public static void removeSessionCookies() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            removeSessionCookies1();
        } else {
            removeSessionCookies21();
        }
    }

    @TargetApi(1)
    private static void removeSessionCookies1() {
        CookieManager.getInstance().removeSessionCookie();
    }

    @TargetApi(21)
    private static void removeSessionCookies21() {
        CookieManager.getInstance().removeSessionCookies(null);
    }

    // Third-party cookies
    public static void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setAcceptThirdPartyCookies1(webView, accept);
        } else {
            setAcceptThirdPartyCookies21(webView, accept);
        }
    }

    /**
     * Platforms before Lollipop have no per-WebView third-party cookie setting, so both arguments
     * are ignored.
     */
    @TargetApi(1)
    private static void setAcceptThirdPartyCookies1(WebView webView, boolean accept) {
        // Do nothing
    }

    @TargetApi(21)
    private static void setAcceptThirdPartyCookies21(WebView webView, boolean accept) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, accept);
    }
}
