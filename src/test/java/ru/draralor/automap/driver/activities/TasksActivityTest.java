/*
 * Tests the task list screen, which each test opens from the map screen's tasks button; the tests
 * start only once the active tab has laid out its two rows. Helpers reach each tab's page through
 * the ViewPager's adapter, count the rows laid out in its list, and play a downward drag gesture.
 * The tests check tab counts and row texts, a picked task being handed back to the map, refetching
 * after FleetServer edits, and how StoreManager answers a request for a store that is already
 * loading. whilePreloading holds the FleetServer class monitor so that such a request arrives in
 * the middle of a load.
 */
package ru.draralor.automap.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ru.draralor.automap.driver.FleetSignedIn;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.adapters.ViewPagerAdapter;
import ru.draralor.automap.driver.enums.Stores;
import ru.draralor.automap.driver.exceptions.AccessDeniedException;
import ru.draralor.automap.driver.managers.StoreManager;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity;
import ru.draralor.automap.driver.stores.Store;
import standin.FleetServer;

/**
 * The task list opened from the map screen, for car 1 of the fleet stand-in: tasks 1 (appointed)
 * and 2 (in progress) are active, 3 done, 4 failed and 5 canceled.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksActivityTest extends FleetSignedIn {

    /**
     * Set before each test by openTasks; tabs, page and list all read views through it.
     */
    private ActivityController<TasksActivity> controller;

    @Before
    public void openTasks() {
        controller = openFromMap(R.id.btnTasks, TasksActivity.class);
        // rows returns -1 until both the page and its list adapter exist, so this waits for
        // exactly two laid-out rows, not just for a bound list.
        waitFor(() -> rows(0) == 2);
    }

    @Test
    public void tabsCountTasksAndPickReturnsTaskToMap() {
        TasksActivity activity = controller.get();
        assertEquals("Задания", activity.getSupportActionBar().getTitle());
        // Tab indexes are 0 active, 1 done, 2 failed and 3 canceled; the later calls to rows and
        // getTabAt rely on this order.
        assertEquals(Arrays.asList("Активные (2)", "Выполненные (1)", "Невыполненные (1)", "Отменённые (1)"), tabTitles());
        // sorted by start: the zone task 2 comes before the route task 1
        View row = list(0).getChildAt(0);
        assertEquals("Зона: Магазин на Арбате", text(row, R.id.mTaskName));
        // Only the shape is fixed, two hour:minute times joined by " - ", not the times
        // themselves.
        assertTrue(text(row, R.id.mTaskTime).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertEquals("Прибытие в геозону", text(row, R.id.mTaskType));
        assertEquals("Забрать возврат в магазине", text(row, R.id.mTaskDescription));
        assertEquals("Маршрут: Пресня — Арбат", text(list(0).getChildAt(1), R.id.mTaskName));

        // The canceled tab binds its list only after it is selected, hence the wait before reading
        // its single row.
        tabs().getTabAt(3).select();
        waitFor(() -> rows(3) == 1);
        assertEquals("Пройти техосмотр", text(list(3).getChildAt(0), R.id.mTaskDescription));

        tabs().getTabAt(0).select();
        waitFor(() -> rows(0) == 2);
        View taskPanel = mapController.get().findViewById(R.id.taskPanel);
        // The panel must be hidden before the pick, so its showing afterwards can only come from
        // picking the second row, task 1.
        assertFalse(taskPanel.isShown());
        list(0).getChildAt(1).performClick();
        waitFor(activity::isFinishing);
        // The finished list's result code and data are handed to the map activity explicitly, the
        // way a returning activity's result would arrive.
        shadowOf(mapController.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        assertEquals(Long.valueOf(1), MwmActivity.getCurrentTaskId());
        assertTrue(taskPanel.isShown());
        assertEquals("Маршрут: Пресня — Арбат", text(taskPanel, R.id.taskName));
    }

    @Test
    public void pullAndMenuRefetchTasks() throws Exception {
        // the dispatcher marks task 2 done
        FleetServer.editCarTask(102, "status", 2);
        // The refresh layout belongs to the active tab's fragment page, not to the activity.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page(0).findViewById(R.id.mSwipeRefreshLayout);
        // The drag only starts the spinner: isRefreshing turns true, but the refresh listener has
        // not run yet.
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        // the spinner's animation, which calls the listener when it ends, runs only when drawn
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Both conditions are awaited together: the done count rising to 2 and the active list
        // shrinking to one row, so a half-applied refetch does not pass.
        waitFor(() -> tabTitles().get(1).equals("Выполненные (2)") && rows(0) == 1);
        assertEquals("Активные (1)", tabTitles().get(0));
        // The layout is looked up again because the page may have been rebuilt by the refetch.
        assertFalse(((SwipeRefreshLayout) page(0).findViewById(R.id.mSwipeRefreshLayout)).isRefreshing());

        // and task 1 failed
        FleetServer.editCarTask(101, "status", 3);
        // The refresh menu item refetches without a drag; with task 1 failed the active tab is
        // left empty.
        shadowOf(controller.get()).clickMenuItem(R.id.action_refresh);
        waitFor(() -> tabTitles().get(2).equals("Невыполненные (2)") && rows(0) == 0);
        assertEquals("Активные (0)", tabTitles().get(0));
        // With zero rows the page shows its mNoTasks view instead.
        assertTrue(page(0).findViewById(R.id.mNoTasks).isShown());
    }

    @Test
    public void storeAskedForWhileItLoadsInTheBackgroundWaitsForThatLoad() throws Exception {
        StoreManager.INSTANCE.setAllStoresIsReadyListener(() -> { });
        Store store = StoreManager.INSTANCE.getStore(Stores.TASKS);
        // 5 is every task of car 1, done, failed and canceled ones included; the asking thread
        // gets the store the preload filled.
        assertEquals(5, whilePreloading(store, () -> { }).get(10, TimeUnit.SECONDS).size());

        // the load fails: the one waiting for it loads again and gets the error
        FutureTask<Store> failed = whilePreloading(store, () -> {
            // These run while the lock is still held, so before the server answers the preload; a
            // zero token lifetime plus expired tokens make that load fail.
            FleetServer.setTokenTtl(0);
            FleetServer.expireTokens();
        });
        // FutureTask wraps whatever getStore threw in ExecutionException; the cause shows that the
        // access error reached the waiting thread.
        ExecutionException e = assertThrows(ExecutionException.class, () -> failed.get(10, TimeUnit.SECONDS));
        assertTrue(e.getCause() instanceof AccessDeniedException);
        // and a later request loads it
        FleetServer.setTokenTtl(3600);
        // Once the token lifetime is set back to 3600, a fresh getStore loads all five tasks
        // again, so the failure left the store loadable.
        assertEquals(5, StoreManager.INSTANCE.getStore(Stores.TASKS).size());
    }

    /**
     * Preloads the task store while the fleet server holds its answers, asks for the store on
     * another thread meanwhile, and runs beforeAnswer before the server answers.
     */
    private static FutureTask<Store> whilePreloading(Store store, Runnable beforeAnswer) throws InterruptedException {
        // Wrapping the request in a FutureTask keeps its result or its exception for the caller's
        // get.
        FutureTask<Store> get = new FutureTask<>(() -> StoreManager.INSTANCE.getStore(Stores.TASKS));
        Thread asking = new Thread(get);
        // Daemon, so a thread left blocked on the store cannot keep the JVM alive after the test.
        asking.setDaemon(true);
        // Everything up to beforeAnswer runs while this monitor is held, which is what keeps the
        // server from answering the preload.
        synchronized (FleetServer.class) {
            StoreManager.INSTANCE.preloadStores(new String[]{Stores.TASKS.getAlias()});
            // Polls every 10 ms until the preload has begun, so that the asking thread arrives
            // during the load and not before it.
            while (!store.isLoading()) {
                Thread.sleep(10);
            }
            asking.start();
            // Waits until the asking thread parks in WAITING, blocked behind the load, or has
            // ended; the isAlive check stops the loop from spinning forever if getStore returned
            // at once.
            while (asking.getState() != Thread.State.WAITING && asking.isAlive()) {
                Thread.sleep(10);
            }
            beforeAnswer.run();
        }
        // Returned after the monitor is released, so the caller's get blocks until the server has
        // answered and the waiting request has finished.
        return get;
    }

    private TabLayout tabs() {
        return (TabLayout) controller.get().findViewById(R.id.tabLayout);
    }

    private List<String> tabTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs().getTabCount(); i++) {
            // String.valueOf turns a tab with no text into "null" instead of throwing.
            titles.add(String.valueOf(tabs().getTabAt(i).getText()));
        }
        return titles;
    }

    private View page(int tab) {
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.viewPager);
        // Returns null before the pager has an adapter; rows treats that case as nothing bound.
        if (pager.getAdapter() == null) {
            return null;
        }
        Fragment fragment = ((ViewPagerAdapter) pager.getAdapter()).getItem(tab);
        // The fragment's view is null until the fragment has been created, so callers of page may
        // get null here too.
        return fragment.getView();
    }

    private ListView list(int tab) {
        return (ListView) page(tab).findViewById(R.id.mTasksListView);
    }

    /** The rows laid out in the tab's list, or -1 while it has none bound. */
    private int rows(int tab) {
        View page = page(tab);
        // page is checked first, so that list is never called on a page that does not exist.
        if (page == null || list(tab).getAdapter() == null) {
            return -1;
        }
        // getChildCount counts only the rows laid out, not every adapter item.
        return list(tab).getChildCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger drawn down the list, far enough to start a refresh. */
    private static void pull(View view) {
        // Every event shares the down time t, and each event time grows with the finger's y, so
        // the gesture reads as one continuous drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // Seven moves from y 60 to 420 in steps of 60 px, ending 400 px below the down point at y
        // 20; the up comes at t+500 ms.
        for (int y = 60; y <= 420; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
    }
}
