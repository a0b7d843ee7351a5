/*
 * Subclass of LoginFragment that binds the login layout's views to the parent's fields and wires
 * their clicks to the parent's handlers once the view exists. In onCreate it briefly makes its own
 * notifier current so that init_ registers this fragment as a listener on it. onCreateView keeps
 * the root view and findViewById searches only inside it. onViewCreated then fires the notifier,
 * which calls onViewChanged to look up the views, attach listeners and finally run main().
 * onDestroyView drops the root, and builder() creates instances with their argument bundle
 * attached.
 */
package ru.draralor.automap.driver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.draralor.automap.driver.R;

public final class LoginFragment_
    extends LoginFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance; it holds the listener registered in init_ and is fired once per view
     * creation from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * The root from onCreateView; it is null before the view is created and after onDestroyView,
     * and findViewById depends on it.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to whichever notifier is current, so the swap must come
        // before init_. The previous notifier is restored after super.onCreate so that other
        // components keep registering with their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView every lookup yields null, so the view fields
        // set in onViewChanged would be null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may build its own view. Only if it returns null is fragment_login inflated,
        // with attachToRoot false because the fragment framework adds the view to the container
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_login, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that lookups made after the view is destroyed return null rather
        // than detached views.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // This only reaches this instance's notifier while onCreate has it swapped in, so call it
        // from nowhere else.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Create fragments through this so that build() produces this subclass, which has the view
     * wiring, with the arguments set.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs after the view exists; an id missing from the inflated layout leaves its field null
        // instead of throwing here.
        mTvSettings = ((TextView) hasViews.internalFindViewById(R.id.mTvSettings));
        mServerField = ((EditText) hasViews.internalFindViewById(R.id.mServerField));
        mScrollView = ((ScrollView) hasViews.internalFindViewById(R.id.mScrollView));
        mMakeVisiblePasswordBtn = ((ImageButton) hasViews.internalFindViewById(R.id.mMakeVisiblePasswordBtn));
        mRlSettings = ((RelativeLayout) hasViews.internalFindViewById(R.id.mRlSettings));
        mPassField = ((EditText) hasViews.internalFindViewById(R.id.mPassField));
        mTvClear = ((TextView) hasViews.internalFindViewById(R.id.mTvClear));
        mAuthForm = ((RelativeLayout) hasViews.internalFindViewById(R.id.mAuthForm));
        mLoginBtn = ((Button) hasViews.internalFindViewById(R.id.mLoginBtn));
        mLoginField = ((EditText) hasViews.internalFindViewById(R.id.mLoginField));
        mHelpLabel = ((TextView) hasViews.internalFindViewById(R.id.mHelpLabel));
        // Each listener is attached only when its view was found, and every click delegates to the
        // parent method that has the same name as the view.
        if (mHelpLabel!= null) {
            mHelpLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mHelpLabel();
                }

            }
            );
        }
        if (mTvClear!= null) {
            mTvClear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mTvClear();
                }

            }
            );
        }
        if (mMakeVisiblePasswordBtn!= null) {
            mMakeVisiblePasswordBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mMakeVisiblePasswordBtn();
                }

            }
            );
        }
        if (mTvSettings!= null) {
            mTvSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mTvSettings();
                }

            }
            );
        }
        if (mLoginBtn!= null) {
            mLoginBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mLoginBtn();
                }

            }
            );
        }
        // Called last, so main() can rely on all fields and click listeners being in place.
        main();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after super.onViewCreated; contentView_ is already set by then, so the lookups in
        // onViewChanged succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, LoginFragment>
    {


        @Override
        public LoginFragment build() {
            // The arguments gathered by the builder are set before the fragment is returned, so
            // they are available in onCreate.
            LoginFragment_ fragment_ = new LoginFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
