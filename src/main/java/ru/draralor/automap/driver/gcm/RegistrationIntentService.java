/*
 * Obtains a push token for this instance, stores it in Prefs and registers it with the server
 * together with the car id. It then tells listeners through a local "registrationComplete"
 * broadcast. A failed registration gets one retry after the access token is refreshed.
 */
package ru.draralor.automap.driver.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import ru.draralor.automap.driver.exceptions.AccessDeniedException;
import ru.draralor.automap.driver.exceptions.BadRequestException;
import ru.draralor.automap.driver.exceptions.ConnectionException;
import ru.draralor.automap.driver.exceptions.NoConnectionException;
import ru.draralor.automap.driver.exceptions.NoHttpResponseException;
import ru.draralor.automap.driver.exceptions.ResourcesNotFoundedException;
import ru.draralor.automap.driver.managers.TokenManager;
import ru.draralor.automap.driver.models.PushData;
import ru.draralor.automap.driver.models.Token;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.preferences.Prefs;

/**
 * Класс регистрации пуш-сообщений.
 */

public class RegistrationIntentService extends IntentService {

    private static final String LOG_TAG = "RegIntentService";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public RegistrationIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Locking on the string literal serializes registration across all calls, because
            // equal literals are the same interned object.
            synchronized (LOG_TAG) {

                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Prefs.setGcmToken(token);
                sendRegistrationToServer(token, true);
                // The token is marked as sent only when getToken and the server call return
                // without throwing; any exception that escapes clears the flag.
                Prefs.setGCMTokenSent(true);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to complete token refresh", e);
            Prefs.setGCMTokenSent(false);
        }
        // Sent on both success and failure, so receivers must check Prefs to learn the outcome.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token, boolean firstTry) throws Exception {
        PushData pushData = new PushData(token,"android://ru.draralor.automap.driver", Prefs.getCarId());

        try {
            Token valueToken = TokenManager.getToken();
            Api.getService().registerPush(pushData, valueToken.getValue());
        } catch (NoConnectionException | NoHttpResponseException | ResourcesNotFoundedException | BadRequestException | ConnectionException | AccessDeniedException e) {
            e.printStackTrace();
            // one retry after refreshing the access token
            if(firstTry){
                try {
                    TokenManager.refreshToken(false);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                sendRegistrationToServer(token, false);
            } else {
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
