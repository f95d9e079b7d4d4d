/*
 * Sends HTTP requests to the game's web service with the stored player credentials attached, and
 * keeps an in-memory cache of successful replies that is persisted as JSON. Every request is moved
 * onto the UI thread and handled there. Its policy map decides three things: whether to reply from
 * the cache after a timer, whether to reply with the network result, and whether to store that
 * result. Each outcome reaches the caller as a map with a "success" flag; failures also carry a
 * "type" and a "reason". When the server reports "INVALID_TOKEN", the token is renewed and the
 * original request is sent once more.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, reached through sharedInstance, owns the result cache, so every caller
 * reads and writes the same entries.
 */
public class fuelwebproxy {

    /**
     * Created lazily by sharedInstance and never replaced afterwards.
     */
    private static fuelwebproxy sInstance;

    /**
     * Maps a cache key (URL plus the request's own parameters, from cacheKey) to an entry map
     * holding "result" (the parsed reply) and "timestamp" (seconds since the epoch, as a double).
     */
    Map<String, Object> lastResultCache;

    /**
     * Callback that receives each outcome map. The default onHandled does nothing, so subclasses
     * override only what they need.
     */
    public static abstract class fuelwebproxyhandler {
        /**
         * Called with either a parsed server reply, a cached reply marked "cached", or a failure
         * map whose "type" is "network", "service", "request" or "cachemiss".
         */
        public void onHandled(Map<String, Object> result) {
        }
    }

    /**
     * The first call builds the instance, which loads and prunes the persisted cache. Later calls
     * return that same object.
     */
    public static fuelwebproxy sharedInstance() {
        if (sInstance == null) {
            sInstance = new fuelwebproxy();
        }
        return sInstance;
    }

    /**
     * Starts from the persisted cache when there is one. When storage is empty or the JSON cannot
     * be parsed, it starts from an empty map, so lastResultCache is never null after construction.
     */
    private fuelwebproxy() {
        String tempJSON = fuelstorage.sharedInstance().loadWebProxyCache();
        if (TextUtils.isEmpty(tempJSON) == false) {
            try {
                JSONObject serialized = fueljsonhelper.sharedInstance().parseJSONObject(tempJSON);
                // 60 * 60 * 24 * 90 = 7,776,000 seconds, so only entries stored within the last 90
                // days survive loading.
                lastResultCache = cleanCache(fueljsonhelper.sharedInstance().toMap(serialized), 60 * 60 * 24 * 90);
            } catch (JSONException e) {
                lastResultCache = new HashMap<String, Object>();
            }
        } else {
            lastResultCache = new HashMap<String, Object>();
        }
    }

    /**
     * Returns a new map holding only the entries whose timestamp is newer than now minus
     * numSecondsOld. Entries with a null value or no "timestamp" are dropped. When anything was
     * dropped, the pruned map is also written back to storage.
     */
    private Map<String, Object> cleanCache(Map<String, Object> tempCache, int numSecondsOld) {
        // Example: with now = 10,000,000 s and numSecondsOld = 7,776,000, the cutoff becomes
        // 2,224,000. An entry stamped 9,999,900 is kept, and one stamped 2,000,000 is dropped.
        double curTime = (double)System.currentTimeMillis() / 1000d;
        curTime -= (double)numSecondsOld; //Only let in things less than numSecondsOld seconds old
        Map<String, Object> newCache = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : tempCache.entrySet()) {
            // Each cached value is expected to be the entry map built by cacheResult. A value of
            // any other type would fail this cast.
            Map<String, Object> value = (Map<String, Object>)entry.getValue();
            if (value != null) {
                // The timestamp may come back from JSON as a Double, Integer or Long. Any other
                // number type leaves recordTimestamp at 0, which falls below the cutoff and drops
                // the entry.
                Object recordTimestampObj = value.get("timestamp");
                if (recordTimestampObj != null) {
                    double recordTimestamp = 0;
                    if (recordTimestampObj instanceof Double) {
                        recordTimestamp = (Double)recordTimestampObj;
                    } else if (recordTimestampObj instanceof Integer) {
                        recordTimestamp = ((Integer)recordTimestampObj).intValue();
                    } else if (recordTimestampObj instanceof Long) {
                        recordTimestamp = ((Long)recordTimestampObj).longValue();
                    }

                    // The comparison is strict, so an entry stamped exactly at the cutoff is
                    // removed.
                    if (recordTimestamp > curTime) {
                        newCache.put(entry.getKey(), value);
                    }
                }
            }
        }

