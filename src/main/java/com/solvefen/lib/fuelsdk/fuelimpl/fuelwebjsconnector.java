package com.solvefen.lib.fuelsdk.fuelimpl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.solvefen.lib.fuelsdk.fuellocalnotificationtype;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuellocalmessagemanager;
import com.solvefen.lib.fuelsdk.fuelnotificationtype;
import com.turbomanage.httpclient.ParameterMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge exposed to a web engine's JavaScript as "fuelhost".
 */
public class fuelwebjsconnector {
    public static abstract class fuelwebjsconnectorhandler {
        /**
         * Requests the calling web engine's product name.
         *
         * Default implementation returns null.
         */
        public String requestProductName() {
            return null;
        }

        /**
         * Called when web engine is ready.
         *
         * Default implementation does nothing.
         */
        public void onEngineReady(String data) {
        }

        /**
         * Called when a web engine has exported a data chunk.
         *
         * Default implementation does nothing.
         */
        public void onDataExported(String name, Map<String, Object> data) {
        }
    
        /**
         * Called when a web engine has requested to make a Proxy request.
         * Returns a parsable response back to the handler identified by 'handlerID'.
         *
         * Default implementation does nothing.
         */
        public void onRequestHandled(String handlerID, Map<String, Object> response) {
        }
    }

	WebView mWebView;
	Context mContext;
    fuelwebjsconnectorhandler mHandler;

	fuelwebjsconnector(WebView webView, fuelwebjsconnectorhandler handler) {
		mWebView = webView;
		mContext = fuelimpl.getActivity();
        mHandler = handler;
		
		mWebView.addJavascriptInterface(this, "fuelhost");
        mWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage message) {
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Map<String, Object> extras = new HashMap<String, Object>();
                    extras.put("line", message.lineNumber());

                    String chromeExcMessage = message.message();

                    fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Chrome Client Exception",
                                                                      chromeExcMessage, extras);
                    Log.e("FuelChromeException", chromeExcMessage);

