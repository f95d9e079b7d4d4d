package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;

/**
 * A fuel product (compete, dynamics, ignite and their UIs), registered with fuelimpl.
 */
public interface fuelproduct {

    String getProductName();

    String getProductVersion();

    void onResume(Activity activity);

    void onPause(Activity activity);
}
