/*
 * Exposes the compete UI's orientation setting and launch by passing them to the fuelpropshim
 * singleton, and registers itself with fuelimpl on construction as the product "competeui".
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;

import com.solvefen.lib.fuelsdk.fuelorientationtype;
import com.solvefen.lib.fuelsdk.fuelpropshim.fuelpropshim;

public class fuelcompeteuiimpl implements fuelproduct {

	public fuelcompeteuiimpl()
	{
		fuelimpl.registerProduct(this);
	}
	
	public void setOrientation(fuelorientationtype value)
	{
		fuelpropshim.sharedInstance().setOrientation(value);
	}
	
	public boolean launch() {
		return fuelpropshim.sharedInstance().launch();
	}

	// fuelproduct
	public String getProductVersion() {
		// Reads the same "competeHostVersion" value as the compete product, so both report one
		// version.
		return (String) fuelimpl.globalFuelCore().getEnvironmentData().get("competeHostVersion");
	}
	
	public String getProductName() {
		return "competeui";
	}

	public void onResume(Activity activity) {
	}
	
	public void onPause(Activity activity) {
	}
}
