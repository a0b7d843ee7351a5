/*
 * Subclass of TaskTabsFragment in the form AndroidAnnotations generates: binds the tab layout and
 * the pager by their field names once the view exists, then runs main(). The @UiThread methods are
 * posted to the main thread's handler.
 */
package ru.draralor.automap.driver.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.draralor.automap.driver.NonSwipeableViewPager;
import ru.draralor.automap.driver.R;

public final class TaskTabsFragment_
    extends TaskTabsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Fired from onViewCreated to run onViewChanged on this fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Main-looper handler through which prepareTabs, showPreloader and dismissPreloader are
     * posted.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers on whichever notifier is current, so this fragment's own is swapped in
        // and the prior one restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView, lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // fragment_task_tabs is inflated only when the parent's onCreateView returns null.
            contentView_ = inflater.inflate(R.layout.fragment_task_tabs, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropped before teardown so that lookups stop reaching the old view tree.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabLayout));
        viewPager = ((NonSwipeableViewPager) hasViews.internalFindViewById(R.id.viewPager));
        // main() runs once both views are bound; an id missing from the layout would leave
        // tabLayout or viewPager null at that point.
        main();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void prepareTabs() {
        // Posted even when called on the main thread, so the parent's prepareTabs runs on a later
        // loop pass, after the caller returns.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                TaskTabsFragment_.super.prepareTabs();
            }

        }
        );
    }

    @Override
    public void showPreloader() {
        // The preloader calls are posted in call order to the same handler, so a show followed by
        // a dismiss runs in that order.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                TaskTabsFragment_.super.showPreloader();
            }

        }
        );
    }

    @Override
    public void dismissPreloader() {
        // Like showPreloader, this is deferred to the main thread rather than run inline.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                TaskTabsFragment_.super.dismissPreloader();
            }

        }
        );
    }

}
