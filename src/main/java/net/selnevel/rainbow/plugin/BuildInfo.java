package net.selnevel.rainbow.plugin;

/**
 * The kind of this build. Development builds log and use the development push credentials.
 */
public final class BuildInfo {

	public enum Build {
		Development,
		FinalRelease,
		Distribution
	}

	private static final Build BUILD_TYPE = Build.Development;

	public static Build GetBuildType() {
		return BUILD_TYPE;
	}
}
