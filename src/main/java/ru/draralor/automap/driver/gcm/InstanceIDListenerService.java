/*
 * When the instance ID token is rotated, starts RegistrationIntentService so that a fresh push
 * token is fetched and registered again.
 */
package ru.draralor.automap.driver.gcm;

import android.content.Intent;

/**
 * Класс работы с Instance ID.
 */
public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {

    /** Log message tag */
    private static final String TAG = "GCMInstanceIDLS";

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
