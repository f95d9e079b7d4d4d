/*
 * Plain stand-in for Google Play services (a host that no machine here has): only the members the
 * code calls. One local player is signed in once a client connects; snapshots, scores and
 * achievement steps are kept in memory for the process.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the local player's best score per leaderboard; a load returns it, if any. */
public class Leaderboards {
    private final Map<String, Long> mBestScores = new HashMap<String, Long>();

    public interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();
    }

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (!client.isConnected()) return;
        Long best = mBestScores.get(leaderboardId);
        if (best == null || score > best) mBestScores.put(leaderboardId, score);
    }

    public synchronized PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
            int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        final List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
        final Long best = mBestScores.get(leaderboardId);
        if (client.isConnected() && best != null && maxResults > 0) {
            scores.add(new LeaderboardScore() {
                @Override
                public Player getScoreHolder() {
                    return Games.localPlayer();
                }

                @Override
                public long getRawScore() {
                    return best;
                }
            });
        }
        final Status status = new Status(client.isConnected() ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
        return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
            @Override
            public LeaderboardScoreBuffer getScores() {
                return new LeaderboardScoreBuffer(scores);
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
