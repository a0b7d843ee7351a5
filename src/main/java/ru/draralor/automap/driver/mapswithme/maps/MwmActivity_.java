/*
 * Subclass of MwmActivity that sets the map layout, binds its views to the parent's fields and
 * wires their clicks to the parent's handlers, then runs main(). It also runs startUp() on a
 * background thread, posts onTasksLoaded() and openServerNotSupportPopup() to the UI thread and
 * hands the task list's result to onTaskPicked().
 */
package ru.draralor.automap.driver.mapswithme.maps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.draralor.automap.driver.R;

public final class MwmActivity_
    extends MwmActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this activity; init_ registers the activity on it, and setContentView
     * fires it, which calls onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While the parent's onCreate runs, this activity's notifier is installed as the static
        // one, so the registration in init_ lands on onViewChangedNotifier_. The previous notifier
        // is restored afterwards, so later registrations by other components are not captured
        // here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the parent's onCreate returns, so view fields are still
        // unbound during it. The setContentView override below then binds them.
        setContentView(R.layout.activity_map);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is installed at the moment, which is
        // onViewChangedNotifier_ because onCreate swapped it in just before.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each call to setContentView rebinds the views and reruns main(), since onViewChanged
        // ends with main().
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so the caller's target type decides T; a wrong type fails with
        // ClassCastException at the caller's assignment.
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields are assigned without null checks, so an id missing from the layout leaves its
        // field null. Click listeners below are attached only when the view exists.
        mapView = ((MapView) hasViews.internalFindViewById(R.id.mapView));
        taskPanel = hasViews.internalFindViewById(R.id.taskPanel);
        btnCancelTask = hasViews.internalFindViewById(R.id.btnCancelTask);
        taskName = ((TextView) hasViews.internalFindViewById(R.id.taskName));
        taskTime = ((TextView) hasViews.internalFindViewById(R.id.taskTime));
        taskDescription = ((TextView) hasViews.internalFindViewById(R.id.taskDescription));
        // These three buttons stay local because only their click listeners are needed.
        View btnTasks = hasViews.internalFindViewById(R.id.btnTasks);
        View btnProfile = hasViews.internalFindViewById(R.id.btnProfile);
        View btnIndicators = hasViews.internalFindViewById(R.id.btnIndicators);
        if (btnTasks != null) {
            btnTasks.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MwmActivity_.this.btnTasks();
                }

            }
            );
        }
        if (btnProfile != null) {
            btnProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MwmActivity_.this.btnProfile();
                }

            }
            );
        }
        if (btnIndicators != null) {
            btnIndicators.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MwmActivity_.this.btnIndicators();
                }

            }
            );
        }
        if (btnCancelTask != null) {
            btnCancelTask.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MwmActivity_.this.btnCancelTask();
                }

            }
            );
        }
        // main() runs only after every field is bound and every listener is attached, so it may
        // use them.
        main();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_TASKS is routed onward; any other request code gets only the parent's
        // handling.
        switch (requestCode) {
            case MwmActivity.REQUEST_TASKS:
                MwmActivity_.this.onTaskPicked(resultCode, data);
                break;
        }
    }

    @Override
    void startUp() {
        // A task with an empty id, zero delay and an empty serial starts at once on the executor's
        // threads, with no id to cancel it by and no queueing behind other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    // Calls the parent's body, not this override, which would only queue itself
                    // again.
                    MwmActivity_.super.startUp();
                } catch (final Throwable e) {
                    // Any failure is handed to the process-wide default handler, the one
                    // MwmApplication installs.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void onTasksLoaded() {
        // Posts the parent's onTasksLoaded to the main thread with no delay, so it can be called
        // from startUp's background thread and still touch views.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MwmActivity_.super.onTasksLoaded();
            }

        }
        , 0L);
    }

    @Override
    void openServerNotSupportPopup() {
        // Posted to the main thread in the same way, so a background caller can open the popup.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MwmActivity_.super.openServerNotSupportPopup();
            }

        }
        , 0L);
    }

}
