/*
 * Exposes compete operations by passing each call to the fuelpropshim singleton, and registers
 * itself with fuelimpl on construction so it is known as a product with a name and version.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;

import com.solvefen.lib.fuelsdk.fuelpropshim.fuelpropshim;

import java.util.Map;

public class fuelcompeteimpl implements fuelproduct {

	public fuelcompeteimpl()
	{
		fuelimpl.registerProduct(this);
	}
	
	public boolean submitMatchResult(Map<String, Object> results)
	{
		return fuelpropshim.sharedInstance().submitMatchResult(results);
	}
	
	public void syncChallengeCounts()
	{
		fuelpropshim.sharedInstance().syncChallengeCounts();
	}
	
	public void syncTournamentInfo()
	{
		fuelpropshim.sharedInstance().syncTournamentInfo();
	}
	
	// fuelproduct
	public String getProductVersion() {
		// Reads the same "competeHostVersion" environment value as the compete UI product.
		return (String) fuelimpl.globalFuelCore().getEnvironmentData().get("competeHostVersion");
	}
	
	public String getProductName() {
		return "compete";
	}
	

	public void onResume(Activity activity) {
	}
	
	public void onPause(Activity activity) {
	}
}