                    return true;
                }

                return false;
            }
        });

        /* Allow debug through Chrome if KitKat or greater and the app is debuggable */
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            && (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
	}
	
	@JavascriptInterface
	public void log(String message) {
		Log.d("FuelJSEngine", message);
	}

    /**
     * A method that allows a web engine to return some data to the native SDK.
	 * This creates and sends the requested response to the share responder.
     */
	@JavascriptInterface
	public void sendResponse(String jsonString) {
        String notificationName;
        Bundle data;

		try {
            /* Collect request data as a bundle */
            JSONObject json = new JSONObject(jsonString);
            notificationName = json.getString("notification");

            JSONObject jsonDataArray = json.getJSONObject("data");
            data = fueljsonhelper.sharedInstance().toBundle(jsonDataArray);
        } catch (JSONException jsonExc) {
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("string", jsonString);

            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Send Response Exception",
                                                              jsonExc.getMessage(), extras);
            return;
        }

        fuelresponder.sharedInstance().respond(notificationName, data);
	}

    /**
     * A JavaScript wrapper for a proxy request.
     *
     * POST: [url][headers][name, data, timeoutSeconds][success][error]
     * The above format is represented as follows:
     * [{
     *      "handlerID" : "fuel-js00",
     *      "request"   : {
     *          "method" : "GET",
     *          "url"    : "https://host.example/",
     *          "data"   : {
     *              "photo" : "abc"
     *          }
     *      },
     *      "policy"    : {
     *          "networkTimeout" : 4096
     *      } 
     * }]
     *
     * Actions:
     *  > Perform optimzed HTTP(s) request.
     *  > Return handler ID and parsable response object to JS engine.
     */
    @JavascriptInterface
    public void makeRequest(String jsString) {
        String       handlerID = null;
		String       type;
		String       url;

		Map<String, Object> data   = null;
		Map<String, Object> policy = null;

		try {
            JSONObject json = new JSONObject(jsString);

            handlerID = json.getString("handlerID");

            JSONObject jsonReq = json.getJSONObject("request");

			type = jsonReq.getString("method");
			url  = jsonReq.getString("url");

			JSONObject jsonReqData = jsonReq.optJSONObject("data");
			data = fueljsonhelper.sharedInstance().toMap(jsonReqData);

			JSONObject jsonPolicy = json.optJSONObject("policy");
			policy = fueljsonhelper.sharedInstance().toMap(jsonPolicy);
		} catch (JSONException jsonExc) {
            /* Log exception with requester handler ID */

            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("string", jsString);
            extras.put("handlerID", handlerID);

            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Make Request Exception",
                                                              jsonExc.getMessage(), extras);

            /* Fail gracefully to return request along with handler ID */

            Map<String, Object> responseMap = new HashMap<String, Object>();
            responseMap.put("success", false);
            responseMap.put("type", "request");
            responseMap.put("reason", "unknown");

            mHandler.onRequestHandled(handlerID, responseMap);
            return;
        }

		ParameterMap params = new ParameterMap();
		
		if (null != data) {
			for (String key : data.keySet()) {
				params.add(key, data.get(key).toString());
			}
		}

		final String finalHandlerID = handlerID;
		
		fuelwebproxy.fuelwebproxyhandler inHandler = new fuelwebproxy.fuelwebproxyhandler() {
            @Override
            public void onHandled(Map<String, Object> response) {
                if (null != response)
                    mHandler.onRequestHandled(finalHandlerID, response);
                else {
                    Map<String, Object> coder = new HashMap<String, Object>();
                    coder.put("success", false);
                    coder.put("type", "service");
                    coder.put("reason", "unknown");

				    mHandler.onRequestHandled(finalHandlerID, coder);
                }
            }
        };

		/* Perform optimized http(s) request */
		fuelwebproxy.sharedInstance().optimizedRequest(type, url, params, policy, inHandler);
    }

    /**
     * Called by a brower to signal that it is ready to map JS methods.
     */
    @JavascriptInterface
    public void engineReady(String productName) {
        mHandler.onEngineReady(productName);
    }

    /**
     * Allows either a browser or a microsite to export a data variable as a Bundle to native code.
     */
    @JavascriptInterface
    public void exportData(String jsonString) {
        String chunkName;
        Map<String, Object> chunkData;

        try {
            JSONObject json = new JSONObject(jsonString);

            chunkName = json.optString("chunk");

            JSONObject dataArray = json.optJSONObject("data");

            if (null != dataArray)
                chunkData = fueljsonhelper.sharedInstance().toMap(dataArray);
            else
                chunkData = null;
        } catch (JSONException jsonExc) {
            /* Log exception with the received string */

            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("string", jsonString);

            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Export Data Exception",
                                                              jsonExc.getMessage(), extras);
            return;
        }

        if (null == chunkData)
            return;

        mHandler.onDataExported(chunkName, chunkData);
    }

    /**
     * Handles analytics sent by either a browser or a microsite to report into fuel's servers.
     */
    @JavascriptInterface
    public void sendAnalytic(String jsString) {
        Map<String, Object> analytic;

        try {
            JSONObject json = new JSONObject(jsString);
            analytic = fueljsonhelper.sharedInstance().toMap(json);
        } catch (JSONException jsonExc) {
            /* Log exception with the received string */

            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("string", jsString);

            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Send Analytic Exception",
                                                              jsonExc.getMessage(), extras);
            return;
        }

        // an analytic without the flag is not an error
        boolean isError = Boolean.TRUE.equals(analytic.get("isError"));

        if (isError) {
            /* Send error analytic */

            String eventName = (String)analytic.get("event");
            String reason = (String)analytic.get("message");
            Map<String, Object> data = (Map<String, Object>)analytic.get("data");

            fuelanalytics.sharedInstance().sendErrorAnalytics(eventName, reason, data);
        } else {
            /* Send pedestrian analytic */

            String eventName = (String)analytic.get("event");
            Map<String, Object> data = (Map<String, Object>)analytic.get("data");

            fuelanalytics.sharedInstance().sendAnalytics(eventName, data);
        }
    }

    @JavascriptInterface
    public void sendNotifications(String jsString) {
        /* In case notifications are disabled, do nothing */
        if (!fuelimpl.isNotificationEnabled(fuelnotificationtype.local))
            return;

        JSONObject jsonObj = fueljsonhelper.sharedInstance().parseJSONObject(jsString);
        if (null == jsonObj)
            return;

        Map<String, Object> notification = null;

        try {
            notification = fueljsonhelper.sharedInstance().toMap(jsonObj);
        } catch (JSONException jsonExc) {
            /* Print exception as analytic */
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("string", jsString);

            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Send Notifications Exception",
                                                              jsonExc.getMessage(), extras);
            return;
        }

        /* Without a list of notifications there is nothing to register */
        if (!(notification.get("data") instanceof List))
            return;

        String productName = mHandler.requestProductName();

        String campaign = (String)notification.get("source");
        List<Object> items = (List<Object>)notification.get("data");

        /* Register local notification specific rules */
        List<Object> curatedNotifications = new ArrayList<Object>();

        for (Object obj : items) {
            if (!(obj instanceof Map))
                continue;

            Map<String, Object> dataMap = (Map<String, Object>)obj;

            /* Verify local notification type */
            Object typeObj = dataMap.get("type");

            if ((typeObj == null) || !(typeObj instanceof String))
                continue;

            String typeName = (String)typeObj;
            fuellocalnotificationtype localNotification =
                fuellocalnotificationtype.findByName(typeName);

            /* Ignore uninterpreted local notifications */
            if (localNotification == null)
                continue;

            /* Ignore disabled notifications */
            if (!fuellocalmessagemanager.sharedInstance().isActive(localNotification))
                continue;

            curatedNotifications.add(dataMap);

            /* Format string */
            String format = fuellocalmessagemanager.sharedInstance().getMessage(localNotification);

            /* Some notifications come with empty messages (usually local notifications), therefore do nothing */
            if (format == null)
                continue;

            /* Replace item message with locally formatted notification body */
            dataMap.put("message", format);
        }

        /* Store the curated local notifications in shared storage */
        fuelstorage.sharedInstance().storeLocalNotifications(productName, campaign,
                                                             curatedNotifications);
    }
	
	/* 
	 * Receives a function name along with variable number of arguments and
	* dispatches these values to a loaded JavaScript engine (if applicable) 
     */ 
	boolean execMethod(String name, String... args) {
		if (TextUtils.isEmpty(name))
			return false;

		StringBuilder js = new StringBuilder();
		js.append("javascript:ExecMethod(\"" + name + "\"");

		if (null != args) {
			for (String obj : args) {
				if (TextUtils.isEmpty(obj))
					continue;
			
				js.append(", " + obj);
			}
		}

		js.append(")");
		
		mWebView.loadUrl(js.toString());
		return true;
	}
}
