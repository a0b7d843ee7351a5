/*
 * Subclass of TaskListFragment in the form AndroidAnnotations generates: takes the tab from the
 * arguments, binds the views by their field names once the view exists and then runs drawTasks().
 * @Background methods go to BackgroundExecutor, @UiThread ones to the main thread's handler.
 */
package ru.draralor.automap.driver.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.enums.Tabs;
import ru.draralor.automap.driver.models.Task;

public final class TaskListFragment_
    extends TaskListFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Notified from onViewCreated; the listener is this fragment, registered in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Bundle key shared by the builder's tab() and injectFragmentArguments_.
     */
    public static final String TAB_ARG = "tab";
    /**
     * Main-looper handler used by setAdapter and prepareSwipeLayout to post work to the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so that init_ registers on it; the previous notifier
        // is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // There is no root view before onCreateView or after onDestroyView, so null comes back.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // fragment_task_list is inflated only when the parent returns no view.
            contentView_ = inflater.inflate(R.layout.fragment_task_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read here as well as in setArguments, so tab is set before the parent's
        // onCreate runs.
        injectFragmentArguments_();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Injecting on set means tab is filled in as soon as build() attaches the arguments,
        // before any lifecycle call.
        injectFragmentArguments_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Without the key, tab keeps its current value; a value of another type throws
            // ClassCastException at the cast.
            if (args_.containsKey(TAB_ARG)) {
                this.tab = ((Tabs) args_.getSerializable(TAB_ARG));
            }
        }
    }

    /**
     * Usage: TaskListFragment_.builder().tab(Tabs.DONE).build() yields a fragment whose tab is
     * already DONE.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mNoTasks = ((TextView) hasViews.internalFindViewById(R.id.mNoTasks));
        mTasksListView = ((ListView) hasViews.internalFindViewById(R.id.mTasksListView));
        mSwipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.mSwipeRefreshLayout));
        // drawTasks is the @Background override, so this only queues the parent's drawTasks on the
        // executor and returns; the fields are bound by then.
        drawTasks();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setAdapter(final List<Task> issuesToDraw) {
        // Posted even from the main thread. The list reference is captured, so changes made to it
        // before the post runs are what the parent sees.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                TaskListFragment_.super.setAdapter(issuesToDraw);
            }

        }
        );
    }

    @Override
    public void prepareSwipeLayout() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                TaskListFragment_.super.prepareSwipeLayout();
            }

        }
        );
    }

    @Override
    public void drawTasks() {
        // Queued on BackgroundExecutor; a throwable from the parent's drawTasks goes to the
        // default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    TaskListFragment_.super.drawTasks();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void updateTasks() {
        // Same as drawTasks: the parent's updateTasks runs off the main thread, and failures reach
        // the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    TaskListFragment_.super.updateTasks();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, TaskListFragment>
    {


        @Override
        public TaskListFragment build() {
            // Always builds the generated subclass, so argument injection and the thread wrappers
            // apply; the return type is the parent.
            TaskListFragment_ fragment_ = new TaskListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ tab(Tabs tab) {
            // Tabs is an enum and therefore Serializable; it is read back with getSerializable
            // under the same key.
            args.putSerializable(TAB_ARG, tab);
            return this;
        }

    }

}
