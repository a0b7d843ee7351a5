/*
 * Broadcasts BOOT_COMPLETED twice, first with no saved login and then after saving one. It checks
 * that GpsService is started only the second time.
 */
package ru.draralor.automap.driver.receivers;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.draralor.automap.gpsservice.GpsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.draralor.automap.driver.preferences.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoStartGpsserviceReceiverTest {

    @Test
    public void startsGpsOnBootOnlyWhenLoggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the receiver handle the broadcast before the queue of
        // started services is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Saving login data is the only thing that changes between the two broadcasts.
        Prefs.saveLoginData("driver", "secret");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GpsService.class.getName(), started.getComponent().getClassName());
    }
}
