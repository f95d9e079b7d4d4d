package net.selnevel.rainbow.plugin.social;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import net.selnevel.rainbow.plugin.DebugLogType;
import net.selnevel.rainbow.plugin.SLGlobal;

/**
 * Merges entries from several controllers and publishes them once every controller has finished.
 */
public class Leaderboard
{

	/**
	 * The various sources of leaderboard information
	 */
	public enum EntrySource 
	{
		/**
		 * String codes are sent to Unity as the entry source. Max has an empty code.
		 */
		Facebook("fb"),
		GooglePlay("gc"),
		Multiple("mt"),
		Max("");
		
		private final String m_stringVal;
		
		EntrySource(String sv) 
		{
			m_stringVal = sv;
		}
		@Override public String toString() 
		{
			return this.m_stringVal;
		}
	};
	
	public enum EntryType { Global, Friend, Me, Max };
	public enum LBResult { Success, Failed, Cancelled, Max };
	
	private final String m_identifier;
	private final List<LeaderboardController> m_controllers;
	private final List<LeaderboardEntry> m_entries;
	/**
	 * 0 by default; toString writes at least 128 entries regardless.
	 */
	private int m_maxEntryCount = 0;
	private boolean m_errorOccurred = false;
	
	Leaderboard(String identifier)
	{	
		m_controllers = new Vector<LeaderboardController>(4);
		m_entries = new Vector<LeaderboardEntry>(64);
		m_identifier = identifier;
	}

	boolean errorOccurred()
	{
		return m_errorOccurred;
	}
	
	void setErrorOccurred()
	{
		m_errorOccurred = true;
	}
	
	public String getIdentifier()
	{
		return m_identifier;
	}

	public void setMaxEntryCount(int maxEntryCount)
	{
		m_maxEntryCount = maxEntryCount;
	}
	
	public int getMaxEntryCount()
	{
		return m_maxEntryCount;
	}
	
	public void addEntry(LeaderboardEntry entry)
	{
		m_entries.add(entry);
	}
	
	/**
	 * Called when a controller has finished loading; publishes the leaderboard
	 * once all controllers have finished.
	 */
	public void buildAndPublish()
	{
		SLGlobal.DebugLog(DebugLogType.Log_Social, "buildAndPublish");
		
		// Ensure that all sources have responded
		for(LeaderboardController controller : m_controllers)
		{
			// Each finishing controller calls this method, so only the last one gets past this
			// check. With no controllers it publishes immediately.
			if(!controller.isFinished())
			{
				return;				
			}
		}
		
		// Sort the leaderboard entries
		Collections.sort(m_entries, new EntryComparator());
		
		// Sync between local and remote sources
		syncPlayerScores();

		// Search for duplicates of "ME" tag in leaderboard. Remove duplicates, labelling them "Multiple" instead
		int meOccurrence = -1;
		
		// The list is sorted descending, so the Me entry kept is the highest-scoring one.
		for(int i = 0; i < m_entries.size(); ++i)
		{
			LeaderboardEntry entry = m_entries.get(i); 
			if(entry.isMe())
			{
				if(meOccurrence != -1)
				{
					// Example: Me from fb at 200 and from gc at 150 leaves one Me at 200 with
					// source "mt".
					m_entries.get(meOccurrence).setSource(EntrySource.Multiple);
					m_entries.remove(i);
					// Steps back because the removal shifts the next entry into index i.
					--i;
				}
				else
					meOccurrence = i;
			}				
		}
		
		// Sorting again in case editing the "ME" entries has invalidated the sort.
		Collections.sort(m_entries, new EntryComparator());
		
		Leaderboards.publishPendingLeaderboard(m_identifier);
	}	
	
	/**
	 * Get the array of shared leaderboard results
	 */
	List<LeaderboardEntry> getEntries()
	{
		return m_entries;
	}
	
	/**
	 * Get the score for the current player from a particular source.
	 */
	LeaderboardEntry getPlayerEntry(EntrySource source)
	{
		for(LeaderboardEntry entry : m_entries)
		{
			if(entry.isMe() && entry.getSource() == source)
			{
				return entry;
			}
		}

		return null;
	}
	
	/**
	 * Add a new controller to the leaderboard.
	 */
	public void addController(LeaderboardController controller)
	{
		if(controller != null)
			m_controllers.add(controller);
	}
	
	/**
	 * Initiate a fetch for each controller's data.
	 */
	public void fetch()
	{
		for(LeaderboardController controller : m_controllers)
			controller.fetchLeaderboard();
	}

	/**
	 * If the current player has a different score in different sources sync the score across them all.
	 */
	private void syncPlayerScores()
	{
		for(LeaderboardController controller : m_controllers)
		{
			controller.syncScore();
		}
	}
	
	/** 
	 * Converts the leaderboard data into an ASCII string, ready to pass to Unity. 
	 * */
	@Override
	public String toString()
	{
		// Format is the identifier, then the total entry count, then five lines per written entry:
		// id, name, score, source code and image URL. An empty board writes "-1" instead. The
		// count line is the full list size even when fewer entries are written.
		String result = m_identifier + "\n" + m_entries.size() + "\n";
		
		// Enforce a minimum of 128 scores
		int maxEntries = Math.max(m_maxEntryCount, 128);
	
		// Only dump the top-n people, plus Me.
		if(m_entries.size() > 0)
		{
			int shownMe = 0;
			int shownAny = 0;
			for(LeaderboardEntry entry : m_entries)
			{
				boolean addEntry;

				// Only the first Me entry is written, regardless of the limit, and it also counts
				// toward shownAny.
				if(entry.isMe())
					addEntry = shownMe == 0;
				else
					addEntry = shownAny < maxEntries;

				if(addEntry)
				{
					result += entry.getPlayerID() + "\n" +
							entry.getPlayerName() + "\n" +
							entry.getScore() + "\n" + 
							entry.getSource().toString() + "\n" +
							entry.getImageURL() + "\n";
					
					if(entry.isMe())
						shownMe = 1;
					
					shownAny++;
				}
			}
		}
		else
		{
			result += "-1\n";
		}
		
		return result;
	}
	
	/**
	 * Sorts descending by score, parsing the stored string.
	 */
	private class EntryComparator implements Comparator<LeaderboardEntry>
	{ 
		@Override 
        public int compare(LeaderboardEntry obj1, LeaderboardEntry obj2)
        {   
			long score1 = Long.valueOf(obj1.getScore());
			long score2 = Long.valueOf(obj2.getScore());
			
			if(score1 == score2)
				return 0;
			else if(score1 > score2)
				return -1;
			else
				return 1;
        }        
    };   
}
