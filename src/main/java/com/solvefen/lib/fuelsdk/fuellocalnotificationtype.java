/*
 * Lists the local notification kinds, each with an alias, a key string and a default active flag.
 * When the enum loads, it builds two static maps so a kind can be found by constant name or by
 * alias.
 */
package com.solvefen.lib.fuelsdk;

import java.util.HashMap;
import java.util.Map;

public enum fuellocalnotificationtype {
	COMPETE_TOURNAMENT_START_NOW("competetournamentstartnow", "compete_tournament_start_now", true),
	COMPETE_TOURNAMENT_START_WARN("competetournamentstartwarn", "compete_tournament_start_warn", false),
	COMPETE_TOURNAMENT_END_NOW("competetournamentendnow", "compete_tournament_end_now", false),
	COMPETE_TOURNAMENT_END_WARN("competetournamentendwarn", "compete_tournament_end_warn", true),
	IGNITE_EVENT_MISSION_START_NOW("igniteeventmissionstartnow", "ignite_event_mission_start_now", true),
	IGNITE_EVENT_MISSION_END_WARN("igniteeventmissionendwarn", "ignite_event_mission_end_warn", true),
	IGNITE_EVENT_LEADERBOARD_START_NOW("igniteeventleaderboardstartnow", "ignite_event_leaderboard_start_now",
	    true),
	IGNITE_EVENT_LEADERBOARD_END_WARN("igniteeventleaderboardendwarn", "ignite_event_leaderboard_end_warn",
	    true),
	IGNITE_EVENT_OFFER_START_NOW("igniteeventofferstartnow", "ignite_event_offer_start_now", true),
	IGNITE_EVENT_OFFER_END_WARN("igniteeventoffsetendwarn", "ignite_event_offset_end_warn", true),
	IGNITE_EVENT_DEFAULT_START_NOW("igniteeventdefaultstartnow", "ignite_event_default_start_now", true),
	IGNITE_EVENT_DEFAULT_END_WARN("igniteeventdefaultendwarn", "ignite_event_default_end_warn", true);

	/**
	 * Both maps must be declared above the static block because static initializers run in text
	 * order, and the block fills these maps.
	 */
	private static Map<String, fuellocalnotificationtype>	sNameEnumMap	= new HashMap<String, fuellocalnotificationtype>();
	private static Map<String, fuellocalnotificationtype>	sAliasEnumMap	= new HashMap<String, fuellocalnotificationtype>();

	// reverse lookup maps by name and by alias
	static {
		// Each constant goes once into each map. The twelve aliases all differ, so no entry
		// overwrites another.
		for (fuellocalnotificationtype type : fuellocalnotificationtype.values()) {
			sNameEnumMap.put(type.name(), type);
			sAliasEnumMap.put(type.alias(), type);
		}
	}

	private String mAlias;
	/**
	 * The key is only returned through key(); neither map indexes it.
	 */
	private String mKey;
	private boolean mActive;

	fuellocalnotificationtype(String alias, String key, boolean active) {
		mAlias = alias;
		mKey = key;
		mActive = active;
	}

	public String alias() {
		return mAlias;
	}

	public String key() {
		return mKey;
	}

	/**
	 * Gives the flag fixed in the constant's declaration, for example false for
	 * COMPETE_TOURNAMENT_START_WARN. Nothing in this enum changes it.
	 */
	public boolean defaultActiveState() {
		return mActive;
	}

	/**
	 * Unlike valueOf, an unknown or null name returns null instead of throwing.
	 */
	public static fuellocalnotificationtype findByName(String name) {
		return sNameEnumMap.get(name);
	}

	public static fuellocalnotificationtype findByAlias(String alias) {
		return sAliasEnumMap.get(alias);
	}
}
