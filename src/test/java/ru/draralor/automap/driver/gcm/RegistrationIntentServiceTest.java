/*
 * Checks that push registration stores a token locally, sends it to FleetServer as car 1's push id
 * and marks it sent, and that a refresh replaces it on both sides. The refresh is driven step by
 * step: InstanceIDListenerService's start command queues an intent for RegistrationIntentService,
 * and the test then runs that intent service itself. The second test makes every server token
 * expire, then counts the registration POSTs in Retrofit's log to see how many attempts were made.
 */
package ru.draralor.automap.driver.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.draralor.automap.driver.FleetSignedIn;
import ru.draralor.automap.driver.managers.User;
import ru.draralor.automap.driver.preferences.Prefs;
import standin.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest extends FleetSignedIn {

    @Test
    public void pushTokenIsRegisteredForTheCarAndAgainWhenRefreshed() {
        registerPush();
        String token = Prefs.getGcmToken();
        assertFalse(token.isEmpty());
        assertEquals(token, FleetServer.pushId(1));
        // The default passed is false, so this passes only if the flag was actually written as
        // true.
        assertTrue(Prefs.getPrefs().getBoolean(Prefs.SENT_TOKEN_TO_SERVER, false));

        // the instance id is reset (as a failed logout does); Play services then asks for a refresh
        User.changeGCMToken(app);
        // Flags 0 and start id 1; the listener doesn't register by itself, it only starts
        // RegistrationIntentService.
        Robolectric.buildService(InstanceIDListenerService.class).create().startCommand(0, 1);
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), refresh.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the server already holds the
        // new id when the next asserts run.
        Robolectric.buildIntentService(RegistrationIntentService.class, refresh).create().handleIntent();

        assertNotEquals(token, FleetServer.pushId(1));
        assertEquals(Prefs.getGcmToken(), FleetServer.pushId(1));
    }

    @Test
    public void rejectedRegistrationIsTriedOnceMore() {
        // every token the server issues is expired at once, so even a refreshed one gets 403
        FleetServer.setTokenTtl(0);
        registerPush();

        // Nothing is stored for car 1, because both attempts were refused.
        assertNull(FleetServer.pushId(1));
        int posts = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Retrofit")) {
            // A request is counted by Retrofit's outgoing "---> HTTP POST" log line to the
            // register path. Two lines mean the first attempt plus one retry.
            if (item.msg.startsWith("---> HTTP POST") && item.msg.contains("/modules/carroutes/mobile/register")) {
                posts++;
            }
        }
        assertEquals(2, posts);
        // The default here is true, so the assert fails unless false was explicitly stored.
        assertFalse(Prefs.getPrefs().getBoolean(Prefs.SENT_TOKEN_TO_SERVER, true));
    }
}
