package ru.draralor.automap.driver.mapswithme.maps;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.crashlytics.android.Crashlytics;

import java.io.File;

import io.fabric.sdk.android.Fabric;
import ru.draralor.automap.driver.exceptions.UncaughtExceptionHandler;
import ru.draralor.automap.driver.managers.StoreManager;
import ru.draralor.automap.driver.preferences.Prefs;

/**
 * The app's application class: sets up preferences, crash reporting and the stores, and counts the
 * resumed activities so that the rest of the app can tell whether it is in the foreground.
 */
public class MwmApplication extends Application {

    private static MwmApplication sSelf;
    private static int sResumedActivities;

    public static MwmApplication get() {
        return sSelf;
    }

    public static void activityResumed() {
        sResumedActivities++;
    }

    public static void activityPaused() {
        sResumedActivities--;
    }

    public static boolean isAppRunning() {
        return sResumedActivities > 0;
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info.labelRes == 0 ? String.valueOf(info.nonLocalizedLabel) : context.getString(info.labelRes);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sSelf = this;
        sResumedActivities = 0;
        Prefs.initPreferences();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
        Fabric.with(this, new Crashlytics());
        StoreManager.INSTANCE.registerAllStores();
    }

    /**
     * Makes the app's folder on external storage; called once the storage permission is granted.
     */
    public void createRootFolder() {
        File root = getExternalFilesDir(null);
        if (root != null) {
            root.mkdirs();
        }
    }
}
