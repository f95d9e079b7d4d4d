/*
 * Holds a server API's display name and the URL prefix that fuelserverapimonitor uses to match
 * request endpoints to it.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

public class fuelserverapi
{
    private String mName;
    private String mEndPointPrefix;

    public fuelserverapi(String name, String endPointPrefix)
    {
        mName = name;
        mEndPointPrefix = endPointPrefix;
    }

    public String name()
    {
        return mName;
    }

    public String endPointPrefix()
    {
        return mEndPointPrefix;
    }
}
