/*
 * Bridges Unity and the Google Play Games services for sign-in state, leaderboard scores, friend
 * lists and achievements, all through static state. A sign-in result is kept in m_authResponse as
 * a newline-separated string. It is sent to the Unity object named by TARGET once
 * SetUnityTargetActive has run. Score submission first loads the player's recorded social score
 * and submits only a higher one, then may reload friends for push notifications. Achievements must
 * be loaded by GPLoadAchievements before GPUpdateAchievement can act, since updates are worked out
 * from the cached step counts.
 */
package net.selnevel.rainbow.plugin.social;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.selnevel.rainbow.plugin.ApplicationLifecycle;
import net.selnevel.rainbow.plugin.DebugLogType;
import net.selnevel.rainbow.plugin.GameHelper;
import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.SLGlobal;
import net.selnevel.rainbow.plugin.cloud.CloudInterface;
import net.selnevel.rainbow.plugin.social.Leaderboard.LBResult;
import net.selnevel.rainbow.plugin.social.SLSocialInterface.Friend;
import net.selnevel.rainbow.plugin.social.SLSocialInterface.PushNotificationTriggerer;

public final class GooglePlayInterface
{	
	private static final String TARGET = "Community";
	/**
	 * Every leaderboard load and submission in this class uses this single leaderboard.
	 */
	private static String LEADERBOARD_ID = "CgkI-9_QnpoeEAIQEA";
	/**
	 * Holds the buffer from the last successful achievement load; GPGetAchievement searches it.
	 */
	private static AchievementBuffer s_achievementBuffer;
	/**
	 * Maps each achievement ID to its cached current steps, or -1 for a non-incremental
	 * achievement; null until the first successful load.
	 */
	private static Map<String, Integer> s_achievementValues;
	private static GameHelper s_gpgHelper;
	/**
	 * Written by GPGetFriends when a load returns scores, and read by GPSendPushNotifications when
	 * no reload is requested.
	 */
	private static Vector<Friend> friendList = new Vector<Friend>();
	/**
	 * Highest score passed to GPSendScore so far, raised even before the sign-in check.
	 */
	private static long m_userScore = 0;
	/**
	 * Once true, sign-in results go straight to Unity instead of waiting in m_authResponse;
	 * nothing shown sets it back to false.
	 */
	private static boolean m_unityTargetActive = false;
	/**
	 * Pending sign-in message, either "true\n<player id>\n<display name>" or "false"; null when
	 * nothing is waiting.
	 */
	private static String m_authResponse = null;
	private static String m_userID	= "";


	

	public final static void GPInit()
	{
		s_gpgHelper = RainbowActivity.s_gpgHelper;
	}

	/**
	 * Carries a push-notification triggerer into a score-load callback; GPGetFriends subclasses it
	 * anonymously and supplies the onResult that runs.
	 */
	private static class MyOnLeaderboardScoresLoadedListener implements ResultCallback<Leaderboards.LoadScoresResult>
	{
		public PushNotificationTriggerer sc;

		public MyOnLeaderboardScoresLoadedListener(PushNotificationTriggerer p_sc)
		{
			sc = p_sc;
		}
		@Override
        public void onResult(Leaderboards.LoadScoresResult scores) 
		{

        }
	};
	
	public static String GPGetID()
	{
		return Games.Players.getCurrentPlayerId(s_gpgHelper.getGamesClient());
	}
	public static String GPGetName()
	{
		return Games.Players.getCurrentPlayer(s_gpgHelper.getGamesClient()).getDisplayName();
	}
	/**
	 * Prefixes the player ID with "gc-", the same tag that EntrySource.GooglePlay prints.
	 */
	public static String getPnoteGUID()
	{
		return "gc-" + Games.Players.getCurrentPlayerId(s_gpgHelper.getGamesClient());
	}
	
