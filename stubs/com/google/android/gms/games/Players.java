/*
 * Plain stand-in for Google Play services (a host that no machine here has): only the members the
 * code calls. One local player is signed in once a client connects; snapshots, scores and
 * achievement steps are kept in memory for the process.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    static final Player LOCAL_PLAYER = new Player() {
        @Override
        public String getPlayerId() {
            return "g01234567890";
        }

        @Override
        public String getDisplayName() {
            return "Local Player";
        }
    };

    public String getCurrentPlayerId(GoogleApiClient client) {
        return client.isConnected() ? LOCAL_PLAYER.getPlayerId() : null;
    }

    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.isConnected() ? LOCAL_PLAYER : null;
    }
}
