package com.solvefen.lib.propeller;

import android.os.Bundle;

interface FuelTransactionAPIListener {

	/**
	 * responseData holds "success", "type" (a FuelTransactionAPI.VGServerResponse ordinal) and "result".
	 */
	void fuelTransactionAPICallback(boolean connected, Bundle responseData);
}
