/*
 * Static bridge that the Unity side calls into. Sign-in, logout and achievement calls go to
 * GooglePlayInterface, and leaderboard refreshes go to Leaderboards. Push messages go to
 * PnoteUtil, and sharing opens an Android chooser. Refresh results come back through
 * onRefreshComplete, which sends a Unity message to the TARGET object. PushNotificationTriggerer
 * uses Friend scores to notify the friends that the player's new score has just overtaken.
 */
package net.selnevel.rainbow.plugin.social;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import net.selnevel.rainbow.plugin.DebugLogType;
import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.SLGlobal;
import net.selnevel.rainbow.plugin.push.PnoteUtil;

public final class SLSocialInterface
{
	public static final String defaultPushNotifNetwork = "fb";
	/**
	 * The name of the Unity GameObject that receives every UnitySendMessage call made here.
	 */
	public static final String TARGET = "Community";
	public static class PushNotificationTriggerer
	{
		private static final String SCORE_PASSED_MESSAGE = "%s has beaten your score with %d!";
		String				socialNetwork;
		long oldScore;
		long newScore;

		public 	PushNotificationTriggerer(String socialNetwork_, long oldScore_, long newScore_) 
		{
			socialNetwork = socialNetwork_;
			oldScore = oldScore_; 
			newScore = newScore_;
		}

		/**
		 * Pushes one message to the friends whose known score the rise from oldScore to newScore
		 * passes; playerId is the player's own id.
		 */
		public void ScoresGot(List<Friend> friends, String playerId)
		{
			// Builds a comma-joined list of network-id entries. Example: network fb, oldScore 100,
			// newScore 150. A friend at 120 yields fb-120id. Friends at 150 (the upper bound is
			// exclusive), at 99 or at -1 (unknown) are skipped, and so is the player's own id.
			String receivers = "";
			for (Friend friend : friends)
			{
				if (!friend.id.equals(playerId) && friend.score >= 0 && friend.score >= oldScore && friend.score < newScore)
					receivers += (receivers.isEmpty() ? "" : ",") + socialNetwork + "-" + friend.id;
			}
			// Sends one message for the whole list, and none when no friend qualifies. The text
			// uses the player's Google Play name and the new score.
			if (!receivers.isEmpty())
				PnoteUtil.sendMessage(PnoteUtil.PNoteGUID, receivers, String.format(SCORE_PASSED_MESSAGE, GooglePlayInterface.GPGetName(), newScore), "");
		}
	}

	public static class Friend
	{
		String id;
		String name;
		/**
		 * -1 marks an unknown score. It is kept by the two-argument constructor and excluded by
		 * ScoresGot.
		 */
		long score=-1;

		public Friend(String id_, String name_)
		{
			id = id_;
			name = name_;
		}

		public Friend(String id_, String name_, long score_) {
			id = id_;
			name = name_;
			score = score_;
		}

		/**
		 * Equality compares only id, ignoring name and score.
		 */
		public boolean equals(Object d)
		{
			if(d == null) return false;
			if(!(d instanceof Friend)) return false;
			return ((Friend)d).id.equals(id);
		}
	}

	public static void Initialise(String fbAppId)
	{
	}

	public static void GooglePlayLogout()
	{
		SLGlobal.DebugLog(DebugLogType.Log_Social, "GooglePlayLogOut");
		GooglePlayInterface.GPLogout();
	}
	
	public static void Authenticate()
	{
	}

	public static void RequestFacebookAccess()
	{
	}

	public static void FacebookLogOut() 
	{
	}

	public static void RequestGooglePlusAccess()
	{
		SLGlobal.DebugLog(DebugLogType.Log_Social, "RequestGooglePlusAccess");
        GooglePlayInterface.GPSignIn(true);
    }
	
	public static boolean IsSignedIntoGooglePlus() {
		return GooglePlayInterface.GPIsSignedIn();
	}

	public static void SilentFBLogin() {
	}

	public static void ReaskFBReadPermissions() {
	}

	public static void ReaskFBWritePermissions() {
	}
	
	public static void LoadAchievements()
	{
		SLGlobal.DebugLog(DebugLogType.Log_Social, "LoadAchievements");
		GooglePlayInterface.GPLoadAchievements();
	}
	
	public static void ViewAchievements()
	{
		SLGlobal.DebugLog(DebugLogType.Log_Social, "ViewAchievements");
		GooglePlayInterface.GPViewAchievements();
	}

	public static int GetAchievementProgress(String handle)
	{
		return GooglePlayInterface.GPGetAchievement(handle).getCurrentSteps();
	}

	/**
	 * Zero or negative progress returns false without calling Google Play.
	 */
	public static boolean SetAchievementProgress(String handle, int progress)
	{
		if (progress<=0)
			return false;
		return GooglePlayInterface.GPUpdateAchievement(handle, progress);
	}
	
	public static void SendScore(String leaderboardName, long score)
	{
	}

	public static void InviteFriend(String id, String title, String content)
	{
	}

	/**
	 * A refresh starts only when the id is in neither map. A published board therefore blocks new
	 * refreshes until RefreshLeaderboardFinished clears it. numToGetBeforeAndAfter becomes the
	 * board's max entry count.
	 */
	public static void RefreshLeaderboard(String leaderboardId, int numToGetBeforeAndAfter)
	{
		if (Leaderboards.getLeaderboard(leaderboardId) == null && Leaderboards.getPendingLeaderboard(leaderboardId) == null)
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "RefreshLeaderboard - adding board to be refreshed " + leaderboardId);
			Leaderboards.refreshLeaderboard(leaderboardId, numToGetBeforeAndAfter);
		}
		else
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "RefreshLeaderboard - board already processing " + leaderboardId);
		}
	}
	 
	/**
	 * Clears the current entry only, which re-enables RefreshLeaderboard for this id.
	 */
	public static void RefreshLeaderboardFinished(String leaderboardId)
	{
		SLGlobal.DebugLog(DebugLogType.Log_Social, "RefreshLeaderboardFinished " + leaderboardId);

		Leaderboards.clearLeaderboard(leaderboardId);
	}
	
	public static void SendPushNotification(String title, String msg)
	{
		PnoteUtil.sendMessage(PnoteUtil.PNoteGUID, title, msg, "");
	}
	
	/**
	 * A null board produces OnRefreshFailed with an empty payload. Otherwise the board's toString
	 * text is sent with OnRefreshSuccess.
	 */
	public static void onRefreshComplete(Leaderboard leaderboard)
	{
	    if (leaderboard != null)
	    {
			SLGlobal.DebugLog(DebugLogType.Log_Social, "OnRefreshSuccess");
	        UnityPlayer.UnitySendMessage(SLSocialInterface.TARGET, "OnRefreshSuccess", leaderboard.toString());
	    }
	    else
	    {
			SLGlobal.DebugLog(DebugLogType.Log_Social, "OnRefreshFailed");
	        UnityPlayer.UnitySendMessage(SLSocialInterface.TARGET, "OnRefreshFailed", "");
	    }
	}

	public static void SocialShareMessage(String subject, String message)
	{
	    // Plain-text ACTION_SEND wrapped in a chooser, started for a result from the static
	    // RainbowActivity.s_activity under request code 11004.
	    Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    share.setType("text/plain");
	  
	    share.putExtra(Intent.EXTRA_SUBJECT, subject);
	    share.putExtra(Intent.EXTRA_TEXT, message);

	    RainbowActivity.s_activity.startActivityForResult(Intent.createChooser(share, "Share via"), 11004);
	}
	
	public static void SetUnityTargetActive()
	{
		GooglePlayInterface.SetUnityTargetActive();
	}
}
