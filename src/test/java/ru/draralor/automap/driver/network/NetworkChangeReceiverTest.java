/*
 * Checks how the map screen reacts to connectivity broadcasts. Losing the network shows a toast.
 * Getting it back reloads tasks, so a task the server added while offline shows up as a third
 * marker. The network state is set on the shadow ConnectivityManager, and CONNECTIVITY_ACTION is
 * then broadcast by hand, because setting the state alone sends nothing.
 */
package ru.draralor.automap.driver.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ru.draralor.automap.driver.FleetSignedIn;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.mapswithme.maps.MapView;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity_;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest extends FleetSignedIn {

    @Test
    public void lossShowsToastAndReturnLoadsTheChanges() {
        MwmActivity_ map = openMap(mapIntent());
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        // Two markers to start with: route 1 and zone 2.
        assertEquals(2, mapView.getMarkers().size());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network is treated as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Нет подключения к интернету", ShadowToast.getTextOfLatestToast());

        // meanwhile, after the last update the app knows of, the dispatcher gives car 1 a new task
        waitFor(() -> System.currentTimeMillis() > TaskManager.INSTANCE.getLastUpdateTime());
        addZoneTask(7, 3, "Заправиться");
        // While offline the app doesn't know of task 7.
        assertNull(TaskManager.INSTANCE.getTask(7L));

        // The arguments are detailed state, type Wi-Fi, subtype 0, available true, and state
        // CONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The marker count goes from 2 to 3 once the reload has brought in task 7.
        waitFor(() -> mapView.getMarkers().size() == 3);
        assertEquals("Зона: Автобаза", TaskManager.INSTANCE.getTask(7L).getTaskName());
    }
}
