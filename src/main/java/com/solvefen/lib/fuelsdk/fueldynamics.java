package com.solvefen.lib.fuelsdk;

import com.solvefen.lib.fuelsdk.fuelimpl.fueldynamicsimpl;

import java.util.Map;

import junit.framework.Assert;

/**
 * fueldynamics is dynamics interface singleton object.<br>
 * It sets user conditions and synchronizes user values.<br>
 * 
 */
public class fueldynamics {
	/**
	 * fuel.setup calls setup here, so after fuel.setup both fields are already set.
	 */
	private static fueldynamics	sInstance;
	static private fueldynamicsimpl	sImplementation;

	/**
	 * Singleton instance.
	 * 
	 * @return singleton fuel dynamics object.
	 */
	public static fueldynamics instance() {
		Assert.assertNotNull("You must init fuel dynamics first", sInstance);
		return sInstance;
	}

	/**
	 * Initialize the dynamics module.<br>
	 * Requires fuel to be initialized; calls after the first one have no effect.
	 */
	static public void setup() {
		// This assertion is why fuel.setup must assign its own instance before calling this
		// method.
		Assert.assertNotNull("You must init fuel first", fuel.instance());
		if (sImplementation != null || sInstance != null) {
			return;
		}

		// Implementation before instance, so instance() never returns an object with a null
		// implementation.
		sImplementation = new fueldynamicsimpl();
		sInstance = new fueldynamics();
	}

	private fueldynamics() {
	}

	/**
	 * Send user conditions to the fuel dynamics engine.
	 * 
	 * @param param
	 *          user conditions.
	 * @return true if successfully set user conditions.
	 */
	public boolean setUserConditions(Map<String, Object> param) {
		return sImplementation.setUserConditions(param);
	}

	/**
	 * Synchronize local user values with the server.
	 * 
	 * @see fuelbroadcasttype#FSDK_BROADCAST_USER_VALUES
	 * @see fuelbroadcasttype#FSDK_BROADCAST_DYNAMICS_ENGINE_LOADED
	 */
	public boolean syncUserValues() {
		return sImplementation.syncUserValues();
	}
}
