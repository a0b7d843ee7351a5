/*
 * Static accessors over one SharedPreferences file that holds the service's settings: daemon host
 * and port, a device id, save and send intervals for the running and stopped states, the database
 * path and size limit, location filters and a logging flag. setAutomapConfig writes every setting
 * from a Config in one batched apply. Each getter reads a single key and returns a default while
 * that key is absent. The last save time and last send time have their own setters, so they can be
 * updated without a Config.
 */
package com.draralor.automap.gpsservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.draralor.automap.gpsservice.Period;
import com.draralor.automap.gpsservice.config.Config;
import com.draralor.automap.gpsservice.config.Provider;

import java.io.File;
import java.util.Set;

public class Preferences {

    public static final String PREFS_FILE = "automap_service_prefs";

    private static final String GLONASS_ID = "glonassId";
    private static final String DAEMON_HOST = "daemonHost";
    private static final String DAEMON_PORT = "daemonPort";
    private static final String LOGGING = "logging";
    private static final String LAST_SAVE_TIME = "lastSaveTime";
    private static final String LAST_SEND_TIME = "lastSendTime";
    private static final String SAVE_TIME_RUNNING = "save_time_running";
    private static final String SEND_TIME_RUNNING = "send_time_running";
    private static final String SAVE_TIME_STOPPED = "save_time_stopped";
    private static final String SEND_TIME_STOPPED = "send_time_stopped";
    private static final String DB_PATH = "databasePath";
    private static final String DB_MAX_SIZE = "databaseMaxSize";
    private static final String PROVIDERS = "providers";
    private static final String ACCURACY = "accuracy";
    private static final String MIN_DISTANCE = "minDistance";
    private static final String MIN_BEARING_DIF = "min_bearing_dif";

    public static SharedPreferences getPrefs(Context context) {
        // MODE_MULTI_PROCESS asks Android to reload the file when it is fetched, so values written
        // by another process can be seen.
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_MULTI_PROCESS);
    }

    public static Long getGlonassId(Context context) {
        // Returns a boxed Long; the value is 0 until a Config has been stored.
        return getPrefs(context).getLong(GLONASS_ID, 0);
    }

    public static String getDaemonHost(Context context) {
        // The empty host here and port 0 below remain the values until setAutomapConfig stores a
        // Config.
        return getPrefs(context).getString(DAEMON_HOST, "");
    }

    public static int getDaemonPort(Context context) {
        return getPrefs(context).getInt(DAEMON_PORT, 0);
    }

    public static long getLastSaveTime(Context context) {
        return getPrefs(context).getLong(LAST_SAVE_TIME, 0);
    }

    public static void setLastSaveTime(long time, Context context) {
        // apply commits to disk asynchronously and reports no failure, but later reads in this
        // process see the new value at once.
        getPrefs(context).edit().putLong(LAST_SAVE_TIME, time).apply();
    }

    public static long getLastSendTime(Context context) {
        return getPrefs(context).getLong(LAST_SEND_TIME, 0);
    }

    public static void setLastSendTime(long time, Context context) {
        getPrefs(context).edit().putLong(LAST_SEND_TIME, time).apply();
    }

    public static long getSaveTimeRunning(Context context) {
        // The four interval getters fall back to the OFTEN period, so an unconfigured service uses
        // its intervals.
        return getPrefs(context).getLong(SAVE_TIME_RUNNING, Period.OFTEN.getSaveTime());
    }

    public static long getSendTimeRunning(Context context) {
        return getPrefs(context).getLong(SEND_TIME_RUNNING, Period.OFTEN.getSendTime());
    }

    public static long getSaveTimeStopped(Context context) {
        return getPrefs(context).getLong(SAVE_TIME_STOPPED, Period.OFTEN.getSaveTimeStopped());
    }

    public static long getSendTimeStopped(Context context) {
        return getPrefs(context).getLong(SEND_TIME_STOPPED, Period.OFTEN.getSendTimeStopped());
    }

    public static String getDatabasePath(Context context) {
        // The default is rebuilt on each call from the app cache directory, giving
        // cacheDir/lvldb-locations.
        return getPrefs(context).getString(DB_PATH, context.getCacheDir() + File.separator + "lvldb-locations");
    }

    public static Boolean isLogging(Context context) {
        return getPrefs(context).getBoolean(LOGGING, false);
    }

    public static int getMinBearingDif(Context context) {
        return getPrefs(context).getInt(MIN_BEARING_DIF, 10);
    }

    public static long getDatabaseMaxSize(Context context) {
        // The default is 0 when unset; what a limit of 0 means is left to the caller.
        return getPrefs(context).getLong(DB_MAX_SIZE, 0);
    }

    public static Set<Provider> getProviders(Context context) {
        // Providers are stored as a JSON array string, the reverse of setToJsonArrayString. With
        // nothing stored, the default array holds only "gps".
        return Utils.jsonArrayStringToSet(getPrefs(context).getString(
                PROVIDERS, "[\"gps\"]"));
    }

    public static int getAccuracy(Context context) {
        // Until configured, the defaults are accuracy 100, minimum distance 3 and minimum bearing
        // difference 10. No units are fixed here.
        return getPrefs(context).getInt(ACCURACY, 100);
    }

    public static int getMinDistance(Context context) {
        return getPrefs(context).getInt(MIN_DISTANCE, 3);
    }

    public static void setAutomapConfig(Context context, Config config) {
        // All keys go into one editor, so a single apply commits them together. getDbPath() must
        // not be null, since toString is called on it.
        getPrefs(context).edit()
                .putString(DAEMON_HOST, config.getHost())
                .putInt(DAEMON_PORT, config.getPort())
                .putLong(GLONASS_ID, config.getGlonassId())
                .putLong(SAVE_TIME_RUNNING, config.getSaveTimeIntervalRunning())
                .putLong(SEND_TIME_RUNNING, config.getSendTimeIntervalRunning())
                .putLong(SAVE_TIME_STOPPED, config.getSaveTimeIntervalStopped())
                .putLong(SEND_TIME_STOPPED, config.getSendTimeIntervalStopped())
                .putString(DB_PATH, config.getDbPath().toString())
                .putInt(MIN_BEARING_DIF, config.getMinBearingDif())
                .putLong(DB_MAX_SIZE, config.getDbMaxSize())
                .putBoolean(LOGGING, config.isLogging())
                .putString(PROVIDERS, Utils.setToJsonArrayString(config.getProviders()))
                .putInt(ACCURACY, config.getMaxAccuracy())
                .putInt(MIN_DISTANCE, config.getMinDistance())
                .apply();
    }
}
