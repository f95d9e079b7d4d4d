/*
 * Builds and sends HTTP requests to a game backend for login, tournament presence, dynamic
 * configuration, push registration, match results, profile updates, avatars and challenge counts.
 * Each public request method first runs a matching should gate (network, cooldown or stored user),
 * builds a URL from a base URL read from dynamic data plus a route containing the game ID, fills a
 * ParameterMap, and passes a Request to requestOnUiThread. request then adds auth parameters,
 * sends the call through an AsyncHttpClient and routes the outcome to one of the RequestCallback
 * methods. An INVALID_TOKEN reply starts a token renewal that stores the new token and sends the
 * original request again. init must run before instance returns a usable object.
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared client for one game: the game ID and secret given to init are reused by every
 * request built here.
 */
final class FuelAPI {
    /**
     * Every game-scoped route starts with this prefix, then the game ID, e.g.
     * "/games/<gameID>/login"; CHALLENGE_ROUTE uses the same value but is joined to the challenge
     * API base URL.
     */
    static final String API_ROUTE = "/games";
    static final String CHALLENGE_ROUTE = API_ROUTE;

    /**
     * Stays null until init is called, so instance returns null before then.
     */
    private static FuelAPI sInstance = null;

    /**
     * The game ID goes into routes and into the authgame parameter; the secret is sent only with
     * login and token renewal.
     */
    private String mGameID, mGameSecret;

    private FuelAPI(String gameID, String gameSecret) {
        mGameID = gameID;
        mGameSecret = gameSecret;
    }

    /**
     * Only the first call creates the instance; later calls with other credentials are ignored and
     * the original ID and secret stay in use.
     */
    public static void init(String gameID, String gameSecret) {
        if (sInstance == null) {
            sInstance = new FuelAPI(gameID, gameSecret);
        }
    }

    public static FuelAPI instance() {
        return sInstance;
    }

    /**
     * Posts a login to FUEL_API_URL + /games/<gameID>/login and returns false without sending when
     * offline, when the credentials JSON cannot be built, or when no credentials of any kind
     * exist; true only means the request was queued.
     */
    public boolean requestUserInfo(Activity activity, String deviceID, String pushToken, String pushVersion, RequestCallback callback) {
        if (!shouldRequestUserInfo(activity)) {
            return false;
        }

        String baseURL = (String) PropellerSDKDynamicData.FUEL_API_URL.value(activity);
        String route = API_ROUTE + "/" + mGameID + "/login";
        String requestURL = baseURL + route;

        ParameterMap params = new ParameterMap();
        params.add(Param.GAME_SECRET.value(), mGameSecret);
        params.add(Param.DEVICE_ID.value(), deviceID);

        // Credentials are picked in order: stored social login data, then a JSON object holding
        // the stored user ID, then the SDK default credentials.
        String credentials = getSocialLoginData(activity);
        if (credentials == null) {
            try {
                // Returns null when there are no stored user details or the ID is empty; a stored
                // ID of "42" gives the string {"pid":"42"}.
                credentials = getPIDCredentials(activity);
            }
            catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to construct the login details");
                return false;
            }
            if (credentials == null) {
                // Last resort; if the default credentials are also null the login is dropped and
                // false is returned.
                credentials = PropellerSDKUtil.getDefaultCredentials(activity);
                if (credentials == null) {
                    return false;
                }
            }
        }

        JSONObject data = new JSONObject();

