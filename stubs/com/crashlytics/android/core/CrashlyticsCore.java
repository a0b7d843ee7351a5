/*
 * Stand-in for CrashlyticsCore: the keys attached to crash reports are written to the log.
 */
package com.crashlytics.android.core;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    public void setString(String key, String value) {
        Log.i("CrashlyticsCore", key + "=" + value);
    }
}
