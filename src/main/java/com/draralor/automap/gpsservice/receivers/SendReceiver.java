/*
 * Broadcast receiver that forwards every broadcast it receives to its SendListener by calling
 * onSend, ignoring the intent's action and extras entirely.
 */
package com.draralor.automap.gpsservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draralor.automap.gpsservice.SendListener;

public class SendReceiver extends BroadcastReceiver {
    private final SendListener sendListener;

    public SendReceiver(SendListener sendListener) {
        this.sendListener = sendListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sendListener.onSend();
    }
}
