/*
 * Names the backend environments and gives each one the base URLs of its services and an analytics
 * id; findByValue maps a stored value such as "Sandbox" back to its constant. PRODUCTION, SANDBOX
 * and INTERNAL are fixed. DEBUG starts with empty URLs and is repointed at run time through either
 * setDebugEnvironment overload, which write straight into that constant's fields. Enum constants
 * are single shared instances, so every later call to DEBUG's getters anywhere in the process
 * returns the new URLs. toString gives a lowercase short name, which for DEBUG is derived from
 * whatever URL it currently holds.
 */
package com.solvefen.lib.propeller;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

enum PropellerSDKEnvironment
{
    PRODUCTION (
        "Production",                                    // Value
        "https://api.vendor.example/sdk/",               // Online SDK Url
        "https://api.vendor.example/api/v1",             // Fuel API Url
        "https://api.vendor.example/api/v1",             // Tournament API Url
        "https://challenge.vendor.example/v1",           // Challenge API Url
        "https://cdn.vendor.example/api/v1",             // CDN API Url
        "https://transaction.vendor.example/api",        // Transaction API Url
        "https://api.vendor.example/api/v2",             // Dynamics API Url
        "UA-XXXXXXXX-2"                                  // Google Analytics ID
    ),
    SANDBOX (
        "Sandbox",                                           // Value
        "https://api-sandbox.vendor.example/sdk/",           // Online SDK Url
        "https://api-sandbox.vendor.example/api/v1",         // Fuel API Url
        "https://api-sandbox.vendor.example/api/v1",         // Tournament API Url
        "https://challenge-sandbox.vendor.example/v1",       // Challenge API Url
        "https://cdn-sandbox.vendor.example/api/v1",         // CDN API Url
        "https://transaction-sandbox.vendor.example/api",    // Transaction API Url
        "https://api-sandbox.vendor.example/api/v2",         // Dynamics API Url
        "UA-XXXXXXXX-4"                                      // Google Analytics ID
    ),
    INTERNAL (
        "Internal",                                             // Value
        "https://api-internal.vendor.example/sdk/",             // Online SDK Url
        "https://api-internal.vendor.example/api/v1",           // Fuel API Url
        "https://api-internal.vendor.example/api/v1",           // Tournament API Url
        "https://challenge-internal.vendor.example/v1",         // Challenge API Url
        "https://cdn-internal.vendor.example/api/v1",           // CDN API Url
        "https://transaction-internal.vendor.example/api",      // Transaction API Url
        "https://apiv2-internal.vendor.example/api/v2",         // Dynamics API Url
        "UA-XXXXXXXX-6"                                         // Google Analytics ID
    ),
    DEBUG (
        "Debug",           // Value
        "",                // Online SDK Url
        "",                // Fuel API Url
        "",                // Tournament API Url
        "",                // Challenge API Url
        "",                // CDN API Url
        "",                // Transaction API Url
        "",                // Dynamics API Url
        "DEBUG"            // Google Analytics ID
    )
    ;

    /**
     * Group 1 captures the host label just before the domain in the pattern, containing no slash,
     * dot or dash. Group 2 captures whatever follows the domain up to the next slash, such as a
     * port.
     */
    private static Pattern PATTERN_ONLINE_SDK_URL         = Pattern.compile("([^\\/\\.-]*)\\.vendor\\.example([^\\/]*)", Pattern.CASE_INSENSITIVE);
    /**
     * Declared above the static block so the map already exists when that block fills it; enum
     * statics initialize in source order after the constants.
     */
    private static Map<String, PropellerSDKEnvironment> mValueEnumMap = new HashMap<>();

    private String mValue;
    private String mOnlineSdkUrl;
    private String mFuelApiUrl;
    private String mTournamentApiUrl;
    private String mChallengeApiUrl;
    private String mCdnApiUrl;
    private String mTransactionApiUrl;
    private String mDynamicsApiUrl;
    private String mAnalyticsId;

    static
    {
        for (PropellerSDKEnvironment e : values()) mValueEnumMap.put(e.value(), e);
    }

    PropellerSDKEnvironment(
        String value,
        String onlineSdkUrl,
        String fuelApiUrl,
        String tournamentApiUrl,
        String challengeApiUrl,
        String cdnApiUrl,
        String transactionApiUrl,
        String dynamicsApiUrl,
        String analyticsId
    )
    {
        mValue                      = value;
        mOnlineSdkUrl               = onlineSdkUrl;
        mFuelApiUrl                 = fuelApiUrl;
        mTournamentApiUrl           = tournamentApiUrl;
        mChallengeApiUrl            = challengeApiUrl;
        mCdnApiUrl                  = cdnApiUrl;
        mTransactionApiUrl          = transactionApiUrl;
        mDynamicsApiUrl             = dynamicsApiUrl;
        mAnalyticsId                = analyticsId;
    }

