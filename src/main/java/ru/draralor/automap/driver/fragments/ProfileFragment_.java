/*
 * Subclass of ProfileFragment in the form AndroidAnnotations generates: binds the profile views
 * by their field names once the view exists, then runs main().
 */
package ru.draralor.automap.driver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.draralor.automap.driver.R;

public final class ProfileFragment_
    extends ProfileFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listener registered in init_ and fires it from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is swapped so that init_ registers this fragment on its own
        // notifier; the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // There is no root before onCreateView or after onDestroyView, so lookups yield null.
        if (contentView_ == null) {
            return null;
        }
        // Unchecked cast: the caller's type must match the view's class, or a ClassCastException
        // comes at the assignment.
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment_profile is inflated only when the parent's onCreateView returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_profile, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent tears down, so later lookups return null.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are looked up by ids named like the fields; an id absent from the layout leaves
        // its field null.
        mFio = ((TextView) hasViews.internalFindViewById(R.id.mFio));
        mLogin = ((TextView) hasViews.internalFindViewById(R.id.mLogin));
        mNumber = ((TextView) hasViews.internalFindViewById(R.id.mNumber));
        mServer = ((TextView) hasViews.internalFindViewById(R.id.mServer));
        mRadioGroupPeriod = ((RadioGroup) hasViews.internalFindViewById(R.id.mRadioGroupPeriod));
        mCheckboxSend = ((CheckBox) hasViews.internalFindViewById(R.id.mCheckboxSend));
        serviceSettings = ((LinearLayout) hasViews.internalFindViewById(R.id.serviceSettings));
        scrollView = ((ScrollView) hasViews.internalFindViewById(R.id.scrollView));
        // main() runs only after every field is assigned, and again each time onViewCreated fires
        // for a newly created view.
        main();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The parent's onViewCreated runs first, before the fields are bound and before main().
        onViewChangedNotifier_.notifyViewChanged(this);
    }

}
