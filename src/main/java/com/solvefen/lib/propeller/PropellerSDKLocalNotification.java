/*
 * Lists local notifications, each with a string key and a default active flag, and builds ids that
 * are unique per constant and tournament.
 */
package com.solvefen.lib.propeller;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public enum PropellerSDKLocalNotification
{
    TOURNAMENT_START_NOW("compete_tournament_start_now", true),
    TOURNAMENT_START_WARN("compete_tournament_start_warn", false),
    TOURNAMENT_END_NOW("compete_tournament_end_now", false),
    TOURNAMENT_END_WARN("compete_tournament_end_warn", true),

    ;

    private static Map<String, PropellerSDKLocalNotification> sNameEnumMap = new HashMap<>();

    /**
     * Looks up by the constant's name, such as "TOURNAMENT_END_NOW", not by its key; passing a key
     * string returns null.
     */
    public static PropellerSDKLocalNotification findByName(String name)
    {
        return sNameEnumMap.get(name);
    }

    /**
     * The map is declared above this block so it already exists when the block fills it.
     */
    static
    {
        for (PropellerSDKLocalNotification e : values()) sNameEnumMap.put(e.name(), e);
    }

    private String    mKey;
    private boolean   mActive;

    PropellerSDKLocalNotification(String key, boolean active)
    {
        mKey = key;
        mActive = active;
    }

    public String key()
    {
        return mKey;
    }

    public boolean defaultActiveState()
    {
        return mActive;
    }

    /**
     * Example: TOURNAMENT_END_NOW with tournament "t1" gives
     * "com.solvefen.lib.propeller.PropellerSDKLocalNotification_TOURNAMENT_END_NOW_t1". Giving
     * a constant its own body would change getClass() and with it every id.
     */
    public String notificationId(String tournamentId)
    {
        String notificationId = this.getClass().getName() + "_" + this.name();

        // With a null or empty tournament id, the id is just the class name and the constant name.
        if (!TextUtils.isEmpty(tournamentId)) notificationId += ("_" + tournamentId);

        return notificationId;
    }
}
