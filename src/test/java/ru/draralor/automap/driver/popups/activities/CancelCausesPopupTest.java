/*
 * Tests CancelCausesPopup when it cancels the watched task's car task with a preset reason, a
 * typed reason, or a car task id taken from a relaunching intent. When no reason is given, the
 * popup opens SetCausePopup instead of cancelling. Results are read back from the server through
 * Api.getService().getTasks with the current token, so each check reflects what was actually
 * stored.
 */
package ru.draralor.automap.driver.popups.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.draralor.automap.driver.FleetSignedIn;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.enums.TaskStatus;
import ru.draralor.automap.driver.managers.TokenManager;
import ru.draralor.automap.driver.mapswithme.maps.MapView;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity_;
import ru.draralor.automap.driver.models.CarTask;
import ru.draralor.automap.driver.models.Task;
import ru.draralor.automap.driver.network.Api;

/**
 * Cancelling the watched zone task 2 (car task 102) from the map screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CancelCausesPopupTest extends FleetSignedIn {

    private MwmActivity_ map;

    @Before
    public void openTask() {
        map = openMap(mapIntent().putExtra("intent_key_task_id", 2L));
    }

    @Test
    public void cancelsWithPresetReason() throws Exception {
        CancelCausesPopup popup = openPopup();
        popup.findViewById(R.id.reason_no_access).performClick();
        popup.findViewById(R.id.btnSendReason).performClick();

        // The watched task id is cleared once the cancel has gone through, so the test waits for
        // that.
        waitFor(() -> MwmActivity.getCurrentTaskId() == null);
        assertTrue(popup.isFinishing());
        assertFalse(map.findViewById(R.id.taskPanel).isShown());
        // Only route 1's marker is left after zone 2 is cancelled.
        assertEquals(1, ((MapView) map.findViewById(R.id.mapView)).getMarkers().size());
        assertServerCarTask(TaskStatus.CANCELED, "Нет проезда к месту");
    }

    @Test
    public void emptyReasonAsksForOneThenTypedReasonCancels() throws Exception {
        CancelCausesPopup popup = openPopup();
        // With no reason picked, sending opens SetCausePopup and doesn't cancel.
        popup.findViewById(R.id.btnSendReason).performClick();
        assertSetCauseOpened(popup);

        // Choosing a custom reason shows the text field; sending while it is still empty asks
        // again.
        popup.findViewById(R.id.custom_reason).performClick();
        EditText customReason = popup.findViewById(R.id.customReason);
        assertEquals(View.VISIBLE, customReason.getVisibility());
        popup.findViewById(R.id.btnSendReason).performClick();
        Intent setCause = assertSetCauseOpened(popup);

        SetCausePopup ask = Robolectric.buildActivity(SetCausePopup.class, setCause).setup().get();
        ask.findViewById(R.id.buttonOk).performClick();
        // OK closes only the prompt: the cancel popup stays open, the task is still watched, and
        // the server still has it in progress with no reason.
        assertTrue(ask.isFinishing());
        assertFalse(popup.isFinishing());
        assertEquals(Long.valueOf(2), MwmActivity.getCurrentTaskId());
        assertServerCarTask(TaskStatus.PROGRESS, null);

        customReason.setText("Пробка на въезде");
        popup.findViewById(R.id.btnSendReason).performClick();
        waitFor(() -> MwmActivity.getCurrentTaskId() == null);
        assertServerCarTask(TaskStatus.CANCELED, "Пробка на въезде");
    }

    @Test
    public void relaunchedForAnotherCarTaskCancelsThatOne() throws Exception {
        CancelCausesPopup popup = openPopup();
        // The new intent retargets the open popup to car task 101, which belongs to task 1.
        popup.onNewIntent(new Intent(app, CancelCausesPopup.class).putExtra(BaseActivityDialog.INTENT_KEY_CAR_ID, 101L));
        popup.findViewById(R.id.reason_no_access).performClick();
        popup.findViewById(R.id.btnSendReason).performClick();
        // idle() lets the pending cancel request finish before the server is queried.
        idle();

        assertServerCarTask(1L, TaskStatus.CANCELED, "Нет проезда к месту");
        // The watched task 2 is left untouched.
        assertServerCarTask(TaskStatus.PROGRESS, null);
    }

    private CancelCausesPopup openPopup() {
        map.findViewById(R.id.btnCancelTask).performClick();
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(CancelCausesPopup.class.getName(), started.getComponent().getClassName());
        // The popup receives car task id 102, which is task 2's.
        assertEquals(102L, started.getLongExtra(BaseActivityDialog.INTENT_KEY_CAR_ID, 0));
        return Robolectric.buildActivity(CancelCausesPopup.class, started).setup().get();
    }

    private Intent assertSetCauseOpened(CancelCausesPopup popup) {
        Intent started = shadowOf(popup).getNextStartedActivity();
        assertEquals(SetCausePopup.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Defaults to task 2, the task these tests watch.
     */
    private void assertServerCarTask(TaskStatus status, String reason) throws Exception {
        assertServerCarTask(2L, status, reason);
    }

    /**
     * Only the task with the matching id is checked, and only its first car task. The status is
     * compared as the enum's ordinal, and a null reason means none may be stored.
     */
    private void assertServerCarTask(long taskId, TaskStatus status, String reason) throws Exception {
        for (Task task : Api.getService().getTasks(TokenManager.getToken().getValue())) {
            if (task.getId() == taskId) {
                CarTask carTask = task.getCarTasks().get(0);
                assertEquals(status.ordinal(), carTask.getStatus().intValue());
                if (reason == null) {
                    assertNull(carTask.getStatusReason());
                } else {
                    assertEquals(reason, carTask.getStatusReason());
                }
            }
        }
    }
}