	/**
	 * Records the sign-in outcome and sends it to Unity at once if the target is active, otherwise
	 * leaves it buffered. An exception while reading the player is caught here, which leaves
	 * m_authResponse as it was.
	 */
	public static void GPNotifySignIn(boolean signedIn)
	{
		SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "GPNotifySignIn - " + signedIn);
		
		// Binds the helper lazily so that a sign-in callback arriving before GPInit still has a
		// client.
		if(s_gpgHelper == null)
			GPInit();
				
		try
		{
			if(signedIn)
			{
				Player player = Games.Players.getCurrentPlayer(s_gpgHelper.getGamesClient());
				m_userID = player.getPlayerId();
				String authResponse = "true\n" + m_userID + "\n" + player.getDisplayName();
				
				// Push notification state is refreshed on each successful sign-in; GPLogout calls
				// this again after signing out.
				SLGlobal.SetPushNotif(); 

				m_authResponse = authResponse; 
				SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, authResponse);
			}
			else
			{
				m_authResponse = "false"; 
			}
	
			if(m_unityTargetActive)
				SendAuthResponse();
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Only true acts, starting a user-initiated sign-in; sign-out goes through GPLogout.
	 */
	public static void GPSignIn(boolean signIn)
	{
		if(signIn)
		{
			s_gpgHelper.beginUserInitiatedSignIn();
		}
		
	}
	
	public static boolean GPIsSignedIn()
	{
		if(s_gpgHelper == null)
			return false;
		else
			return s_gpgHelper.isSignedIn(); 
	}
	
