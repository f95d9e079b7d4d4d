/*
 * Defines three lifecycle states, each paired with a lowercase string, and builds a reverse
 * string-to-state lookup once when the enum class loads.
 */
package com.solvefen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

/**
 * Application lifecycle state.
 */
public enum PropellerSDKApplicationState {

    STARTING("starting"),
    RUNNING("running"),
    RESUMING("resuming");

    private static Map<String, PropellerSDKApplicationState> mValueEnumMap = new HashMap<String, PropellerSDKApplicationState>();
    static {
        for(PropellerSDKApplicationState state : PropellerSDKApplicationState.values()) {
            mValueEnumMap.put(state.value(), state);
        }
    }

    private String mValue;

    private PropellerSDKApplicationState(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    /**
     * Returns null for any string not among the three values, null included.
     */
    public static PropellerSDKApplicationState findByValue(String value) {
        return mValueEnumMap.get(value);
    }
}