        // Push information is only sent when both the push token and version are known
        if (!TextUtils.isEmpty(pushToken) && !TextUtils.isEmpty(pushVersion)) {
            try {
                data.put("pushProvider", "gcms");
                data.put("pushToken", pushToken);
                data.put("pushVersion", pushVersion);
            }
            catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to construct the push information");
                return false;
            }
        }

        // When the push fields were skipped this is the empty object "{}", which is still sent as
        // pushInfo.
        String pushData = data.toString();
        params.add(Param.LOGIN.value(), credentials);
        params.add(Param.PUSH_INFO.value(), pushData);

        // Missing user details or a missing analytics ID does not block the login: an error
        // analytics event is sent and the analyticsID parameter is simply omitted.
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        if (userDetails == null) {
            String errorMessage = "Undefined user details";
            PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.LOGIN, errorMessage);
        }
        else {
            String userAnalyticsID = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
            if (TextUtils.isEmpty(userAnalyticsID)) {
                String errorMessage = "Undefined user analytics ID";
                PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.LOGIN, errorMessage);
            }
            else {
                params.add(Param.ANALYTICS_ID.value(), userAnalyticsID);
            }
        }

        Request r = new Request();
        r.method = RequestMethod.POST;
        r.url = requestURL;
        r.params = params;
        // The HTTP call happens later on the UI thread, so the outcome arrives only through the
        // callback.
        requestOnUiThread(activity, r, callback);
        return true;
    }

    /**
     * GETs tournament presence from the CDN base URL with no parameters, gated by network and the
     * tournament cooldown.
     */
    public boolean requestTournamentInfo(Activity activity, RequestCallback callback) {
        if (!shouldRequestTournamentInfo(activity)) {
            return false;
        }

        // The cooldown starts before the request is sent, so a request that then fails still
        // blocks retries until the cooldown ends.
        PropellerSDKCooldownManager cdm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData timeKey = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO;
        String requestTimeKey = timeKey.key();
        // The configured cooldown is multiplied by 1000 before it reaches the manager, so a value
        // of 300 becomes 300000.
        long requestCD = (Long) timeKey.value(activity);
        cdm.start(activity, requestTimeKey, requestCD * 1000L);

        // The computed end date is also written to storage under the same key.
        PropellerSDKStorage.storeCooldownData(activity, requestTimeKey, cdm.getEndDate(requestTimeKey));

        String baseURL = (String) PropellerSDKDynamicData.CDN_API_URL.value(activity);
        String route = API_ROUTE + "/" + mGameID + "/tournaments/presence";

        String requestURL = baseURL + route;

        ParameterMap params = new ParameterMap();

        Request r = new Request();
        r.method = RequestMethod.GET;
        r.url = requestURL;
        r.params = params;
        requestOnUiThread(activity, r, callback);
        return true;
    }

    /**
     * GETs the dynamic data document from the configured CDN URL; a non-empty dynamicsID is sent
     * as the checksum parameter.
     */
    public boolean requestDynamicData(Activity activity, String dynamicsID, RequestCallback callback) {
        if (!shouldRequestDynamicData(activity)) {
            return false;
        }

        // As with tournament info, the cooldown starts and its end date is stored before the
        // request goes out.
        PropellerSDKCooldownManager cdm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData timeKey = PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA;
        String requestTimeKey = timeKey.key();
        long requestCD = (Long) timeKey.value(activity);
        cdm.start(activity, timeKey.key(), requestCD * 1000L);

        PropellerSDKStorage.storeCooldownData(activity, requestTimeKey, cdm.getEndDate(requestTimeKey));

        String requestURL = getDynamicDataURL(activity, false);

        ParameterMap params = new ParameterMap();

        if (!TextUtils.isEmpty(dynamicsID)) {
            params.add(DataField.CHECKSUM.value(), dynamicsID);
        }

        Request r = new Request();
        r.method = RequestMethod.GET;
        r.url = requestURL;
        r.params = params;
        requestOnUiThread(activity, r, callback);
        return true;
    }

    /**
     * Uses the CDN default URL instead of the configured one and neither checks nor starts any
     * cooldown; only a network connection is needed.
     */
    public boolean requestDynamicDataFallback(Activity activity, String dynamicsID, RequestCallback callback) {
        if (!shouldRequestDynamicDataFallback(activity)) {
            return false;
        }

        String requestURL = getDynamicDataURL(activity, true);

        ParameterMap params = new ParameterMap();

        if (!TextUtils.isEmpty(dynamicsID)) {
            params.add(DataField.CHECKSUM.value(), dynamicsID);
        }

        Request r = new Request();
        r.method = RequestMethod.GET;
        r.url = requestURL;
        r.params = params;
        requestOnUiThread(activity, r, callback);
        return true;
    }

    public boolean requestUserValues(Activity activity, RequestCallback callback, boolean fromUser) {
        return false;
    }

    /**
     * Posts push details to /games/<gameID>/users/<userID>/devices; needs network, a stored user
     * ID and token, and a non-empty deviceID, otherwise returns false.
     */
    public boolean requestUpdatePushNotificationDetails(Activity activity, String pushToken, String pushProvider, String pushVersion, String deviceID, RequestCallback callback) {
        if (!shouldRequestUpdatePushNotificationDetails(activity)) {
            return false;
        }

        if (TextUtils.isEmpty(deviceID)) {
            return false;
        }

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        // The gate already checked these details, but they are reloaded here to read the ID and
        // token for the route and auth fields.
        if (userDetails == null) return false;

        String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

        String baseURL = (String) PropellerSDKDynamicData.FUEL_API_URL.value(activity);
        String route = API_ROUTE + "/" + mGameID + "/" + "users" + "/" + userId + "/" + "devices";
        String requestURL = baseURL + route;

        // Only non-empty push fields are sent; the device ID always is, under device_id, unlike
        // the login call, which uses deviceID.
        ParameterMap params = new ParameterMap();
        if (!TextUtils.isEmpty(pushToken)) {
            params.add(Param.PUSH_TOKEN.value(), pushToken);
        }
        if (!TextUtils.isEmpty(pushProvider)) {
            params.add(Param.PUSH_PROVIDER.value(), pushProvider);
        }
        if (!TextUtils.isEmpty(pushVersion)) {
            params.add(Param.PUSH_VERSION.value(), pushVersion);
        }
        params.add(Param.DEVICE_ID_ALT.value(), deviceID);

        Request r = new Request();
        r.method = RequestMethod.POST;
        r.url = requestURL;
        r.params = params;
        // Setting both auth fields makes request add the authuser, authtoken and authgame
        // parameters before sending.
        r.authUser = userId;
        r.authToken = userToken;
        requestOnUiThread(activity, r, callback);
        return true;
    }

    /**
     * Posts a match score to /games/<gameID>/matches/<matchID>/submit_score; challengeData must
     * not be null because the match ID is read from it directly.
     */
    public boolean requestSubmitMatchResult(Activity activity, Bundle challengeData, RequestCallback callback) {
        if (!shouldRequestSubmitMatchResults(activity)) {
            return false;
        }

        String challengeID = challengeData.getString(PropellerSDKParam.MATCH_ID.value());

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        if (userDetails == null) return false;

        String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

        String baseURL = (String) PropellerSDKDynamicData.FUEL_API_URL.value(activity);
        String route = API_ROUTE + "/" + mGameID + "/" + "matches" + "/" + challengeID + "/" + "submit_score";
        String requestURL = baseURL + route;

        ParameterMap params = new ParameterMap();
        params.add(PropellerSDKParam.SDK_ACTION.value(), PropellerSDKAction.RESULT.value());
        // Adds an sdkAction parameter with the result action and passes challengeData to
        // PropellerSDKUtil.appendToParameterMap along with the same map.
        PropellerSDKUtil.appendToParameterMap(params, challengeData);

        Request r = new Request();
        r.method = RequestMethod.POST;
        r.url = requestURL;
        r.params = params;
        r.authUser = userId;
        r.authToken = userToken;
        requestOnUiThread(activity, r, callback);
        return true;
    }

    /**
     * Posts profile changes to /update_details_for_pid, a route without the /games prefix, with
     * the user ID as pid.
     */
    public boolean requestUpdateUserInfo(Activity activity, Map<String, Object> userData, RequestCallback callback) {
        if (!shouldRequestUpdateUserInfo(activity)) {
            return false;
        }

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        if (userDetails == null) return false;

        String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

        String baseURL = (String) PropellerSDKDynamicData.FUEL_API_URL.value(activity);
        String route = "/update_details_for_pid";
        String requestURL = baseURL + route;

        ParameterMap params = new ParameterMap();
        params.add(Param.PID.value(), userId);

        // Only non-empty String values are sent, each as update[key]; for
        // {"nickname":"Ace","age":5} only update[nickname]=Ace is added and the Integer is
        // skipped.
        Set<String> keys = userData.keySet();
        for (String key : keys) {
            Object object = userData.get(key);
            if (!(object instanceof String)) continue;
            else {
                String value = (String) object;
                if (TextUtils.isEmpty(value)) continue;

                String parameter = Param.UPDATE.value() + "[" + key + "]";
                params.add(parameter, value);
            }
        }

        Request r = new Request();
        r.method = RequestMethod.POST;
        r.url = requestURL;
        r.params = params;
        r.authUser = userId;
        r.authToken = userToken;
        requestOnUiThread(activity, r, callback);
        return true;
    }

    /**
     * GETs the base avatar list from /get_base_avatars with the user ID as pid plus auth fields.
     */
    public boolean requestUserAvatars(Activity activity, RequestCallback callback) {
        if (!shouldRequestUserAvatars(activity)) {
            return false;
        }

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        if (userDetails == null) return false;

        String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

        String baseURL = (String) PropellerSDKDynamicData.FUEL_API_URL.value(activity);
        String route = "/get_base_avatars";
        String requestURL = baseURL + route;

        ParameterMap params = new ParameterMap();
        params.add(Param.PID.value(), userId);

        Request r = new Request();
        r.method = RequestMethod.GET;
        r.url = requestURL;
        r.params = params;
        r.authUser = userId;
        r.authToken = userToken;
        requestOnUiThread(activity, r, callback);
        return true;
    }

    /**
     * Every request, including one resent after token renewal, is started through runOnUiThread,
     * which runs the Runnable at once when already on the UI thread and posts it otherwise.
     */
    private void requestOnUiThread(final Activity activity, final Request request, final RequestCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request(activity, request, callback);
            }
        });
    }

    /**
     * Sends one Request and turns the response into exactly one RequestCallback call, or into a
     * token renewal when the server reports INVALID_TOKEN.
     */
    private void request(final Activity activity, final Request request, final RequestCallback callback) {
        ParameterMap params = request.params;

        String user = request.authUser;
        String token = request.authToken;
        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(token)) {
            // Auth parameters are added only when both user and token are non-empty, and they are
            // written into the Request's own ParameterMap.
            addAuthentication(params, user, token);
        }

        // The URL is split so the HTTP client is obtained for the base and the call is made with
        // the path alone.
        Uri requestURI = Uri.parse(request.url);
        String base = PropellerSDKUtil.getBaseUrl(requestURI);
        String path = PropellerSDKUtil.getUrlPath(requestURI);

        AsyncHttpClient httpClient = PropellerSDKUtil.getHttpClient(activity, base);
        AsyncCallback asyncCallback = new AsyncCallback() {
            @Override
            public void onComplete(HttpResponse httpResponse) {
                int status = httpResponse.getStatus();
                // Any status other than 200 counts as failure, including other 2xx codes; the
                // server monitor records the status either way.
                if (status != HttpURLConnection.HTTP_OK) {
                    String errorMessage = "Server responded with HTTP status code: " + status;
                    PropellerSDKServerAPIMonitor.instance().update(activity, request.url, false, errorMessage);

                    // && binds tighter than ||, so this reads as 400 to 599 or 204 to 206; a 204
                    // sends error analytics and then onFailed, while a 201 or 302 goes straight to
                    // onFailed with no analytics event.
                    if (status >= 400 && status <= 599 || status >= 204 && status <= 206) {
                        Map<String, Object> extraData = new HashMap<>();
                        extraData.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), status);
                        extraData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
                        PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.FUEL_API, "HTTP request error", extraData);
                    }
                    callback.onFailed(request, httpResponse);
                    return;
                }
                else {
                    String successMessage = "Server responded with HTTP status code: " + status;
                    PropellerSDKServerAPIMonitor.instance().update(activity, request.url, true, successMessage);
                }

                // A 200 with an empty body is still reported through onFailed.
                String jsonString = httpResponse.getBodyAsString();
                if (TextUtils.isEmpty(jsonString)) {
                    callback.onFailed(request, httpResponse);
                    return;
                }

                Map<String, Object> map = null;

                // A body that is not a JSON object leaves map null, so after the analytics event
                // the flow falls through to onFailed below.
                try {
                    JSONObject json = new JSONObject(jsonString);
                    map = JSONHelper.toMap(json);
                }
                catch (JSONException e) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "HTTP AsyncCallback JSON result parsing error");
                    String message = e.getMessage();
                    String exceptionType = e.getClass().getSimpleName();
                    String errorMessage = exceptionType + ": " + message;
                    Map<String, Object> extraData = new HashMap<>();
                    extraData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
                    PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.FUEL_API, errorMessage, extraData);
                }

                if (map == null) {
                    callback.onFailed(request, httpResponse);
                    return;
                }

                // A reply with success false and no error code goes to onFailed; INVALID_TOKEN
                // goes to renewal and the caller's callback is reached only through the renewal
                // callback; any other code reaches onError with the whole parsed map.
                if (!(Boolean) map.get(DataField.SUCCESS.value())) {
                    String errorCode = (String) map.get(DataField.ERROR_CODE.value());
                    if (TextUtils.isEmpty(errorCode)) {
                        callback.onFailed(request, httpResponse);
                        return;
                    }

                    if (errorCode.equals("INVALID_TOKEN")) {
                        requestTokenRenewal(activity, request, callback);
                    }
                    else {
                        callback.onError(request, map);
                    }

                    return;
                }

                // onCompleted receives the whole parsed reply, including the success flag, not
                // only its result section.
                callback.onCompleted(request, map);
            }

            @Override
            public void onError(Exception e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "HTTP AsyncCallback error");
                String message = e.getMessage();
                String exceptionType = e.getClass().getSimpleName();
                String errorMessage = exceptionType + ": " + message;
                Map<String, Object> extraData = new HashMap<>();
                extraData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
                PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.FUEL_API, errorMessage, extraData);

                String responseMessage = "An unknown error occurred connecting to the server";

                // The monitor message names a status only when the exception carries a response
                // with a positive status code.
                if (e instanceof HttpRequestException) {
                    HttpResponse response = ((HttpRequestException) e).getHttpResponse();
                    if (response != null) {
                        int status = response.getStatus();
                        if (status > 0) {
                            responseMessage = "Server responsed with HTTP status code: " + status;
                        }
                    }
                }

                PropellerSDKServerAPIMonitor.instance().update(activity, request.url, false, responseMessage);
                callback.onNonRecoverableError(request, e);
            }
        };

        // POST, GET and DELETE send the ParameterMap; POST_JSON sends request.payload as an
        // application/json body instead.
        switch (request.method) {
            case POST:
                httpClient.post(path, params, asyncCallback);
                break;
            case GET:
                httpClient.get(path, params, asyncCallback);
                break;
            case PUT:
                break;
            case DELETE:
                httpClient.delete(path, params, asyncCallback);
                break;
            case POST_JSON:
                httpClient.post(path, "application/json", request.payload, asyncCallback);
                break;
        }
    }

    /**
     * Posts the user ID, game ID, secret and old token to FUEL_API_URL + "/games/" and, on
     * success, stores the new token and resends the original request with its original callback.
     */
    private void requestTokenRenewal(final Activity activity, final Request originalRequest, final RequestCallback originalCallback) {
        RequestCallback renewTokenCallback = new RequestCallback() {
            @Override
            public void onCompleted(Request request, Map<String, Object> result) {
                // The new token is read from the result object nested in the reply map, e.g.
                // {"success":true,"result":{"token":"..."}}.
                Map<String, Object> data = (Map<String, Object>) result.get(DataField.RESULT.value());
                String token = (String) data.get(DataField.TOKEN.value());

                // When the user details cannot be reloaded or saved, the method returns without
                // resending and without calling the original callback.
                Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
                if (userDetails == null) return;
                userDetails.putString(PropellerSDKUserDetail.TOKEN.value(), token);

                boolean userStored = PropellerSDKStorage.storeUserDetails(activity, userDetails);
                if (!userStored) return;

                // Only authToken is replaced; the URL, method, parameters and callback of the
                // original request are reused as they were.
                originalRequest.authToken = token;
                requestOnUiThread(activity, originalRequest, originalCallback);
            }

            @Override
            public void onFailed(Request request, HttpResponse response) {
                originalCallback.onFailed(request, response);
            }

            @Override
            public void onError(Request request, Map<String, Object> result) {
                originalCallback.onError(request, result);
            }
        };

        String userID = null, userToken = null;
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        if (userDetails != null) {
            userID = userDetails.getString(PropellerSDKUserDetail.ID.value());
            userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
        }

        // Without both a stored ID and token, renewal only logs a warning and the original
        // callback is never called.
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userToken)) {
            String message = "Undefined user ID and/or user token";
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, message);
            return;
        }

        String baseURL = (String) PropellerSDKDynamicData.FUEL_API_URL.value(activity);
        String requestURL = baseURL + "/games/";

        ParameterMap params = new ParameterMap();
        params.add(Param.PID.value(), userID);
        params.add(Param.GAME_ID.value(), mGameID);
        params.add(Param.GAME_SECRET.value(), mGameSecret);
        params.add(Param.OLD_TOKEN.value(), userToken);

        Request r = new Request();
        r.method = RequestMethod.POST;
        r.url = requestURL;
        r.params = params;
        requestOnUiThread(activity, r, renewTokenCallback);
    }

    private boolean shouldRequestUserInfo(Context context) {
        if (!PropellerSDKUtil.hasNetworkConnection(context)) {
            return false;
        }

        return true;
    }

    /**
     * Challenge counts need network and an expired challenge-count cooldown.
     */
    private boolean shouldRequestChallengeCounts(Context context) {
        if (!PropellerSDKUtil.hasNetworkConnection(context)) {
            return false;
        }

        PropellerSDKCooldownManager cdm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData timeKey = PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS;
        if (!cdm.hasExpired(timeKey.key())) {
            return false;
        }

        return true;
    }

    private boolean shouldRequestTournamentInfo(Context context) {
        if (!PropellerSDKUtil.hasNetworkConnection(context)) {
            return false;
        }

        PropellerSDKCooldownManager cdm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData timeKey = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO;
        if (!cdm.hasExpired(timeKey.key())) {
            return false;
        }

        return true;
    }

    /**
     * Requests not started by the user skip the cooldown and only need a network connection.
     */
    private boolean shouldRequestUserValues(Context context, boolean fromUser) {
        if (!PropellerSDKUtil.hasNetworkConnection(context)) {
            return false;
        }

        if (!fromUser) return true;

        PropellerSDKCooldownManager cdm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData timeKey = PropellerSDKDynamicData.COOLDOWN_SYNC_USER_VALUES;
        if (!cdm.hasExpired(timeKey.key())) {
            return false;
        }

        return true;
    }

    /**
     * When no dynamic data or no checksum is stored, the cooldown is bypassed, so a device with no
     * copy fetches as soon as it is online.
     */
    private boolean shouldRequestDynamicData(Context context) {
        if (!PropellerSDKUtil.hasNetworkConnection(context)) {
            return false;
        }

        Bundle dynamicData = PropellerSDKStorage.loadDynamicData(context);
        if (dynamicData == null) return true;

        String checksum = dynamicData.getString(DataField.CHECKSUM.value());
        if (TextUtils.isEmpty(checksum)) return true;

        PropellerSDKCooldownManager cdm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData timeKey = PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA;
        if (!cdm.hasExpired(timeKey.key())) {
            return false;
        }

        return true;
    }

    private boolean shouldRequestDynamicDataFallback(Context context) {
        if (!PropellerSDKUtil.hasNetworkConnection(context)) {
            return false;
        }

        return true;
    }

    /**
     * Push updates need network plus a stored user with both an ID and a token.
     */
    private boolean shouldRequestUpdatePushNotificationDetails(Context context) {
        if (!PropellerSDKUtil.hasNetworkConnection(context)) {
            return false;
        }

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        if (userDetails == null) {
            return false;
        }

        String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userToken)) {
            return false;
        }

        return true;
    }

    /**
     * Same requirements as the push gate: network plus a stored user ID and token.
     */
    private boolean shouldRequestSubmitMatchResults(Context context) {
        if (!PropellerSDKUtil.hasNetworkConnection(context)) {
            return false;
        }

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        if (userDetails == null) {
            return false;
        }

        String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userToken)) {
            return false;
        }

        return true;
    }

    private boolean shouldRequestUpdateUserInfo(Context context) {
        if (!PropellerSDKUtil.hasNetworkConnection(context)) {
            return false;
        }

        return true;
    }

    private boolean shouldRequestUserAvatars(Context context) {
        if (!PropellerSDKUtil.hasNetworkConnection(context)) {
            return false;
        }

        return true;
    }

    /**
     * The fallback flag picks the CDN default value instead of the configured value; either way
     * the result is <cdn>/games/<gameID>/dynamic_information.
     */
    private String getDynamicDataURL(Context context, boolean fallback) {
        PropellerSDKDynamicData cdnUrlID = PropellerSDKDynamicData.CDN_API_URL;
        String cdnURL = fallback ? (String) cdnUrlID.defaultValue() : (String) cdnUrlID.value(context);
        return cdnURL + API_ROUTE + "/" + mGameID + "/" + "dynamic_information";
    }

    /**
     * Posts to the challenge API for open groups where it is the user's turn, limited to the given
     * player IDs.
     */
    public boolean requestChallengeCounts(Activity activity, List<String> pids, RequestCallback callback) {
        if (!shouldRequestChallengeCounts(activity)) {
            return false;
        }

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        if (!PropellerSDKUtil.hasValidUser(userDetails)) return false;

        PropellerSDKCooldownManager cdm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData timeKey = PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS;
        long requestCD = (Long) timeKey.value(activity);
        // The cooldown starts before sending, but unlike tournament info and dynamic data its end
        // date is not written to storage here.
        cdm.start(activity, timeKey.key(), requestCD * 1000L);

        String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

        String baseURL = (String) PropellerSDKDynamicData.CHALLENGE_API_URL.value(activity);
        String route = CHALLENGE_ROUTE + "/" + mGameID + "/" + "groups/count/";
        String requestURL = baseURL + route;

        ParameterMap params = new ParameterMap();
        params.add(Param.PID.value(), userId);
        // The IDs go as one JSON string, so ["a","b"] is sent as glist=["a","b"]; the filter is
        // sent the same way as an object holding isTurn and open set to true.
        JSONArray pidArray = new JSONArray(pids);
        params.add(Param.GLIST.value(), pidArray.toString());
        Map<String, Object> filters = new HashMap<>();
        filters.put("isTurn", true);
        filters.put("open", true);
        JSONObject filterJSONObj = new JSONObject(filters);
        params.add(Param.FILTER.value(), filterJSONObj.toString());

        Request r = new Request();
        r.method = RequestMethod.POST;
        r.url = requestURL;
        r.params = params;
        r.authUser = userId;
        r.authToken = userToken;
        requestOnUiThread(activity, r, callback);
        return true;
    }

    /**
     * Stored social login data takes first place among the login credentials.
     */
    private String getSocialLoginData(Context context) {
        return PropellerSDKStorage.loadSocialLoginData(context);
    }

    private String getPIDCredentials(Context context) throws JSONException {
        String requestString = null;
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);

        if (userDetails != null) {
            String userID = userDetails.getString(PropellerSDKUserDetail.ID.value());
            if (!TextUtils.isEmpty(userID)) {
                JSONObject loginData = new JSONObject();
                loginData.put(Param.PID.value(), userID);
                requestString = loginData.toString();
            }
        }

        return requestString;
    }

    /**
     * Adds three parameters: the user, the token and the game ID under authgame.
     */
    private void addAuthentication(ParameterMap params, String user, String token) {
        params.add(Param.AUTH_USER.value(), user);
        params.add(Param.AUTH_TOKEN.value(), token);
        params.add(Param.AUTH_GAME_ID.value(), mGameID);
    }

    /**
     * Selects which AsyncHttpClient call request makes.
     */
    private enum RequestMethod {
        PUT, GET, DELETE, POST, POST_JSON
    }

    /**
     * Mutable holder filled by the builder methods; the same object is passed back to callbacks
     * and, after renewal, resent with a new authToken.
     */
    public static class Request {
        public RequestMethod method;
        public String url;
        public ParameterMap params;
        public byte[] payload;
        public String authUser, authToken;
    }

    /**
     * Maps type names to constants; the lookup map is filled once in the static block after all
     * constants exist.
     */
    public enum DataType {
        STRING("string"),
        INTEGER("integer"),
        DECIMAL("decimal"),
        BOOLEAN("boolean"),
        IMAGE("image"),
        VIDEO("video");

        private static Map<String, DataType> mValueEnumMap = new HashMap<>();

        private String mValue;

        static {
            for (DataType type : values()) {
                mValueEnumMap.put(type.value(), type);
            }
        }

        DataType(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }

        /**
         * Returns null for any string that matches no constant, including null.
         */
        public static DataType findByValue(String value) {
            return mValueEnumMap.get(value);
        }
    }

    /**
     * JSON keys read from server replies; RESULT and DYNAMICS_RESULT share the key "result".
     */
    public enum DataField {
        RESULT("result"), DATA("data"),
        DATA_TYPE("dataType"), DATA_VALUE("dataValue"), CHECKSUM("checksum"),
        SUCCESS("success"), ERROR("error"), ERROR_CODE("errorcode"), TOKEN("token"),
        COUNT("count"),
        COUNTRIES("countries"),
        COUNTRY_CODE("countryCode"),
        NAME("name"),
        CAMPAIGN_NAME("campaignName"),
        SPONSOR_NAME("sponsorName"),
        START_DATE("startDate"), END_DATE("endDate"),
        SDK_LOGO("sdkLogo"),
        USER("user"),
        ID("id"), USER_TYPE("userType"), PLAYER_TOKEN("playerToken"), ANALYTICS_ID("analyticsId"), NOTIFICATIONS("notifications"), CREATED_AT("createdAt"), DAYS_SINCE_CREATED("daysSinceCreated"),
        TESTING_GROUP("testingGroup"),
        ANALYTICS_DIVISOR("analyticsDivisor"),
        ANALYTICS_PROPERTIES("analyticsProperties"),
        USER_ID_LIST("userIDList"),
        DYNAMICS_RESULT("result"), GAME_DATA("gameData"), FUEL_DATA("fuelData"), VARIABLES("variables"),
        NICKNAME("nickname"),
        AVATAR_URL("avatarURL");

        private String mValue;

        DataField(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    /**
     * Request parameter names as sent on the wire; device ID appears both as deviceID and
     * device_id because the two routes expect different spellings.
     */
    private enum Param {
        PID("pid"),
        GAME_ID("gid"),
        GAME_SECRET("secret"),
        DEVICE_ID("deviceID"),
        LOGIN("login"),
        PUSH_INFO("pushInfo"),
        PUSH_TOKEN("push_token"),
        PUSH_PROVIDER("push_provider"),
        PUSH_VERSION("push_version"),
        DEVICE_ID_ALT("device_id"),
        OLD_TOKEN("oldToken"),
        AUTH_USER("authuser"),
        AUTH_TOKEN("authtoken"),
        AUTH_GAME_ID("authgame"),
        FILTER("filter"),
        GLIST("glist"),
        PAGE("page"),
        SHOW("show"),
        PAGE_SIZE("page_size"),
        SIZE("size"),
        ORIENTATION("orientation"),
        CONDITIONS("conditions"),
        ANALYTICS_ID("analyticsID"),
        UPDATE("update");

        private String mValue;

        Param(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    /**
     * Each hook only logs by default, so subclasses override just the outcomes they handle;
     * request calls exactly one hook per completed exchange unless the reply triggers token
     * renewal.
     */
    public static abstract class RequestCallback {
        public void onCompleted(Request request, Map<String, Object> result) {
        }
        public void onFailed(Request request, HttpResponse response) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Server request failed");
        }
        /**
         * The default implementation calls toString on the result map, so it expects a non-null
         * map, which request always supplies.
         */
        public void onError(Request request, Map<String, Object> result) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server responded with an error: " + result.toString());
        }
        public void onNonRecoverableError(Request request, Exception e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Non-recoverable request error");
        }
    }
}
