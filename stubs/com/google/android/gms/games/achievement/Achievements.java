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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's achievements as the service knows them: one is known once it is unlocked
 * (standard) or incremented (incremental, with its steps); a load returns the known ones.
 */
public class Achievements {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private final Map<String, Integer> mSteps = new LinkedHashMap<String, Integer>();

    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        if (client.isConnected() && !mSteps.containsKey(id)) mSteps.put(id, -1);
    }

    public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
        if (!client.isConnected()) return;
        Integer steps = mSteps.get(id);
        mSteps.put(id, (steps == null || steps < 0 ? 0 : steps) + numSteps);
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
