/*
 * Tests the login screen's form and start-up gate against FleetServer, with each test starting
 * signed out. The tests cover a manual login that saves the session and moves on to the car list,
 * and form errors that keep the user on the form. They check that a saved session and car open the
 * map, and that a login finishing after the screen is destroyed still saves the session. They also
 * check the permission gate, answered the way the system's permission screen answers, and the
 * password and settings helpers of the form. start builds the screen, submit fills and sends the
 * form, and page reads which pager page is shown.
 */
package ru.draralor.automap.driver.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.example.releasenotesdownloader.ReleaseNotesActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ru.draralor.automap.driver.FleetSignedIn;
import ru.draralor.automap.driver.NonSwipeableViewPager;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.LoginActivity;
import ru.draralor.automap.driver.activities.LoginActivity_;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity_;
import ru.draralor.automap.driver.preferences.Prefs;
import standin.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest extends FleetSignedIn {

    /**
     * Extra keys under which the permission request carries the permission names and the answer
     * carries the grant results; answerPermissionRequest reads the first and writes both.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private String server;
    private LoginActivity activity;

    /**
     * Only records the address, with no credentials or permissions, so each test grants and saves
     * what it needs itself.
     */
    @Override
    protected void signIn() {
        server = "127.0.0.1:" + port;
    }

    private void start(Intent intent) {
        // A null intent gives a plain launch; a non-null one can carry extras such as the
        // notification id.
        activity = Robolectric.buildActivity(LoginActivity_.class, intent).setup().get();
    }

    /**
     * All three fields are filled even when the server field is hidden, so the click always sends
     * the given values.
     */
    private void submit(String server, String login, String password) {
        ((EditText) activity.findViewById(R.id.mServerField)).setText(server);
        ((EditText) activity.findViewById(R.id.mLoginField)).setText(login);
        ((EditText) activity.findViewById(R.id.mPassField)).setText(password);
        activity.findViewById(R.id.mLoginBtn).performClick();
    }

    private int page() {
        // Page 0 is the form and page 1 the car list; the tests wait for 1 after a successful
        // login.
        return ((NonSwipeableViewPager) activity.findViewById(R.id.mViewPager)).getCurrentItem();
    }

    /**
     * The server is stored with its scheme, as a completed login stores it, and an empty car
     * number can be passed to leave no car picked.
     */
    private void saveSession(String carNo) {
        Prefs.saveLoginData("ivanov", "ivanov123");
        Prefs.setServer("http://" + server);
        Prefs.setCarNo(carNo);
    }

    @Test
    public void manualLoginSavesSessionAndOpensWhatsNewAndCarList() throws Exception {
        grantPermissionsAndGps();
        start(null);
        submit(server + "/", "demo", "demo");

        waitFor(() -> page() == 1);
        assertEquals("http://" + server, Prefs.getServer());
        assertEquals("demo", Prefs.getLogin());
        assertEquals("demo", Prefs.getPassword());
        // The stored token is text that contains a refreshToken field.
        assertTrue(Prefs.getToken().contains("refreshToken"));
        // getNextStartedActivity consumes the intent, so the release notes screen is the first
        // activity the login starts.
        Intent whatsNew = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReleaseNotesActivity.class.getName(), whatsNew.getComponent().getClassName());
        waitFor(() -> Prefs.getFio().equals("Демонстрационный водитель"));
        RecyclerView cars = (RecyclerView) activity.findViewById(R.id.mRecyclerView);
        waitFor(() -> cars.getAdapter() != null && cars.getAdapter().getItemCount() == 3);
    }

    @Test
    public void emptyFieldWrongPasswordOrNoConnectionKeepsTheForm() throws Exception {
        grantPermissionsAndGps();
        start(null);
        // An empty login is rejected on the device: the toast is there right away, with no wait.
        submit(server, "", "demo");
        assertEquals(activity.getString(R.string.not_recognized_login), ShadowToast.getTextOfLatestToast());

        submit(server, "demo", "wrong");
        // A wrong password shows the server's rejection text and does not move to the next page.
        waitFor(() -> "Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));

        // Wi-Fi on but no connection up, so the server can't be reached
        FleetServer.stop();
        // Stopped server plus no active network gives the no_connection toast, not the
        // wrong-password one.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(server, "demo", "demo");
        waitFor(() -> activity.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
        // After all three failures the form is still shown, no login is saved and nothing was
        // started.
        assertEquals(0, page());
        assertNull(Prefs.getLogin());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedSessionAndCarOpenTheMap() {
        saveSession("А123ВС77");
        grantPermissionsAndGps();
        // The notification id 7 is passed in and is expected to come back as the map intent's
        // extra.
        start(new Intent().putExtra(LoginActivity.INTENT_START_APP_FROM_NOTIFICATION, 7L));

        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MwmActivity_.class.getName(), map.getComponent().getClassName());
        assertEquals("ivanov", map.getStringExtra("login"));
        assertEquals("ivanov123", map.getStringExtra("password"));
        assertEquals("http://" + server, map.getStringExtra("server"));
        assertEquals("А123ВС77", map.getStringExtra("carNo"));
        assertEquals(7L, map.getLongExtra("intent_start_app_from_notification", 0));
        // FLAG_ACTIVITY_CLEAR_TASK is set and the login screen finishes, so back cannot return to
        // it.
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginThatEndsAfterTheScreenClosedOnlySavesTheSession() {
        grantPermissionsAndGps();
        // The controller is kept so the screen can be paused, stopped and destroyed while the
        // login is pending.
        ActivityController<LoginActivity_> controller = Robolectric.buildActivity(LoginActivity_.class).setup();
        activity = controller.get();
        List<Runnable> later = new ArrayList<>();
        // Async tasks are queued in later instead of running, so the login request runs only when
        // the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        submit(server, "demo", "demo");
        controller.pause().stop().destroy();
        // Runs the first queued task, the login, after the screen is gone; idle then delivers its
        // result, and the session must still be saved.
        later.remove(0).run();
        idle();
        assertEquals("demo", Prefs.getLogin());
    }

    /** Answers the permission request the screen made, as the system's permission screen does. */
    private void answerPermissionRequest(int... results) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
        // The number of results must match the number of names the screen asked for, or the answer
        // would not fit the request.
        assertEquals(results.length, names.length);
        // RESULT_OK with the names and the results together, as the system's permission screen
        // returns them.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
    }

    @Test
    public void permissionGateWaitsForBothPermissions() {
        saveSession("А123ВС77");
        start(null);
        // With a rationale due for storage, denying storage leads to an explaining dialog instead
        // of a silent stop.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Denies the first requested permission and grants the second; the dialog's storage_denied
        // title shows that storage was the denied one.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_storage_denied_title), shadowOf(dialog).getTitle());
        // The map is not started while any requested permission is still denied.
        assertNull(nextStarted(MwmActivity_.class));

        // OK on the dialog asks again for the one still missing; granting it is enough to start
        // the map.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertNotNull(nextStarted(MwmActivity_.class));
    }

    @Test
    public void formHelpersShowPasswordAndClearSavedSession() {
        saveSession("");
        grantPermissionsAndGps();
        start(null);
        EditText serverField = (EditText) activity.findViewById(R.id.mServerField);
        EditText passField = (EditText) activity.findViewById(R.id.mPassField);
        View clear = activity.findViewById(R.id.mTvClear);
        // The server field is hidden while a saved session is shown.
        assertEquals(View.GONE, serverField.getVisibility());

        ImageButton eye = (ImageButton) activity.findViewById(R.id.mMakeVisiblePasswordBtn);
        // The first click shows the password (no transformation, make_visible icon); the second
        // hides it again with the make_invisible icon.
        eye.performClick();
        assertNull(passField.getTransformationMethod());
        assertEquals(R.drawable.password_make_visible, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertTrue(passField.getTransformationMethod() != null);
        assertEquals(R.drawable.password_make_invisible, shadowOf(eye.getDrawable()).getCreatedFromResId());

        // Settings reveals both the server field and the clear link.
        activity.findViewById(R.id.mTvSettings).performClick();
        assertEquals(View.VISIBLE, serverField.getVisibility());
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Clear empties the server field, removes the server and login from Prefs, and then hides
        // itself.
        clear.performClick();
        assertEquals("", serverField.getText().toString());
        assertNull(Prefs.getServer());
        assertNull(Prefs.getLogin());
        assertEquals(View.GONE, clear.getVisibility());
    }
}
