/*
 * Tests the map screen: which task it watches for a given intent extra, what the task panel and
 * MapView then show, and the popups it opens. It also covers the logout path when the server
 * reports no mobile version, the indicators popup, and fetching task geometry in the background.
 * Each test opens the screen through the inherited openMap. It then reads views, the static
 * MwmActivity.getCurrentTaskId and the shadow's queue of started activities.
 */
package ru.draralor.automap.driver.mapswithme.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draralor.automap.gpsservice.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.draralor.automap.driver.FleetSignedIn;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.LoginActivity_;
import ru.draralor.automap.driver.managers.CustomAlerts;
import ru.draralor.automap.driver.popups.activities.IndicatorsDataPopup;
import ru.draralor.automap.driver.popups.activities.ServerNotSupportPopup;
import ru.draralor.automap.driver.popups.activities.TaskRouteReadyPopup;
import ru.draralor.automap.driver.preferences.Prefs;
import standin.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class MwmActivityTest extends FleetSignedIn {

    @Test
    public void watchesTaskFromPopupExtraAndNewIntent() {
        // The popup path passes the task id as a primitive long under "intent_key_task_id".
        MwmActivity_ map = openMap(mapIntent().putExtra("intent_key_task_id", 2L));

        assertEquals(Long.valueOf(2), MwmActivity.getCurrentTaskId());
        assertEquals("Зона: Магазин на Арбате", text(map, R.id.taskName));
        // Only the "HH:mm - HH:mm" shape is checked, not the actual times.
        assertTrue(text(map, R.id.taskTime).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertEquals("Забрать возврат в магазине", text(map, R.id.taskDescription));
        assertTrue(map.findViewById(R.id.btnCancelTask).isShown());
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        // The line is a flat array of latitude and longitude pairs, so 10 values make 5 points.
        assertEquals(10, mapView.getLine().length);
        // The zone task sets a centre, checked to within 1e-4 degrees.
        assertEquals(55.7492, mapView.getCentre().getLatitude(), 1e-4);
        assertEquals(37.5924, mapView.getCentre().getLongitude(), 1e-4);
        // the active tasks of car 1: route 1 and zone 2
        assertEquals(2, mapView.getMarkers().size());
        // Opening a task from a popup extra starts no further activity, unlike the notification
        // path below.
        assertNull(shadowOf(map).getNextStartedActivity());

        // a popup's "show" brings the running screen forward with another task
        mapController.newIntent(mapIntent().putExtra("intent_key_task_id", 1L));
        // newIntent on the running screen replaces the watched task: the id becomes 1 and the
        // panel shows route 1's name.
        assertEquals(Long.valueOf(1), MwmActivity.getCurrentTaskId());
        assertEquals("Маршрут: Пресня — Арбат", text(map, R.id.taskName));
    }

    @Test
    public void watchesTaskFromNotificationAndItsDrawnRouteOpensRouteReadyPopup() {
        // LoginFragment puts the id as a Long object
        MwmActivity_ map = openMap(mapIntent()
                .putExtra("intent_start_app_from_notification", (Serializable) Long.valueOf(1L)));

        // The notification extra is read as a Serializable Long and still yields task 1.
        assertEquals(Long.valueOf(1), MwmActivity.getCurrentTaskId());
        assertEquals("Отвезти товар со склада в магазин", text(map, R.id.taskDescription));
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        double[] line = mapView.getLine();
        // 8 values are 4 points, and the first point is at (55.7625, 37.5550).
        assertEquals(8, line.length);
        assertEquals(55.7625, line[0], 1e-6);
        assertEquals(37.5550, line[1], 1e-6);
        // A route task leaves the centre null, while the zone task in the first test sets one.
        assertNull(mapView.getCentre());

        // Drawing the route is what starts TaskRouteReadyPopup.
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(TaskRouteReadyPopup.class.getName(), started.getComponent().getClassName());

        TaskRouteReadyPopup popup = Robolectric.buildActivity(TaskRouteReadyPopup.class, started).setup().get();
        popup.findViewById(R.id.buttonOk).performClick();
        assertTrue(popup.isFinishing());

        // hiding all task alerts closes it as well
        TaskRouteReadyPopup second = Robolectric.buildActivity(TaskRouteReadyPopup.class, started).setup().get();
        CustomAlerts.INSTANCE.hideAllTaskAlerts(app);
        // The close is polled with waitFor rather than asserted right after the call.
        waitFor(second::isFinishing);
    }

    @Test
    public void serverWithoutMobileVersionLogsOut() {
        FleetServer.setMobileVersion(null);
        // This overload of openMap keeps waiting until the application has some started activity
        // queued.
        MwmActivity_ map = openMap(mapIntent(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(ServerNotSupportPopup.class.getName(), started.getComponent().getClassName());
        // A missing mobile version is stored as 0.
        assertEquals(0, Prefs.getMobileVersionOfTaskModule());

        ServerNotSupportPopup popup = Robolectric.buildActivity(ServerNotSupportPopup.class, started).setup().get();
        popup.findViewById(R.id.buttonOk).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginActivity_.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After logout the login may be null or empty; both are accepted.
        assertTrue(Prefs.getLogin() == null || Prefs.getLogin().isEmpty());
    }

    @Test
    public void indicatorsPopupShowsLastSaveAndSendTimes() {
        long saved = 1797580800000L;
        Preferences.setLastSaveTime(saved, app);
        MwmActivity_ map = openMap(mapIntent());

        map.findViewById(R.id.btnIndicators).performClick();
        Intent started = shadowOf(map).getNextStartedActivity();
        IndicatorsDataPopup popup = Robolectric.buildActivity(IndicatorsDataPopup.class, started).setup().get();
        // The expected text uses the same pattern and the JVM default time zone as the popup, so
        // the result does not depend on where the test runs.
        assertEquals(new SimpleDateFormat("HH:mm dd/MM/yyyy").format(new Date(saved)), text(popup, R.id.dataSave));
        // No coordinates have been sent, so the send field shows the no-valid-coordinates message
        // instead of a time.
        assertEquals("Отсутствуют корректные координаты", text(popup, R.id.dataSend));
        popup.findViewById(R.id.buttonOk).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void taskGeometryMissingFromTheCacheIsFetchedInTheBackground() {
        MwmActivity_ map = openMap(mapIntent());
        // The cache is cleared only after the screen is open, so geometry loaded while opening
        // can't satisfy the lookups.
        ru.draralor.automap.driver.stores.DataCached.INSTANCE.clear();
        // route 1 and zone 2: the first call only starts the fetch, a later one finds it cached
        ru.draralor.automap.driver.managers.TaskHelper helper = ru.draralor.automap.driver.managers.TaskHelper.INSTANCE;
        // Every poll calls getTaskGeometry again: early calls return null while the fetch runs,
        // and the loop ends when both tasks are cached.
        waitFor(() -> helper.getTaskGeometry(map, 1L) != null && helper.getTaskGeometry(map, 2L) != null);
    }

    /**
     * Throws if the id is missing from the activity or its view is not a TextView.
     */
    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
