/*
 * Checks the driver's profile screen, which each test opens through the map screen's profile
 * button after copying the profile's full name into Prefs. One test reads the shown driver fields.
 * One walks the exit menu through its confirmation dialog: cancelling keeps the session, and
 * confirming clears the login and car and starts the login screen. One opens the changes history
 * from the menu and checks the notes screen it starts.
 */
package ru.draralor.automap.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.example.releasenotesdownloader.ReleaseNotesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.draralor.automap.driver.FleetSignedIn;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.managers.User;
import ru.draralor.automap.driver.preferences.Prefs;

/**
 * The profile opened from the map screen, for the demo driver of the fleet stand-in on car 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends FleetSignedIn {

    /**
     * Rebuilt before each test by openProfile; the tests and the text helper read the activity
     * through it.
     */
    private ActivityController<ProfileActivity> controller;

    @Before
    public void openProfile() {
        // what the login saves from /users/current
        Prefs.setFio(User.getProfile().getFio());
        // The name is stored before the screen is built, so the profile starts with the value the
        // login would have left in Prefs.
        controller = openFromMap(R.id.btnProfile, ProfileActivity.class);
    }

    @Test
    public void showsDriverData() {
        ProfileActivity activity = controller.get();
        assertEquals("Демонстрационный водитель", text(R.id.mFio));
        assertEquals("demo", text(R.id.mLogin));
        assertEquals("А123ВС77", text(R.id.mNumber));
        // Only the scheme and host are fixed, because the port follows the inherited port field.
        assertTrue(text(R.id.mServer).startsWith("http://127.0.0.1:"));
        assertTrue(activity.findViewById(R.id.mFio).isShown());
        // the period and sending settings stay hidden
        assertFalse(activity.findViewById(R.id.serviceSettings).isShown());
    }

    @Test
    public void logoutOnlyAfterConfirmation() {
        shadowOf(controller.get()).clickMenuItem(R.id.action_exit);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Выход", shadowOf(dialog).getTitle().toString());
        assertEquals("Вы действительно хотите выйти из аккаунта?", shadowOf(dialog).getMessage().toString());
        // The negative button cancels; the login still reading "demo" and no started activity show
        // that nothing was cleared.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("demo", Prefs.getLogin());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // A second round on the same activity shows that the menu works again after a cancel, and
        // that the positive button is the one that logs out.
        shadowOf(controller.get()).clickMenuItem(R.id.action_exit);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Выйти", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] login = new Intent[1];
        // The login screen is looked up on the application's shadow, not the activity's; the
        // one-element array lets the lambda hand the found intent out.
        waitFor(() -> (login[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LoginActivity_.class.getName(), login[0].getComponent().getClassName());
        assertNull(Prefs.getLogin());
        // After logout the car id reads as zero, not null, so the cast to long cannot fail on
        // unboxing.
        assertEquals(0, (long) Prefs.getCarId());
    }

    @Test
    public void menuOpensChangesHistory() {
        // as the login screen does
        ReleaseNotesActivity.init(app, "asudstasksandroid");
        shadowOf(controller.get()).clickMenuItem(R.id.action_changes_history);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ReleaseNotesActivity.class.getName(), started.getComponent().getClassName());
        // The captured intent itself builds the notes screen, so the title check covers exactly
        // what the menu started.
        ReleaseNotesActivity notes = Robolectric.buildActivity(ReleaseNotesActivity.class, started).setup().get();
        assertEquals("История изменений", notes.getTitle().toString());
    }

    /**
     * Casts the view to TextView, so an id of another kind of view throws ClassCastException.
     */
    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }
}
