/*
 * Fills a shared Leaderboard with Google Play social scores and takes part in its publish step.
 * fetchLeaderboard asks GooglePlayInterface, on the UI thread, for friend scores. Each score
 * arrives through onGetFriend as an entry. onGetFriendsComplete then marks this controller
 * finished and lets the leaderboard try to publish. During publishing, syncScore submits to Google
 * Play any higher score the player holds in another source.
 */
package net.selnevel.rainbow.plugin.social;

import java.util.List;

import net.selnevel.rainbow.plugin.DebugLogType;
import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.SLGlobal;
import net.selnevel.rainbow.plugin.social.Leaderboard.EntrySource;
import net.selnevel.rainbow.plugin.social.Leaderboard.EntryType;
import net.selnevel.rainbow.plugin.social.Leaderboard.LBResult;

/**
 * Implementation of a leaderboard controller which fetches data from the
 * Google Play leaderboard service.
 */
public class GooglePlayLeaderboardController extends LeaderboardController
{
	private final Leaderboard m_leaderboard;

	GooglePlayLeaderboardController(Leaderboard leaderboard)
	{
		m_leaderboard = leaderboard;
	}

	/**
	 * Example: Google Play holds 100 for the player and a Facebook "me" entry holds 150, so 150 is
	 * submitted and the Google Play entry becomes "150". A later entry must then beat 150. These
	 * submissions send no Unity message and skip the friend reload.
	 */
	@Override
	public void syncScore()
	{
		// Find GP entry for me
		LeaderboardEntry gpEntry = getLeaderboard().getPlayerEntry(EntrySource.GooglePlay);
		if(gpEntry == null)
			return; // Unless GP has a score record, don't allow an update
		
		// For all other entries which are me, submit any higher score to Google Play
		List<LeaderboardEntry> entries = m_leaderboard.getEntries();
		
		for(LeaderboardEntry entry : entries)
		{
			if(entry.isMe())
			{
				if(entry.getSource() == EntrySource.GooglePlay)
					continue;
				
				long lbEntryScore = Long.valueOf(entry.getScore());
				long gpEntryScore = Long.valueOf(gpEntry.getScore());
				
				if(gpEntryScore < lbEntryScore)
				{
					GooglePlayInterface.GPSendScore(lbEntryScore, false, false);
					gpEntry.setScore(entry.getScore());
				}
			}
		}
	}
	
	@Override
	public Leaderboard getLeaderboard()
	{
		return m_leaderboard;
	}

	@Override
	public void fetchLeaderboard()
	{
		SLGlobal.DebugLog(DebugLogType.Log_Social, "Google Play - fetchLeaderboard");
		
		final GooglePlayLeaderboardController thisController = this;
		
		// Starts the request on the activity's UI thread; GPGetFriends caps the row count at 25.
		RainbowActivity.s_activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				GooglePlayInterface.GPGetFriends(thisController, m_leaderboard.getMaxEntryCount());
			}
		});
	}
	
	public void onGetFriend(String pID, String pName, long score, String imageURL)
	{
		EntryType type = EntryType.Friend;
		
		String myId = GooglePlayInterface.GPGetID();
		// Marks the row as the player's own when its ID matches the signed-in player.
		// getPlayerEntry and the merging of duplicate "me" rows depend on this type.
		if(pID.equals(myId))
			type = EntryType.Me;

		LeaderboardEntry lbEntry = new LeaderboardEntry(pID, pName, score, type, Leaderboard.EntrySource.GooglePlay, imageURL);
		m_leaderboard.addEntry(lbEntry);
		
		SLGlobal.DebugLog(DebugLogType.Log_Social, "Add GP friend=" + pName + " id=" + pID + " score=" + score + " url=" + imageURL + " type=" + type.toString());
	}
	
	@Override
	public void onGetFriendsComplete(LBResult result)
	{
		SLGlobal.DebugLog(DebugLogType.Log_Social, "GPGetFriends finished! " + result.toString());
		
		if(result == LBResult.Failed)
			m_leaderboard.setErrorOccurred();
		
		// setFinished must come before buildAndPublish, which returns early while any controller
		// is unfinished.
		setFinished();
		m_leaderboard.buildAndPublish();
	}
}
