/*
 * Runs a product's script inside a hidden WebView and brokers calls between Java and that script.
 * initProduct builds the WebView and connector, then prepForExecution polls until the script has
 * been fetched through the web proxy, loaded as a page, and initialised for the stored user. Four
 * flags hold the shared state: engineLoading and engineLoaded track the download and page load,
 * and engineReadying and engineReady track the InitEngine round trip that ends in onEngineReady.
 * Every sender serialises its arguments as a JSON array and posts the call to the UI thread.
 * Subclasses supply the script URL, the user configs and the handling of loaded and exported
 * events.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class fuelproductimpl implements fuelproduct {
    /**
     * Identifier reported by the script in its ready status, or null when no user is initialised;
     * it is compared with the stored user ID to decide whether InitEngine must run again.
     */
    private String userID;
    /**
     * True once the script page has finished loading; set by onPageFinished and cleared by either
     * load error.
     */
    private boolean engineLoaded;
    /**
     * True while a fetch or page load is in flight, so that repeated checks do not start a second
     * download.
     */
    private boolean engineLoading;
    /**
     * True between sending InitEngine and receiving onEngineReady, which keeps newUserTestAndReset
     * from sending it twice.
     */
    private boolean engineReadying;
    private WebView jsEngine;
    private fuelwebjsconnector mWebViewConnector;
    private fuelwebjsconnector.fuelwebjsconnectorhandler mWebViewConnectorHandler;
    /**
     * Number of scheduled readiness retries made by prepForExecution, capped at 20.
     */
    private int prepCount;
    /**
     * True when the script has been initialised for the stored user; execProductMethod only sends
     * calls while this and engineLoaded both hold.
     */
    private boolean engineReady;

    /**
     * Must run before any other method: it resets all state, builds the WebView on the activity
     * from fuelimpl.getActivity(), and starts loading. Every connector callback arrives through
     * mWebViewConnectorHandler.
     */
    protected void initProduct()
    {
        userID = null;

        engineLoaded = false;
        engineLoading = false;
        engineReady = false;
        engineReadying = false;

        mWebViewConnectorHandler = new fuelwebjsconnector.fuelwebjsconnectorhandler() {
            @Override
            public void onRequestHandled(String requestId, Map<String, Object> responseData) {
                respondToRequest(requestId, responseData);
            }
            @Override
            public void onDataExported(String reportName, Map<String, Object> reportedData) {
                exportProductData(reportName, reportedData);
            }
            @Override
            public void onEngineReady(String statusString) {
                // The InitEngine round trip is over whatever the outcome, so a later check may
                // send it again.
                engineReadying = false;
                try {
                    JSONObject statusObj = fueljsonhelper.sharedInstance().parseJSONObject(statusString);
                    // On success the uuid from the status becomes the current user, and later
                    // checks compare it with the stored user ID.
                    if (statusObj.getBoolean("success")) {
                        engineReady = true;
                        String userID = statusObj.optString("uuid");
                        fuelproductimpl.this.userID = userID;
                        onEngineLoaded();
                    } else {
                        // On failure engineReady stays false, so the next newUserTestAndReset call
                        // sends InitEngine again.
                        userID = null;
                    }
                } catch (JSONException x) {
                    userID = null;
                    Map<String, Object> details = new HashMap<>();
                    details.put("method", "OnEngineReady");
                    details.put("param", "statusString");
                    fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Exception", x.getMessage(), details);
                }
            }

            @Override
            public String requestProductName() {
                return getProductName();
            }
        };

        jsEngine = new WebView(fuelimpl.getActivity());
        // The WebView only hosts script and is never shown, so it skips drawing.
        jsEngine.setWillNotDraw(true);
        WebSettings jsEngineSettings = jsEngine.getSettings();
        jsEngineSettings.setJavaScriptEnabled(true);
        jsEngineSettings.setDefaultTextEncodingName("utf-8");

        mWebViewConnector = new fuelwebjsconnector(jsEngine, mWebViewConnectorHandler);

        // Starting the counter at zero gives prepForExecution its full 20 retries.
        prepCount = 0;
        prepForExecution();
    }

    /**
     * Returns true when the call was queued, not when it ran; false when the engine or method is
     * null, the script is not loaded and ready for a user, or the params cannot become JSON. The
     * readiness check may itself start a fetch or InitEngine, so a call that returns false can let
     * a later one succeed.
     */
    protected boolean execProductMethod(final String method, List<Object> params) {
        if (jsEngine != null && method != null) {

            if (newEngineTestAndReset() && newUserTestAndReset()) {
                String paramsString = null;
                if (params != null) {
                    try {
                        paramsString = fueljsonhelper.sharedInstance().toJSONArray(params).toString();
                    }
                    catch (JSONException x) {
                        Log.e("FuelEngine", "execMethodOnMainThread Fail, exception = " + x.getMessage());
                        Map<String, Object> details = new HashMap<>();
                        details.put("method", "execMethodOnMainThread");
                        details.put("subMethod", method);
                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Exception", x.getMessage(), details);
                        return false;
                    }
                }
                final String paramsAsString = paramsString;
                // WebView calls must be made on the UI thread, so the call is posted there and
                // runs after this method has returned.
                fuelimpl.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        execProductMethodOnMainThread(method, paramsAsString);
                    }
                });

                return true;
            }
        }

        return false;
    }

    private void execProductMethodOnMainThread(String method, String paramsAsString) {
        // Null params send the method with no argument list at all, rather than an empty one.
        if (paramsAsString != null) {
            mWebViewConnector.execMethod(method, paramsAsString);
        }
        else {
            mWebViewConnector.execMethod(method);
        }
    }

    /**
     * Clearing engineReady forces the stored user to be read again: if its ID matches userID the
     * engine is simply marked ready, otherwise InitEngine is sent for the new user.
     */
    protected void testForNewUser()
    {
        engineReady = false;
        newUserTestAndReset();
    }

    protected String getUserID()
    {
        return userID;
    }

    /**
     * Polls readiness every 200 ms, at most 20 more times (about 4 seconds) after the first try,
     * and each poll can advance the download or InitEngine step. Past the cap it stops scheduling,
     * and later execProductMethod calls drive progress instead.
     */
    private void prepForExecution() {
        boolean okToExec = newEngineTestAndReset() && newUserTestAndReset();
        if (!okToExec) {
            prepCount += 1;
            if (prepCount <= 20) {
                // A Handler built without arguments uses the current thread's looper, so retries
                // run on the thread that called initProduct.
                final Handler scheduler = new Handler();
                scheduler.postDelayed(new Runnable() {
                    public void run() {
                        prepForExecution();
                    }
                }, 200);
            }
        }
    }

    /**
     * Starts the script download only when none is loaded or in flight, and returns whether the
     * page has loaded; it never waits for the download.
     */
    private boolean newEngineTestAndReset() {
        if (!engineLoaded && !engineLoading) {
            engineLoading = true;
            fuelwebproxy.fuelwebproxyhandler handler = new fuelwebproxy.fuelwebproxyhandler() {
                @Override
                public void onHandled(Map<String, Object> response) {
                    boolean loaded = false;
                    // A missing response or result clears engineLoading, so the next check starts
                    // a fresh download.
                    if (response != null) {
                        String result = (String) response.get("result");
                        if (result != null) {
                            loaded = true;
                            loadEngineCode(result);
                        }
                    }
                    if (!loaded) {
                        engineLoading = false;
                    }
                }
            };

            String requestURL = getEngineUrl();
            Map<String, Object> options = new HashMap<>();
            options.put("cacheRespond", true);
            options.put("cacheRespondTime", 100);
            options.put("fetchRespond", false);
            options.put("fetchStore", true);
            fuelwebproxy.sharedInstance().optimizedRequest("GET", requestURL, null, options, handler);
        }

        return engineLoaded;
    }

    /**
     * Loading new script resets the user state, so InitEngine is sent again for the new page.
     */
    private void loadEngineCode(String code) {
        userID = null;
        engineReady = false;

        jsEngine.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Both error callbacks clear the load flags so the next readiness check fetches
                // the script again; this deprecated overload serves older platform versions.
                engineLoading = false;
                engineLoaded = false;

                Log.d("FuelEngine", "Error loading JS " + description);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                engineLoading = false;
                engineLoaded = false;

                Log.d("FuelEngine", "Error loading JS " + rerr.getDescription());
            }

            @Override
            public void onPageFinished(WebView wv, final String url) {
                // Once the page has loaded, the user check runs at once instead of waiting for the
                // next poll.
                engineLoading = false;
                engineLoaded = true;

                newUserTestAndReset();
            }
        });

        StringBuilder builder = new StringBuilder();
        // The script sits inline in the head of an otherwise empty page.
        builder.append("<html><head><script>");
        builder.append(code);
        builder.append("</script></head><body></body></html>");

        String data = builder.toString();
        // Base64, so that a '%' or '#' in the script is not read as URL encoding.
        jsEngine.loadData(Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
    }

    /**
     * Sends InitEngine with the subclass's config; on a null config or a failed send it clears
     * engineReadying and userID so a later check can retry.
     */
    private void newUser(String userID) {

        engineReady = false;
        Map<String, Object> config = getUserInitConfig(userID);
        if (config != null && initEngine(config)) {
            // still initialising, wait for onEngineReady
        } else {
            engineReadying = false;
            this.userID = null;
        }
    }

    private boolean newUserTestAndReset()
    {
        // Acts only when the page is loaded and no InitEngine is pending or done; a missing stored
        // user or user ID leaves engineReady false.
        if (engineLoaded && !engineReady && !engineReadying) {
            final Bundle userDetails = fuelstorage.sharedInstance().loadUserDetails();
            if (userDetails != null) {
                String userID = userDetails.getString("userID");
                if (userID != null) {
                    if (!userID.equals(this.userID)) {
                        engineReadying = true;
                        newUser(userID);
                    } else {
                        engineReady = true;
                    }
                }
            }
        }

        return this.engineReady;
    }

    /**
     * Returns true once InitEngine is queued for the UI thread with the config as its single
     * argument; false if the page is not loaded or the config cannot become JSON.
     */
    private boolean initEngine(Map<String, Object> config) {

        if (engineLoaded) {
            List<Object> params = new ArrayList<>();
            params.add(config);

            String paramsString = null;
            try {
                paramsString = fueljsonhelper.sharedInstance().toJSONArray(params).toString();
            } catch (JSONException x) {
                Log.e("Fuel Engine", "InitEngine Fail, exception = " + x.getMessage());
                Map<String, Object> details = new HashMap<>();
                details.put("method", "initEngine");
                details.put("param", config);
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Exception", x.getMessage(), details);
                return false;
            }

            final String paramsAsString = paramsString;
            fuelimpl.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    execProductMethodOnMainThread("InitEngine", paramsAsString);
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Sends UpdateEngine with the config from getUserUpdateConfig as its single argument; unlike
     * execProductMethod it needs only a loaded page, not a ready user.
     */
    protected boolean updateProduct() {
        if (engineLoaded) {
            List<Object> params = new ArrayList<>();
            Map<String, Object> config = getUserUpdateConfig();
            params.add(config);

            String paramsString = null;
            try {
                paramsString = fueljsonhelper.sharedInstance().toJSONArray(params).toString();
            } catch (JSONException x) {
                Log.e("Fuel Engine", "UpdateEngine Fail, exception = " + x.getMessage());
                Map<String, Object> details = new HashMap<>();
                details.put("method", "updateEngine");
                details.put("param", config);
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Exception", x.getMessage(), details);
                return false;
            }

            final String paramsAsString = paramsString;
            fuelimpl.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    execProductMethodOnMainThread("UpdateEngine", paramsAsString);
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Passes the response to a JS-side request back as [requestId, responseData]. Returns false
     * and sends nothing while the script is not loaded, or when the response cannot become JSON.
     */
    private boolean respondToRequest(String requestId, Map<String, Object> responseData)
    {
        if (engineLoaded) {
            List<Object> params = new ArrayList<>();
            params.add(requestId);
            params.add(responseData);

            String paramsString = null;
            try {
                paramsString = fueljsonhelper.sharedInstance().toJSONArray(params).toString();
            }
            catch (JSONException x) {
                Log.e("Fuel Engine", "RespondToRequest Fail, exception = " + x.getMessage());
                Map<String, Object> details = new HashMap<>();
                details.put("method", "respondToRequest");
                details.put("param", responseData);
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Exception", x.getMessage(), details);
                return false;
            }

            final String paramsAsString = paramsString;
            fuelimpl.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    execProductMethodOnMainThread("RespondToRequest", paramsAsString);
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Called after a successful ready status, once userID holds the reported uuid.
     */
    abstract boolean onEngineLoaded();
    /**
     * URL whose response text is loaded as the script.
     */
    abstract String getEngineUrl();
    abstract boolean exportProductData(String reportName, Map<String, Object> reportedData);
    /**
     * Config sent with InitEngine; returning null cancels initialisation for that user.
     */
    abstract Map<String, Object> getUserInitConfig(String userID);
    abstract Map<String, Object> getUserUpdateConfig();
}
