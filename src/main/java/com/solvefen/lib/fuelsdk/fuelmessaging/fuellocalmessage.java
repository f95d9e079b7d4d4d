/*
 * Names the tournament local notifications and builds notification IDs from their values.
 */
package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.text.TextUtils;

public enum fuellocalmessage
{
    TOURNAMENT_START( "tournamentStart" ),
    TOURNAMENT_START_WARN( "tournamentStartWarn" ),
    TOURNAMENT_END( "tournamentEnd" ),
    TOURNAMENT_END_WARN( "tournamentEndWarn" );

    private String mValue;

    private fuellocalmessage( String value )
    {
        mValue = value;
    }

    public String value()
    {
        return mValue;
    }

    /**
     * Joins the enum's class name, the value and an optional key with underscores. TOURNAMENT_END
     * with key "7" gives com.solvefen.lib.fuelsdk.fuelmessaging.fuellocalmessage_tournamentEnd_7,
     * and a null or empty key leaves off the last part.
     */
    public String notificationId( String customKey )
    {
        String id = getClass().getName() + "_" + value();

        if ( !TextUtils.isEmpty( customKey ) ) {
            id += "_" + customKey;
        }

        return id;
    }
}
