/*
 * Plain stand-in for Google Play services (a host that no machine here has): only the members the
 * code calls. One local player is signed in once a client connects; snapshots, scores and
 * achievement steps are kept in memory for the process.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public interface LeaderboardScore {
    Player getScoreHolder();

    long getRawScore();
}
