/*
 * Hosts four task list tabs (active, done, failed, canceled) in a pager whose swiping can be
 * switched off, and coordinates those tabs from outside. After the views are bound, it shows a
 * blocking progress dialog, installs the toolbar, has TaskManager prepare tasks, builds one
 * TaskListFragment per tab and then dismisses the dialog. Callers then use redrawTaskList to
 * refresh titles and lists after data changes, and startRefreshing and stopRefreshing to lock and
 * unlock tab switching around a reload. The refresh menu item starts a background refetch through
 * TaskManager.
 */
package ru.draralor.automap.driver.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.draralor.automap.driver.NonSwipeableViewPager;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.TasksActivity;
import ru.draralor.automap.driver.adapters.ViewPagerAdapter;
import ru.draralor.automap.driver.enums.Tabs;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.mapswithme.util.UiUtils;

@EFragment(R.layout.fragment_task_tabs)
public class TaskTabsFragment extends BaseFragment {
    private static final String LOG_TAG = TaskTabsFragment.class.getSimpleName();

    @ViewById
    TabLayout tabLayout;
    @ViewById
    NonSwipeableViewPager viewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private ProgressDialog mProgress;
    /**
     * Set in onAttach, which runs before the views are bound, so showPreloader and the refresh
     * task can use it as their context.
     */
    private Activity mActivity;

    @AfterViews
    public void main() {
        setHasOptionsMenu(true);
        // The dialog is shown before the tabs are built, and setupViewPager dismisses it once the
        // adapter is attached.
        showPreloader();
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.actionBar);
        UiUtils.showHomeUpButton(toolbar);
        ((TasksActivity) getActivity()).setSupportActionBar(toolbar);
        prepareTabs();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tasks, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_refresh:
                // TaskManager.refetch runs off the main thread on the shared pool so that the work
                // does not block the UI; its result is not handled here.
                new AsyncTask<Context, Void, Void>() {
                    @Override
                    protected Void doInBackground(Context... params) {
                        TaskManager.INSTANCE.refetch(params[0]);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mActivity);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @UiThread
    public void prepareTabs() {
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
    }

    public void setupViewPager(ViewPager viewPager) {
        adapterSettings();
        viewPager.setAdapter(mViewPagerAdapter);
        dismissPreloader();
    }

    /**
     * Tasks must be prepared before the fragments are created. The order of the four calls fixes
     * the tab order, so index 0 is ACTIVE and index 3 is CANCELED.
     */
    private void adapterSettings() {
        TaskManager.INSTANCE.prepareTasks();
        mViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        prepareAdapter(mViewPagerAdapter, Tabs.ACTIVE);
        prepareAdapter(mViewPagerAdapter, Tabs.DONE);
        prepareAdapter(mViewPagerAdapter, Tabs.FAILED);
        prepareAdapter(mViewPagerAdapter, Tabs.CANCELED);

    }

    private void prepareAdapter(ViewPagerAdapter adapter, Tabs tab) {
        TaskListFragment fragment = TaskListFragment_.builder().tab(tab).build();
        adapter.addFragment(fragment, tab);
    }

    public void redrawTaskList() {
        TaskManager.INSTANCE.prepareTasks();
        // For each tab, the adapter recomputes the title, which is copied onto the TabLayout tab
        // if that tab exists, and the fragment redraws its list from the tasks prepared just
        // above.
        int count = mViewPagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            mViewPagerAdapter.updateTitle(i);
            if (tabLayout.getTabAt(i) != null && mViewPagerAdapter != null) {
                tabLayout.getTabAt(i).setText(mViewPagerAdapter.getTitle(i));
            }
            mViewPagerAdapter.notifyDataSetChanged();
            TaskListFragment fragment = (TaskListFragment) mViewPagerAdapter.getItem(i);
            fragment.drawTasks();
        }
    }

    public void startRefreshing() {
        // Swiping and tab clicks are both disabled so the user stays on the current tab while each
        // list shows its refreshing state; stopRefreshing reverses both steps.
        viewPager.setSwipeable(false);
        enableTabLayout(false);
        int count = mViewPagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            TaskListFragment fragment = (TaskListFragment) mViewPagerAdapter.getItem(i);
            fragment.startRefreshing();
        }
    }

    private void enableTabLayout(boolean enabled) {
        // Relies on the first child of TabLayout being the LinearLayout strip that holds one view
        // per tab; toggling the clickability of those views blocks tab selection by tap.
        LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setClickable(enabled);
        }
    }

    public void stopRefreshing() {
        viewPager.setSwipeable(true);
        enableTabLayout(true);
        int count = mViewPagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            TaskListFragment fragment = (TaskListFragment) mViewPagerAdapter.getItem(i);
            fragment.stopRefreshing();
        }
    }

    @UiThread
    public void showPreloader() {
        // If the fragment is not attached yet, no dialog is created, and dismissPreloader then
        // finds mProgress null and does nothing.
        if (mActivity != null) {
            mProgress = new ProgressDialog(mActivity);
            mProgress.setMessage(getString(R.string.please_wait_tasks_loading));
            // Not cancelable, so the user cannot dismiss it with the back button while the tabs
            // are being built.
            mProgress.setCancelable(false);
            mProgress.show();
        }
    }

    @UiThread
    public void dismissPreloader() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }
}
