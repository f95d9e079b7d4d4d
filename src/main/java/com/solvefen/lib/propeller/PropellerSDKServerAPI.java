/*
 * Pairs a name with a URL prefix; the monitor reports a request under this name when its URL
 * starts with that prefix.
 */
package com.solvefen.lib.propeller;

public class PropellerSDKServerAPI {
    private String mName;
    private String mEndPointPrefix;
    
    public PropellerSDKServerAPI(String name, String endPointPrefix) {
        mName = name;
        mEndPointPrefix = endPointPrefix;
    }
    
    public String name() {
        return mName;
    }
    
    public String endPointPrefix() {
        return mEndPointPrefix;
    }
}
