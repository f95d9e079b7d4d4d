/*
 * Process-wide string map whose entries are added once and never replaced, plus selection of the
 * push-note app ID and secret by build type.
 */
package net.selnevel.rainbow.plugin;

import java.util.HashMap;
import java.util.Map;

public final class TokenMap {
	private static Map<String, String> m_tokenMap = new HashMap<String, String>(32);
	
	private TokenMap() {
		
	}
	public static String FindToken(String token) {
		// Null for keys never added.
		return m_tokenMap.get(token);
		
	}
	/**
	 * First write wins: a key already present keeps its value.
	 */
	public static void AddToken(String tokenKey, String tokenValue) {
		if (m_tokenMap.containsKey(tokenKey) == false) {
			m_tokenMap.put(tokenKey, tokenValue);
		}
	}
	
	protected static final String PNOTE_APP_ID_DEV = "YOUR_PNOTE_APP_ID_DEV";
	protected static final String PNOTE_SECRET_KEY_DEV = "YOUR_PNOTE_SECRET_KEY_DEV";
	
	protected static final String PNOTE_APP_ID_PROD = "YOUR_PNOTE_APP_ID_PROD";
	protected static final String PNOTE_SECRET_KEY_PROD = "YOUR_PNOTE_SECRET_KEY_PROD";
	
	/**
	 * FinalRelease and Distribution builds get the PROD value; any other build type, Development
	 * included, gets DEV.
	 */
	public static String GetPNoteAppId() {
		if (BuildInfo.GetBuildType() == BuildInfo.Build.FinalRelease
				|| BuildInfo.GetBuildType() == BuildInfo.Build.Distribution)
		{
			return PNOTE_APP_ID_PROD;
		}
		return PNOTE_APP_ID_DEV;
	}
	
	/**
	 * Same build-type rule as GetPNoteAppId.
	 */
	public static String GetPNoteSecret() {
		if (BuildInfo.GetBuildType() == BuildInfo.Build.FinalRelease
				|| BuildInfo.GetBuildType() == BuildInfo.Build.Distribution)
		{
			return PNOTE_SECRET_KEY_PROD;
		}
		return PNOTE_SECRET_KEY_DEV;
	}
}
