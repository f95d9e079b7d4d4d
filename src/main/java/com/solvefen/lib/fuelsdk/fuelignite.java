package com.solvefen.lib.fuelsdk;

import com.solvefen.lib.fuelsdk.fuelimpl.fueligniteimpl;

import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Used to enable Events in the App.<br>
 */

public class fuelignite {
	// singleton instance and its implementation
	static private fuelignite		sInstance;
	/**
	 * Stays null until setup. fuel.setup does not call this setup, so it must be called separately
	 * after fuel.setup.
	 */
	static private fueligniteimpl	sImplementation;

	/**
	 * Returns the singleton FuelIgnite instance
	 * 
	 * @return singleton instance of fuelIgnite
	 */
	static public fuelignite instance() {
		// Throws AssertionFailedError before setup has run.
		Assert.assertNotNull("You must init fuel ignite first", sInstance);
		return sInstance;
	}

	/**
	 * Initialize the FuelIgnite.<br>
	 * Requires fuel to be initialized; calls after the first one have no effect.
	 */
	static public void setup() {
		// Fails before fuel.setup, with the message from fuel.instance().
		Assert.assertNotNull("You must init fuel first", fuel.instance());
		// Later calls return here and keep the first implementation.
		if (sImplementation != null || sInstance != null) {
			return;
		}

		// Implementation before instance, so instance() implies a non-null implementation.
		sImplementation = new fueligniteimpl();
		sInstance = new fuelignite();
	}

	/**
	 * Used to execute the specified event method.<br>
	 * 
	 * @param methodName
	 *          method name
	 * @param params
	 *          parameters passed through to the event.<br>
	 */
	public boolean execMethod(String methodName, List<Object> params) {
		// This and the methods below forward their arguments unchanged and return the
		// implementation's result. Nothing here checks for null or empty input.
		return sImplementation.execMethod(methodName, params);
	}

	/**
	 * Provide progress information for processing by events.<br>
	 * 
	 * @param progress
	 *          progress information.
	 * @param eventInstances
	 *          event instances currently in progress.<br>
	 */
	public boolean sendProgress(Map<String, Object> progress, List<Object> eventInstances) {
		return sImplementation.sendProgress(progress, eventInstances);
	}

	/**
	 * Get list of events.<br>
	 * 
	 * @param events
	 *          events list.
	 */
	public boolean getEvents(List<Object> events) {
		return sImplementation.getEvents(events);
	}

	/**
	 * Get list of sample events.<br>
	 * 
	 * @param events
	 *          events list.
	 */
	public boolean getSampleEvents(List<Object> events) {
		return sImplementation.getSampleEvents(events);
	}

	/**
	 * Join the specified event.<br>
	 * 
	 * @param eventId
	 *          event to join.<br>
	 */
	public boolean joinEvent(String eventId) {
		return sImplementation.joinEvent(eventId);
	}

	/**
	 * Retrieves information on the specified leaderboard.<br>
	 * 
	 * @param leaderBoardId
	 *          Indicates which specific leader board will be accessed.<br>
	 */
	public boolean getLeaderBoard(String leaderBoardId) {
		return sImplementation.getLeaderBoard(leaderBoardId);
	}

	/**
	 * Retrieves information on the specified mission.<br>
	 * 
	 * @param missionId
	 *          Indicates which specific mission will be accessed.<br>
	 */
	public boolean getMission(String missionId) {
		return sImplementation.getMission(missionId);
	}

	/**
	 * Retrieves information on the specified quest.<br>
	 * 
	 * @param questId
	 *          Indicates which specific quest will be accessed.<br>
	 */
	public boolean getQuest(String questId) {
		return sImplementation.getQuest(questId);
	}

	/**
	 * Retrieve information on the specified offer.<br>
	 * 
	 * @param offerId
	 *          Specific offer to be retrieved.<br>
	 */
	public boolean getOffer(String offerId) {
		return sImplementation.getOffer(offerId);
	}

	/**
	 * Accept specified offer.<br>
	 * 
	 * @param offerId
	 *          Offer to be accepted. <br>
	 */
	public boolean acceptOffer(String offerId) {
		return sImplementation.acceptOffer(offerId);
	}

	// Private methods

	private fuelignite() {
	}

}
