package net.selnevel.rainbow.plugin;

/**
 * Tells the game's activity that its next pause comes from an activity the plugin launched
 * (a browser, the achievements UI), not from the player leaving the game.
 */
public class ApplicationLifecycle {

	private static boolean s_activityLaunched = false;

	public static void RegisterActivityLaunch() {
		s_activityLaunched = true;
	}

}
