package com.solvefen.lib.fuelsdk;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelcompeteuiimpl;

import junit.framework.Assert;

/**
 * fuelcompeteui is Compete Module UI Interface singleton object
 */

public class fuelcompeteui {
	// FUEL Compete UI implementation
	static private fuelcompeteui	sInstance;
	static private fuelcompeteuiimpl	sImplementation;

	// Public Methods

	/**
	 * Returns the singleton fuelcompeteui object.
	 */
	static public fuelcompeteui instance() {
		// Throws AssertionFailedError until setup has run. fuel.setup does not set this module up.
		Assert.assertNotNull("You must init fuel compete ui first", sInstance);
		return sInstance;
	}

	/**
	 * Initialize the Compete UI module.
	 *  Requires fuel to be initialized; calls after the first one have no effect.
	 */
	static public void setup() {
		// Fails before fuel.setup, with the message from fuel.instance().
		Assert.assertNotNull("You must init fuel first", fuel.instance());
		// Repeat calls return here, keeping the first implementation.
		if (sImplementation != null || sInstance != null) {
			return;
		}

		sImplementation = new fuelcompeteuiimpl();
		sInstance = new fuelcompeteui();
	}

	// Private methods

	private fuelcompeteui() {
	}

	/**
	 * Set orientation to ui compete widgets.
	 * @param orientation
	 *            <br> Input Method - can be
	 *            <br> landscape
	 *            <br> portrait
	 *            <br> auto
	 */
	public void setOrientation(fuelorientationtype orientation) {
		 // Passed through unchecked, so a null orientation reaches the implementation as is.
		 sImplementation.setOrientation(orientation);
	}

	/**
	 * Launch Compete UI
	 * 
	 * @return true if launched
	 */
	public boolean launch() {
		return sImplementation.launch();
	}

}