        // Storage is rewritten only when the size changed, which means at least one entry was
        // dropped. An unchanged cache costs no write.
        if (newCache.size() != tempCache.size()) {
            //Store the new cache (information has been cleaned up)
            try {
                JSONObject newJSON = fueljsonhelper.sharedInstance().toJSONObject(newCache);
                String newCacheJSON = newJSON.toString();
                fuelstorage.sharedInstance().storeWebProxyCache(newCacheJSON);
            } catch (JSONException e) {
                Log.d("FuelWebProxy", "Could not cache");
            }
        }
        return newCache;
    }

    /**
     * Adds the player ID, the token and the game ID as request parameters. The caller passes the
     * copied map built in requestOnMainThread, so the caller's own requestParams never gain these
     * fields.
     */
    private void addAuthentication(ParameterMap requestParams, String userID, String userToken) {
        requestParams.add("authuser", userID);
        requestParams.add("authtoken", userToken);
        requestParams.add("authgame", fuelimpl.globalFuelCore().gameID());
    }

    /**
     *
     * @param method GET/POST/POST_RAW/PUT/DELETE
     * @param policy
     *              * cacheRespondTime - optional[int] - Time in ms to wait before responding with any cached data
     *              * cacheRespond - optional[boolean] - If set, respondWithHandler with the cached result (or a cache miss) on cacheRespondTime timeout
     *              * fetchRespond - optional[boolean] - If non-cached result available, will respondWithHandler with that
     *              * fetchStore - optional[boolean] 	- If non-cached result available, then it will store the result
     *              ---------------
     *              cacheRespondTime = x, cacheRespond = YES, fetchRespond = YES, fetchStore = YES - Respond with cache result after x ms, followed by the latest result once the fetch returns. Store the fetched latest result as well.
     *              cacheRespondTime = x, cacheRespond = YES, fetchRespond = NO, fetchStore = YES - Respond once, with whichever comes first of the cache result after x ms or a successful fetch. Store the fetched latest result.
     *              cacheRespondTime = x, cacheRespond = YES, fetchRespond = YES, fetchStore = NO - Respond with cache result after x ms, followed by the latest result once the fetch returns.
     *
     */

    public void optimizedRequest(final String method, final String url, final ParameterMap requestParams,final Map<String, Object> policy, final fuelwebproxyhandler handler) {
        // Only a GET whose policy asks for cacheRespond and fetchStore, without fetchRespond,
        // takes the split path below. Every other method or policy goes straight to request
        // unchanged. Callers of the split path receive at most one reply.
        boolean optimizedFetchRespond = false;
        boolean fetchRespond;
        boolean fetchStore;
        boolean cacheRespond;
        if (method.equals("GET") && policy != null) {
            if (policy != null) {
                Object cacheRespondObj = policy.get("cacheRespond");
                cacheRespond = cacheRespondObj != null ? (Boolean)cacheRespondObj : false;

                Object fetchRespondObj = policy.get("fetchRespond");
                fetchRespond = fetchRespondObj != null ? (Boolean)fetchRespondObj : false;

                Object fetchStoreObj = policy.get("fetchStore");
                fetchStore = fetchStoreObj != null ? (Boolean)fetchStoreObj : false;
            } else {
                cacheRespond = false;
                fetchRespond = false;
                fetchStore = false;
            }
            //Go for optimized fetch if we were asked to respond from cache and store the fetch without responding with it
            if (cacheRespond && fetchStore && !fetchRespond) {
                optimizedFetchRespond = true;
            }
        }
        if (optimizedFetchRespond) {
            // Lets only the first outcome through to the caller. A cache reply or cache miss from
            // the timer, and a successful fetch, compete here; whichever arrives first wins, and
            // the other is dropped.
            final fuelwebproxyhandler cacheOptimizedHandler = new fuelwebproxyhandler() {
                boolean hasResponded = false;

                @Override
                public void onHandled(Map<String, Object> result) {
                    if (!hasResponded) {
                        hasResponded = true;
                        handler.onHandled(result);
                    }
                }
            };

            // Forwards only successful fetches. A failed fetch is swallowed, so the caller then
            // hears only the cache timer's result, which may be a cache miss.
            fuelwebproxyhandler fetchHandler = new fuelwebproxyhandler() {
                @Override
                public void onHandled(Map<String, Object> result) {
                    if (result != null && (Boolean)result.get("success") == true) {
                        cacheOptimizedHandler.onHandled(result);
                    }
                }
            };

            // With fetchRespond and fetchStore both false, requestOnMainThread makes no network
            // call for this policy and only arms the cache timer. A missing cacheRespondTime
            // leaves the delay at 0 ms.
            Map<String, Object> cacheOnlyPolicy = new HashMap<String, Object>();
            cacheOnlyPolicy.put("cacheRespond", true);
            cacheOnlyPolicy.put("cacheRespondTime", policy.get("cacheRespondTime"));
            cacheOnlyPolicy.put("fetchRespond", false);
            cacheOnlyPolicy.put("fetchStore", false);

            // This policy makes the network call and stores the reply, and its response reaches
            // the caller only through fetchHandler.
            Map<String, Object> fetchOnlyPolicy = new HashMap<String, Object>();
            fetchOnlyPolicy.put("cacheRespond", false);
            fetchOnlyPolicy.put("fetchRespond", true);
            fetchOnlyPolicy.put("fetchStore", true);

            // Both requests are queued on the UI thread in this order. The fetch is sent
            // immediately, while the cache reply waits for its timer.
            sharedInstance().request(method, url, requestParams, cacheOnlyPolicy, cacheOptimizedHandler);
            sharedInstance().request(method, url, requestParams, fetchOnlyPolicy, fetchHandler);
        } else {
            sharedInstance().request(method, url, requestParams, policy, handler);
        }

    }

    /**
     * Lets callers on any thread start a request; all the work runs on the activity's UI thread.
     */
    public void request(final String method, final String url, final ParameterMap requestParams,final Map<String, Object> policy, final fuelwebproxyhandler handler) {
        fuelimpl.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestOnMainThread(method, url, requestParams, policy, handler);
            }
        });
    }

    /**
     * Reads the policy over the defaults, which respond with the fetch, do not store, and do not
     * answer from cache. It then arms the cache timer when cacheRespond is set and sends the HTTP
     * call when either fetchRespond or fetchStore is set. With a policy that sets neither fetch
     * flag and no cacheRespond, it does nothing and the handler is never called.
     */
    public void requestOnMainThread(final String method, final String url, final ParameterMap requestParams, final Map<String, Object> policy,final fuelwebproxyhandler handler) {
        //Setup defaults
        boolean fetchRespond = true; //Always respond with data
        boolean fetchStore = false; //Only store response if asked to
        boolean cacheRespond = false; //Only respond with cached data if we ask
        int cacheRespondTime = 0; //If we are asked to cache respond, we'll respondWithHandler once the time is up

        //Read in policy values
        if (policy != null) {
            Object cacheRespondObj = policy.get("cacheRespond");
            if (cacheRespondObj != null) {
                cacheRespond = (Boolean)cacheRespondObj;
                if (cacheRespond == true) {
                    Object cacheRespondTimeObj = policy.get("cacheRespondTime");
                    if (cacheRespondTimeObj != null) {
                        cacheRespondTime = (Integer)cacheRespondTimeObj;
                    }
                }
            }

            Object fetchRespondObj = policy.get("fetchRespond");
            if (fetchRespondObj != null) {
                fetchRespond = (Boolean)fetchRespondObj;
            }

            Object fetchStoreObj = policy.get("fetchStore");
            if (fetchStoreObj != null) {
                fetchStore = (Boolean)fetchStoreObj;
            }
        }

        // Auth fields go into this copy, which is sent to the server. The untouched requestParams
        // are what the cache key is built from, so the cache slot does not depend on the token.
        final ParameterMap cacheUrlParams = new ParameterMap();
        if (requestParams != null) {
            cacheUrlParams.putAll(requestParams);
        }

        // A request is sent without authentication when either the stored ID or token is empty, or
        // when no user details are stored.
        Bundle userDetails = fuelstorage.sharedInstance().loadUserDetails();
        String userID = null;
        String userToken = null;
        if (userDetails != null) {
            userID = userDetails.getString("userID");
            userToken = userDetails.getString("userToken");
        }

        boolean hasUserDefined = !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(userToken);
        if (hasUserDefined) {
            addAuthentication(cacheUrlParams, userID, userToken);
        }

        Uri uriObj = Uri.parse(url);
        // The URL is split so the HTTP client can be built for the base URL and then called with
        // only the path.
        final String baseURL = fuelutil.sharedInstance().getBaseUrl(uriObj);
        final String urlPath = fuelutil.sharedInstance().getUrlPath(uriObj);

        // cacheRespondTime is 0 unless the policy supplies a value, so the timer is armed whenever
        // cacheRespond is set and the time is not negative.
        boolean timerExists = cacheRespondTime >= 0;

        //Setup cache timeout timer
        if (cacheRespond && timerExists) {
            // new Handler() binds to the current thread's looper. This runs on the UI thread, so
            // the cache reply is also delivered there, after cacheRespondTime milliseconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Looks the cache up with the caller's original requestParams, which matches
                    // the key that cacheResult uses when storing.
                    respondToCacheTimeout(url, requestParams, handler);
                }
            }, cacheRespondTime);
        }

        //Network request
        if (fetchRespond  || fetchStore) {

            // The client is created per request for this base URL.
            AsyncHttpClient httpcon = fuelutil.sharedInstance().getHttpClient(fuelimpl.getActivity(), baseURL);

            // The callback is an anonymous class and can only capture final locals, so the two
            // flags are copied into finals first.
            final boolean fetchRespondCopy = fetchRespond;
            final boolean fetchStoreCopy = fetchStore;
            // Each branch below first updates the server monitor or sends analytics, then calls
            // the handler only when fetchRespond was requested, and returns.
            AsyncCallback cb = new AsyncCallback() {
                @Override
                public void onError(Exception e) {
                    Log.d("FuelWebProxy", "HTTP AsyncCallback error");

                    {
                        //Update server status monitor
                        String updateMessage = "An unknown error occurred connecting to the server";
                        // Only an HttpRequestException that carries a response with a positive
                        // status gets a specific message. Any other failure keeps the generic
                        // text.
                        if (e instanceof HttpRequestException) {
                            HttpRequestException httpError = (HttpRequestException)e;
                            HttpResponse errorResponse = httpError.getHttpResponse();
                            if (errorResponse != null) {
                                int errorStatusCode = errorResponse.getStatus();
                                if (errorStatusCode > 0) {
                                    updateMessage = "Server responded with HTTP status code: " + errorStatusCode;
                                }
                            }
                        }
                        // The server monitor learns of each transport failure, whether or not the
                        // caller wants a reply.
                        fuelserverapimonitor.sharedInstance().update(fuelimpl.getActivity(), url, false, updateMessage);
                    }

                    // Network errors are always typed "network". The retry-on-token path is never
                    // reached from here.
                    if (fetchRespondCopy) {
                        Map<String, Object> cbInformation = new HashMap<String, Object>();
                        cbInformation.put("success", false);
                        cbInformation.put("type", "network");
                        cbInformation.put("reason", "network error");
                        handler.onHandled(cbInformation);
                    }
                }

                @Override
                public void onComplete(HttpResponse httpResponse) {
                    // Any status other than 200 counts as a failure, including 201 and other 2xx
                    // codes.
                    int statusCode = httpResponse.getStatus();

                    if (statusCode != 200) {
                        //Logging server error
                        {
                            //Update server status monitor
                            String updateMessage = "Server responded with HTTP status code: " + statusCode;
                            fuelserverapimonitor.sharedInstance().update(fuelimpl.getActivity(), url, false, updateMessage);
                        }


                        // Analytics are sent only for 400 to 599 and for 204 to 206. A 302, for
                        // example, still updates the monitor and fails the request, but sends no
                        // analytics.
                        if ((statusCode <= 599 && statusCode >= 400) || (statusCode <= 206 && statusCode >= 204)) {
                            //HTTP errors 400-599 or HTTP success but emptybody responses 204-206
                            Map<String, Object> errorData = new HashMap<String, Object>();
                            errorData.put("code", statusCode);
                            errorData.put("url", url);
                            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "HTTP request error", errorData);
                        }

                        if (fetchRespondCopy) {
                            //Respond with an error
                            Map<String, Object> cbInformation = new HashMap<String, Object>();
                            cbInformation.put("success", false);
                            cbInformation.put("reason", "bad status");
                            // Only 503 and 504 are reported as "network", so callers can treat
                            // them like a dropped connection. Every other non-200 status is
                            // "service".
                            if (statusCode >= 503 && statusCode <= 504) {
                                cbInformation.put("type", "network"); //To handle cases like gateway timeouts (503-504)
                            } else {
                                cbInformation.put("type", "service");
                            }
                            handler.onHandled(cbInformation);
                        }
                        return;
                    }

                    {
                        //Update server status monitor
                        String updateMessage = "Server responded with HTTP status code: " + statusCode;
                        fuelserverapimonitor.sharedInstance().update(fuelimpl.getActivity(), url, true, updateMessage);
                    }

                    // Reached only on status 200. An empty or null body is reported as "no
                    // response" rather than parsed.
                    String responseInString = httpResponse.getBodyAsString();
                    if (TextUtils.isEmpty(responseInString)) {
                        //Report the missing payload
                        Map<String, Object> errorData = new HashMap<String, Object>();
                        errorData.put("url", url);
                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "Missing payload", errorData);

                        if (fetchRespondCopy) {
                            Map<String, Object> cbInformation = new HashMap<String, Object>();
                            cbInformation.put("success", false);
                            cbInformation.put("type", "service");
                            cbInformation.put("reason", "no response");
                            handler.onHandled(cbInformation);
                        }
                        return;
                    }

                    // Stays null when the body is not a JSON object. The branch below then reports
                    // "no data".
                    Map<String, Object> result = null;

                    try {
                        JSONObject resultJSON = new JSONObject(responseInString);
                        result = fueljsonhelper.sharedInstance().toMap(resultJSON);
                    } catch (JSONException e) {
                        Log.d("FuelWebProxy", "HTTP AsyncCallback JSON result parsing error");
                        String exceptionName = e.getClass().getSimpleName();
                        String exceptionReason = e.getMessage();

                        Map<String, Object> errorData = new HashMap<String, Object>();
                        errorData.put("url", url);
                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", exceptionName + ": " + exceptionReason, errorData);
                    }

                    if (result == null) {
                        if (fetchRespondCopy) {
                            Map<String, Object> cbInformation = new HashMap<String, Object>();
                            cbInformation.put("success", false);
                            cbInformation.put("type", "service");
                            cbInformation.put("reason", "no data");
                            handler.onHandled(cbInformation);
                        }

                        Map<String, Object> errorData = new HashMap<String, Object>();
                        errorData.put("url", url);
                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "Data parse error", errorData);
                        return;
                    }

                    // The reply must carry a Boolean "success". A false value is a service-level
                    // failure even though HTTP returned 200.
                    if ((Boolean) result.get("success") == false) {
                        String errorCode = (String) result.get("errorcode");
                        if (TextUtils.isEmpty(errorCode)) {
                            errorCode = "unknown";
                        }
                        // An expired token is not reported to the caller here. Renewal takes over
                        // the handler and either retries the original request or reports its own
                        // failure.
                        if (errorCode.equals("INVALID_TOKEN")) {
                            requestTokenRenewal(method, url, requestParams, policy, handler);
                            return;
                        }

                        if (fetchRespondCopy) {
                            Map<String, Object> cbInformation = new HashMap<String, Object>();
                            cbInformation.put("success", false);
                            cbInformation.put("type", "service");
                            cbInformation.put("reason", errorCode);
                            handler.onHandled(cbInformation);
                        }

                        Map<String, Object> errorData = new HashMap<String, Object>();
                        errorData.put("url", url);
                        errorData.put("errorCode", errorCode);
                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "Failed success", errorData);
                        return;
                    }

                    // Storing is posted back onto the UI thread before touching lastResultCache.
                    // The cache timer's lookups run on that thread too.
                    if (fetchStoreCopy) {
                        final Map<String, Object> cacheResponseResult = result;
                        fuelimpl.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cacheResultOnMainThread(url, requestParams, cacheResponseResult);
                            }
                        });
                    }

                    // When both flags are set, the handler receives the same map object that is
                    // being stored.
                    if (fetchRespondCopy) {
                        handler.onHandled(result);
                    }
                }
            };

            // Any method name other than these five sends nothing and never calls the handler.
            switch (method) {
                case "POST": httpcon.post(urlPath, cacheUrlParams, cb); break;
                case "GET": httpcon.get(urlPath, cacheUrlParams, cb); break;
                case "DELETE": httpcon.delete(urlPath, cacheUrlParams, cb); break;
                // PUT makes no HTTP call. Its failure is typed "request" and is delivered even
                // when fetchRespond is false.
                case "PUT":
                    Map<String, Object> errorData = new HashMap<String, Object>();
                    errorData.put("url", url);
                    fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy","Failed Put Method on Android", errorData);

                    Map<String, Object> cbInformation = new HashMap<String, Object>();
                    cbInformation.put("success", false);
                    cbInformation.put("type", "request");
                    cbInformation.put("reason", "PUT not supported on Android");
                    handler.onHandled(cbInformation);
                    break;
                case "POST_RAW":
                    // POST_RAW sends only the "raw" parameter as a JSON body. The other
                    // parameters, including the auth fields, are not sent.
                    String postRawBody = cacheUrlParams.get("raw");
                    httpcon.post(urlPath, "application/json", postRawBody.getBytes(), cb);
                    break;
            }
        }
    }

    /**
     * Asks the games endpoint for a new token using the game ID, the game secret, the stored
     * player ID and the old token. On success it saves the token and repeats the original request.
     * Failures are reported to the original handler when its policy wants fetch replies.
     */
    private void requestTokenRenewal(String originalMethod, final String originalUrl, final ParameterMap originalRequestParams, final Map<String, Object> originalPolicy, final fuelwebproxyhandler handler) {
        //Setup defaults
        boolean fetchRespond = true; //Always respond with data
        boolean fetchStore = false; //Only store response if asked to
        if (originalPolicy != null) {
            Object fetchRespondObj = originalPolicy.get("fetchRespond");
            if (fetchRespondObj != null) {
                fetchRespond = (Boolean)fetchRespondObj;
            }

            Object fetchStoreObj = originalPolicy.get("fetchStore");
            if (fetchStoreObj != null) {
                fetchStore = (Boolean)fetchStoreObj;
            }
        }

        // The renewal endpoint is the "fuelApiUrl" environment value followed by "/games/".
        final String tokenUrl = (String)fuelimpl.globalFuelCore().getEnvironmentData().get("fuelApiUrl") + "/games/";

        // The renewal request is sent with a null policy. Its reply therefore always reaches
        // tokenHandler and is never stored.
        final ParameterMap refreshParam = new ParameterMap();
        refreshParam.add("gid", fuelimpl.globalFuelCore().gameID());
        refreshParam.add("secret", fuelimpl.globalFuelCore().gameSecret());

        String userIDToRefresh = null;

        Bundle userDetails = fuelstorage.sharedInstance().loadUserDetails();
        if (userDetails != null) {
            userIDToRefresh = userDetails.getString("userID");
            String originalToken = userDetails.getString("userToken");

            boolean hasUserID = TextUtils.isEmpty(userIDToRefresh) == false;
            boolean hasUserToken = TextUtils.isEmpty(originalToken) == false;
            // When details exist but either field is empty, renewal stops here with "user not set
            // yet".
            if (hasUserID && hasUserToken) {
                refreshParam.add("pid", userIDToRefresh);
                refreshParam.add("oldToken", originalToken);
            } else {
                Map<String, Object> errorData = new HashMap<String, Object>();
                errorData.put("url", originalUrl);
                errorData.put("tokenUrl", tokenUrl);
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "Undefined user ID and/or user token", errorData);
                if (fetchRespond) {
                    Map<String, Object> cbInformation = new HashMap<String, Object>();
                    cbInformation.put("success", false);
                    cbInformation.put("type", "service");
                    cbInformation.put("reason", "user not set yet");
                    handler.onHandled(cbInformation);
                }
                return;
            }
        }

        // Reached with an empty ID only when no user details are stored at all, because a stored
        // but incomplete record already returned above.
        if (TextUtils.isEmpty(userIDToRefresh)) {
            if (fetchRespond) {
                Map<String, Object> cbInformation = new HashMap<String, Object>();
                cbInformation.put("success", false);
                cbInformation.put("type", "service");
                cbInformation.put("reason", "user not set yet");
                handler.onHandled(cbInformation);
            }

            Map<String, Object> errorData = new HashMap<String, Object>();
            errorData.put("url", originalUrl);
            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "No User in Token Renewal", errorData);
            return;
        }

        final boolean fetchRespondCopy = fetchRespond;
        final boolean fetchStoreCopy = fetchStore;

        // Turns the renewal reply into either a retried original request or a failure for the
        // original handler, clearing the stored user in some failure cases.
        fuelwebproxyhandler tokenHandler = new fuelwebproxyhandler() {
            @Override
            public void onHandled(Map<String, Object> result) {
                // A missing reply leaves the stored user untouched and reports "token renewal
                // failed".
                if (result == null) {
                    if (fetchRespondCopy) {
                        Map<String, Object> cbInformation = new HashMap<String, Object>();
                        cbInformation.put("success", false);
                        cbInformation.put("type", "service");
                        cbInformation.put("reason", "token renewal failed");
                        handler.onHandled(cbInformation);
                    }

                    Map<String, Object> errorData = new HashMap<String, Object>();
                    errorData.put("tokenUrl", tokenUrl);
                    fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "No result in Token Renewal", errorData);
                    return;
                }

                // A false "success", or a success without a "result" map, falls through to the
                // shared error case below.
                Boolean tokenRenewalSuccess = (Boolean)result.get("success");
                if (tokenRenewalSuccess == true) {
                    Map<String, Object> tokenRenewalDetails = (Map<String, Object>)result.get("result");
                    if (tokenRenewalDetails != null) {

                        String tokenRenewalNewToken = (String) tokenRenewalDetails.get("token");
                        // A successful renewal without a token clears the stored user details, so
                        // later requests go out unauthenticated.
                        if (tokenRenewalNewToken == null) {
                            if (fetchRespondCopy) {
                                Map<String, Object> cbInformation = new HashMap<String, Object>();
                                cbInformation.put("success", false);
                                cbInformation.put("type", "service");
                                cbInformation.put("reason", "user token missing");
                                handler.onHandled(cbInformation);
                            }

                            Map<String, Object> errorData = new HashMap<String, Object>();
                            errorData.put("tokenUrl", tokenUrl);
                            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "No token in Token Renewal", errorData);

                            //Remove the user's userID/userToken from storage
                            fuelstorage.sharedInstance().storeUserDetails(null);
                            return;
                        }

                        //Add back in the new user token in sharedPreferences
                        Bundle userDetails = fuelstorage.sharedInstance().loadUserDetails();
                        // The token is replaced in place. The player ID and any other stored
                        // fields are kept.
                        if (userDetails != null) {
                            userDetails.putString("userToken", tokenRenewalNewToken);
                            fuelstorage.sharedInstance().storeUserDetails(userDetails);
                        }

                        //Make original request once again
                        if (originalPolicy != null) {
                            // The retry keeps the caller's fetch flags but turns cacheRespond off.
                            // The first attempt already armed the cache timer, and a second one
                            // would reply from cache twice.
                            Map<String, Object> secondRequestPolicy = new HashMap<String, Object>();
                            secondRequestPolicy.put("cacheRespond", false);
                            secondRequestPolicy.put("fetchRespond", fetchRespondCopy);
                            secondRequestPolicy.put("fetchStore", fetchStoreCopy);

                            request(originalMethod, originalUrl, originalRequestParams, secondRequestPolicy, handler);
                        } else {
                            request(originalMethod, originalUrl, originalRequestParams, null, handler);
                        }
                        return;
                    }
                }

                //Entered an error case
                if (fetchRespondCopy) {
                    //Respond with an error
                    Map<String, Object> cbInformation = new HashMap<String, Object>();
                    cbInformation.put("success", false);
                    cbInformation.put("type", "service");
                    cbInformation.put("reason", "token renewal no result");
                    handler.onHandled(cbInformation);
                }

                Map<String, Object> errorData = new HashMap<String, Object>();
                errorData.put("tokenUrl", tokenUrl);
                // Every unsuccessful renewal reply ends here, including network errors, which also
                // arrive with success false. The stored user ID and token are cleared below unless
                // the network failed, when the token is still the player's.
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "Failed result in Token Renewal", errorData);

                //Remove the user's userID/userToken from storage (as their current token was bad)
                if (!"network".equals(result.get("type")))
                    fuelstorage.sharedInstance().storeUserDetails(null);
            }
        };

        // Sent through request so it runs on the UI thread like any other call.
        request("POST", tokenUrl, refreshParam, null, tokenHandler);
    }

    /**
     * Always calls the handler once: either with the cached reply or with a "cachemiss" failure.
     */
    private void respondToCacheTimeout(String url, ParameterMap requestParams, fuelwebproxyhandler handler) {
        Map<String, Object> cachedResult = retrieveResult(url, requestParams);
        handler.onHandled(cachedResult);
    }

    /**
     * The timestamp is stored as fractional seconds since the epoch, the unit that cleanCache
     * compares against.
     */
    private void cacheResult(String url, ParameterMap requestParams, Map<String, Object> result) {
        // Example: 1,700,000,123,456 ms becomes 1,700,000,123.456 s.
        double timestamp = System.currentTimeMillis() / 1000d; //Convert to seconds

        Map<String, Object> cachedEntry = new HashMap<String, Object>();
        cachedEntry.put("result", result);
        cachedEntry.put("timestamp", timestamp);

        // Entries are keyed by the URL with the request's own parameters (not the auth fields), so
        // two calls to the same URL with different parameters keep apart. This only updates
        // memory; the entry reaches storage only through flushCache or the prune-and-rewrite in
        // cleanCache.
        lastResultCache.put(cacheKey(url, requestParams), cachedEntry);
    }

    /**
     * Writes the whole in-memory cache to storage as JSON. A serialization failure is only logged,
     * and the previously stored copy is kept.
     */
    public void flushCache() {
        if (lastResultCache != null) {
            try {
                Log.d("FuelWebProxy", "Flushed cache");

                JSONObject newJSON = fueljsonhelper.sharedInstance().toJSONObject(lastResultCache);
                String newCacheJSON = newJSON.toString();
                fuelstorage.sharedInstance().storeWebProxyCache(newCacheJSON);
            } catch (JSONException e) {
                Log.d("FuelWebProxy", "Could not flush cache");
            }
        }
    }

    /**
     * Exists as the target of the runOnUiThread post in the fetch callback, so storing happens on
     * the UI thread.
     */
    private void cacheResultOnMainThread(String url, ParameterMap requestParams, Map<String, Object> result) {
        cacheResult(url, requestParams, result);
    }

    /** The cache slot of a request: its URL, followed by its own parameters when it has any. */
    private static String cacheKey(String url, ParameterMap requestParams) {
        return requestParams == null || requestParams.isEmpty() ? url : url + "?" + requestParams.urlEncode();
    }

    /**
     * Finds the cached reply for this URL and these parameters. On a hit it returns the stored map
     * itself; on a miss it returns a new failure map typed "cachemiss".
     */
    private Map<String, Object> retrieveResult(String url, ParameterMap requestParams) {
        Map<String, Object> communicationResultObj = (Map<String, Object>)lastResultCache.get(cacheKey(url, requestParams));

        // An entry without a "result" map is treated the same as a missing entry.
        Map<String, Object> communicationResult = communicationResultObj != null ? (Map<String, Object>)communicationResultObj.get("result") : null;

        if (communicationResult == null) {
            Map<String, Object> errorResult = new HashMap<String, Object>();
            errorResult.put("success", false);
            errorResult.put("type", "cachemiss");
            errorResult.put("reason", "cachemiss");
            return errorResult;
        }

        // "cached" is written into the stored map itself, so the flag stays on the entry held in
        // lastResultCache and is persisted by later flushes.
        communicationResult.put("cached", true);
        Object cachedTimestamp = communicationResultObj != null ? communicationResultObj.get("timestamp") : null;
        if (cachedTimestamp != null) {
            // "cachedAge" carries the entry's stored timestamp in epoch seconds, not an elapsed
            // time.
            communicationResult.put("cachedAge", cachedTimestamp);
        }

        return communicationResult;
    }
}
