/*
 * Tests the car-list page of the login screen with a saved login, server and permissions but no
 * car picked. One test waits for the three cars to load, filters them through the SearchView and
 * picks one; it then checks that the map is started and that the car's number, id and GLONASS id
 * are saved. The other stops FleetServer and removes the network, then checks that a pick shows an
 * error toast, saves nothing and starts nothing. It also checks that a list which never loaded can
 * still be searched. clickFirstRow lays the RecyclerView out so that row 0 can be clicked, and
 * find searches the view tree by type.
 */
package ru.draralor.automap.driver.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.draralor.automap.driver.FleetSignedIn;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.LoginActivity;
import ru.draralor.automap.driver.activities.LoginActivity_;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity_;
import ru.draralor.automap.driver.preferences.Prefs;
import standin.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class CarListFragmentTest extends FleetSignedIn {

    /**
     * Replaces the base sign-in: stores the credentials, the server at the inherited port and the
     * permissions, but no car number, so the car list is what the tests work with.
     */
    @Override
    protected void signIn() {
        Prefs.saveLoginData("demo", "demo");
        Prefs.setServer("127.0.0.1:" + port);
        grantPermissionsAndGps();
    }

    @Test
    public void carListLoadsFiltersAndSavesThePickedCar() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        // Jumps straight to the car-list page, without going through the form.
        activity.setPage(LoginActivity.FR_CAR_LIST_POSITION);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mRecyclerView);
        View empty = activity.findViewById(R.id.emptyView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        // A query that matches nothing shows the empty view.
        search.setQuery("нет такой", false);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The lowercase "е789" matches the saved plate "Е789КХ199", so the filter ignores case; it
        // leaves exactly one row.
        search.setQuery("е789", false);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());

        clickFirstRow(list);
        // peekNextStartedActivity leaves the intent in place, so the poll can look at it again on
        // each try.
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MwmActivity_.class.getName());
        });
        assertEquals("Е789КХ199", Prefs.getCarNo());
        assertEquals(3L, (long) Prefs.getCarId());
        // 3 and 100003 are the picked car's id and GLONASS id as FleetServer lists them.
        assertEquals(100003L, (long) Prefs.getGlonassId());
    }

    @Test
    public void withoutConnectionNoMapOpensAndSearchStillWorks() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        activity.setPage(LoginActivity.FR_CAR_LIST_POSITION);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mRecyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        // the car's lookup fails: the error is shown and the map stays closed
        FleetServer.stop();
        // With the server stopped and no active network, the car lookup triggered by the click
        // cannot succeed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickFirstRow(list);
        // Waits for either outcome, so the asserts that follow tell which one happened instead of
        // the wait running until it gives up.
        waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(activity.getString(R.string.something_was_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // The car number stays the empty string, not null, which shows that no car was saved.
        assertEquals("", Prefs.getCarNo());

        // a list that could not be loaded at all can still be searched
        LoginActivity second = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        second.setPage(LoginActivity.FR_CAR_LIST_POSITION);
        // idle lets the second screen's failed load finish before the search runs.
        idle();
        find(second.getWindow().getDecorView(), SearchView.class).setQuery("е789", false);
        assertEquals(View.VISIBLE, second.findViewById(R.id.emptyView).getVisibility());
    }

    private static void clickFirstRow(RecyclerView list) {
        // RecyclerView makes no view holders until it is measured and laid out; an exact 480x800
        // gives row 0 a holder, so findViewHolderForAdapterPosition does not return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /**
     * Depth-first, checking the root before its children in order; returns the first view of the
     * type, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
