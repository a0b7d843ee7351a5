/*
 * Receives a broadcast carrying latitude and longitude extras, keeps them in two fields and hands
 * them to updateRemote, which only writes them to the debug log.
 */
package ru.draralor.automap.driver.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocationReceiver extends BroadcastReceiver {

    /**
     * Both fields hold the last received values; an extra missing from the intent gives -1.
     */
    double latitude;
    double longitude;

    @Override
    public void onReceive(Context context, Intent calledIntent) {

        //get data
        latitude = calledIntent.getDoubleExtra("latitude", -1);
        longitude = calledIntent.getDoubleExtra("longitude", -1);

        updateRemote(latitude, longitude);
    }

    private void updateRemote(double latitude,double longitude){

        // only logs the coordinates
        Log.d("SEND DATA", String.valueOf(latitude).concat(" & ").concat(String.valueOf(longitude)));

    }

}
