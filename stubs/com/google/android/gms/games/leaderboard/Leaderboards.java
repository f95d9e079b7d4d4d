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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each player's best score per leaderboard: the local player's from submitScore, a
 * friend's as sent from the friend's device (friendScore). A load returns the scores in rank
 * order, in a window of maxResults around the local player.
 */
public class Leaderboards {
    private final Map<String, Map<Player, Long>> mBestScores = new HashMap<String, Map<Player, Long>>();

    public interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();
    }

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (client.isConnected()) record(Games.localPlayer(), leaderboardId, score);
    }

    /** A friend of the local player submits a score from their own device. */
    public synchronized void friendScore(final String playerId, final String displayName, String leaderboardId, long score) {
        record(new Player() {
            @Override
            public String getPlayerId() {
                return playerId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        }, leaderboardId, score);
    }

    private void record(Player player, String leaderboardId, long score) {
        if (!mBestScores.containsKey(leaderboardId)) mBestScores.put(leaderboardId, new LinkedHashMap<Player, Long>());
        Map<Player, Long> scores = mBestScores.get(leaderboardId);
        for (Player known : scores.keySet()) if (known.getPlayerId().equals(player.getPlayerId())) player = known;
        Long best = scores.get(player);
        if (best == null || score > best) scores.put(player, score);
    }

    public synchronized PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
            int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        final List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
        Map<Player, Long> board = mBestScores.get(leaderboardId);
        if (client.isConnected() && board != null && maxResults > 0) {
            List<Map.Entry<Player, Long>> ranked = new ArrayList<Map.Entry<Player, Long>>(board.entrySet());
            Collections.sort(ranked, new Comparator<Map.Entry<Player, Long>>() {
                @Override
                public int compare(Map.Entry<Player, Long> a, Map.Entry<Player, Long> b) {
                    return Long.compare(b.getValue(), a.getValue());
                }
            });
            int me = 0;
            for (int i = 0; i < ranked.size(); i++) if (ranked.get(i).getKey() == Games.localPlayer()) me = i;
            int from = Math.max(0, Math.min(me - (maxResults - 1) / 2, ranked.size() - maxResults));
            for (final Map.Entry<Player, Long> entry : ranked.subList(from, Math.min(ranked.size(), from + maxResults))) {
                scores.add(new LeaderboardScore() {
                    @Override
                    public Player getScoreHolder() {
                        return entry.getKey();
                    }

                    @Override
                    public long getRawScore() {
                        return entry.getValue();
                    }
                });
            }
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
