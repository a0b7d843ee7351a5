/*
 * Profile screen that shows the user's stored details from Prefs and lets them choose the GPS save
 * period, switch data sending on or off, and log out. main runs once the views are bound: it hides
 * the service settings, installs the toolbar, fills the views, and only then attaches the radio
 * listener. Changing the period saves it to Prefs and restarts GpsManager when sending is enabled.
 * The checkbox starts or stops GpsManager directly. The logout dialog is kept in a field so
 * onPause can dismiss it.
 */
package ru.draralor.automap.driver.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draralor.automap.gpsservice.GpsManager;
import com.draralor.automap.gpsservice.Period;
import com.example.releasenotesdownloader.ReleaseNotesActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.draralor.automap.driver.Metrics;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.ProfileActivity;
import ru.draralor.automap.driver.managers.AutomapService;
import ru.draralor.automap.driver.managers.User;
import ru.draralor.automap.driver.mapswithme.util.UiUtils;
import ru.draralor.automap.driver.preferences.Prefs;

@EFragment(R.layout.fragment_profile)
public class ProfileFragment extends BaseFragment {

    @ViewById
    TextView mFio;

    @ViewById
    TextView mLogin;

    @ViewById
    TextView mNumber;

    @ViewById
    TextView mServer;

    @ViewById
    RadioGroup mRadioGroupPeriod;

    @ViewById
    CheckBox mCheckboxSend;

    @ViewById
    LinearLayout serviceSettings;

    @ViewById
    ScrollView scrollView;

    /**
     * Holds the exit confirmation so onPause can dismiss it if it is still showing.
     */
    private AlertDialog alertDialog;


    @AfterViews
    public void main() {
        //toolbar
        setHasOptionsMenu(true);
        // The service settings block is always hidden on this screen.
        serviceSettings.setVisibility(View.GONE);
        actionBarSettings();

        // Values are filled in before the listener is attached, so the initial radio check does
        // not write the period back to Prefs or restart GpsManager.
        setValuesToUI();
        setRadioListener();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // An optional boolean argument; when it is absent or false, the view stays at the top.
            if (bundle.getBoolean(ProfileActivity.EXTRA_KEY)) {
                // Posting delays the scroll until after layout, when the content height is known,
                // so FOCUS_DOWN reaches the real bottom.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }
    }

    private void setRadioListener() {
        mRadioGroupPeriod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id other than the three buttons leaves the stored period unchanged, but it
                // still triggers a restart if sending is on.
                if (checkedId == R.id.often) {
                    Prefs.setProtobufSavePeriod(Period.OFTEN.getIndex());
                } else if (checkedId == R.id.normal) {
                    Prefs.setProtobufSavePeriod(Period.NORMAL.getIndex());
                } else if (checkedId == R.id.rarely) {
                    Prefs.setProtobufSavePeriod(Period.RARELY.getIndex());
                }
                // The restart happens only while data sending is enabled.
                if (mCheckboxSend.isChecked()) {
                    GpsManager.restart(getActivity());
                }
            }
        });
    }

    private void setValuesToUI() {
        mFio.setText(Prefs.getFio());
        mLogin.setText(Prefs.getLogin());
        mNumber.setText(Prefs.getCarNo());
        mServer.setText(Prefs.getServer());
        mCheckboxSend.setChecked(Prefs.getIsSendData());
        // A stored period that matches none of the three indices leaves every radio button
        // unchecked.
        int period = Prefs.getProtobufSavePeriod();
        if (period == Period.OFTEN.getIndex()) {
            mRadioGroupPeriod.check(R.id.often);
        } else if (period == Period.NORMAL.getIndex()) {
            mRadioGroupPeriod.check(R.id.normal);
        } else if (period == Period.RARELY.getIndex()) {
            mRadioGroupPeriod.check(R.id.rarely);
        }
    }

    private void actionBarSettings() {
        // The host activity must be a ProfileActivity, or the cast throws. It must also contain a
        // view with id actionBar.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.actionBar);
        ((ProfileActivity) getActivity()).setSupportActionBar(toolbar);
        UiUtils.showHomeUpButton(toolbar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This is called only because main() calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_exit:
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.exit)).setMessage(R.string.real_exit)
                        .setCancelable(true)
                        .setPositiveButton(R.string.go_out, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Logout happens only on confirmation; cancelling just closes the
                                // dialog.
                                User.logout(getActivity());
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
                // The metric is sent when the dialog opens, whether or not the user goes on to log
                // out.
                Metrics.sendMetric("Log out click");
                break;
            case R.id.action_changes_history:
                ReleaseNotesActivity.showChangesHistory(getActivity());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Reads the checkbox state after the click has toggled it; ids other than mCheckboxSend are
     * ignored.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        Boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch (view.getId()) {
            case R.id.mCheckboxSend:
                Prefs.setIsSendData(checked);
                if (checked) {
                    // AutomapService is initialised before GPS starts when sending is switched on;
                    // switching off only stops GPS.
                    AutomapService.initialization();
                    GpsManager.start(getActivity());
                } else {
                    GpsManager.stop(getActivity());
                }
                break;
        }
    }

    @Override
    public void onPause() {
        // Dismissed on pause so the dialog does not outlive the visible fragment.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onPause();
    }
}
