package ru.draralor.automap.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.BooleanSupplier;

import ru.draralor.automap.driver.activities.LoginActivity;
import ru.draralor.automap.driver.gcm.RegistrationIntentService;
import ru.draralor.automap.driver.managers.StoreManager;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.managers.TokenManager;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity_;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.preferences.Prefs;
import ru.draralor.automap.driver.stores.DataCached;
import standin.FleetServer;

/**
 * The fleet stand-in on 127.0.0.1 (a free port) and a driver signed in to it as the login screen
 * leaves one (server, credentials, car 1), with the map screen and the screens it opens closed
 * after the test. The app's singletons outlive a Robolectric test, so they start empty here;
 * AsyncTasks run on the test thread, their results on the next idle main looper.
 */
public abstract class FleetSignedIn {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected int port;
    protected ActivityController<MwmActivity_> mapController;
    private ActivityController<?> screen;

    @Before
    public void startFleet() throws Exception {
        port = FleetServer.start(0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Api.deleteService();
        TokenManager.clearToken();
        TaskManager.INSTANCE.clear();
        TaskManager.INSTANCE.setLastUpdateTime(0);
        StoreManager.INSTANCE.clearStores();
        DataCached.INSTANCE.clear();
        LoginActivity.IsDemo = false;
        signIn();
    }

    /** What the login and car screens save; the login screen's tests start signed out instead. */
    protected void signIn() {
        Prefs.setServer("http://127.0.0.1:" + port);
        Prefs.saveLoginData("demo", "demo");
        Prefs.saveUserData("А123ВС77", 1L, 100001L);
    }

    @After
    public void stopFleet() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (mapController != null) {
            mapController.pause().stop().destroy();
        }
        FleetServer.stop();
    }

    /** The dispatcher adds a zone task for car 1 (its car task's id is id + 100); returns the recorded changes. */
    protected static JsonArray addZoneTask(long id, long zoneId, String description) {
        return FleetServer.addTask("{\"id\":" + id + ",\"status\":0,\"from\":1797580800000,\"till\":1797588000000,"
                + "\"routeId\":null,\"zoneId\":" + zoneId + ",\"typeId\":1,\"typeName\":\"Прибытие в геозону\","
                + "\"description\":\"" + description + "\",\"deleted\":false,\"carIds\":[1],\"carTasks\":[{\"id\":"
                + (id + 100) + ",\"taskId\":" + id + ",\"carId\":1,\"status\":0,\"deleted\":false}]}");
    }

    /** Push registration as the map screen starts it. */
    protected void registerPush() {
        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(app, RegistrationIntentService.class)).create().handleIntent();
    }

    protected Intent mapIntent() {
        return new Intent(app, MwmActivity_.class);
    }

    /** Opens the map screen and waits until its start-up is done (the version check comes last). */
    protected MwmActivity_ openMap(Intent intent) {
        return openMap(intent, () -> Prefs.getMobileVersionOfTaskModule() == 1);
    }

    protected MwmActivity_ openMap(Intent intent, BooleanSupplier done) {
        mapController = Robolectric.buildActivity(MwmActivity_.class, intent).setup();
        waitFor(done);
        return mapController.get();
    }

    /** Opens the map screen, presses the button and opens the screen that it starts. */
    protected <T extends Activity> ActivityController<T> openFromMap(int button, Class<T> type) {
        MwmActivity_ map = openMap(mapIntent());
        map.findViewById(button).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller;
        return controller;
    }

    protected static void grantPermissionsAndGps() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                idle();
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

    /** The next activity started with the given class, skipping others. */
    protected Intent nextStarted(Class<?> activity) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }
}
