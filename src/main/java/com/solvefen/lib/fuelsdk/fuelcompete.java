package com.solvefen.lib.fuelsdk;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelcompeteimpl;

import java.util.Map;

import junit.framework.Assert;

/**
 * Public singleton for the Compete module. Calls forward to fuelcompeteimpl.
 */
public class fuelcompete {
	// singleton instance and its implementation
	static private fuelcompete		sInstance;
	static private fuelcompeteimpl	sImplementation;

	/**
	 * Returns the singleton fuelcompete instance
	 * 
	 * @return singleton instance of fuelcompete
	 */
	static public fuelcompete instance() {
		Assert.assertNotNull("You must init fuel compete first", sInstance);
		return sInstance;
	}

	/**
	 * Initialize the Compete module.
	 * Requires fuel to be initialized; calls after the first one have no effect.
	 */
	static public void setup() {
		// fuel.instance() asserts on its own, so before fuel.setup the failure carries its
		// message, not this one.
		Assert.assertNotNull("You must init fuel first", fuel.instance());
		if (sImplementation != null || sInstance != null) {
			return;
		}

		// Implementation first, so a successful instance() implies a non-null implementation.
		sImplementation = new fuelcompeteimpl();
		sInstance = new fuelcompete();
	}

	private fuelcompete() {
	}

	public boolean submitMatchResult(Map<String, Object> values) {
		return sImplementation.submitMatchResult(values);
	}

	/**
	 * Syncs the challenge counts.<br>
	 * 
	 * @see {@link fuelbroadcasttype#FSDK_BROADCAST_COMPETE_CHALLENGE_COUNT}
	 */
	public void syncChallengeCounts() {
		sImplementation.syncChallengeCounts();
	}

	/**
	 * Syncs the tournament info.<br>
	 * 
	 * @see {@link fuelbroadcasttype#FSDK_BROADCAST_COMPETE_TOURNAMENT_INFO}
	 */
	public void syncTournamentInfo() {
		sImplementation.syncTournamentInfo();
	}
}
