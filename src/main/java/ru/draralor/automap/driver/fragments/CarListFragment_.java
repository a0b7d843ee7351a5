/*
 * Subclass of CarListFragment in the form AndroidAnnotations generates: binds the car_list_fragment
 * views to the parent's fields by their names once the view exists. The @UiThread methods are
 * posted to the main thread's handler and getCarInfo (@Background) runs on BackgroundExecutor.
 */
package ru.draralor.automap.driver.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.draralor.automap.driver.R;

/**
 * Lifecycle order matters: onCreate registers this fragment with its own notifier, onCreateView
 * keeps the root view, and onViewCreated fires the notifier so that onViewChanged can find views
 * in that root.
 */
public final class CarListFragment_
    extends CarListFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered while onCreate runs; it is notified only from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current, so this fragment's
        // own notifier is swapped in for init_ and the previous one is restored after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no root, so lookups give null
        // instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view built by the parent wins; car_list_fragment is inflated only when the parent
        // returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.car_list_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared first so that lookups made during or after teardown return null.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each id must exist in the layout under the field's name; a missing one leaves that field
        // null.
        mRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.mRecyclerView));
        emptyView = ((TextView) hasViews.internalFindViewById(R.id.emptyView));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The parent's onViewCreated runs before this binding, so inside it the fields are still
        // unset or hold views from an earlier binding.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void showCarPreloader() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CarListFragment_.super.showCarPreloader();
            }

        }
        );
    }

    @Override
    public void dismissCarsPreloader() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CarListFragment_.super.dismissCarsPreloader();
            }

        }
        );
    }

    @Override
    public void dismissCarPreloader() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CarListFragment_.super.dismissCarPreloader();
            }

        }
        );
    }

    @Override
    public void showError(final int message) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CarListFragment_.super.showError(message);
            }

        }
        );
    }

    @Override
    public void startMainActivity() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CarListFragment_.super.startMainActivity();
            }

        }
        );
    }

    @Override
    public void getCarInfo(final String carNo) {
        // Returns at once. The parent's getCarInfo runs on the executor, and any throwable is
        // handed to the default uncaught-exception handler instead of being dropped by the
        // executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    CarListFragment_.super.getCarInfo(carNo);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
