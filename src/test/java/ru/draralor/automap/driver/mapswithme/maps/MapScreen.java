package ru.draralor.automap.driver.mapswithme.maps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import ru.draralor.automap.driver.managers.StoreManager;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.managers.TokenManager;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.preferences.Prefs;
import ru.draralor.automap.driver.stores.DataCached;
import standin.FleetServer;

/**
 * Test support: the driver of car 1 (А123ВС77) logged in to the fleet stand-in, which runs in this
 * process on a free port of 127.0.0.1, and the map screen opened the way the app opens it.
 */
public final class MapScreen {

    private static ActivityController<MwmActivity_> controller;

    /** Starts the fleet stand-in afresh and saves what the login and car screens save. */
    public static void loggedIn() throws IOException {
        int port = FleetServer.start(0);
        // singletons outlive the application between tests
        TokenManager.clearToken();
        Api.deleteService();
        TaskManager.INSTANCE.clear();
        TaskManager.INSTANCE.setLastUpdateTime(0);
        StoreManager.INSTANCE.clearStores();
        DataCached.INSTANCE.clear();
        Prefs.setServer("http://127.0.0.1:" + port);
        Prefs.saveLoginData("demo", "demo");
        Prefs.saveUserData("А123ВС77", 1L, 100001L);
    }

    /** Opens the map screen and waits until its start-up is done (the version check comes last). */
    public static MwmActivity_ open(Intent intent) {
        return open(intent, () -> Prefs.getMobileVersionOfTaskModule() == 1);
    }

    public static MwmActivity_ open(Intent intent, BooleanSupplier done) {
        controller = Robolectric.buildActivity(MwmActivity_.class, intent).setup();
        waitFor(done);
        return controller.get();
    }

    public static ActivityController<MwmActivity_> controller() {
        return controller;
    }

    public static void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        FleetServer.stop();
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
