/*
 * Tracks leaderboards in two static maps keyed by id: pending boards whose fetch has been started,
 * and current boards that have been published. refreshLeaderboard creates a board, sets its entry
 * cap, attaches a Google Play controller, stores it as pending and then calls fetch.
 * publishPendingLeaderboard moves the board into the current map and reports it to Unity through
 * SLSocialInterface.onRefreshComplete. clearLeaderboard then drops it from current, so the same id
 * can be refreshed again.
 */
package net.selnevel.rainbow.plugin.social;

import java.util.HashMap;
import java.util.Map;

import net.selnevel.rainbow.plugin.DebugLogType;
import net.selnevel.rainbow.plugin.SLGlobal;

public final class Leaderboards
{

    private static Map<String, Leaderboard> s_currentLeaderboards =
            new HashMap<String, Leaderboard>(8);

    private static Map<String, Leaderboard> s_pendingLeaderboards =
            new HashMap<String, Leaderboard>(8);

    public enum LeaderboardTypes
    {
        Facebook,
        GooglePlay,
        Max
    }

    /**
     * Facebook and GooglePlay report true; Max falls to the default and reports false.
     */
    static boolean isEnabled(final LeaderboardTypes kind)
    {
        switch (kind)
        {
            case Facebook:
            case GooglePlay:
                return true;

            default:
                return false;
        }
    }

    public static Leaderboard getLeaderboard(final String id)
    {
        return s_currentLeaderboards.get(id);
    }

    public static Leaderboard getPendingLeaderboard(final String id)
    {
        return s_pendingLeaderboards.get(id);
    }

    /**
     * Does nothing when the id is already pending. It does not check the current map;
     * SLSocialInterface.RefreshLeaderboard makes that check before calling.
     */
    public static void refreshLeaderboard(final String id, final int maxEntries)
    {
        Leaderboard leaderboard = s_pendingLeaderboards.get(id);
        if (leaderboard == null)
        {
            SLGlobal.DebugLog(DebugLogType.Log_Social, "Added leaderboard " + id + " count=" + maxEntries);
            leaderboard = new Leaderboard(id);
            leaderboard.setMaxEntryCount(maxEntries);

            if (isEnabled(LeaderboardTypes.GooglePlay))
                leaderboard.addController(new GooglePlayLeaderboardController(leaderboard));

            SLGlobal.DebugLog(DebugLogType.Log_Social, "Added " + id + " to pending");
            // The board is stored before fetch is called, because publishPendingLeaderboard fails
            // for any id that is not in the pending map.
            s_pendingLeaderboards.put(id, leaderboard);

            leaderboard.fetch();
        }
    }

    /**
     * Only the current map is touched, so an id that is still pending stays pending.
     */
    public static void clearLeaderboard(final String id)
    {
        if (s_currentLeaderboards.containsKey(id))
        {
            SLGlobal.DebugLog(DebugLogType.Log_Social, "Removed " + id + " current!");
            s_currentLeaderboards.remove(id);
        }
    }

    /**
     * For an unknown id this only logs and returns, so Unity gets no message. A found board is
     * passed on non-null, so the Unity side always receives OnRefreshSuccess from this path.
     */
    public static void publishPendingLeaderboard(final String id)
    {
        SLGlobal.DebugLog(DebugLogType.Log_Social, "publishPendingLeaderboard " + id);

        Leaderboard lb = s_pendingLeaderboards.get(id);
        if (lb == null)
        {
            SLGlobal.DebugLog(DebugLogType.Log_Social, "publishPendingLeaderboard FAILED");
            return;
        }

        SLGlobal.DebugLog(DebugLogType.Log_Social, "Removed " + id + " from pending, added to current");
        s_pendingLeaderboards.remove(id);
        s_currentLeaderboards.put(id, lb);

        SLSocialInterface.onRefreshComplete(lb);
    }
}
