/*
 * Plain stand-in for Google Play services (a host that no machine here has): only the members the
 * code calls. One local player is signed in once a client connects; snapshots, scores and
 * achievement steps are kept in memory for the process.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Hands out one push token per sender id and scope until it is deleted. */
public class InstanceID {
    private static InstanceID sInstance;
    private final Map<String, String> mTokens = new HashMap<String, String>();

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) sInstance = new InstanceID();
        return sInstance;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) throw new IOException("INVALID_SENDER");
        String key = authorizedEntity + "/" + scope;
        String token = mTokens.get(key);
        if (token == null) mTokens.put(key, token = UUID.randomUUID().toString().replace("-", ""));
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        mTokens.remove(authorizedEntity + "/" + scope);
    }
}
