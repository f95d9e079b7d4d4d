/*
 * Lists the social actions login, invite and share, each with a string value. findByValue returns
 * the constant for a string through a map built once in the static block, or null for an unlisted
 * string.
 */
package com.solvefen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

enum PropellerSDKSocialAction {
    LOGIN("login"),
    INVITE("invite"),
    SHARE("share");
    
    private String mValue;
    
    private static Map<String, PropellerSDKSocialAction> mValueEnumMap;
    static {
        mValueEnumMap = new HashMap<>();
        for (PropellerSDKSocialAction a : PropellerSDKSocialAction.values()) {
            mValueEnumMap.put(a.value(), a);
        }
    }
    
    private PropellerSDKSocialAction(String value) {
        mValue = value;
    }
    
    public String value() {
        return mValue;
    }
    
    public static PropellerSDKSocialAction findByValue(String value) {
        return mValueEnumMap.get(value);
    }
}
