/*
 * Checks that the package's launch intent resolves to LoginActivity_ under MwmApplication and that
 * the built screen shows the login form and its button. It then prints every visible text by
 * walking the window's view tree. FleetServer and GpsDaemon are started on the fixed ports 8089
 * and 8090 around each test, rather than on the free ports other tests ask for.
 */
package ru.draralor.automap.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.draralor.automap.driver.activities.LoginActivity_;
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;
import standin.FleetServer;
import standin.GpsDaemon;

/**
 * The start job, and the README's start command: the stand-in servers come up on this machine and
 * the launcher's activity opens through the application class; the screen's texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void startServers() throws Exception {
        FleetServer.start(8089);
        GpsDaemon.start(8090);
    }

    @After
    public void stopServers() {
        FleetServer.stop();
        GpsDaemon.stop();
    }

    @Test
    public void launcherOpensLoginForm() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        assertEquals(LoginActivity_.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MwmApplication);

        Activity activity = Robolectric.buildActivity(LoginActivity_.class, launch).setup().get();
        // Idling runs the work the activity posted during setup before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        View form = activity.findViewById(R.id.mAuthForm);
        assertNotNull(form);
        assertTrue(form.isShown());
        assertTrue(activity.findViewById(R.id.mLoginBtn).isShown());
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk that skips a hidden view together with its whole subtree. A TextView,
     * including subclasses such as buttons and edit fields, prints its text, or its hint in
     * parentheses when the text is empty; any other leaf view prints nothing.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field with the hint "Login" prints as "(Login)", and one with no hint
            // prints "(null)" because the null hint is concatenated as text.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
