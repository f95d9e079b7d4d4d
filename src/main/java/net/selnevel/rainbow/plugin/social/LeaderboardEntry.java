/*
 * Holds one leaderboard row: player ID, name, score, type, source and image URL. The score is kept
 * as a decimal string and parsed with Long.valueOf when rows are sorted or synced. Anything passed
 * to setScore must therefore parse as a long. The type is fixed at construction, while the source
 * and score can change when publishing merges or syncs rows.
 */
package net.selnevel.rainbow.plugin.social;

import net.selnevel.rainbow.plugin.social.Leaderboard.EntrySource;
import net.selnevel.rainbow.plugin.social.Leaderboard.EntryType;

public class LeaderboardEntry
{
	private final String m_playerID;
	private final String m_playerName;
	private String m_score;
	private final EntryType m_entryType;
	private EntrySource m_entrySource;
	private final String m_imageURL;
	
	/**
	 * Instantiate a default constructed entry. 
	 */
	LeaderboardEntry()
	{
		// Uses the Max values as placeholders for type and source, with score "0" so that parsing
		// still works.
		m_playerID = "";
		m_playerName = "";
		m_score = "0";
		m_entryType = EntryType.Max;
		m_entrySource = EntrySource.Max;
		m_imageURL = "";
	}
	
	/**
	 * Instantiate a fully specified constructed entry.
	 */
	LeaderboardEntry(String playerID, String playerName, long score, EntryType type, EntrySource source, String imageURL)
	{
		m_playerID = playerID;
		m_playerName = playerName;
		m_score = String.valueOf(score);
		m_entryType = type;
		m_entrySource = source;
		m_imageURL = imageURL;
	}
	
	public final boolean isFriend()
	{
		return m_entryType.equals(EntryType.Friend);
	}

	public final boolean isMe()
	{
		return m_entryType.equals(EntryType.Me);
	}
	
	public EntrySource getSource()
	{
		return m_entrySource;
	}
	
	/**
	 * buildAndPublish uses this to relabel the surviving "me" row as Multiple.
	 */
	public void setSource(EntrySource s)
	{
		m_entrySource = s;
	}
	
	public String getPlayerID()
	{
		return m_playerID;
	}
	
	public String getPlayerName()
	{
		return m_playerName;
	}
	
	public String getScore()
	{
		return m_score;
	}
	
	public String getImageURL()
	{
		return m_imageURL;
	}
	
	/**
	 * syncScore writes the score it submitted to Google Play back through here.
	 */
	public void setScore(String score)
	{
		m_score = score;
	}
}
