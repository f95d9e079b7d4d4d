package com.solvefen.lib.fuelsdk;

import com.solvefen.lib.fuelsdk.fuelimpl.fueligniteuiimpl;

import junit.framework.Assert;

/**
 * fueligniteui is Ignite module UI singleton object.<br>
 */

public class fueligniteui {
	static private fueligniteui			sInstance;
	static private fueligniteuiimpl	sImplementation;

	// Public Methods

	/**
	 * Returns the singleton FuelIgniteUI instance
	 * 
	 * @return singleton instance of FuelIgniteUI
	 */
	static public fueligniteui instance() {
		// Throws AssertionFailedError until setup has run. fuel.setup does not set this module up.
		Assert.assertNotNull("You must init fuelignite ui  first", sInstance);
		return sInstance;
	}

	/**
	 * Initialize the FUEL Ignite UI Module.<br>
	 * Requires fuel to be initialized; calls after the first one have no effect.<br>
	 */

	static public void setup() {
		// Fails before fuel.setup, with the message from fuel.instance().
		Assert.assertNotNull("You must init fuel first", fuel.instance());
		if (sImplementation != null || sInstance != null) {
			return;
		}

		// Implementation before instance, so instance() implies a non-null implementation.
		sImplementation = new fueligniteuiimpl();
		sInstance = new fueligniteui();
	}

	// Private methods

	private fueligniteui() {
	}

	/**
	 * Set orientation to ui ignite widgets.<br>
	 * 
	 * @param orientation
	 *          Supported values are:<br>
	 *          <ul>
	 *          <li>landscape</li>
	 *          <li>portrait</li>
	 *          <li>auto</li>
	 *          </ul>
	 *          <br>
	 */
	public void setOrientation(fuelorientationtype orientation) {
		// Passed through unchecked, so a null orientation reaches the implementation.
		sImplementation.setOrientation(orientation);
	}
}
