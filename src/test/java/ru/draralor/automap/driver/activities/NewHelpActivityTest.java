/*
 * Tests of the help pager. Back steps from the last page to the first before the screen finishes.
 * The demo button on the second page, reached from the login screen's help label, signs the login
 * screen in to the demo server. The class extends FleetSignedIn for its set-up and waitFor but
 * overrides signIn so the tests start signed out.
 */
package ru.draralor.automap.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.draralor.automap.driver.FleetSignedIn;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.preferences.Prefs;
import standin.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class NewHelpActivityTest extends FleetSignedIn {

    @Override
    protected void signIn() {
        // Grants only permissions and GPS and saves no server or credentials, so the login screen
        // starts signed out.
        grantPermissionsAndGps();
    }

    private static Fragment page(ViewPager pager, int position) {
        // instantiateItem returns the adapter's fragment for that position, which gives the test
        // the page's view without swiping to it.
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    @Test
    public void backStepsThroughThePages() {
        NewHelpActivity help = Robolectric.buildActivity(NewHelpActivity.class).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.mViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        TextView header = (TextView) page(pager, 0).getView().findViewById(R.id.header);
        assertEquals(help.getString(R.string.header_1_help_activity), header.getText().toString());

        // From the last of the three pages, each back press moves one page left; back finishes the
        // screen only on page 0.
        pager.setCurrentItem(2);
        help.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        help.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(help.isFinishing());
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void demoButtonLogsInToTheDemoServer() throws Exception {
        // R.string.demo_server names the stand-in's default address
        FleetServer.start(8089);
        ActivityController<LoginActivity_> login = Robolectric.buildActivity(LoginActivity_.class).setup();
        login.get().findViewById(R.id.mHelpLabel).performClick();
        Intent helpIntent = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(NewHelpActivity.class.getName(), helpIntent.getComponent().getClassName());

        // The login screen is paused and stopped, as it would be while help covers it, and
        // restarted after help finishes.
        login.pause().stop();
        NewHelpActivity help = Robolectric.buildActivity(NewHelpActivity.class, helpIntent).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.mViewPager);
        pager.setCurrentItem(1);
        page(pager, 1).getView().findViewById(R.id.btn).performClick();
        // Pressing the button sets IsDemo and finishes help; the sign-in itself is checked after
        // the login screen resumes.
        assertTrue(LoginActivity.IsDemo);
        assertTrue(help.isFinishing());

        login.restart().resume();
        ViewPager loginPager = (ViewPager) login.get().findViewById(R.id.mViewPager);
        // Once sign-in completes, the login pager moves to the car list and IsDemo is reset to
        // false.
        waitFor(() -> loginPager.getCurrentItem() == LoginActivity.FR_CAR_LIST_POSITION);
        assertFalse(LoginActivity.IsDemo);
        assertEquals("demo", Prefs.getLogin());
        assertEquals("http://127.0.0.1:8089", Prefs.getServer());
        waitFor(() -> ((RecyclerView) login.get().findViewById(R.id.mRecyclerView)).getAdapter() != null);
    }
}
