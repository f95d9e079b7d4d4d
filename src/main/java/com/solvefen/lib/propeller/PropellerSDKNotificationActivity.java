package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Headless activity that passes the notification extras to the SDK. It relaunches the app's launch
 * activity, when one is stored, only when it is the root of its task, then finishes at once.
 */
public class PropellerSDKNotificationActivity extends Activity
{
    private static Class<?>  mLaunchActivityClass;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get notification bundle data
        Bundle data = getIntent().getExtras();

        // This is true when no other activity sits below this one in the task, which means the app
        // UI is not already open in it.
        Boolean isTaskRoot = isTaskRoot();

        // Handle notification
        PropellerSDK.handleNotification(this, data, isTaskRoot);

        // Resume app normal flow, when the launch activity is known
        Class<?> launchActivityClass = isTaskRoot ? getLaunchActivityClass(this) : null;
        if (launchActivityClass != null)
        {
            Intent intent = new Intent(this, launchActivityClass);

            // Make sure to set flags properly!
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            intent.putExtras(data);

            startActivity(intent);
        }

        // Finalize this (headless) activity
        finish();
    }

    private static Class<?> getLaunchActivityClass(Context context)
    {
        // The class is resolved once and cached statically, so later changes to the stored class
        // name are not picked up in this process.
        if (mLaunchActivityClass == null)
        {
            String fullyQualifiedClassName = PropellerSDKStorage.loadApplicationLaunchActivityData(context);

            if (fullyQualifiedClassName == null)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "No launch activity class set");

                return null;
            }

            try
            {
                mLaunchActivityClass = Class.forName(fullyQualifiedClassName);
            }
            catch (ClassNotFoundException e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "No launch activity class found for " + fullyQualifiedClassName);

                return null;
            }
        }

        return mLaunchActivityClass;
    }
}
