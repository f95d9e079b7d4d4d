/*
 * Keeps a process-wide, in-memory table of named cooldown windows, each holding a start and an end
 * time in milliseconds since the epoch. start opens a window that begins now, hasExpired and
 * getEndDate read a window back, and clear drops it. A name with no entry reads as expired and as
 * end date 0.
 */
package com.solvefen.lib.propeller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

class PropellerSDKCooldownManager
{
    private static PropellerSDKCooldownManager mInstance = null;

    /**
     * Cooldown type to start date/end date pair miliseconds since epoch.
     */
    private Map<String, Pair<Long, Long>> mCache;

    private PropellerSDKCooldownManager()
    {
        mCache = new HashMap<String, Pair<Long, Long>>();
    }

    public static PropellerSDKCooldownManager instance()
    {
        if (mInstance == null) mInstance = new PropellerSDKCooldownManager();

        return mInstance;
    }

    public boolean hasExpired(String cooldown)
    {
        if (TextUtils.isEmpty(cooldown)) return true;

        Pair<Long, Long> pair = mCache.get(cooldown);

        if (pair == null) return true;

        long epoch = System.currentTimeMillis();

        // Both bounds are inclusive. With start at T and time 5000, the window is live from T
        // through T+5000 and expired after that. An end below its start counts as expired, as when
        // epoch plus a huge time overflows to a negative value.
        return (
            (epoch < pair.first) ||
            (epoch > pair.second) ||
            (pair.second < pair.first)
        );
    }

    public void start(Context context, String cooldown, long time)
    {
        if ((context == null) || TextUtils.isEmpty(cooldown) || (time < 0)) return;

        long epoch = System.currentTimeMillis();

        mCache.put(cooldown, new Pair<Long, Long>(epoch,epoch + time));
    }

    public long getEndDate(String cooldown)
    {
        if (TextUtils.isEmpty(cooldown)) return 0;

        Pair<Long, Long> pair = mCache.get(cooldown);

        if (pair == null) return 0;

        return pair.second;
    }

    public void clear(String cooldown)
    {
        mCache.remove(cooldown);
    }
}
