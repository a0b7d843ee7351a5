/*
 * Covers session failures. A 401 outside the login screen opens AuthFailedPopup, and its OK logs
 * out, clears the car and resets the push instance id. A 403 is replayed with a refreshed token
 * and releases its pooled connection. AutomapErrorHandler wraps a network error that has no
 * message. Sessions are dropped by restarting FleetServer on the same port, so the app's saved
 * token is no longer known.
 */
package ru.draralor.automap.driver.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.squareup.okhttp.ConnectionPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import retrofit.RetrofitError;

import ru.draralor.automap.driver.FleetSignedIn;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.LoginActivity_;
import ru.draralor.automap.driver.gcm.RegistrationIntentService;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.managers.TokenManager;
import ru.draralor.automap.driver.popups.activities.AuthFailedPopup;
import ru.draralor.automap.driver.preferences.Prefs;
import standin.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class SessionFailuresTest extends FleetSignedIn {

    @Test
    public void unauthorizedOutsideLoginOpensAuthFailedPopupWhoseOkLogsOut() throws Exception {
        // a refused login is the login screen's own error
        Prefs.saveLoginData("demo", "неверный");
        // The wrong password yields no token, and the refusal opens no AuthFailedPopup.
        assertNull(TokenManager.getToken());
        assertNull(nextStarted(AuthFailedPopup.class));

        Prefs.saveLoginData("demo", "demo");
        registerPush();
        // The push token is kept so that, after logout, the instance id can be shown to have
        // changed.
        String pushToken = Prefs.getGcmToken();
        // the server restarts and no longer knows the session
        FleetServer.start(port);
        // The first authenticated call after the restart is what gets the 401.
        TaskManager.INSTANCE.fetch(app);

        Intent intent = nextStarted(AuthFailedPopup.class);
        assertNotNull(intent);
        AuthFailedPopup popup = Robolectric.buildActivity(AuthFailedPopup.class, intent).setup().get();
        popup.findViewById(R.id.buttonOk).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Pressing OK shows a progress dialog while the logout runs; idle() then lets the pending
        // work finish.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        idle();

        assertFalse(progress.isShowing());
        assertNotNull(nextStarted(LoginActivity_.class));
        // Logout resets the stored car id to 0.
        assertEquals(0L, (long) Prefs.getCarId());
        // the unregister was refused too, so the instance id was reset instead
        assertNotEquals(pushToken, InstanceID.getInstance(app).getToken(
                RegistrationIntentService.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null));
    }

    @Test
    public void forbiddenRequestIsReplayedWithARefreshedToken() throws Exception {
        String expired = TokenManager.getToken().getValue();
        FleetServer.expireTokens();
        ConnectionPool pool = ConnectionPool.getDefault();
        // Connections in use are the total minus the idle ones. The count is taken before the
        // request so it can be compared afterwards.
        int inUse = pool.getConnectionCount() - pool.getIdleConnectionCount();

        // The call still returns history even though the token expired, because the 403 is
        // replayed.
        assertNotNull(TaskManager.INSTANCE.getTaskHistory(0));
        // After the 403 a new token was obtained.
        assertNotEquals(expired, TokenManager.getToken().getValue());
        assertNull(nextStarted(AuthFailedPopup.class));
        // the 403 answer was closed, so its connection went back to the pool
        assertEquals(inUse, pool.getConnectionCount() - pool.getIdleConnectionCount());
    }

    @Test
    public void networkErrorWithoutMessageIsWrapped() {
        // The IOException has no message, which is the case being wrapped.
        RetrofitError error = RetrofitError.networkError("http://127.0.0.1:" + port + "/users/current", new IOException());
        // The wrapper's cause must be the very same RetrofitError instance.
        assertSame(error, new AutomapErrorHandler().handleError(error).getCause());
    }
}
