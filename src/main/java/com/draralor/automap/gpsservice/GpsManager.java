package com.draralor.automap.gpsservice;

import android.content.Context;
import android.content.Intent;

import com.draralor.automap.gpsservice.config.Config;
import com.draralor.automap.gpsservice.utils.Preferences;

/**
 * Entry point of the library: stores the config and starts or stops GpsService.
 */
public class GpsManager {

    public static void init(Context context, Config config) {
        Preferences.setAutomapConfig(context, config);
    }

    public static void start(Context context) {
        context.startService(new Intent(context, GpsService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, GpsService.class));
    }

    public static void restart(Context context) {
        stop(context);
        start(context);
    }

    public static void clearDB(Context context) {
        GpsService.clearDB(context);
    }

    public static long getLastSaveTime(Context context) {
        return Preferences.getLastSaveTime(context);
    }

    public static long getLastSendTime(Context context) {
        return Preferences.getLastSendTime(context);
    }
}
