package ru.draralor.automap.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.draralor.automap.driver.gcm.RegistrationIntentService;
import ru.draralor.automap.driver.managers.StoreManager;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.managers.TokenManager;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.preferences.Prefs;
import ru.draralor.automap.driver.stores.DataCached;
import standin.FleetServer;

/**
 * The fleet stand-in on 127.0.0.1 (a free port) and a driver signed in to it as the login screen
 * leaves one (server, credentials, car 1). The app's singletons outlive a Robolectric test, so
 * they start empty here; AsyncTasks run on the test thread, their results on the next idle main
 * looper.
 */
public abstract class FleetSignedIn {

    protected Application app;
    protected int port;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        port = FleetServer.start(0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Api.deleteService();
        TokenManager.clearToken();
        TaskManager.INSTANCE.clear();
        TaskManager.INSTANCE.setLastUpdateTime(0);
        StoreManager.INSTANCE.clearStores();
        DataCached.INSTANCE.clear();
        Prefs.setServer("http://127.0.0.1:" + port);
        Prefs.saveLoginData("demo", "demo");
        Prefs.saveUserData("А123ВС77", 1L, 100001L);
    }

    @After
    public void stopServer() {
        FleetServer.stop();
    }

    /** Push registration as the map screen starts it. */
    protected void registerPush() {
        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(app, RegistrationIntentService.class)).create().handleIntent();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started with the given class, skipping others. */
    protected Intent nextStarted(Class<?> activity) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }
}