    @Override
    public String toString()
    {
        // If it's not DEBUG environment, return value as is
        if (this != DEBUG) return value().toLowerCase();

        // Traced for DEBUG after setDebugEnvironment("sandbox"): the URL's host "api-sandbox" plus
        // the domain matches with group 1 "sandbox" and group 2 empty, giving "sandbox". Before
        // any setup the URL cannot match, so an empty string comes back.
        Matcher matcher = PATTERN_ONLINE_SDK_URL.matcher(mOnlineSdkUrl);

        if (!matcher.find()) return "";

        String subDomain, subPath;

        try
        {
            subDomain = matcher.group(1);
        }
        catch (Exception e)
        {
            subDomain = null;
        }

        try
        {
            subPath   = matcher.group(2);
        }
        catch (Exception e)
        {
            subPath   = "";
        }

        // An empty label, or the bare "api" label of the production host, maps to "Production". So
        // a custom URL on that host with port 8080 becomes "production:8080".
        if (TextUtils.isEmpty(subDomain) || subDomain.equalsIgnoreCase("api")) {
            subDomain = PRODUCTION.value();
        }

        // Both parts are lowercased, so the DEBUG result is lowercase too.
        return (subDomain.toLowerCase() + subPath.toLowerCase());
    }

    public String value()
    {
        return mValue;
    }

    public String onlineSdkUrl()
    {
        return mOnlineSdkUrl;
    }

    public String fuelApiUrl()
    {
        return mFuelApiUrl;
    }

    public String tournamentApiUrl()
    {
        return mTournamentApiUrl;
    }

    public String challengeApiUrl()
    {
        return mChallengeApiUrl;
    }

    public String cdnApiUrl()
    {
        return mCdnApiUrl;
    }

    public String transactionApiUrl()
    {
        return mTransactionApiUrl;
    }

    public String dynamicsApiUrl()
    {
        return mDynamicsApiUrl;
    }

    public String analyticsId()
    {
        return mAnalyticsId;
    }

    public static boolean setDebugEnvironment(String env)
    {
        if (TextUtils.isEmpty(env)) return false;

        // Normalizes case so that "sANDBOX" becomes "Sandbox" and matches the stored value
        // exactly; findByValue itself is case-sensitive.
        env = Character.toUpperCase(env.charAt(0)) + env.substring(1).toLowerCase();

        PropellerSDKEnvironment se = PropellerSDKEnvironment.findByValue(env);

        // A name with no constant leaves DEBUG untouched. Passing "debug" resolves to DEBUG itself
        // and copies its fields onto themselves.
        if (se == null) return false;

        PropellerSDKEnvironment de = DEBUG;

        // Overwrites the seven URLs on the shared DEBUG constant, replacing whatever an earlier
        // call set.
        de.mOnlineSdkUrl        = se.onlineSdkUrl();
        de.mFuelApiUrl          = se.fuelApiUrl();
        de.mTournamentApiUrl    = se.tournamentApiUrl();
        de.mChallengeApiUrl     = se.challengeApiUrl();
        de.mCdnApiUrl           = se.cdnApiUrl();
        de.mTransactionApiUrl   = se.transactionApiUrl();
        de.mDynamicsApiUrl      = se.dynamicsApiUrl();
        // Use existing analytics Id

        return true;
    }

    public static boolean setDebugEnvironment(String onlineSdkUrl,
                                              String fuelApiUrl,
                                              String tournamentApiUrl,
                                              String challengeApiUrl,
                                              String cdnApiUrl,
                                              String transactionApiUrl,
                                              String dynamicsApiUrl)
    {
        // All seven URLs have to be non-empty. If any is null or empty, the call returns false
        // before changing a field, so this overload never leaves DEBUG half-updated.
        if (
                TextUtils.isEmpty(onlineSdkUrl) ||
                TextUtils.isEmpty(fuelApiUrl) ||
                TextUtils.isEmpty(tournamentApiUrl) ||
                TextUtils.isEmpty(challengeApiUrl) ||
                TextUtils.isEmpty(cdnApiUrl) ||
                TextUtils.isEmpty(transactionApiUrl) ||
                TextUtils.isEmpty(dynamicsApiUrl)
        )
            return false;

        PropellerSDKEnvironment de = DEBUG;

        de.mOnlineSdkUrl        = onlineSdkUrl;
        de.mFuelApiUrl          = fuelApiUrl;
        de.mTournamentApiUrl    = tournamentApiUrl;
        de.mChallengeApiUrl     = challengeApiUrl;
        de.mCdnApiUrl           = cdnApiUrl;
        de.mTransactionApiUrl   = transactionApiUrl;
        de.mDynamicsApiUrl      = dynamicsApiUrl;

        return true;
    }

    /**
     * Matches the exact stored value, e.g. "Internal"; "internal" or an unknown string returns
     * null.
     */
    public static PropellerSDKEnvironment findByValue(String value)
    {
        return mValueEnumMap.get(value);
    }
}
