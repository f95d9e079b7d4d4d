/*
 * Handles the server's answer to a user values request, storing fuel data and, for game data
 * requests, storing and broadcasting the game data bundle. On success the response map is
 * converted to a Bundle and read under the dynamics result field; each failure callback instead
 * sends an error analytics event for the same request type, carrying the request URL and a code or
 * exception text. Storage and analytics calls use the SDK's static activity.
 */
package com.solvefen.lib.propeller;

import static com.solvefen.lib.propeller.PropellerSDK.sActivity;
import static com.solvefen.lib.propeller.PropellerSDKUtil.log;
import static com.solvefen.lib.propeller.PropellerSDKUtil.toBundle;

import android.os.Bundle;

import com.solvefen.lib.propeller.FuelAPI.DataField;
import com.solvefen.lib.propeller.FuelAPI.Request;
import com.solvefen.lib.propeller.FuelAPI.RequestCallback;
import com.solvefen.lib.propeller.PropellerSDKAnalytics.ErrorDataField;
import com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel;
import com.turbomanage.httpclient.HttpResponse;

import java.util.HashMap;
import java.util.Map;

//////////////////////////////////////////////////////////////////////////////////////////////////////
// callback for requesting user data from the server

class UserValuesRequestCallback extends RequestCallback {
	
	// the Propeller SDK instance
	final PropellerSDK propellerSDK;
	
	// whether the request was for game data
	final boolean isGameDataRequest;
	
	
	/**
	 * isGetGameData decides whether onCompleted also handles game data and notifies the SDK.
	 */
	UserValuesRequestCallback(PropellerSDK psdk, boolean isGetGameData) {
		this.propellerSDK = psdk;
		this.isGameDataRequest = isGetGameData;
	}

	@Override
	public void onCompleted(Request request, Map<String, Object> responseResult) {
		super.onCompleted(request, responseResult);
		// A null or empty map ends handling with only a warning: nothing is stored or broadcast
		// and no analytics are sent.
		if (responseResult == null || responseResult.isEmpty()) {
			log(LogLevel.WARN, "Missing conditions info request result");
			return;
		}
		
		Bundle result = null;
		// toBundle signals content it cannot convert with IllegalArgumentException; handling stops
		// after logging it.
		try {
			result = toBundle(responseResult);
		} catch (IllegalArgumentException e) {
			log(LogLevel.ERROR, e, "Problem converting responseResult data map to a bundle");
			return;
		}
		
		Bundle dynamicsData = result.getBundle(DataField.DYNAMICS_RESULT.value());
		if (null == dynamicsData) {
			String error = "Server returned result is null";
			PropellerSDKAnalytics.instance().sendErrorAnalytics(sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_VALUES, error, null);
			return;
		}
		
		Bundle fuelData = dynamicsData.getBundle(DataField.FUEL_DATA.value());
		// Fuel data is stored whenever present, regardless of request type.
		if (null != fuelData) {
			PropellerSDKStorage.storeFuelData(sActivity, fuelData);			
		}
		
		if (this.isGameDataRequest) {
			Bundle gameData = dynamicsData.getBundle(DataField.GAME_DATA.value());
			if (null != gameData) {
				PropellerSDKStorage.storeUserValues(PropellerSDK.sActivity, gameData);
			}
			// The broadcast happens even when gameData is absent, so the SDK receives null in that
			// case while nothing is stored.
			this.propellerSDK.broadcastUserValues(gameData);			
		}
	}
	
	@Override
	public void onError(Request request, Map<String, Object> responseResult) {
		super.onError(request, responseResult);

		Map<String, Object> analyticsData = new HashMap<String, Object>();
		String errorCode = (String) responseResult.get(DataField.ERROR_CODE.value());
		analyticsData.put(ErrorDataField.CODE.value(), errorCode);
		analyticsData.put(ErrorDataField.URL.value(), request.url);
		PropellerSDKAnalytics.instance().sendErrorAnalytics(sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_VALUES, "Server application error", analyticsData);
	}
	
	@Override
	public void onNonRecoverableError(Request request, Exception e) {
		super.onNonRecoverableError(request, e);
		Map<String, Object> analyticsData = new HashMap<String, Object>();
		// The exception's toString text goes under the data field, not the code field used by the
		// other error callbacks.
		analyticsData.put(ErrorDataField.DATA.value(), e.toString());
		analyticsData.put(ErrorDataField.URL.value(), request.url);
		PropellerSDKAnalytics.instance().sendErrorAnalytics(sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_VALUES, "Request exception", analyticsData);
	}
	
	@Override
	public void onFailed(Request request, HttpResponse httpResponse) {
		super.onFailed(request, httpResponse);
		Map<String, Object> analyticsData = new HashMap<String, Object>();
		// The HTTP status number is sent as text, e.g. 404 becomes "404", under the same code
		// field onError uses.
		String status = Integer.toString(httpResponse.getStatus());
		analyticsData.put(ErrorDataField.CODE.value(), status);			
		analyticsData.put(ErrorDataField.URL.value(), request.url);
		PropellerSDKAnalytics.instance().sendErrorAnalytics(sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_VALUES, "HTTP request error", analyticsData);		
	}
}