	/**
	 * Submits score only if it beats the player's recorded social all-time score. sendMessage
	 * decides whether Unity hears OnGameCenterSendScoreComplete, and updateScores decides whether
	 * friends are reloaded before push notifications. The comparison and the submission happen
	 * later, in the load callback.
	 */
	public static void GPSendScore(final long score, final boolean sendMessage, final boolean updateScores)
	{
		if(score > m_userScore)
			m_userScore = score;
		
		if(!GooglePlayInterface.GPIsSignedIn())
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "GPSendScore - Not Signed in?!");
			if(sendMessage)
				UnityPlayer.UnitySendMessage(TARGET, "OnGameCenterSendScoreComplete", "false");
			return;
		}
		
		// One player-centred social result is enough to read back this player's own recorded
		// score; false asks for no forced reload.
		PendingResult<Leaderboards.LoadScoresResult> result =
                Games.Leaderboards.loadPlayerCenteredScores(s_gpgHelper.getGamesClient(),
                        LEADERBOARD_ID, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_SOCIAL,
                        1, false);
		
		result.setResultCallback(
                new ResultCallback<Leaderboards.LoadScoresResult>() {
                    @Override
                    public void onResult(Leaderboards.LoadScoresResult result) {
                        int status = result.getStatus().getStatusCode();
                        final LeaderboardScoreBuffer scores = result.getScores();
                        if (status == GamesStatusCodes.STATUS_OK || status == GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA
                        		|| status == GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA)
                        {
                        	// With no recorded data there is nothing to compare against, so the
                        	// score is submitted directly and no push notifications are sent.
                        	if (status == GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA)
                        	{
                        		SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "GPSendScore - no old score data found. Subtmitting new score of " + score);
                        		Games.Leaderboards.submitScore(s_gpgHelper.getGamesClient(), LEADERBOARD_ID, score );
                        		if(sendMessage)
                                	UnityPlayer.UnitySendMessage(TARGET, "OnGameCenterSendScoreComplete", "true");
                        	}
                        	else // STATUS_OK, or stale data: still the player's recorded score
                        	{
                        		// Example: a recorded 500 and a new 700 submits 700 and notifies
                        		// with (500, 700). A new 400 submits nothing and sends no message
                        		// to Unity, even with sendMessage true.
                        		long oldScore = 0;
                        		// oldScore stays 0 when no entry came back or the first entry
                        		// belongs to another player, so any positive score is then
                        		// submitted.
                        		if(scores != null && scores.getCount() > 0)
                        		{
                        			LeaderboardScore recordedScore = scores.get(0);
                            		// We have some old data from a google account, but is it the current account? Must check.
                        			if(recordedScore.getScoreHolder().getPlayerId().equals(Games.Players.getCurrentPlayerId(s_gpgHelper.getGamesClient())))
                        			{
                        				oldScore = recordedScore.getRawScore();
                        				SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "GPSendScore - Fetched old score of " + oldScore);
                        			}
                        		}
                        		
                        		// Only submit when the new score is higher than the recorded one
                        		if(score > oldScore)
                        		{
                        			SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "GPSendScore - Submitting new score of " + score);
                            		Games.Leaderboards.submitScore(s_gpgHelper.getGamesClient(), LEADERBOARD_ID, score );

                            		if(sendMessage)
                                    	UnityPlayer.UnitySendMessage(TARGET, "OnGameCenterSendScoreComplete", "true");
                                	
                                	// Runs only after a higher score is submitted, passing the
                                	// recorded score, or 0 if none matched this player.
                                	GPSendPushNotifications(oldScore, score, updateScores);
                        		}
                        	}
                        }
                        else
                        {
                        	// Any other status is a failure to fetch the old score, so Unity hears "false".
                        	SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "GPSendScore - Failed to fetch old score - " + status);
                        	if(sendMessage)
                                	UnityPlayer.UnitySendMessage(TARGET, "OnGameCenterSendScoreComplete", "false");
                        }
                        scores.release();
                    }
            });
	}
	
	/**
	 * With updateScores, friends are reloaded (up to 25) and the triggerer fires from the load
	 * callback. Otherwise it fires at once with the cached friendList and the ID stored at
	 * sign-in.
	 */
	private static void GPSendPushNotifications(long oldScore, long newScore, boolean updateScores)
	{
		PushNotificationTriggerer sc = new PushNotificationTriggerer("gc", oldScore, newScore);
		if(updateScores)
			GPGetFriends(sc);
		else
			sc.ScoresGot(friendList, m_userID);
	}
	
	private static void GPGetFriends(PushNotificationTriggerer sc)
	{
		GPGetFriends(null, 25, sc);
	}
	
	/**
	 * Controller-only form used by leaderboard fetches; it triggers no push notifications.
	 */
	public static void GPGetFriends(final GooglePlayLeaderboardController thisController, int max)
	{
		GPGetFriends(thisController, max, null);
	}
	/**
	 * Either thisController or sc may be null. The controller gets one callback per score and then
	 * one completion, while sc gets the refreshed list.
	 */
	public static void GPGetFriends(final GooglePlayLeaderboardController thisController, int max, final PushNotificationTriggerer sc)
	{
		SLGlobal.DebugLog(DebugLogType.Log_Social, "GPGetFriends");
		
		if(!GooglePlayInterface.GPIsSignedIn())
		{
			SLGlobal.DebugLog(DebugLogType.Log_Social, "GPGetFriends - not logged in");
			if(thisController != null)
				thisController.onGetFriendsComplete(LBResult.Failed);
			return;
		}
		
		// Caps the request at 25 entries: max 100 asks for 25, and max 10 asks for 10.
		int maxResults = max > 25 ? 25 : max; 
	
		SLGlobal.DebugLog(DebugLogType.Log_Social, "GPGetFriends - firing request");
		PendingResult<Leaderboards.LoadScoresResult> result =	Games.Leaderboards.loadPlayerCenteredScores(s_gpgHelper.getGamesClient(),
														LEADERBOARD_ID, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_SOCIAL,
														maxResults, false);
		
		result.setResultCallback(new MyOnLeaderboardScoresLoadedListener(sc)
                {
					@Override
                    public void onResult(Leaderboards.LoadScoresResult result) 
                    {	
						SLGlobal.DebugLog(DebugLogType.Log_Social, "GPGetScores - onCompleted");
						
                        // Check the result of the load operation
                        int status = result.getStatus().getStatusCode();
                        LeaderboardScoreBuffer scores = result.getScores();

						// Unlike GPSendScore, STATUS_NETWORK_ERROR_NO_DATA counts as a failure
						// here, while stale data is still used.
						if (status != GamesStatusCodes.STATUS_OK && status != GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA)
						{
							SLGlobal.DebugLog(DebugLogType.Log_Social, "Error fetching scores - " + status);
							if(thisController != null)
								thisController.onGetFriendsComplete(LBResult.Failed);
						}
						else
						{
							// With zero scores, friendList keeps its earlier contents and sc is
							// not called, but the controller still gets Success.
							if (scores.getCount() > 0) 
							{  
								SLGlobal.DebugLog(DebugLogType.Log_Social, "Fetched scores.");
								// Cleared only once new scores exist, so the list holds the last
								// non-empty load.
								friendList.clear(); 

                                for (LeaderboardScore score : scores) 
                                {
	                                Player player = score.getScoreHolder();
	                                // The controller gets the player ID, display name and raw
	                                // score, with an empty image URL.
	                                if(thisController != null)
	                                	thisController.onGetFriend(player.getPlayerId(), player.getDisplayName(), score.getRawScore(), "");
                                    friendList.add(new Friend(player.getPlayerId(), player.getDisplayName(), score.getRawScore()));
                                }

			                    if(sc != null)
			                    	sc.ScoresGot(friendList, GPGetID());
							} 
							else 
							{
								SLGlobal.DebugLog(DebugLogType.Log_Social, "No scores found.");
							}
							
		                    if(thisController != null)
								thisController.onGetFriendsComplete(LBResult.Success);
						}
						scores.release();
					}
				});
	}

	
	/**
	 * Registers the activity launch before opening the achievements screen; when the client is
	 * disconnected, no screen is opened.
	 */
	public static void GPViewAchievements()
	{
		ApplicationLifecycle.RegisterActivityLaunch();
		
		if(s_gpgHelper.getGamesClient().isConnected())
		{
			RainbowActivity.s_activity.startActivityForResult(
	                Games.Achievements.getAchievementsIntent(s_gpgHelper.getGamesClient()),
	                11002);
		}		
	}
	
	/**
	 * Loads only when connected. A failed load is only logged, so s_achievementValues stays as it
	 * was, which is null before any success.
	 */
	public static void GPLoadAchievements()
	{
		SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "LoadAchievements called...");
		
		if(s_gpgHelper.getGamesClient().isConnected())
		{
			PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(s_gpgHelper.getGamesClient(), false);
			
			result.setResultCallback
			(		
				new ResultCallback<Achievements.LoadAchievementsResult>()
				{
					@Override
					public void onResult(Achievements.LoadAchievementsResult result)
					{			
						int status = result.getStatus().getStatusCode(); 		
						AchievementBuffer achievementBuffer = result.getAchievements();
						
						if(status == GamesStatusCodes.STATUS_OK)
						{
							int achievementCount = achievementBuffer.getCount();
							
							// The buffer is kept rather than released because GPGetAchievement
							// reads Achievement objects from it later.
							s_achievementBuffer = achievementBuffer;
							
							s_achievementValues = new HashMap<String, Integer>(achievementCount);
							
							// Cache current steps per achievement; -1 for non-incremental ones
							for(int i = 0; i < achievementCount; ++i)
							{
								Achievement achievement = s_achievementBuffer.get(i);
								String achievementID = achievement.getAchievementId();
								
								int currentSteps = -1;
								
								if(achievement.getType() == Achievement.TYPE_INCREMENTAL)
									currentSteps = achievement.getCurrentSteps(); 
								
								s_achievementValues.put(achievementID, currentSteps);
							}
							
							SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "LoadAchievements success - " + s_achievementBuffer.getCount() + " achievements found.");
							
							// Unity is told only on success, so nothing reaches Unity after a
							// failed load.
							UnityPlayer.UnitySendMessage(TARGET, "OnAndroidAchievementsFetched", "");
						}
						else
						{
							SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "LoadAchievements failed with code - " + status);
						}
					}
				}
			);
		}
	}
	
	/**
	 * Does a case-insensitive linear search of the cached buffer, returning null if achievements
	 * were never loaded or the ID is absent. By contrast, the map lookup in GPUpdateAchievement is
	 * case-sensitive.
	 */
	public static Achievement GPGetAchievement(String id)
	{
		SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "GPGetAchievement " + id);
		
		if(s_achievementBuffer == null)
			return null;
		
		int achievementCount = s_achievementBuffer.getCount();
		
		for(int i = 0; i < achievementCount; ++i)
		{
			Achievement ach = s_achievementBuffer.get(i);
			
			if(ach.getAchievementId().equalsIgnoreCase(id))
				return ach;
		}
		
		return null;
	}
	
	/**
	 * progress is an absolute step count, not a delta. Returns false when achievements are not
	 * loaded yet (a load is started, so a later call can succeed), when the client is
	 * disconnected, or when the ID is unknown.
	 */
	public static boolean GPUpdateAchievement(String id, int progress)
	{
		SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "GPUpdateAchievement called");
		
		if(s_achievementValues == null)
		{
			GPLoadAchievements();
				return false;
		}
		
		
		if(s_achievementValues == null || !s_gpgHelper.getGamesClient().isConnected())
		{			
			SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "GPUpdateAchievement failed, not connected");
			return false;
		}
		
		Integer currentSteps = s_achievementValues.get(id);
		
		if(currentSteps == null)
		{
			SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "GPUpdateAchievement failed, unknown achievement " + id);
			return false;
		}
		
		SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "GPUpdateAchievement " + id + " Current = " + currentSteps + " New = " + progress);
		
		// A non-incremental achievement is unlocked on each call, whatever progress is.
		if(currentSteps == -1)
		{
			Games.Achievements.unlock(s_gpgHelper.getGamesClient(), id);
		}
		else if(progress > currentSteps)
		{
			// Sends only the difference from the cached count: cached 3 and progress 5 give an
			// increment of 2 and cache 5. A progress at or below the cache sends nothing but still
			// returns true.
			int delta = progress - currentSteps; 
			Games.Achievements.increment(s_gpgHelper.getGamesClient(), id, delta);
			
			s_achievementValues.put(id, progress);
			
			SLGlobal.DebugLog(DebugLogType.Log_GooglePlay, "GPUpdateAchievement - updated delta " + delta);
		}
		
		return true;
	}
	
	/**
	 * Called once Unity can take messages; it sends any sign-in result buffered before then.
	 */
	public static void SetUnityTargetActive()
	{
		m_unityTargetActive = true;
		
		// If we have buffered a response, send it now.
		if(m_authResponse != null)
		{
			SendAuthResponse();
			m_authResponse = null;
		}
	}
	
	private static void SendAuthResponse()
	{
		UnityPlayer.UnitySendMessage(TARGET, "OnGameCenterAuthenticateComplete", m_authResponse);
	}
	
	public static void GPLogout() 
	{
		GPLogout(false);
	}
	
	/**
	 * Sign-out is reported to this class and to CloudInterface before the helper signs out, so
	 * with the target active Unity hears "false" at once. clearScopes is passed through to the
	 * helper.
	 */
	public static void GPLogout(boolean clearScopes) 
	{
		GPNotifySignIn(false);
		CloudInterface.GPNotifySignIn(false);
		RainbowActivity.s_gpgHelper.signOut(clearScopes);
		
		SLGlobal.SetPushNotif();
	}

}
