/*
 * Configures the GPS tracking library from saved preferences: initialization reads the daemon host
 * and port, builds a Config with fixed save and send intervals plus the stored GLONASS id, and
 * hands it to GpsManager with the application context. Nothing is initialised when the host is
 * empty or the port is 0, and the boolean result tells the caller which of the two happened.
 */
package ru.draralor.automap.driver.managers;

import com.draralor.automap.gpsservice.GpsManager;
import com.draralor.automap.gpsservice.config.Config;
import com.draralor.automap.gpsservice.config.Provider;

import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;
import ru.draralor.automap.driver.preferences.Prefs;

public class AutomapService {
    /**
     * The intervals are multiples of 1000: 3 * SEC is 3000 and 2 * MIN is 60 * 1000 * 2 = 120000.
     */
    private static long SEC = 1000;
    private static long MIN = 60 * SEC;

    public static long CUSTOM_SAVE_TIME_RUNNING = 3 * SEC;
    public static long CUSTOM_SEND_TIME_RUNNING = 20 * SEC;
    public static long CUSTOM_SAVE_TIME_STOPPED = 2 * MIN;
    public static long CUSTOM_SEND_TIME_STOPPED = 5 * MIN;

    public static boolean initialization() {
        String daemonUrl = Prefs.getDaemonHost();
        int daemonPort = Prefs.getDaemonPort();
        boolean result = false;

        if (!daemonUrl.isEmpty() && daemonPort != 0) {
            Config config = buildConfig(daemonUrl, daemonPort);
            GpsManager.init(MwmApplication.get(), config);
            result = true;
        }
        return result;
    }

    private static Config buildConfig(
            String daemonUrl,
            int daemonPort
    ) {
        // Logging is on and only the Wi-Fi provider is added; the running intervals are the
        // shorter ones, for example a save every 3 * SEC against every 2 * MIN when stopped.
        return Config.newBuilder(MwmApplication.get())
                .setHost(daemonUrl)
                .setPort(daemonPort)
                .setLogging(true)
                .setGlonassId(Prefs.getGlonassId())
                .setSaveTimeIntervalRunning(CUSTOM_SAVE_TIME_RUNNING)
                .setSendTimeIntervalRunning(CUSTOM_SEND_TIME_RUNNING)
                .setSaveTimeIntervalStopped(CUSTOM_SAVE_TIME_STOPPED)
                .setSendTimeIntervalStopped(CUSTOM_SEND_TIME_STOPPED)
                .addProvider(Provider.WIFI)
                .build();
    }
}
