/*
 * Shows the tasks for one tab in a list with pull-to-refresh. After the views are bound, drawTasks
 * runs on a background thread. It sets up the swipe layout on the UI thread, loads the tab's tasks
 * from TaskManager, and passes them to setAdapter on the UI thread. A pull calls updateTasks,
 * which asks TaskManager to refetch in the background. startRefreshing and stopRefreshing toggle
 * the spinner and do nothing when the views are not bound.
 */
package ru.draralor.automap.driver.fragments;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.adapters.TaskAdapter;
import ru.draralor.automap.driver.enums.Tabs;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.models.Task;

@EFragment(R.layout.fragment_task_list)
public class TaskListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private static final String LOG_TAG = TaskListFragment.class.getSimpleName();

    @ViewById
    TextView mNoTasks;

    @ViewById
    ListView mTasksListView;

    @ViewById
    SwipeRefreshLayout mSwipeRefreshLayout;

    @FragmentArg
    Tabs tab;

    @AfterViews
    @Background
    public void drawTasks() {
        // Skips all work if the views are not bound.
        if (mSwipeRefreshLayout != null) {
            prepareSwipeLayout();

            // Task loading runs off the UI thread; tab comes from the fragment arguments.
            List<Task> issuesToDraw = TaskManager.INSTANCE.getTasksTyped(tab);
            setAdapter(issuesToDraw);
        }
    }
    
    @UiThread
    public void setAdapter(List<Task> issuesToDraw) {
        mTasksListView.setAdapter(new TaskAdapter(getActivity(), issuesToDraw));
        if (issuesToDraw.size() > 0) {
            mNoTasks.setVisibility(View.GONE);
        } else {
            mNoTasks.setVisibility(View.VISIBLE);
            mTasksListView.setEmptyView(mNoTasks);
        }
    }

    @UiThread
    public void prepareSwipeLayout() {
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Sets a single color for the refresh spinner.
        mSwipeRefreshLayout.setColorSchemeColors(Color.parseColor("#9530a6"));
    }

    public void startRefreshing() {
        if (mSwipeRefreshLayout != null) {

            // Changes the spinner only when its state differs, so repeated calls do nothing.
            if (!mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }
    }

    public void stopRefreshing() {
        if (mSwipeRefreshLayout != null) {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onRefresh() {
        updateTasks();
    }

    @Background
    public void updateTasks() {
        // getActivity() is read on the background thread and is null if the fragment has been
        // detached by then.
        TaskManager.INSTANCE.refetch(getActivity());
    }
}
