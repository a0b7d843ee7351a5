/*
 * Reacts to connectivity-change broadcasts, but only while MwmActivity is running. Losing the
 * connection shows a toast describing the current status. Regaining it sends a broadcast whose
 * action is the MwmActivity class name, with BROADCAST_STATUS_CONNECTION_BACK under
 * "intent_key_status".
 */
package ru.draralor.automap.driver.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.IOException;

import ru.draralor.automap.driver.mapswithme.maps.MwmActivity;
import ru.draralor.automap.driver.utils.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // An IOException is only printed, so a failure here never escapes onReceive.
        try {
            changeConnection(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void changeConnection(Context context) throws IOException {
        if (MwmActivity.isRunning()) {
            int status = NetworkUtil.getConnectivityStatus(context);
            // 0 means no connection
            if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
                onLostConnection(context);
            } else {
                onGetConnection(context);
            }
        }
    }

    private void onGetConnection(Context context) {
        // A listener must register for this exact action string and read the same extra key to get
        // the status.
        Intent intent = new Intent("ru.draralor.automap.driver.mapswithme.maps.MwmActivity");
        intent.putExtra("intent_key_status", MwmActivity.BROADCAST_STATUS_CONNECTION_BACK);
        context.sendBroadcast(intent);
    }

    private void onLostConnection(Context context) {
        Toast.makeText(context, NetworkUtil.getConnectivityStatusString(context),
                Toast.LENGTH_SHORT).show();
    }

}
