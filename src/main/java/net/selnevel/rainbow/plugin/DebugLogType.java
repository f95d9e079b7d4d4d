package net.selnevel.rainbow.plugin;

/**
 * The areas of the plugin's debug log; each name is its logcat tag.
 */
public enum DebugLogType {
	Log_General,
	Log_Unity,
	Log_SaveGame,
	Log_GooglePlay,
	Log_Social
}
