/*
 * Defines the notification categories as bit values, PUSH 1 and LOCAL 2, with ALL 3 covering both
 * and NONE 0. findByValue maps an int back to its constant.
 */
package com.solvefen.lib.propeller;

import android.util.SparseArray;

public enum PropellerSDKNotificationType
{
    NONE (0),
    ALL (3),
    PUSH (1),
    LOCAL (2)
    ;

    private static SparseArray<PropellerSDKNotificationType> mValueEnumMap = new SparseArray<>();

    static
    {
        for (PropellerSDKNotificationType t : values()) mValueEnumMap.put(t.value(), t);
    }

    private int mValue;

    PropellerSDKNotificationType(int value)
    {
        mValue = value;
    }

    public int value()
    {
        return mValue;
    }

    public static PropellerSDKNotificationType findByValue(int value)
    {
        // Any other value, such as 4, returns null.
        return mValueEnumMap.get(value);
    }
}
