/*
 * A base dialog activity that keeps a broadcast receiver registered from onCreate to onDestroy and
 * finishes itself when a BROADCAST_ACTION intent carries status STATUS_CLOSE. Any other status, or
 * a missing one (read as 0), is ignored.
 */
package ru.draralor.automap.driver.popups.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * A popup that closes itself when BROADCAST_ACTION arrives with status 1, as
 * CustomAlerts.hideAllTaskAlerts sends it.
 */
public class SuicidableDialog extends BaseActivityDialog {

    public static final String BROADCAST_ACTION = "ru.draralor.automap.driver.popups.activities.SuicidableDialog";
    public static final String INTENT_KEY_STATUS = "status";
    public static final int STATUS_CLOSE = 1;

    private BroadcastReceiver closeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(INTENT_KEY_STATUS, 0) == STATUS_CLOSE) {
                    finish();
                }
            }
        };
        registerReceiver(closeReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    @Override
    protected void create(Intent intent) {
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration in onCreate; without it the receiver
        // would outlive the activity.
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
