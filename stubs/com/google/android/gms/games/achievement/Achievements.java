/*
 * Plain stand-in for Google Play services (a host that no machine here has): only the members the
 * code calls. One local player is signed in once a client connects; snapshots, scores and
 * achievement steps are kept in memory for the process.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The game's achievements as set up for it on the service (define): standard ones unlock,
 * incremental ones count steps; a load returns them all. Others are refused, as the service does.
 */
public class Achievements {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private final Map<String, Integer> mSteps = new LinkedHashMap<String, Integer>();
    private final Set<String> mUnlocked = new HashSet<String>();

    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    /** Sets up one of the game's achievements, as its developer does on the service. */
    public synchronized void define(String id, boolean incremental) {
        mSteps.put(id, incremental ? 0 : -1);
    }

    /** Whether the player has unlocked the achievement, as the service shows it. */
    public synchronized boolean isUnlocked(String id) {
        return mUnlocked.contains(id);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        if (client.isConnected() && mSteps.containsKey(id)) mUnlocked.add(id);
    }

    public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
        Integer steps = mSteps.get(id);
        if (client.isConnected() && steps != null && steps >= 0) mSteps.put(id, steps + numSteps);
    }

    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final List<Achievement> achievements = new ArrayList<Achievement>();
        for (final Map.Entry<String, Integer> entry : mSteps.entrySet()) {
            final String id = entry.getKey();
            final int steps = entry.getValue();
            achievements.add(new Achievement() {
                @Override
                public String getAchievementId() {
                    return id;
                }

                @Override
                public int getType() {
                    return steps < 0 ? TYPE_STANDARD : TYPE_INCREMENTAL;
                }

                @Override
                public int getCurrentSteps() {
                    return Math.max(steps, 0);
                }
            });
        }
        final Status status = new Status(client.isConnected() ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public AchievementBuffer getAchievements() {
                return new AchievementBuffer(achievements);
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
