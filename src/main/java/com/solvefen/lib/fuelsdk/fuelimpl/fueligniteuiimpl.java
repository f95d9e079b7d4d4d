/*
 * Ignite UI product: constructing it registers it with fuelimpl, its orientation goes to the
 * shared fuelpropshim, and its resume and pause hooks do nothing.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;

import com.solvefen.lib.fuelsdk.fuelorientationtype;
import com.solvefen.lib.fuelsdk.fuelpropshim.fuelpropshim;

public class fueligniteuiimpl implements fuelproduct {

	public fueligniteuiimpl()
	{
		// Each new instance registers itself.
		fuelimpl.registerProduct(this);
	}

	public void setOrientation(fuelorientationtype value)
	{
		fuelpropshim.sharedInstance().setOrientation(value);
	}

	// fuelproduct
	public String getProductVersion() {
		return "1.0";
	}

	public String getProductName() {
		return "igniteui";
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}
}
