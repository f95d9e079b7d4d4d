package com.solvefen.lib.propeller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PropellerSDKActivity extends Activity
{
    public static final String INTENT_EXTRA_PSDK_LAUNCH_ACTION = ".intent_extra_psdk_launch_action";
    public static final String INTENT_EXTRA_PSDK_LAUNCH_ORIENTATION = ".intent_extra_psdk_launch_orientation";
    public static final String INTENT_EXTRA_PSDK_LAUNCH_PARAMS = ".intent_extra_psdk_launch_params";
    public static final String INTENT_EXTRA_PSDK_PARAMS = ".intent_extra_psdk_params";
    public static final String INTENT_EXTRA_PSDK_RESULT = ".intent_extra_psdk_result";
    public static final String INTENT_EXTRA_PSDK_URL = ".intent_extra_psdk_url";
    public static final String INTENT_EXTRA_PSDK_VOLUME_CONTROL_STREAM = ".intent_extra_psdk_volume_control_stream";

    /** 
     * Pattern for matching warning console messages that indicate browser 
     * security exceptions are being ignored within the web page content. 
     */
    private static final Pattern PATTERN_INSECURE_HTTPS_CONTENT = Pattern.compile("^(?:The page at https://).+(:? displayed insecure content from http://).+$");

    //////////////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////////////

    private View mContentView;

    private PropellerSDKTimer mLoadingScreenTimer;

    private float mLoadPushTime;

    private float mSpinnerAngle;

    private int mPercentLoaded;

    private int mLastPercentLoaded;

    private float mLoadPushTimeLimit;

    private int mRemainingPercentToLoad;

    private int mSdkActionPercentLoaded;

    private PropellerSDKResources mResources;

    private PropellerSDKTimer mLoadingScreenUpdateTimer = null;

    private BroadcastReceiver mConnectivityBroadcastReceiver;

    private IntentFilter mConnectivityIntentFilter;

    private Integer mLaunchActionId;

    private PropellerSDKOrientation mLaunchOrientation;

    private boolean mHardwareButtonsEnabled;

    private Random mRandom;

    //////////////////////////////////////////////////////////////////////
    // Helper Fields
    //////////////////////////////////////////////////////////////////////

    private Uri mServerUrl;

    private ParameterMap mServerUrlParams;

    private static Set<String> mLaunchServerUrlParamKeys;

    private List<Bundle> mWhitelist;

    //////////////////////////////////////////////////////////////////////
    // Overridden Methods
    //////////////////////////////////////////////////////////////////////

    /**
     * Handler for activity creation.
     * 
     * @param savedInstanceState Bundle of saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Always call parent implementation
        super.onCreate(savedInstanceState);

        // validate the least required pre-conditions
        if (!validateIntentExtras())
        {
            return;
        }

        // initialize the Activity foundation
        if (!initialize(savedInstanceState))
        {
            return;
        }

        // ensure the internet connection
        if (!validateConnectivity())
        {
            return;
        }

        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        sdk.sdkOnCreate(this, savedInstanceState);

        // load the web view content
        loadWebView();
    }

    /**
     * Regain focus after certain intent activities.
     */
    @Override
    protected void onRestart()
    {
        // always call the parent method
        super.onRestart();
        callJSFunction("hostEnteredForeground");

        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        sdk.sdkOnRestart(this);
    }

    /**
     * Start foreground Activity components.
     */
    @Override
    protected void onStart()
    {
        // always call the parent method
        super.onStart();

        // register our connectivity broadcast listener 
        registerReceiver(mConnectivityBroadcastReceiver, mConnectivityIntentFilter);

        // ensure the CookieManager is synchronizing with our CookieStore
        PropellerSDKCookieManager.startSync();

        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        sdk.sdkOnStart(this);
    }

    /**
     * Restore saved state of Activity components.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // always call the parent method
        super.onRestoreInstanceState(savedInstanceState);

        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        sdk.sdkOnRestoreInstanceState(this, savedInstanceState);
    }

    /**
     * Finish with results from another Activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // always call the parent method
        super.onActivityResult(requestCode, resultCode, data);

        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        sdk.sdkOnActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Receive focus.
     */
    @Override
    protected void onResume()
    {
        // always call the parent method
        super.onResume();

        PropellerSDK.setPropellerSDKActivity(this);
        
        if (PropellerSDK.sApplicationHasResumedFromBackground)
        {
            PropellerSDK.sApplicationHasResumedFromBackground = false;
            
            // resume analytics - need Propeller SDK Activity
            PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
            if (analytics.shouldSendAnalytics(this))
            {
                Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<PropellerSDKAnalytics.Property, Object>();
                properties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "resume");
                analytics.sendAnalytics(this, PropellerSDKAnalytics.Event.APP_RUN, properties);
            }
        }

        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        sdk.sdkOnResume(this);
    }

    /**
     * Lose focus.
     */
    @Override
    protected void onPause()
    {
        // set the background resume state from whether the Activity is finishing
        PropellerSDK.sApplicationHasResumedFromBackground = !isFinishing();
        
        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);

            // always call the parent method
            super.onPause();
        }
        else
        {
            sdk.sdkOnPause(this);
            if (isFinishing())
            {
                // go back to the calling activity without animating anything
                PropellerSDK.setPropellerSDKActivity(null);
                overridePendingTransition(0, 0);
            }
            // save FuelCacheManager's Cache Map here
            FuelCacheManager.instance().saveCacheMap();

            // always call the parent method
            super.onPause();
        }
    }

    /**
     * Save Activity components to their current state.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
        }
        else
        {
            sdk.sdkOnSaveInstanceState(this, savedInstanceState);
        }

        // always call the parent method
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Stop foreground Activity components.
     */
    @Override
    protected void onStop()
    {
        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            PropellerSDKCookieManager.stopSync();
            unregisterReceiver(mConnectivityBroadcastReceiver);

            // always call the parent method
            super.onStop();
            return;
        }
        else
        {
            sdk.sdkOnStop(this);
            if (isFinishing())
            {
                callJSFunction("cleanUpForExit");
            } 
            else
            {
                callJSFunction("hostEnteredBackground");
            }
        }

        PropellerSDKCookieManager.stopSync();

        // disable the connectivity broadcast receiver
        unregisterReceiver(mConnectivityBroadcastReceiver);

        // always call the parent method
        super.onStop();
    }

    /**
     * Handler for current running Activity destruction.
     */
    @Override
    protected void onDestroy()
    {
        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
        }
        // an Activity that failed its Intent extras finished in onCreate before building anything
        else if (mResources != null)
        {
            sdk.sdkOnDestroy(this);
            mResources.cleanUpWebView();
            mLoadingScreenTimer.stop();
            mLoadingScreenTimer.cancel();
            mLoadingScreenTimer.purge();
            mLoadingScreenTimer = null;
            if (mLoadingScreenUpdateTimer != null)
            {
                mLoadingScreenUpdateTimer.stop();
                mLoadingScreenUpdateTimer.cancel();
                mLoadingScreenUpdateTimer.purge();
                mLoadingScreenUpdateTimer = null;
            }
        }

        // always call the parent method
        super.onDestroy();
    }

    /**
     * Handler for hardware back button selection.
     */
    @Override
    public void onBackPressed()
    {
        if (!mHardwareButtonsEnabled)
        {
            return;
        }

        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
        }
        else
        {
            // the web content handles the back action; the parent method is not called
            callJSFunction("OnBackButtonPressed");
        }
    }

    /**
     * Handler for hardware menu button selection.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean showMenu = false;

        if (!mHardwareButtonsEnabled)
        {
            return false;
        }

        callJSFunction("OnMenuButtonPressed");

        return showMenu;
    }

    /**
     * System memory level handler.
     */
    @Override
    public void onLowMemory()
    {
        // always call the parent method
        super.onLowMemory();

        mResources.freeWebView();
    }

    /**
     * Configuration change handler.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // always call the parent method
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Activity focus change handler.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // always call the parent method
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus)
        {
            // gain immersive mode
            PropellerSDKUtil.hideSystemUi(getWindow());
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Helper Methods
    //////////////////////////////////////////////////////////////////////

    /**
     * Notify listeners of an Activity completion.
     * 
     * @param result PropellerSDK Activity result.
     */
    private void onPropellerSDKCompleted(PropellerSDKResult result)
    {
        // build the data intent for our script callback
        Intent data = new Intent();
        data.putExtra(getPackageName() + INTENT_EXTRA_PSDK_RESULT, result);
        data.putExtra(getPackageName() + INTENT_EXTRA_PSDK_LAUNCH_ACTION, mLaunchActionId == null ? -1 : mLaunchActionId.intValue());

        // call the PropellerSDKListener
        setResult(Activity.RESULT_OK, data);

        // end ourself
        finish();
    }

    /**
     * Validate Intent extras required to open the activity.
     * 
     * @return True if successful; false on error.
     */
    private boolean validateIntentExtras()
    {
        Bundle extras = getIntent().getExtras();
        String packagePrefix = getPackageName();

        if (extras == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected Activity Intent extras", true);
            return false;
        }

        String psdkUrlName = packagePrefix + INTENT_EXTRA_PSDK_URL;
        Object urlObject = extras.getParcelable(psdkUrlName);

        if (urlObject == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected Activity Intent extra " + psdkUrlName, true);
            return false;
        }
        else if (!(urlObject instanceof Uri))
        {
            logMessage(LogLevel.ERROR, "Invalid type for Activity Intent extra " + psdkUrlName, true);
            return false;
        }

        mServerUrl = (Uri)urlObject;
        buildServerUrlParams();

        String psdkParamName = packagePrefix + INTENT_EXTRA_PSDK_PARAMS;
        Object paramObject = extras.getBundle(psdkParamName);

        if (paramObject == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected Activity Intent extra " + psdkParamName, true);
            return false;
        }

        PropellerSDKUtil.appendToParameterMap(mServerUrlParams, (Bundle)paramObject);

        String psdkParamLaunchName = packagePrefix + INTENT_EXTRA_PSDK_LAUNCH_PARAMS;
        Object paramLaunchObject = extras.getBundle(psdkParamLaunchName);

        if (paramLaunchObject == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected Activity Intent extra " + psdkParamLaunchName, true);
            return false;
        }

        PropellerSDKUtil.appendToParameterMap(mServerUrlParams, (Bundle)paramLaunchObject);
        buildLaunchServerUrlParamKeys((Bundle)paramLaunchObject);

        String psdkLaunchActionName = packagePrefix + INTENT_EXTRA_PSDK_LAUNCH_ACTION;
        Object actionObject = extras.getInt(psdkLaunchActionName, -1);

        if (((Integer)actionObject).intValue() == -1)
        {
            logMessage(LogLevel.ERROR, "Missing expected Activity Intent extra " + psdkLaunchActionName, true);
            return false;
        }

        mLaunchActionId = (Integer)actionObject;

        Object orientationObject = null;
        String orientationValue = null;
        String psdkLaunchOrientationName = packagePrefix + INTENT_EXTRA_PSDK_LAUNCH_ORIENTATION;
        orientationObject = extras.getString(psdkLaunchOrientationName);
        orientationValue = (String)orientationObject;
        PropellerSDKOrientation launchOrientation = PropellerSDKOrientation.findByValue(orientationValue);

        if (launchOrientation == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected Activity Intent extra " + psdkLaunchOrientationName, true);
            return false;
        }

        mLaunchOrientation = launchOrientation;

        Object controlStreamObject = extras.getInt(packagePrefix + INTENT_EXTRA_PSDK_VOLUME_CONTROL_STREAM, -1);
        Integer controlStream = (Integer)controlStreamObject;

        if (controlStream != -1)
        {
            setVolumeControlStream(controlStream);
        }

        return true;
    }

    /**
     * Examine the current connectivity state.
     * 
     * @return True if successful; false on error.
     */
    private boolean validateConnectivity()
    {
        boolean noNetwork = !PropellerSDKUtil.hasNetworkConnection(this);

        if (noNetwork)
        {
            logMessage(LogLevel.ERROR, "Data network connection required", true);

            Toast toast = Toast.makeText(this, "Data network connection required", Toast.LENGTH_LONG);
            toast.show();
            return false;
        }

        return true;
    }

    private void buildServerUrlParams()
    {
        mServerUrlParams = new ParameterMap();

        // store the screen dimensions
        Point screenSize = PropellerSDKUtil.getDisplaySize(this);
        mServerUrlParams.add(PropellerSDKParam.SCREEN_DIMENSION_1.value(), Integer.toString(screenSize.x));
        mServerUrlParams.add(PropellerSDKParam.SCREEN_DIMENSION_2.value(), Integer.toString(screenSize.y));
    }

    private void buildLaunchServerUrlParamKeys(Bundle launchParams)
    {
        mLaunchServerUrlParamKeys = new HashSet<String>();

        // add screen dimension keys
        mLaunchServerUrlParamKeys.add(PropellerSDKParam.SCREEN_DIMENSION_1.value());
        mLaunchServerUrlParamKeys.add(PropellerSDKParam.SCREEN_DIMENSION_2.value());

        if (launchParams != null)
        {
            // add launch parameter keys
            Set<String> launchParamKeys = launchParams.keySet();
            mLaunchServerUrlParamKeys.addAll(launchParamKeys);
        }
    }

    /**
     * Set up the Activity foundation components.
     * 
     * @param savedInstanceState Bundle of saved state; can be null.
     * 
     * @return True if successful; false on error.
     */
    private boolean initialize(Bundle savedInstanceState)
    {
        // initialize the window
        initializeWindow();

        // initialize orientation
        initializeOrientation();

        // initialize the view content
        if (!initializeContent())
        {
            return false;
        }

        // initialize the cookie managers
        initializeCookieManagers();

        // initialize the whitelist
        initializeWhitelist();

        // initialize the broadcast receivers
        initializeBroadcastReceivers();

        // initialize the loading screen timer
        initializeLoadingScreenTimer();

        // initialize the loading screen update timer
        initializeLoadingScreenUpdateTimer();

        // create the random number object
        mRandom = new Random();

        return true;
    }

    /**
     * Set up some initial Activity state before applying the view content.
     */
    private void initializeWindow()
    {
        // remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // remove the status bar and support immersive mode
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PropellerSDKUtil.hideSystemUi(window);
    }

    private void initializeOrientation()
    {
        // default to the current auto orientation when undefined
        if (mLaunchOrientation == null)
        {
            mLaunchOrientation = PropellerSDKOrientation.CURRENT_AUTO;
        }

        mServerUrlParams.add(PropellerSDKParam.ORIENTATION.value(), mLaunchOrientation.category(this).value());
        mLaunchServerUrlParamKeys.add(PropellerSDKParam.ORIENTATION.value());

        setRequestedOrientation(mLaunchOrientation.screenOrientation(this));
    }

    /**
     * Create the bundle of a default set of resources, including a web view.
     * 
     * @return True if successful; false on error.
     */
    private boolean initializeContent()
    {
        // initialize the resources to be applied to the view
        if (!initializeResources())
        {
            return false;
        }

        // build a view from the resources
        mContentView = mResources.createContentView(this, mLaunchOrientation);

        // add our content view to the Activity
        setContentView(mContentView);

        // initialize the web view
        initializeWebView();

        return true;
    }

    /**
     * Create the set of needed resources for this Activity.
     * 
     * @return True if successful; false on error.
     */
    private boolean initializeResources()
    {
        mResources = new PropellerSDKResources();

        return true;
    }

    /**
     * Set up the Activity's web view component.
     */
    private void initializeWebView()
    {
        // obtain the web view for configuration
        WebView webView = mResources.getWebView();

        // tell the web view to use the given Web Chrome Client
        webView.setWebChromeClient(getWebChromeClient());

        // tell the web view to use the given Web View Client
        webView.setWebViewClient(getWebViewClient());

        // tell the web view to use the given JavaScript interface
        webView.addJavascriptInterface(new PropellerSDKJSInterface(this), "grantooHostInterface");

        // only allow the web content to manually control scroll bar visibility
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // load an empty data string to ensure the scroll bar hides properly at startup
        webView.loadData("", "text/html", null);
    }

    /**
     * Set up the cookie managers.
     */
    private void initializeCookieManagers()
    {
        // initialize the synchronization for our CookieStore and the CookieManager
        PropellerSDKCookieManager.initialize(this);

        // set the CookieManager to accept cookies
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Set up an initial whitelist.
     */
    private void initializeWhitelist()
    {
        mWhitelist = new ArrayList<Bundle>();

        // NOTES: JSON hierarchy: Array > query Objects > key/value pairs
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("{\"regex\":\"https?://(:?[a-zA-Z0-9-]+\\\\.)*sdkhost\\\\.example(:?\\\\d{0,4})?/.*\"},");
        builder.append("{\"regex\":\"https?://[^/]*\\\\.amazonaws.com/sdkhost[^/]*/maintenance.html\"}");
        builder.append("]");
        String json = builder.toString();

        // parse the whitelist JSON string
        parseWhitelist(json);
    }

    /**
     * Set up broadcast receivers.
     */
    private void initializeBroadcastReceivers()
    {
        // fetch the connectivity broadcast listener
        mConnectivityBroadcastReceiver = getConnectivityBroadcastReceiver();

        // build the connectivity broadcast receiver intent filter
        mConnectivityIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private void initializeLoadingScreenTimer()
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                // force the instructed wait causes to the UI thread
                PropellerSDKActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        timeoutLoadingScreen();
                    }
                });
            }
        };

        long delay = (Long)PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN.value(this);
        mLoadingScreenTimer = new PropellerSDKTimer(task, delay);
    }

    private void initializeLoadingScreenUpdateTimer()
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                // force the instructed wait causes to the UI thread
                PropellerSDKActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadingUpdate();
                    }
                });
            }
        };

        mLoadingScreenUpdateTimer = new PropellerSDKTimer(task, 1, 100, true);

        mPercentLoaded = 0;
        mLastPercentLoaded = 0;
        mRemainingPercentToLoad = 0;
        mSdkActionPercentLoaded = 0;
        mLoadPushTime = 0;
        mLoadPushTimeLimit = 0;
        mSpinnerAngle = 0;
    }

    /**
     * Trigger the load of web view content.
     */
    private void loadWebView()
    {
        // Start timer for loading screen
        mLoadingScreenTimer.start();

        if (mLoadingScreenUpdateTimer != null)
        {
            mLoadingScreenUpdateTimer.start();
        }

        // add a number that is used to cache bust for get requests
        mServerUrlParams.add(PropellerSDKParam.CACHE_BUST.value(), Integer.toString(mRandom.nextInt()));

        if (isDebuggingWebViewContent())
        {
            loadWebViewDebug(mServerUrl, mServerUrlParams);
        }
        else
        {
            // build the server URL address with query parameters
            final StringBuilder stringBuilder = new StringBuilder(mServerUrl.toString());

            // append the parameters as a query string
            if (!mServerUrlParams.isEmpty())
            {
                boolean first = true;
                stringBuilder.append('?');
                for (String key : mServerUrlParams.keySet())
                {
                    if (key == null)
                    {
                        continue;
                    }
                    else if (first)
                    {
                        first = false;
                    }
                    else
                    {
                        stringBuilder.append('&');
                    }
                    String value = mServerUrlParams.get(key);
                    if (value == null)
                    {
                        continue;
                    }
                    try
                    {
                        stringBuilder.append(URLEncoder.encode(key, "UTF-8"));
                        stringBuilder.append('=');
                        stringBuilder.append(URLEncoder.encode(value, "UTF-8"));
                    }
                    catch (UnsupportedEncodingException exception)
                    {
                        logMessage(LogLevel.WARN, exception, "Problem URL encoding " + key + " : "
                                + value, false);
                        return;
                    }
                }
            }

            // always run in the UI Thread due to possible scripted loads
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mResources.getWebView().loadUrl(stringBuilder.toString());
                }
            });
        }
    }

    /**
     * Load the web view content through an HTTP client for debugging.
     * 
     * @param serverUrl The server URL.
     * @param serverUrlParams The server URL parameters.
     */
    private void loadWebViewDebug(final Uri serverUrl, ParameterMap serverUrlParams)
    {
        // pull the base URL
        final String baseUrl = PropellerSDKUtil.getBaseUrl(serverUrl);

        // build an HTTP client to fetch the response with cookies
        AsyncHttpClient httpClient = PropellerSDKUtil.getHttpClient(this, baseUrl);

        // pull the URL path
        String urlPath = PropellerSDKUtil.getUrlPath(serverUrl);

        // add cookies
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(baseUrl);
        if(!TextUtils.isEmpty(cookies)) {
            httpClient.addHeader( "Cookie", cookies);
        }

        // always do a POST request
        httpClient.post(urlPath, serverUrlParams, new AsyncCallback()
        {
            @Override
            public void onComplete(HttpResponse httpResponse)
            {
                // get the Set-Cookie headers
                List<String> cookieHeaders = httpResponse.getHeaders().get("Set-Cookie");
                if(cookieHeaders != null){
                    for (String cookie : cookieHeaders)
                    {
                        CookieManager.getInstance().setCookie(baseUrl, cookie);
                    }
                }
                

                String bodyText = httpResponse.getBodyAsString();

                // replace the viewport meta tag with a fixed one
                String viewportContent = "<meta name=\"viewport\" content=\"";
                viewportContent += "target-densitydpi=device-dpi, ";
                viewportContent += "width=480, ";
                viewportContent += "height=320, ";
                viewportContent += "user-scalable=yes, ";
                viewportContent += "initial-scale=1.0, ";
                viewportContent += "maximum-scale=1.0, ";
                viewportContent += "minimum-scale=1.0";
                viewportContent += "\"/>";
                bodyText = bodyText.replaceAll("<\\s*meta\\s+name=\"viewport\"[^>]*>", viewportContent);

                // load the server response data into the WebView
                mResources.getWebView().loadDataWithBaseURL(baseUrl, bodyText, "text/html", "utf-8", null);
            }
        });
    }

    /**
     * Reload the web view content, optionally removing previous launch parameters.
     * 
     * @param clearLaunchParams True if launch parameters provided in the Intent are to be cleared first.
     */
    private void reloadWebView(boolean clearLaunchParams)
    {
        // cache the previous action
        String previousAction = mServerUrlParams.get(PropellerSDKParam.SDK_ACTION.value());

        if (clearLaunchParams)
        {
            // build a set of keys shared by the current server URL parameters but not the launch parameters
            Set<String> nonLaunchParameterKeys = new HashSet<String>();
            Set<String> currentServerParamKeys = mServerUrlParams.keySet();
            for (String currentServerParamKey : currentServerParamKeys)
            {
                // mark any nulls for removal
                if (currentServerParamKey == null)
                {
                    nonLaunchParameterKeys.add(currentServerParamKey);
                }
                // mark the key for removal if not found in launch parameters
                if (!mLaunchServerUrlParamKeys.contains(currentServerParamKey))
                {
                    nonLaunchParameterKeys.add(currentServerParamKey);
                }
            }
            // remove all the non launch parameter mappings from the current server parameters
            for (String nonLaunchParameterKey : nonLaunchParameterKeys)
            {
                mServerUrlParams.remove(nonLaunchParameterKey);
            }
        }

        // add a key for allowing server-side reload cleanup to take place
        mServerUrlParams.put(PropellerSDKParam.SDK_ACTION.value(), PropellerSDKAction.RELOAD.value());
        // load the web view content with the server URL
        loadWebView();
        // undo the action restoring the previous state
        if (previousAction == null)
        {
            mServerUrlParams.remove(PropellerSDKParam.SDK_ACTION.value());
        }
        else
        {
            mServerUrlParams.put(PropellerSDKParam.SDK_ACTION.value(), previousAction);
        }
    }

    /**
     * Check the debug setting for webview content.
     * 
     * @return True if webview content debug is enabled.
     */
    private boolean isDebuggingWebViewContent()
    {
        return PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.WEBVIEW_CONTENT);
    }

    /**
     * Check the debug setting for webview JavaScript.
     * 
     * @return True if webview JavaScript debug is enabled.
     */
    private boolean isDebuggingWebViewJS()
    {
        return PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.WEBVIEW_JAVASCRIPT);
    }

    /**
     * Call a JavaScript function within the web view content.
     * 
     * @param functionName Name of the function.
     * @param arguments References to the function arguments; each reference must be a valid script reference.
     * 
     * @return True if successful; false on error.
     */
    boolean callJSFunction(String functionName, final String... arguments)
    {
        // ensure the function name
        if (TextUtils.isEmpty(functionName))
        {
            logMessage(LogLevel.WARN, "Function name is missing or invalid", false);
            return false;
        }

        // verify the web view
        final WebView webView = mResources.getWebView();
        if (webView == null)
        {
            logMessage(LogLevel.WARN, "Unable to call JavaScript function on an undefined web view", false);
            return false;
        }

        // build the function call from the given parameters
        StringBuilder functionCallBuilder = new StringBuilder();
        functionCallBuilder.append("javascript:");
        // defend against missing functions
        functionCallBuilder.append("if (typeof(");
        functionCallBuilder.append(functionName);
        functionCallBuilder.append(") === 'function') ");
        // call the JS function
        functionCallBuilder.append(functionName);
        functionCallBuilder.append("(");
        if (arguments != null)
        {
            boolean first = true;
            for (String argument : arguments)
            {
                // intentionally skip empty references so arguments can be given as null
                if (!TextUtils.isEmpty(argument))
                {
                    if (first)
                    {
                        first = false;
                    }
                    else
                    {
                        functionCallBuilder.append(", ");
                    }
                    functionCallBuilder.append(argument);
                }
            }
        }
        functionCallBuilder.append(")");

        // prepare the function call string
        final StringBuilder stringBuilder = functionCallBuilder;

        // always run in the UI Thread due to possible scripted loads
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl(stringBuilder.toString());
            }
        });

        return true;
    }

    /**
     * Create the web chrome client handler components.
     * 
     * @return The web chrome client.
     */
    private WebChromeClient getWebChromeClient()
    {
        return new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                ConsoleMessage.MessageLevel webMessageLevel = consoleMessage.messageLevel();
                String message = consoleMessage.message();

                // enable web console logging
                if (isDebuggingWebViewJS())
                {
                    LogLevel logLevel;

                    switch (webMessageLevel)
                    {
                        case DEBUG:
                            logLevel = LogLevel.DEBUG;
                            break;
                        case ERROR:
                            logLevel = LogLevel.ERROR;
                            break;
                        case LOG:
                            logLevel = LogLevel.INFO;
                            break;
                        case TIP:
                            logLevel = LogLevel.VERBOSE;
                            break;
                        case WARNING:
                            logLevel = LogLevel.WARN;
                            break;
                        default:
                            logLevel = LogLevel.VERBOSE;
                            break;
                    }

                    PropellerSDKUtil.log(logLevel, message);
                }
                else if (webMessageLevel == ConsoleMessage.MessageLevel.WARNING)
                {
                    // ignore insecure content warnings
                    Matcher matcher = PATTERN_INSECURE_HTTPS_CONTENT.matcher(message);
                    if (matcher.find())
                    {
                        // we ignore this message
                        return true;
                    }

                }
                // default logging enabled
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                AlertDialog.Builder builder = PropellerSDKUtil.createAlertDialogBuilder(PropellerSDKActivity.this);

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                    }
                });
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        result.cancel();
                    }
                });
                builder.create().show();

                // inform the WebView that the message has been consumed
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
                AlertDialog.Builder builder = PropellerSDKUtil.createAlertDialogBuilder(PropellerSDKActivity.this);

                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.cancel();
                    }
                });
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        result.cancel();
                    }
                });
                builder.create().show();

                // inform the WebView that the message has been consumed
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                    final JsPromptResult result)
            {
                final PropellerSDKActivity activity = PropellerSDKActivity.this;
                final EditText input = new EditText(PropellerSDKActivity.this);

                // populate and select the default value displayed if provided
                input.setText(defaultValue);
                if (!TextUtils.isEmpty(defaultValue))
                {
                    input.setSelection(defaultValue.length());
                }

                AlertDialog.Builder builder = PropellerSDKUtil.createAlertDialogBuilder(activity);

                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(message);
                builder.setView(input);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm(input.getText().toString());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.cancel();
                    }
                });
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        result.cancel();
                    }
                });
                builder.create().show();

                // inform the WebView that the message has been consumed
                return true;
            }
        };
    }

    /**
     * Create the web view client handler components.
     * 
     * @return The web view client.
     */
    private WebViewClient getWebViewClient()
    {
        FuelCacheManager.init(this);

        return new WebViewClient()
            {
                private boolean mShouldOverrideUrlLoadingCalled;
                
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    // on versions before Honeycomb, check the URL here
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        // ignore the standard data string
                        if (!url.startsWith("data:text/html;"))
                        {
                            // stop loading if the URL wasn't already checked and is overridden
                            if (!mShouldOverrideUrlLoadingCalled)
                            {
                                if (shouldOverrideUrlLoadingBase(view, url))
                                {
                                    view.stopLoading();
                                    return;
                                }
                            }
                        }
                    }

                    // always call the parent method
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // reset the URL check state for the next page
                    mShouldOverrideUrlLoadingCalled = false;

                    // ensure the CookieManager is synchronizing with our CookieStore
                    PropellerSDKCookieManager.sync();
                    // clear the back history...no going back to a previous page
                    view.clearHistory();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    logMessage(LogLevel.ERROR, "Problem loading " + failingUrl + ": " + description + " (code "
                            + errorCode + ")", true);

                    // send analytics
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), errorCode);
                    data.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), failingUrl);
                    PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDKActivity.this,
                            PropellerSDKAnalytics.Event.WEBVIEW_LOADING, description, data);
                }
                
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
                {
                    WebResourceResponse response = null;
                    if (request.getMethod().equals("GET"))
                    {
                        String url = request.getUrl().toString();
                        // Don't intercept and cache requests from the NOT_CACHED_ARRAY.
                        for (String notCachedRequest : PropellerSDKConstant.NOT_CACHED_ARRAY)
                        {
                            if (url.indexOf(notCachedRequest) > -1)
                            {
                                return null;
                            }
                        }
                        // Asset name from end of the URL
                        String assetName = url.substring(url.lastIndexOf('/') + 1);
                        response = FuelCacheManager.instance().load(PropellerSDKActivity.this, request.getUrl().toString(), assetName, "");
                        return response;
                    }
                    return response;
                }

                private boolean shouldOverrideUrlLoadingBase(WebView view, String url)
                {
                    mShouldOverrideUrlLoadingCalled = true;

                    // do not load blank pages
                    if (url.equals("about:blank"))
                    {
                        return true;
                    }

                    // determine if this is a protocol action
                    if (url.startsWith("grantoohost://"))
                    {
                        logMessage(LogLevel.WARN, "Unexpected Fuel custom URL: "
                                + url, false);
                        handleProtocolAction(url.substring(14));
                        return true;
                    }

                    // verify the whitelisted material
                    if (validateWhitelist(url) == null)
                    {
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("url", url);

                        // send analytics
                        PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDKActivity.this,
                                PropellerSDKAnalytics.Event.WEBVIEW_LOADING, "Invalid WebView URL", data);
                        return true;
                    }

                    return false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                {
                    return shouldOverrideUrlLoadingBase(view, request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
                }
                
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    return shouldOverrideUrlLoadingBase(view, url) || super.shouldOverrideUrlLoading(view, url);
                }
            };
    }

    /**
     * Set up the connectivity broadcast receiver that listens for connection changes.
     * 
     * @return A listener for connectivity broadcasts.
     */
    private BroadcastReceiver getConnectivityBroadcastReceiver()
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // check the connectivity
                ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected())
                {
                    return;
                }

                // pop up a Toast describing the network issue when undefined or lacking a connection
                Toast.makeText(context, "Data network connection is unavailable", Toast.LENGTH_LONG).show();
                logMessage(LogLevel.ERROR, "Data network connection is unavailable", true);
            }
        };
    }

    /**
     * Fetch the current configuration JSON string.
     * 
     * @return The configuration JSON data built from the Game's Dynamic data; null on error.
     */
    private String getConfiguration()
    {
        // fetch the Game data
        Bundle gameData = PropellerSDKStorage.loadDynamicsFuelData(this);

        if (gameData != null)
        {
            // fetch the variables bundle within the Game data
            Bundle variablesBundle = gameData.getBundle(FuelAPI.DataField.VARIABLES.value());

            if (variablesBundle != null)
            {
                try
                {
                    // turn the Bundle data into a JSON object
                    JSONObject variablesJSON = JSONHelper.toJSONObject(variablesBundle);

                    // return the JSON object as a string
                    return variablesJSON.toString();
                }
                catch (JSONException exception)
                {
                    logMessage(LogLevel.WARN, exception, "Problem constructing fuel configuration", false);
                }
            }
        }

        // return a null data string
        return null;
    }
    

    /**
     * Fetch the current credentials JSON string for the current user data.
     * 
     * @return The credentials JSON data built from the user details; null on error.
     */
    private String getCredentials()
    {
        // load the stored social login data
        String socialLoginDataString = PropellerSDKStorage.loadSocialLoginData(this);

        // return the social login data string if validated
        if (PropellerSDK.validateSocialLoginData(socialLoginDataString))
        {
            return socialLoginDataString;
        }

        // fetch the current user details
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(this);
        if (userDetails != null)
        {
            // fetch either the user cookie identifier
            String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
            String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

            // validate both the user cookie identifier and the user cookie token
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userToken))
            {
                // build a JSON object of the user's credentials
                JSONObject credentialsJSON = new JSONObject();
                try
                {
                    credentialsJSON.put("userId", userId);
                    credentialsJSON.put("userToken", userToken);
                }
                catch (JSONException exception)
                {
                    logMessage(LogLevel.WARN, exception, "Problem constructing user details credentials", false);
                }

                return credentialsJSON.toString();
            }
        }

        // return a null data string
        return null;
    }

    /**
     * Process tasks given in a Fuel custom URL.
     * 
     * @param query The portion of the URL following the hierarchy and request sequence with a '?'.
     * 
     * @return True if the intended action succeeded; false on error.
     */
    public boolean handleProtocolAction(String query)
    {
        // log the query for debugging
        PropellerSDKUtil.log(LogLevel.DEBUG, query);

        // split up the query string
        String[] parameterPairs = query.split("&");

        // parse each of the key-value pairs
        Bundle keyValuePairs = new Bundle();
        for (String keyValuePair : parameterPairs)
        {
            String parameter = keyValuePair;
            String[] splitPair = parameter.split("=");

            // verify the proper key-value pair syntax
            if (splitPair.length != 2)
            {
                logMessage(LogLevel.WARN, "The query key-pair format is invalid for query parameter "
                        + parameter, false);
                continue;
            }

            // extract the key and the value
            String key = splitPair[0];
            String value = splitPair[1];

            // ensure the proper encoding of the parameters
            try
            {
                value = URLDecoder.decode(value, "UTF-8");
            }
            catch (UnsupportedEncodingException exception)
            {
                logMessage(LogLevel.WARN, exception, "The given encoding is invalid for query parameter "
                        + value, false);
                continue;
            }

            keyValuePairs.putString(key, value);
        }

        // find the protocol action as a key in the Bundle
        String sdkActionValue = keyValuePairs.getString(PropellerSDKParam.SDK_ACTION.value());

        if (TextUtils.isEmpty(sdkActionValue))
        {
            logMessage(LogLevel.ERROR, "Missing protocol action", true);
            return false;
        }

        // convert the action string into a PropellerSDKAction enumeration type
        PropellerSDKAction sdkAction = PropellerSDKAction.findByValue(sdkActionValue);

        if (sdkAction == null)
        {
            logMessage(LogLevel.WARN, "Encountered unknown protocol action: " + sdkActionValue, false);
            return false;
        }

        // handle the SDK action
        switch (sdkAction)
        {
            case LOGOUT:
                return handleProtocolActionLogout(keyValuePairs);
            case DISMISS:
                return handleProtocolActionDismiss(keyValuePairs);
            case RESPOND:
                return handleProtocolActionRespond(keyValuePairs);
            case FAILED:
                return handleProtocolActionFailed(keyValuePairs);
            case SET_USER_DETAIL:
                return handleProtocolActionSetUserDetail(keyValuePairs);
            case PLAY_SOUND:
                return handleProtocolActionPlaySound(keyValuePairs);
            case LOADED:
                return handleProtocolActionLoaded(keyValuePairs);
            case LOAD_UPDATE:
                return handleProtocolActionLoadUpdate(keyValuePairs);
            case READY:
                return handleProtocolActionReady(keyValuePairs);
            case WHITELIST:
                return handleProtocolActionWhitelist(keyValuePairs);
            case WEBSITE:
                return handleProtocolActionWebsite(keyValuePairs);
            case EMAIL:
                return handleProtocolActionEmail(keyValuePairs);
            case LOG:
                return handleProtocolActionLog(keyValuePairs);
            case CONFIGURATION:
                return handleProtocolActionConfiguration(keyValuePairs);
            case CREDENTIALS:
                return handleProtocolActionCredentials(keyValuePairs);
            case SOCIAL_LOGIN:
                return handleProtocolActionSocialLogin(keyValuePairs);
            case SOCIAL_INVITE:
                return handleProtocolActionSocialInvite(keyValuePairs);
            case SOCIAL_SHARE:
                return handleProtocolActionSocialShare(keyValuePairs);
            case INTERRUPTABLE:
            case INTERRUPTIBLE:
                return handleProtocolActionInterruptible(keyValuePairs);
            case MEMORY_DUMP:
                return handleProtocolActionMemoryDump(keyValuePairs);
            case CHALLENGE_COUNT:
                return handleProtocolActionChallengeCount(keyValuePairs);
            case RESULT_POST:
                return handleProtocolActionResultPost(keyValuePairs);
            case SPLASH:
                return handleProtocolActionSplash(keyValuePairs);
            default:
                logMessage(LogLevel.WARN, "Encountered unhandled protocol action: " + sdkAction.value(),
                        false);
                return false;
        }
    }

    /**
     * Handle the LOGOUT protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionLogout(Bundle keyValuePairs)
    {
        // destroy the cookie store
        PropellerSDKCookieManager.removeAllCookies();
        PropellerSDKCookieManager.removeExpiredCookies();
        PropellerSDKCookieManager.removeSessionCookies();
        PropellerSDKCookieManager.sync();

        // remove all user details
        Bundle userDetails = new Bundle();
        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }
        if (!sdk.updateUserDetails(userDetails))
        {
            logMessage(LogLevel.ERROR, "Unable to store user details", true);
            return false;
        }

        // notify listeners of the logout and result then close the Activity
        PropellerSDKResult result = new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, keyValuePairs);
        onPropellerSDKCompleted(result);

        return true;
    }

    /**
     * Handle the DISMISS protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionDismiss(Bundle keyValuePairs)
    {
        // notify listeners of the server response result and close the Activity
        PropellerSDKResult result = new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, keyValuePairs);
        onPropellerSDKCompleted(result);

        return true;
    }

    /**
     * Handle the RESPOND protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionRespond(Bundle keyValuePairs)
    {
        // notify listeners of the server response result and close the Activity
        PropellerSDKResult result = new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, keyValuePairs);
        onPropellerSDKCompleted(result);

        return true;
    }

    /**
     * Handle the FAILED protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionFailed(Bundle keyValuePairs)
    {
        // notify listeners of the server response error and close the Activity
        PropellerSDKResult result = new PropellerSDKResult(PropellerSDKResult.State.FAILED, "Propeller SDK server error",
                keyValuePairs);
        onPropellerSDKCompleted(result);

        return true;
    }

    /**
     * Handle the SET_USER_DETAIL protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionSetUserDetail(Bundle keyValuePairs)
    {
        // extract user detail updates and remove the SDK action
        Bundle userUpdates = new Bundle(keyValuePairs);
        userUpdates.remove(PropellerSDKParam.SDK_ACTION.value());

        // store the user details
        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }
        if (!sdk.updateUserDetails(userUpdates))
        {
            logMessage(LogLevel.ERROR, "Unable to store user details", true);
            return false;
        }

        // clear cached social login data with an empty details SET_USER_DETAIL from the server
        if (userUpdates.isEmpty())
        {
            if (!PropellerSDKStorage.storeSocialLoginData(this, null))
            {
                logMessage(LogLevel.ERROR, "Unable to clear social login data", true);
                return false;
            }
        }

        return true;
    }

    /**
     * Handle the PLAY_SOUND protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionPlaySound(Bundle keyValuePairs)
    {
        // find the sound ID as a key in the Bundle
        String soundId = keyValuePairs.getString(PropellerSDKParam.SOUND_ID.value());

        if (soundId == null)
        {
            logMessage(LogLevel.WARN, "Unable to play undefined sound ID", false);
            return false;
        }

        if (soundId.equals("click"))
        {
            mContentView.playSoundEffect(SoundEffectConstants.CLICK);
        }
        else if (soundId.equals("notify1") || soundId.equals("notify2"))
        {
            // find the default URI for our notification sound
            int notificationType = RingtoneManager.TYPE_NOTIFICATION;
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(notificationType);
            Ringtone notificationRingtone = RingtoneManager.getRingtone(this, defaultSoundUri);

            // ensure the ringtone is obtained
            if (notificationRingtone == null)
            {
                logMessage(LogLevel.WARN, "Unable to obtain the ringtone type: " + notificationType, false);
                return false;
            }

            // play our notification sound
            notificationRingtone.play();
        }
        else
        {
            logMessage(LogLevel.WARN, "Unable to play unhandled sound ID: " + soundId, false);
            return false;
        }

        return true;
    }

    /**
     * Handle the LOADED protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionLoaded(Bundle keyValuePairs)
    {
        // cancel the loading screen timer
        mLoadingScreenTimer.stop();
        // stop the loading percentage count
        if (mLoadingScreenUpdateTimer != null)
        {
            mLoadingScreenUpdateTimer.stop();
        }

        // populate width from protocol, if defined 
        int width = 0;
        String widthValue = keyValuePairs.getString(PropellerSDKParam.WIDTH.value());
        if (widthValue != null)
        {
            try
            {
                width = Integer.parseInt(widthValue);
            }
            catch (NumberFormatException exception)
            {
                logMessage(LogLevel.ERROR, exception, "Invalid content width value supplied by the server", true);
                return false;
            }
        }

        // populate height from protocol, if defined 
        int height = 0;
        String heightValue = keyValuePairs.getString(PropellerSDKParam.HEIGHT.value());
        if (heightValue != null)
        {
            try
            {
                height = Integer.parseInt(heightValue);
            }
            catch (NumberFormatException exception)
            {
                logMessage(LogLevel.ERROR, exception, "Invalid content height value supplied by the server", true);
                return false;
            }
        }

        // populate scale from protocol, if defined
        float scale = 0;
        String scaleValue = keyValuePairs.getString(PropellerSDKParam.SCALE.value());
        if (scaleValue != null)
        {
            try
            {
                scale = Float.parseFloat(scaleValue);
            }
            catch (NumberFormatException exception)
            {
                logMessage(LogLevel.ERROR, exception, "Invalid content scale value supplied the server", true);
                return false;
            }
        }

        // change any of the given resource view dimensions as needed
        if (mResources.updateResourceViews(this, width, height, scale))
        {
            // update the view content to reflect possible resource dimension changes
            mContentView.requestLayout();
        }

        // clear cached social login data
        PropellerSDKStorage.storeSocialLoginData(this, null);

        // removes the loading screen from the UI
        mResources.hideLoadingScreen();

        return true;
    }

    /**
     * Handle the LOAD_UPDATE protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionLoadUpdate(Bundle keyValuePairs)
    {
        // obtain the loaded amount from the protocol, if defined
        String amountValue = keyValuePairs.getString(PropellerSDKParam.AMOUNT.value());
        logMessage(LogLevel.DEBUG, "handleProtocolActionLoadUpdate: " + amountValue, false);

        if (amountValue != null)
        {
            try
            {
                // get a numeric value out
                float adjustedAmount = Float.parseFloat(amountValue);
                mSdkActionPercentLoaded = (int) adjustedAmount;

                // update the percentage
                if (mRemainingPercentToLoad == 0)
                {
                    // on the first update, remember the remaining percentage to load
                    mRemainingPercentToLoad = 100 - mPercentLoaded;
                    mLoadPushTimeLimit = 100;
                }
                else
                {
                    // scale the reported percentage into the remaining percentage to load
                    int newPercentLoaded = 100 - mRemainingPercentToLoad + (mRemainingPercentToLoad * mSdkActionPercentLoaded / 100);

                    // Don't go backwards
                    if (newPercentLoaded > mPercentLoaded)
                    {
                        mPercentLoaded = newPercentLoaded;
                        mLastPercentLoaded = newPercentLoaded;
                    }
                }

                // sanity check
                if (mPercentLoaded >= 100)
                {
                    mPercentLoaded = 100;
                }

                logMessage(LogLevel.DEBUG, "mPercentLoaded = " + mPercentLoaded, false);

            }
            catch (NumberFormatException exception)
            {
                logMessage(LogLevel.ERROR, exception, "Invalid content width value supplied by the server", true);
                return false;
            }
        }

        return true;
    }

    /**
     * Handle the READY protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionReady(Bundle keyValuePairs)
    {
        // enable scrollbars in case they were disabled by our shallow content
        WebView webView = mResources.getWebView();
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }
        return sdk.requestDynamicData();
    }

    /**
     * Handle the WHITELIST protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionWhitelist(Bundle keyValuePairs)
    {
        String name = PropellerSDKParam.WHITELIST.value();
        String json = keyValuePairs.getString(name);

        // ensure the whitelist JSON data
        if (json == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + name, true);
            return false;
        }

        // parse the whitelist JSON string
        return parseWhitelist(json);
    }

    /**
     * Handle the WEBSITE protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionWebsite(Bundle keyValuePairs)
    {
        String name = PropellerSDKParam.WEBSITE.value();
        String url = keyValuePairs.getString(name);

        // ensure that the website URL is defined
        if (url == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + name, true);
            return false;
        }

        // launch the provided URL in the device browser
        Intent visitWebsiteIntent = new Intent(Intent.ACTION_VIEW);
        visitWebsiteIntent.setData(Uri.parse(url));
        startActivity(visitWebsiteIntent);

        return true;
    }

    /**
     * Handle the EMAIL protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionEmail(Bundle keyValuePairs)
    {
        // fetch the email target
        String emailTarget = keyValuePairs.getString(PropellerSDKParam.EMAIL_TARGET.value());
        // fetch the email subject
        String emailSubject = keyValuePairs.getString(PropellerSDKParam.EMAIL_SUBJECT.value());
        // fetch the email body
        String emailBody = keyValuePairs.getString(PropellerSDKParam.EMAIL_BODY.value());

        // build an intent to send an email
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        // set the receiving targets, subject, and message of the intent
        if (TextUtils.isEmpty(emailTarget))
        {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[0]);
        }
        else
        {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTarget });
        }
        if (!TextUtils.isEmpty(emailSubject))
        {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        }
        if (!TextUtils.isEmpty(emailBody))
        {
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        }

        // launch an activity to pick, define, or confirm the intent recipient
        startActivity(Intent.createChooser(emailIntent, null));

        return true;
    }

    /**
     * Handle the LOG protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionLog(Bundle keyValuePairs)
    {
        String name = PropellerSDKParam.MESSAGE.value();
        String message = keyValuePairs.getString(name);

        // ensure the message is defined
        if (message == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + name, true);
            return false;
        }

        // log the message to standard out
        System.out.println(message);

        return true;
    }

    /**
     * Handle the CONFIGURATION protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionConfiguration(Bundle keyValuePairs)
    {
        // pull the name of the callback function
        String name = PropellerSDKParam.CALLBACK.value();
        String callbackName = keyValuePairs.getString(name);

        // ensure the JavaScript callback function name
        if (callbackName == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + name, true);
            return false;
        }

        // call the JavaScript function with the JSON configuration data
        return callJSFunction(callbackName, getConfiguration());
    }

    /**
     * Handle the CREDENTIALS protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionCredentials(Bundle keyValuePairs)
    {
        // pull the name of the callback function
        String name = PropellerSDKParam.CALLBACK.value();
        String callbackName = keyValuePairs.getString(name);

        // ensure the JavaScript callback function name
        if (callbackName == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + name, true);
            return false;
        }

        // call the JavaScript function with the JSON credential data
        return callJSFunction(callbackName, getCredentials());
    }

    /**
     * Handle the SOCIAL_LOGIN protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionSocialLogin(Bundle keyValuePairs)
    {
        // ensure that we have a login before continuing
        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }
        if (sdk.hasSocialLogin())
        {
            // notify listeners of the server response result and close the Activity
            PropellerSDKResult result = new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, keyValuePairs);
            onPropellerSDKCompleted(result);
            return true;
        }

        return false;
    }

    /**
     * Handle the SOCIAL_INVITE protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionSocialInvite(Bundle keyValuePairs)
    {
        return handleProtocolActionSocialPost(keyValuePairs, PropellerSDKSocialAction.INVITE);
    }

    /**
     * Handle the SOCIAL_SHARE protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionSocialShare(Bundle keyValuePairs)
    {
        return handleProtocolActionSocialPost(keyValuePairs, PropellerSDKSocialAction.SHARE);
    }

    /**
     * Handle the social post protocol actions.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * @param socialAction The social post action type to execute.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionSocialPost(Bundle keyValuePairs, PropellerSDKSocialAction socialAction)
    {
        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }
        boolean hasDetails = false;
        switch (socialAction)
        {
            case INVITE:
                hasDetails = sdk.hasSocialInvite();
                break;
            case SHARE:
                hasDetails = sdk.hasSocialShare();
                break;
            default:
                logMessage(LogLevel.ERROR, "Social action is not a 'post' type: " + socialAction.value(), true);
                return false;
        }
        if (hasDetails)
        {
            // notify listeners of the server response result and close the Activity
            PropellerSDKResult result = new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, keyValuePairs);
            onPropellerSDKCompleted(result);
            return true;
        }

        // convert the social post detail parameters into a Map
        Map<String, Object> socialPostDetails = PropellerSDKUtil.toMap(keyValuePairs);
        if (socialPostDetails == null)
        {
            // the given parameters did not match the type and could not be converted
            PropellerSDKUtil.log(LogLevel.ERROR, "Invalid social post details");
            return false;
        }

        // ensure there are details to populate the dialog
        if (socialPostDetails.isEmpty())
        {
            PropellerSDKUtil.log(LogLevel.ERROR, "Missing social post details");
            return false;
        }

        String subjectKey = PropellerSDKSocialParam.SUBJECT.value();
        String subject = socialPostDetails.containsKey(subjectKey) ? (String)socialPostDetails.get(subjectKey) : "";
        String longMessageKey = PropellerSDKSocialParam.LONG_MESSAGE.value();
        String longMessage = socialPostDetails.containsKey(longMessageKey) ? (String)socialPostDetails.get(longMessageKey) : "";
        String shortMessageKey = PropellerSDKSocialParam.SHORT_MESSAGE.value();
        String shortMessage = socialPostDetails.containsKey(shortMessageKey) ? (String)socialPostDetails.get(shortMessageKey) : "";
        String urlKey = PropellerSDKSocialParam.LINK_URL.value();
        String linkUrl = socialPostDetails.containsKey(urlKey) ? (String)socialPostDetails.get(urlKey) : "";

        // show the social post dialog with the given details
        PropellerSDKSocialPostDialog dialog = new PropellerSDKSocialPostDialog(this, socialAction, subject, longMessage, shortMessage, linkUrl);
        dialog.show();

        return true;
    }

    /**
     * Handle the INTERRUPTABLE protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionInterruptible(Bundle keyValuePairs)
    {
        // ensure the value for enabling hardware buttons
        String name = PropellerSDKParam.ENABLE.value();
        String value = keyValuePairs.getString(name);
        if (value == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + name, true);
            return false;
        }

        // enable or disable the hardware buttons
        if (PropellerSDKUtil.isFalse(value) || PropellerSDKUtil.isTrue(value))
        {
            mHardwareButtonsEnabled = PropellerSDKUtil.isTrue(value);
        }
        else
        {
            logMessage(LogLevel.ERROR, "Invalid value for " + name + ": " + value, true);
            return false;
        }

        return true;
    }

    /**
     * Handle the MEMORY_DUMP protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionMemoryDump(Bundle keyValuePairs)
    {
        // ensure the value for requesting garbage collection
        String name = PropellerSDKParam.REQUEST_GARBAGE_COLLECTION.value();
        String value = keyValuePairs.getString(name);

        if (PropellerSDKUtil.isFalse(value) || PropellerSDKUtil.isTrue(value))
        {
            // dump the memory info
            PropellerSDKUtil.dumpMemoryInfo(PropellerSDKUtil.isTrue(value));
        }
        else
        {
            logMessage(LogLevel.ERROR, "Invalid value for " + name + ": " + value, true);
            return false;
        }

        return true;
    }

    /**
     * Handle the CHALLENGE_COUNT protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionChallengeCount(Bundle keyValuePairs)
    {
        // ensure the value for the challenge count
        String name = PropellerSDKParam.MY_TURN.value();
        String value = keyValuePairs.getString(name);
        if (value == null)
        {
            logMessage(LogLevel.ERROR, "Missing expected query parameter " + name, true);
            return false;
        }

        PropellerSDK sdk = PropellerSDK.instance();
        if (sdk == null)
        {
            logMessage(LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }

        // set the challenge count to the given value
        try
        {
            sdk.setChallengeCounts(Integer.parseInt(value));
        }
        catch (NumberFormatException exception)
        {
            logMessage(LogLevel.ERROR, exception, "Problem parsing the challenge count: " + value, true);
            return false;
        }

        return true;
    }

    /**
     * Handle the RESULT_POST protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionResultPost(Bundle keyValuePairs)
    {
        // clear the last online match result once it has been posted
        String name = PropellerSDKParam.STATUS.value();
        String value = keyValuePairs.getString(name);
        if (PropellerSDKUtil.isTrue(value))
        {
            return PropellerSDKStorage.storeLastOnlineMatchResultData(this, null);
        }

        return true;
    }

    /**
     * Handle the SPLASH protocol action.
     * 
     * @param keyValuePairs The list of parameters parsed from the custom URL query.
     * 
     * @return True if successful; false on error.
     */
    private boolean handleProtocolActionSplash(Bundle keyValuePairs)
    {
        // show the loading screen
        mResources.showLoadingScreen();

        return true;
    }

    /**
     * Store the whitelist as a list of name-value pairs from the given JSON array.
     * 
     * @param json JSON string containing an array of key-value pairs.
     * 
     * @return True if successful; false on error.
     */
    private boolean parseWhitelist(String json)
    {
        JSONArray whitelistArray;

        // parse the whitelist JSON string
        try
        {
            whitelistArray = new JSONArray(json);
        }
        catch (JSONException exception)
        {
            logMessage(LogLevel.ERROR, exception, "Problem parsing the whitelist " + json, true);
            return false;
        }

        // extract the whitelist as a Bundle data structure
        int whitelistSize = whitelistArray.length();

        // clear any existing whitelist data
        mWhitelist.clear();

        // loop through each whitelist entry to validate each as a name-value pair
        for (int i = 0; i < whitelistSize; i++)
        {
            // skip invalid entries
            JSONObject queryParameters;
            try
            {
                queryParameters = whitelistArray.getJSONObject(i);
            }
            catch (JSONException exception)
            {
                logMessage(LogLevel.WARN, exception, "Problem parsing the whitelist item at index "
                        + Integer.valueOf(i), false);
                continue;
            }

            // extract the whitelist item key value pairs as a Bundle
            Iterator<String> iterator = queryParameters.keys();
            Bundle whitelistBundle = new Bundle();
            while (iterator.hasNext())
            {
                String key = iterator.next();

                // do not allow empty keys or null objects as values
                if (TextUtils.isEmpty(key) || queryParameters.isNull(key))
                {
                    logMessage(LogLevel.WARN, "Problem parsing the whitelist item key at index "
                            + Integer.valueOf(i), false);
                    continue;
                }

                // validate the key-value pair
                String value;
                try
                {
                    value = queryParameters.getString(key);
                }
                catch (JSONException exception)
                {
                    logMessage(LogLevel.WARN, exception, "Problem parsing the whitelist item value at index "
                            + Integer.valueOf(i), false);
                    continue;
                }

                // add validated key-value pairs to the whitelist
                whitelistBundle.putString(key, value);
            }

            // add validated and non-empty whitelist items
            if (whitelistBundle.isEmpty())
            {
                logMessage(LogLevel.WARN, "The whitelist item is empty at index " + Integer.valueOf(i), false);
            }
            else
            {
                mWhitelist.add(whitelistBundle);
            }
        }

        return true;
    }

    /**
     * Check a URL against the whitelist of allowed URLs.
     * 
     * @param url The address to validate.
     * 
     * @return The matching whitelist item in a Bundle; null for no match or error.
     */
    private Bundle validateWhitelist(String url)
    {
        // ensure a defined URL to validate
        if (TextUtils.isEmpty(url))
        {
            logMessage(LogLevel.ERROR, "The URL to validate against the whitelist is undefined", true);
            return null;
        }

        // search the whitelist for a basic match
        int whitelistSize = mWhitelist.size();
        for (int i = 0; i < whitelistSize; i++)
        {
            Bundle whitelistItem = mWhitelist.get(i);

            String regex = whitelistItem.getString("regex");

            if (regex == null)
            {
                logMessage(LogLevel.WARN, "Undefined whitelist item encountered at index " + Integer.valueOf(i), false);
            }
            else
            {
                if (Pattern.matches(regex, url))
                {
                    // immediately return the whitelist item upon a match
                    return whitelistItem;
                }
            }
        }

        // no whitelist items matched the given URL, so it is not whitelisted
        logMessage(LogLevel.ERROR, "The URL to validate against the whitelist is invalid: " + url, true);
        return null;
    }

    private void logMessage(LogLevel logLevel, String messagePrefix, boolean finishActivity)
    {
        logMessage(logLevel, 1, null, messagePrefix, finishActivity);
    }

    private void logMessage(LogLevel logLevel, Exception exception, String messagePrefix, boolean finishActivity)
    {
        logMessage(logLevel, 1, exception, messagePrefix, finishActivity);
    }

    private void logMessage(LogLevel logLevel, int callerDepth, Exception exception, String messagePrefix,
            boolean finishActivity)
    {
        // increase caller depth by this method so it gives the correct depth
        callerDepth += 1;

        // log the error message
        if (exception == null)
        {
            PropellerSDKUtil.log(logLevel, messagePrefix, callerDepth);
        }
        else
        {
            PropellerSDKUtil.log(logLevel, exception, messagePrefix, callerDepth);
        }

        // if indicated by the caller, fail immediately
        if (finishActivity)
        {
            PropellerSDKResult result = new PropellerSDKResult(PropellerSDKResult.State.FAILED, PropellerSDKUtil.getLogString(
                    messagePrefix, callerDepth));
            onPropellerSDKCompleted(result);
        }
    }

    private void loadingUpdate()
    {
        // add time for the animation
        mLoadPushTime += .1f;

        TextView loadingTextView = mResources.getLoadingTextView();
        if (loadingTextView != null)
        {
            // push the loading number further after some time without updates
            if (mLoadPushTime > mLoadPushTimeLimit)
            {
                mLoadPushTimeLimit += .01f;
                mLoadPushTime = 0;

                if (mPercentLoaded == mLastPercentLoaded)
                {
                    mPercentLoaded++;

                    // we stop at 99% if we are still loading
                    if (mSdkActionPercentLoaded < 100)
                    {
                        if (mPercentLoaded >= 100)
                        {
                            mPercentLoaded = 99;
                        }
                    }

                    mLastPercentLoaded = mPercentLoaded;
                }
            }
        }

        if (mPercentLoaded >= 100)
        {
            mPercentLoaded = 100;
        }

        // Display how much we have done
        if (loadingTextView != null)
        {
            loadingTextView.setText(mPercentLoaded + "% ");
        }

        // Spin logo
        mResources.rotateLoadingImageView(mSpinnerAngle);
        mSpinnerAngle += 15;
        if (mSpinnerAngle >= 360)
        {
            mSpinnerAngle = 0;
        }
    }

    private void timeoutLoadingScreen()
    {
        // stop loading web view completely
        mResources.getWebView().stopLoading();

        // notify the user
        AlertDialog.Builder builder = PropellerSDKUtil.createAlertDialogBuilder(this);

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Timeout));
        builder.setMessage(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Network_Error));
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                reloadWebView(false);
            }
        });
        builder.setNegativeButton(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Close), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                logMessage(LogLevel.WARN, "Loading cancelled due to network latency", true);
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                logMessage(LogLevel.WARN, "Loading cancelled due to network latency", true);
            }
        });
        builder.create().show();
    }
}
