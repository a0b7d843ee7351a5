package ru.draralor.automap.driver.mapswithme.maps;

/**
 * The app's application class as the host runs it. Android's runtime gives every process a default
 * uncaught exception handler, which the app's own handler chains to; the plain JVM under Robolectric
 * has none, so one that prints the exception stands in for it before the app starts.
 */
public class TestMwmApplication extends MwmApplication {

    @Override
    public void onCreate() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        super.onCreate();
    }
}
