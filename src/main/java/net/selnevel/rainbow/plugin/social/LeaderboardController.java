package net.selnevel.rainbow.plugin.social;

/**
 * Fetches one leaderboard from a social network and fills it in.
 */
public abstract class LeaderboardController {

	private boolean finished = false;

	public abstract void syncScore();

	public abstract Leaderboard getLeaderboard();

	public abstract void fetchLeaderboard();

	public abstract void onGetFriendsComplete(Leaderboard.LBResult result);

	public boolean isFinished() {
		return finished;
	}

	protected void setFinished() {
		finished = true;
	}
}
