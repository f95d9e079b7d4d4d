package com.solvefen.lib.fuelsdk.fuelimpl;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.solvefen.lib.propeller.PropellerSDKUtil;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.RequestLogger;
import com.solvefen.lib.turbomanage.httpclient.android.AndroidHttpClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class fuelutil
{
    private static fuelutil sInstance;
    private static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    public static fuelutil sharedInstance()
    {
        // Created lazily on the first call. The class has no instance fields, so the instance
        // itself carries no state.
        if (sInstance == null)
        {
            sInstance = new fuelutil();
        }
        return sInstance;
    }

    private fuelutil() {}

    /** Retrieves the icon ID of the application. */
    public int getApplicationIconResId(Context context)
    {
        // 0 is returned when the lookup fails. It is never a valid resource ID.
        int iconId = 0;

        // Obtain the application info
        String packageName = context.getPackageName();
        ApplicationInfo appInfo = getApplicationInfo(context, packageName);

        if (appInfo == null)
        {
            // There was an error retrieving the application info, log an error
            Log.e("FuelIgniteEngine", "Unable to retrieve the application icon for " + packageName);
        }
        else
        {
            iconId = appInfo.icon;
        }

        return iconId;
    }

    /** Retrieves the name of the application. */
    public String getApplicationLabel(Context context)
    {
        String name = null;

        if(context != null)
        {
            // Obtain the application info
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = getApplicationInfo(context, packageName);

            if (appInfo == null)
            {
                // There was an error retrieving the application info, log an error
                Log.e("FuelIgniteEngine", "Unable to retrieve the application label for " + packageName);
            }
            else
            {
                PackageManager pm = context.getPackageManager();
                name = pm.getApplicationLabel(appInfo).toString();
            }
        }

        return name;
    }

    /** Returns an object used to access information about a package. */
    public ApplicationInfo getApplicationInfo(Context context, String packageName)
    {
        ApplicationInfo appInfo = null;

        if (context != null && !TextUtils.isEmpty(packageName))
        {
            PackageManager pm = context.getPackageManager();

            // Obtain the application information
            try
            {
                appInfo = pm.getApplicationInfo(packageName, 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Error retrieving the application information
                Log.w("FuelIgniteEngine", "Unable to find package name " + packageName, e);
            }
        }

        return appInfo;
    }

    /** Retrieves the application build number. */
    public int getApplicationBuildNumber(Context context)
    {
        // -1 is returned when the context is null or the package lookup fails.
        int build = -1;

        if(context != null)
        {
            String packageName = context.getPackageName();
            PackageInfo pi = getPackageInfo(context, packageName);

            if (pi == null)
            {
                // There was an error retrieving the application version code, log an error
                Log.d("FuelIgniteEngine", "Unable to retrieve the application version code for " + packageName);
            }
            else
            {
                build = pi.versionCode;
            }
        }

        return build;
    }

    /** Retrieves the application version number. */
    public String getApplicationVersionNumber(Context context)
    {
        // Variables
        String versionName = null;

        // Falls through if nothing is found
        if(context != null)
        {
            // Obtain the application info
            String packageName = context.getPackageName();
            PackageInfo appInfo = getPackageInfo(context, packageName);

            // Obtain the package information
            if (appInfo != null)
            {
                versionName = appInfo.versionName;
            }
        }

        return versionName;
    }

    /** Returns an object used to access information about a package. */
    public PackageInfo getPackageInfo(Context context, String packageName)
    {
        // Flags 0 fills only basic fields such as versionCode and versionName. Permission lists
        // need GET_PERMISSIONS.
        return getPackageInfo(context, packageName, 0);
    }

    /** Returns an object used to access information about a package. */
    public PackageInfo getPackageInfo(Context context, String packageName, int flags)
    {
        PackageInfo pi = null;

        // A null context or an empty name returns null without asking the PackageManager.
        if (context != null && !TextUtils.isEmpty(packageName))
        {
            PackageManager pm = context.getPackageManager();

            // Obtain the package information
            try
            {
                pi = pm.getPackageInfo(packageName, flags);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // A package that is not found is logged at debug level and reported as null.
                Log.d("FuelIgniteEngine", "Unable to find package name " + packageName);
            }
        }

        return pi;
    }

    /** Retrieves the base portion of the URL (the scheme and authority). */
    public String getBaseUrl(Uri uri)
    {
        // Variables
        String baseUrl = "";

        // Verify the URL
        if(uri == null)
        {
            // Specified URI is invalid, return null
            return null;
        }

        // URI looks ok, continue
        // Grab the URI to split apart
        String scheme = uri.getScheme();
        String authority = uri.getEncodedAuthority();

        // Add the scheme
        if(scheme != null)
        {
            baseUrl += scheme;
            baseUrl += "://";
        }

        // Add the authority
        if(authority != null)
        {
            // When both scheme and authority are null, as for a relative URI, the result is an
            // empty string rather than null.
            baseUrl += authority;
        }

        // Return the URL
        return baseUrl;
    }

    /** Retrieves the path portion of the URL. */
    public String getUrlPath(Uri uri)
    {
        if(uri == null)
        {
            // Specified URI is invalid, return null
            return null;
        }

        // Variables
        String path = "";

        // Build the path string from the path segments
        for(String pathSegment : uri.getPathSegments())
        {
            // Segments are decoded, and the query and fragment are left out. "/a/b/?x=1" becomes
            // "/a/b", and a URI with no path gives "".
            path += "/" + pathSegment;
        }

        // Return the path
        return path;
    }

    /** Indicates whether the device has a network connection. */
    public boolean hasNetworkConnection(Context context)
    {
        // Variables
        boolean hasNetworkConnection = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // A network that is still connecting counts as no connection.
        if (ni != null && ni.isConnected())
        {
            // There is a active network connection
            hasNetworkConnection = true;
        }
        else
        {
            // There is not an active network connection
            Log.d("FuelIgniteEngine", "No active network connection found");
        }

        return hasNetworkConnection;
    }

    /**
     * Calculates a hash for the specified string using the MD5 algorithm.
     *
     * @param value The string used to generate the MD5 hash.
     *
     * @return The MD5 hash value.
     */
    public String md5(final String value)
    {
        try
        {
            MessageDigest hash = MessageDigest.getInstance("MD5");      // Get the MD5 algorithm
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on it. A null value throws NullPointerException instead of returning null.
            byte[] bytes = hash.digest(value.getBytes());               // Generate the hash using the MD5 algorithm
            return bytesToHex(bytes);                                   // Convert the byte array to a hex string
        }
        catch (NoSuchAlgorithmException e)
        {
            // Java platforms are required to provide MD5, so this path is not expected. Callers
            // must still handle null.
            return null;
        }
    }

    /** Converts an array of bytes to a hex string. */
    private String bytesToHex(byte[] bytes)
    {
        // Verify the specified bytes
        if (bytes == null)
        {
            return null;
        }

        // Parse the bytes
        char[] hexChars = new char[bytes.length * 2];
        // Each byte becomes two characters, high nibble first. A 16-byte MD5 digest therefore
        // always yields 32 lowercase hex characters.
        for (int j = 0; j < bytes.length; j++)
        {
            // Java bytes are signed, so the mask turns the range -128..127 into 0..255 before the
            // shifts. Without it, byte 0xAB (-85) would index the table with a negative nibble;
            // with it, v is 171, giving 'a' from the high nibble (10) and 'b' from the low nibble
            // (11).
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }

        return new String(hexChars);
    }

    /** Retrieves the HTTP client to use. */
    public AsyncHttpClient getHttpClient(Context context, String charset)
    {
        // Retrieve an HTTP client to use and set common properties
        AndroidHttpClient httpClient = new AndroidHttpClient(context, charset);
        // Both timeouts are in milliseconds, so 45000 is 45 seconds each for connecting and for
        // reading.
        httpClient.setConnectionTimeout(45000);
        httpClient.setReadTimeout(45000);
        httpClient.setMaxRetries(3);
        // Every hook is empty and isLoggingEnabled returns false, so no request or response
        // content is logged by this client.
        httpClient.setRequestLogger(new RequestLogger()
        {
            @Override
            public void logRequest(HttpURLConnection connection, Object content)
                    throws IOException
            {

            }

            @Override
            public void logResponse(HttpResponse response)
            {

            }

            @Override
            public void log(String s)
            {

            }

            @Override
            public boolean isLoggingEnabled()
            {
                return false;
            }
        });

        return httpClient;
    }

    /** Converts a bundle object to a map object. */
    public Map<String, Object> toMap(Bundle bundle)
        throws IllegalArgumentException
    {
        if(bundle == null)
        {
            // The specified bundle is null, return null
            return null;
        }

        // Convert the bundle into a map
        Map<String, Object> map = new HashMap<>();
        // Nested Bundles and lists are converted recursively, so deep nesting adds stack depth per
        // level.
        for(String key : bundle.keySet())
        {
            // Get the value used for the key
            Object value = bundle.get(key);

            // Determine the type of the value
            if(value instanceof Bundle)
            {
                // The value is a bundle object, convert it to a map and store it
                map.put(key, toMap((Bundle)value));
            }
            else if(value instanceof ArrayList)
            {
                // The value is an array, convert it to a list and store it
                map.put(key, toList((ArrayList)value));
            }
            else if(value instanceof String[])
            {
                // A string array (e.g. the avatar URLs) is stored as a list of its strings
                map.put(key, new ArrayList<Object>(java.util.Arrays.asList((String[])value)));
            }
            else if(
                    value == null || value instanceof Boolean || value instanceof Byte ||
                            value instanceof  Float || value instanceof Double || value instanceof Integer ||
                            value instanceof Long || value instanceof String
                    )
            {
                // The value is a common type - i.e. primitive, store it object as is
                map.put(key, value);
            }
            else
            {
                // The value is not a supported type
                throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
            }
        }

        return map;
    }

    /** Converts an array list object to a list object. */
    public List<Object> toList(ArrayList<Parcelable> parcelableArrayList)
        throws IllegalArgumentException
    {
        if(parcelableArrayList == null)
        {
            // The specified array list is null, return null
            return null;
        }

        // Convert the array list into a list
        List<Object> list = new ArrayList<Object>();
        // Elements must be null, Bundle or PrimitiveParcelable. An element that is not Parcelable,
        // such as a String, fails with ClassCastException at the loop's implicit cast rather than
        // with IllegalArgumentException.
        for(Parcelable value : parcelableArrayList)
        {
            // Determine the type of the value
            if(value == null)
            {
                // Add a null value to the list
                list.add(null);
            }
            else if(value instanceof Bundle)
            {
                // The value is a bundle object, convert it to a map and store it
                list.add(toMap((Bundle)value));
            }
            else if(value instanceof PrimitiveParcelable)
            {
                // The value is a primitive object, retrieve the original object and store it
                list.add(((PrimitiveParcelable)value).value());
            }
            else
            {
                // The value is not a supported type
                throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
            }
        }

        return list;
    }

    /** Converts a map object to a Bundle object. */
    public Bundle toBundle(Map<String, Object> map)
        throws IllegalArgumentException
    {
        if(map == null)
        {
            // The specified map is null, return null
            return null;
        }

        // Convert the map to a bundle
        Bundle bundle = new Bundle();
        for(String key : map.keySet())
        {
            // Get the value used for the key
            Object value = map.get(key);

            // Determine the type of the value
            if(value == null)
            {
                // The value is a null object, bundle's don't support null values, just skip it
                continue;
            }
            else if(value instanceof Map)
            {
                // The value is a map object, convert it to a bundle and store it
                bundle.putBundle(key, toBundle((Map)value));
            }
            else if(value instanceof List)
            {
                // The value is a list object, convert it to an ArrayList Parcelable and store it
                bundle.putParcelableArrayList(key, toParcelableArrayList((List)value));
            }
            else if(value instanceof Boolean)
            {
                // The value is a boolean, store just the boolean value
                bundle.putBoolean(key, (boolean)value);
            }
            else if(value instanceof Byte)
            {
                // The value is a byte, store just the byte value
                bundle.putByte(key, (byte)value);
            }
            else if(value instanceof Float)
            {
                // The value is a float, store just the float value
                bundle.putFloat(key, (float)value);
            }
            else if(value instanceof Double)
            {
                // The value is a double, store just the double value
                bundle.putDouble(key, (double) value);
            }
            else if(value instanceof Integer)
            {
                // The value is an int, store just the int value
                bundle.putInt(key, (int) value);
            }
            else if(value instanceof Long)
            {
                // The value is a long, store just the long value
                bundle.putLong(key, (long) value);
            }
            else if(value instanceof String)
            {
                // The value is a string, store just the string value
                bundle.putString(key, (String) value);
            }
            else
            {
                // The value is not a supported type
                throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
            }
        }

        return bundle;
    }

    /** Converts a list object to a ArrayList Parcelable object. */
    public ArrayList<Parcelable> toParcelableArrayList(List<Object> list)
        throws IllegalArgumentException
    {
        if(list == null)
        {
            // The specified list is null, return null
            return null;
        }

        // Convert the list to a Parcelable array list
        ArrayList<Parcelable> parcelableArrayList = new ArrayList<Parcelable>();
        for(Object value : list)
        {
            // Determine the type of the value
            if(value == null)
            {
                // Add a null value to the list
                parcelableArrayList.add(null);
            }
            else if(value instanceof Map)
            {
                // The value is a map object, convert it to a bundle and store it
                parcelableArrayList.add(toBundle((Map)value));
            }
            else if(value instanceof Boolean || value instanceof Byte || value instanceof Float ||
                    value instanceof Double || value instanceof Integer || value instanceof Long ||
                    value instanceof String)
            {
                // The value is a primitive type, convert it to a Parcelable and store it
                parcelableArrayList.add(new PrimitiveParcelable(value));
            }
            else
            {
                // The value is not a supported type
                throw new IllegalArgumentException("Unsupported data type " + value.getClass().getSimpleName());
            }
        }

        return parcelableArrayList;
    }

    /** Indicates whether a given application is currently running. */
    public boolean isApplicationRunning(Context context, boolean foreground)
    {
        // Variables
        boolean isRunning = false;

        // First get the activity manager
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if(am == null)
        {
            // Unable to get the activity manager, return false
            return false;
        }

        // Grab the list of the running apps
        List<ActivityManager.RunningAppProcessInfo> pl = am.getRunningAppProcesses();
        // A missing or empty process list is treated as not running.
        if(pl == null || pl.isEmpty())
        {
            // The list is missing or empty, return false
            return false;
        }

        // Loop through the list setting the run state of the matching process name
        String packageName = context.getPackageName();
        for(ActivityManager.RunningAppProcessInfo info : pl)
        {
            // Only a process whose name equals the package name counts. Extra processes named like
            // "package:worker" are never matched, and the loop stops at the first match.
            if(packageName.equals(info.processName))
            {
                // Check the importance when only foreground processes count
                isRunning = !foreground || info.importance== ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

                // Got a result
                break;
            }
        }

        // Return the found result
        return isRunning;
    }

    /**
     * Retrieves the platform being used.
     *
     * @return the platform as returned by the system.
     */
    public String getPlatform()
    {
        return Build.MODEL;
    }

    /**
     * Retrieves the operating system version.
     *
     * @return the operating system version.
     */
    public String getOSVersion()
    {
        // Reports the API level, for example "level 33", not the release name.
        return "level " + Build.VERSION.SDK_INT;
    }

    /**
     * Retrieves the country code.
     *
     * @return the country code.
     */
    public String getCountry()
    {
        Locale loc = Locale.getDefault();
        // Empty when the default locale has no country.
        return loc.getCountry();
    }

    /** Retrieves the device ID of the device. */
    public String getDeviceID(Context context)
    {
        StringBuilder deviceId = new StringBuilder();

        // The first portion of the device id is the native identifier
        deviceId.append("g2_");
        // StringBuilder appends a null String as the text "null". If no Android ID is available,
        // the ID therefore starts "g2_null" rather than failing.
        deviceId.append(getAndroidId(context));         // Add the hardware android id to the device id

        // Add the second portion of the device id
        StringBuilder rawDeviceId = new StringBuilder();
        // A Google account is preferred. Only when none matches does the first account of any type
        // whose name looks like an email address get used.
        String email = getGoogleAccountName(context);
        if(TextUtils.isEmpty(email))
        {
            // There wasn't a google account found, attempt to get a user account
            Pair<String, String> account = getDeviceAccount(context);
            if(account != null)
            {
                // Got a device account, retrieve its value
                email = account.first;
            }
        }
        // A null email is appended as the text "null". With no account and no MAC address, the
        // hashed input is "nullnull", so such devices share the same hash part.
        rawDeviceId.append(email);                  // Add the email (google account) that is in use

        // Finally add the WiFi MAC address
        rawDeviceId.append(getMACAddress(context));

        // Calculate the MD5 hash of the generated value and add it to the deviceId string
        String md5 = md5(rawDeviceId.toString());
        // When hashing fails, the ID is only "g2_" plus the Android ID, with no fixed-length tail.
        if(md5 != null)
        {
            deviceId.append(md5);               // This MD5 will be a fixed length, as opposed to the arbitrary length of the generated rawDeviceId String
        }

        // Return the device ID
        return deviceId.toString();
    }

    /** Retrieves MAC address as a string. */
    public String getMACAddress(Context context)
    {
        WifiManager wManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        // A device without Wi-Fi has no MAC address
        if (wManager == null) return null;

        // Retrieve the Wifi info
        WifiInfo wInfo = wManager.getConnectionInfo();

        // Retrieve the macAddress
        String macAddress = wInfo.getMacAddress();

        return macAddress;
    }

    /** Retrieves the Android ID from the device. */
    public String getAndroidId(Context context)
    {
        // Get the android ID
        String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        return androidId;
    }

    /** Determines if the specified permission is supported by the application. */
    private boolean hasDefinedPermission(Context context, String permissionName)
    {
        if(context == null || TextUtils.isEmpty(permissionName))
        {
            // Bad parameters, return false
            return false;
        }

        // Retrieve the application information
        PackageInfo pi = PropellerSDKUtil.getPackageInfo(context, context.getPackageName(), PackageManager.GET_PERMISSIONS);
        if(pi == null)
        {
            // Unable to retrieve the package info
            return false;
        }

        // requestedPermissions is null when the app declares no permissions at all. That case is
        // reported as not defined.
        if(pi.requestedPermissions == null)
        {
            // Unable to retrieve the list of permissions
            return false;
        }

        // Check to make sure the permission has been defined by the application
        boolean permissionDefined = false;
        // Names must match exactly, for example "android.permission.GET_ACCOUNTS". A short name
        // will not match.
        for(String perm : pi.requestedPermissions)
        {
            if(perm.equals(permissionName))
            {
                // Permission was found, save the flag
                permissionDefined = true;

                // No need to search anymore
                break;
            }
        }

        // Return flag status
        return permissionDefined;
    }

    /**
     * Determines if the specified permission was granted on the system.
     *
     * Permissions below API 23 are granted at install time based off the AndroidManifest.xml so
     * they are treated as granted. From API 23 on, the permission is checked at runtime.
     *
     * @see ActivityCompat
     * @see ActivityCompat#checkSelfPermission(android.content.Context, String)
     */
    private boolean hasGrantedPermission(Context context, String permission)
    {
        // On these levels, declaring a permission is enough, so it is reported as granted without
        // a runtime check.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Permissions below API 23 are granted at install time
            return true;
        }

        return hasGrantedPermission23(context, permission);
    }

    /** Determines if the specified permission is currently granted. */
    private boolean hasGrantedPermission23(Context context, String permission)
    {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Determines if the specified application is configured to use the specified permission and if it has been granted. */
    public boolean hasPermission(Context context, String permission)
    {
        // Both conditions must hold. Because of short-circuit evaluation, the runtime grant check
        // runs only for permissions the app declares.
        return hasDefinedPermission(context, permission) && hasGrantedPermission(context, permission);
    }

    /** Retrieves the accounts of the given type on the device, or all accounts if no type is given. */
    private Account[] getDeviceAccounts(Context context, String accountType)
    {
        // Starts as an empty array so that callers can loop without a null check when the
        // permission is missing.
        Account[] accounts = new Account[0];

        // Without GET_ACCOUNTS both declared and granted, no accounts are returned, and callers
        // fall back to null results.
        if(hasPermission(context, Manifest.permission.GET_ACCOUNTS))
        {
            // Retrieve the account manager
            AccountManager accountManager = AccountManager.get(context);

            // Retrieve the account list
            if(TextUtils.isEmpty(accountType))
            {
                // An account type was not specified, retrieve all account on the system
                accounts = accountManager.getAccounts();
            }
            else
            {
                // Retrieve only account of the specified type
                accounts = accountManager.getAccountsByType(accountType);
            }
        }

        return accounts;
    }

    /** Retrieves the first google account name found in the system. */
    public String getGoogleAccountName(Context context)
    {
        String email = null;

        // Retrieve the list of Google accounts
        Account[] accounts = getDeviceAccounts(context, "com.google");

        // Parse the account list looking for a pseudo valid email address
        for(Account account : accounts)
        {
            // Local variables
            String name = account.name;

            if(TextUtils.isEmpty(name))
            {
                continue;
            }

            // A value was found, store it and return it
            if(android.util.Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
            {
                // The account name looks like a pseudo valid email address
                email = name;
                // The first matching account wins, in the order the AccountManager returns them.
                break;
            }
        }

        // Return the results
        return email;
    }

    /** Retrieves the first device account found in the system. */
    public Pair<String, String> getDeviceAccount(Context context)
    {
        Pair<String, String> deviceAccount = null;

        // Retrieve the list of all accounts
        Account[] accounts = getDeviceAccounts(context, null);

        // Parse the account list looking for a pseudo valid email address
        for(Account account : accounts)
        {
            // Local variables
            String name = account.name;
            String type = account.type;

            // Verify the name and type
            if(TextUtils.isEmpty(name) || TextUtils.isEmpty(type))
            {
                // Accounts with no name or no type are skipped, because the returned pair needs
                // both.
                continue;
            }

            // A value was found, store it and return it
            if(android.util.Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
            {
                // The account name looks like a pseudo valid email address
                deviceAccount = new Pair<String, String>(name, type);
                break;
            }
        }

        // Return the results
        return deviceAccount;
    }

    /** Retrieves the display resolution. */
    public Point getRawDisplaySize(Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point point;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                point = getRawDisplaySizePost17(display);                       // Display#getRealSize exists on API 17+
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                // Covers API 14 to 16 only. The raw getters are looked up by reflection because
                // getRealSize is not available there.
                point = getRawDisplaySizePost14(display);
            }
            else
            {
                point = getRawDisplaySizePost13(display);                       // Display#getSize exists on API 13+.
            }
        }
        else
        {
            // Only for devices below API 13, where Display#getSize does not exist.
            point = getRawDisplaySize(display);
        }

        // Clamp the size to the display metrics
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The result never exceeds the DisplayMetrics size. A raw size of 1080x2400 with metrics
        // of 1080x2280 returns 1080x2280.
        point.x = Math.min(point.x, metrics.widthPixels);
        point.y = Math.min(point.y, metrics.heightPixels);

        return point;
    }

    private Point getRawDisplaySize(Display display)
    {
        return new Point(display.getWidth(), display.getHeight());
    }

    private Point getRawDisplaySizePost13(Display display)
    {
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    private Point getRawDisplaySizePost14(Display display)
    {
        Point point = new Point();

        // The raw size getters are hidden, look them up by reflection
        try
        {
            Method getRawWidth = Display.class.getMethod("getRawWidth");
            Method getRawHeight = Display.class.getMethod("getRawHeight");
            // invoke returns a boxed Integer, and the cast unboxes it. Any failure, including a
            // missing method or a wrong return type, falls through to the catch block.
            point.x = (Integer) getRawWidth.invoke(display);
            point.y = (Integer) getRawHeight.invoke(display);
        }

        catch (Exception e)
        {
            // Fallback: the size from getSize is used instead of the raw size, so the clamp later
            // in the caller still applies.
            display.getSize(point);
        }

        return point;
    }

    private Point getRawDisplaySizePost17(Display display)
    {
        Point point = new Point();
        display.getRealSize(point);
        return point;
    }

    /** Downloads the specified file asynchronously and stores it internal storage. */
    public void downloadFile(Context context, String url, String subDir, String filename, fueldownloader.fuelDownloaderListener listener)
    {
        StringBuilder fullPathStr = new StringBuilder();
        // Parts are joined without adding separators. INTERNAL_STORAGE_FOLDER and subDir must
        // carry their own slashes to form a valid path.
        fullPathStr.append(context.getFilesDir().getAbsolutePath());
        fullPathStr.append(fuelconstants.INTERNAL_STORAGE_FOLDER);
        if(!TextUtils.isEmpty(subDir))
        {
            fullPathStr.append(subDir);
        }

        // File(parent, child) inserts the separator before the filename. This method does not
        // create the directory.
        File storageFile = new File(fullPathStr.toString(), filename);

        // Start downloading the file
        fueldownloader.fueldownloaderitem downloadItem = new fueldownloader.fueldownloaderitem(url, storageFile);
        (new fueldownloader(true, listener)).execute(downloadItem);
    }
}
