/*
 * Shows a screen of release notes fetched over REST for the project name stored by init(),
 * choosing release or beta notes from the shape of the app's version name. The static entry points
 * read the installed version name, keep only its leading numeric token, and start the activity
 * with that token and an optional title as extras. onCreate picks the mode and starts an RxJava
 * download whose success renders the notes as HTML, caches that HTML and records the version as
 * seen. On failure the cached HTML is shown instead. Default shared preferences are the state
 * shared between the static helpers and the activity.
 */
package com.example.releasenotesdownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.example.releasenotesdownloader.redmine.ApplicationVersionReleaseNote;
import com.example.releasenotesdownloader.redmine.Rest;
import com.example.releasenotesdownloader.redmine.WikiReleaseNotesData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class ReleaseNotesActivity extends AppCompatActivity
{
    /**
     * Default shared-preferences key for the cleaned version whose notes last loaded; written only
     * on a successful download, so showWhatsNew keeps opening the screen until one succeeds.
     */
    private static final String LAST_SEEN_VERSION_KEY = "LAST_SEEN_VERSION_KEY";
    private static final String PROJECT_NAME_KEY = "PROJECT_NAME_KEY";
    /**
     * Holds the HTML built by the last successful download, which the error path shows as offline
     * fallback.
     */
    private static final String RELEASE_NOTES_KEY = "RELEASE_NOTES_KEY";
    private static final String ACTIVITY_TITLE_KEY = "ACTIVITY_TITLE_KEY";
    private static final String CLEANED_VERSION_NAME_KEY = "CLEANED_VERSION_NAME_KEY";

    /**
     * Values for mNotesMode, which decides whether the release or beta notes endpoint is queried.
     */
    private static final int RELEASE_MODE = 0;
    private static final int BETA_MODE = 1;

    /**
     * Cached source of the current download; set back to null in both the success and error
     * callbacks.
     */
    private Observable<WikiReleaseNotesData> mApplicationReleaseNotesObservable;

    private TextView mChangesTextView;
    private ViewSwitcher mViewSwitcher;

    /**
     * Renders a version's epoch-millisecond date as day, short month name and year in the device
     * locale.
     */
    private SimpleDateFormat mVersionDateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

    /**
     * Starts as an empty subscription so onDestroy can unsubscribe even if no download was
     * started.
     */
    private Subscription mAboutDataLoaderSubscription = Subscriptions.empty();

    private int mNotesMode;

    /**
     * Initializes RND library. Must be called at first.
     * @param context context used to access the default shared preferences
     * @param projectNameOnForge Project name on Forge
     */
    public static void init(Context context, String projectNameOnForge)
    {
        // commit() writes synchronously, so the project name is stored before this method returns
        // and before any later screen reads it.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PROJECT_NAME_KEY, projectNameOnForge)
                .commit();
    }

    /**
     * Opens the release notes screen titled "what's new" if the current app version
     * is higher than the last one the user has seen.
     */
    public static void showWhatsNew(Activity activity)
    {
        // An empty default means no version has been seen yet, which the check below treats as a
        // reason to show the screen.
        String lastSeenVersionName = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(LAST_SEEN_VERSION_KEY, "");
        String currentVersionName = getVersionName(activity);
        String cleanedVersionName = cleanVersionNameFromBetaDebugSuffix(currentVersionName);


        // don't show empty
        if (!cleanedVersionName.isEmpty() &&
                (lastSeenVersionName.isEmpty() ||
                        firstVersionIsHigherThanSecond(cleanedVersionName, lastSeenVersionName)))
        {
            // The title extra makes onCreate show the what's-new title instead of the
            // changes-history default.
            activity.startActivity(getIntent(activity, cleanedVersionName, activity.getString(R.string.whats_new)));
        }
    }

    /**
     * Opens the release notes screen with the full changes history.
     */
    public static void showChangesHistory(Activity activity)
    {
        String currentVersionName = getVersionName(activity);
        String cleanedVersionName = cleanVersionNameFromBetaDebugSuffix(currentVersionName);
        activity.startActivity(getIntent(activity, cleanedVersionName));
    }

    @NonNull
    private static String cleanVersionNameFromBetaDebugSuffix(String currentVersionName)
    {
        // Keeps only the first token before whitespace or a hyphen, e.g. "1.2.3 beta" or
        // "1.2.3-rc1" gives "1.2.3"; a name that fails the digit pattern, such as "beta", yields an
        // empty string, which onCreate reports as unparseable.
        String[] currentVersionNameArray = currentVersionName.split("[\\s-]+");
        String cleanedVersionName = "";
        if (!Pattern.compile("\\d.*\\d.*\\d?").matcher(currentVersionNameArray[0]).matches())
        {
            Log.d("RND", "App version name " + currentVersionNameArray[0] + " does not match the \"major.minor/major.minor.build suffix\" pattern");
        }
        else
        {
            cleanedVersionName = currentVersionNameArray[0];
        }
        return cleanedVersionName;
    }

    private static Intent getIntent(Context context, String cleanedVersionName)
    {
        Intent resultIntent = new Intent(context, ReleaseNotesActivity.class);
        resultIntent.putExtra(CLEANED_VERSION_NAME_KEY, cleanedVersionName);
        return resultIntent;
    }

    private static Intent getIntent(Context context, String cleanedVersionName, String title)
    {
        Intent resultIntent = getIntent(context, cleanedVersionName);
        resultIntent.putExtra(ACTIVITY_TITLE_KEY, title);
        return resultIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Lets the host app restyle this screen by declaring a style named RndTheme; getIdentifier
        // returns 0 when none exists, and the theme must be set before super.onCreate and
        // setContentView inflate any views.
        int themeId = getResources().getIdentifier("RndTheme", "style", getPackageName());
        if (themeId != 0)
        {
            setTheme(themeId);
        }

        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            String actionTitle = getIntent().getStringExtra(ACTIVITY_TITLE_KEY);
            if (actionTitle != null)
            {
                setTitle(actionTitle);
            }
            else
            {
                setTitle(getString(R.string.changes_history));
            }
        }

        setContentView(R.layout.activity_release_notes);
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.release_notes_view_switcher);
        mChangesTextView = (TextView) findViewById(R.id.release_notes_changes_text);

        String currentVersion = getIntent().getStringExtra(CLEANED_VERSION_NAME_KEY);
        // Empty means cleanVersionNameFromBetaDebugSuffix rejected the name, so an explanation is
        // shown and no download is attempted.
        if (currentVersion.isEmpty())
        {
            showProgress(false);
            mChangesTextView.setText("Unfortunately, I am not able to parse app's version name. " +
                    "It should match the \"major.minor/major.minor.build suffix\" pattern");
        }
        else
        {
            // Three dot-separated parts select beta notes, any other count release notes: "1.2.3"
            // gives BETA_MODE, "1.2" gives RELEASE_MODE.
            mNotesMode = currentVersion.split("\\.").length == 3 ? BETA_MODE : RELEASE_MODE;
            downloadReleaseNotes();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void downloadReleaseNotes()
    {
        String projectNameOnForge = getSharedPreferences().getString(PROJECT_NAME_KEY, "");
        // Fails fast when init() was never called, since both endpoints need the project name.
        if (projectNameOnForge.isEmpty())
        {
            throw new IllegalArgumentException("At first you must call init() method to initialize project name on Forge");
        }


        switch (mNotesMode)
        {
            case RELEASE_MODE:
                // cache() makes the observable replay its single result to later subscribers
                // instead of issuing a new request.
                mApplicationReleaseNotesObservable = Rest.redmineApiService.getReleaseNotes(projectNameOnForge).cache();
                break;
            case BETA_MODE:
                mApplicationReleaseNotesObservable = Rest.redmineApiService.getBetaNotes(projectNameOnForge).cache();
                break;
        }

        showProgress(true);
        // The request runs on the IO scheduler and both callbacks run on the main thread, so they
        // may touch views directly.
        mAboutDataLoaderSubscription = mApplicationReleaseNotesObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        wikiReleaseNotesData ->
                        {
                            showProgress(false);
                            setTextWithReleaseNotes(wikiReleaseNotesData);
                            mApplicationReleaseNotesObservable = null;
                            // Recording the version only after the notes are rendered keeps what's
                            // new from being suppressed by a failed download.
                            getSharedPreferences()
                                    .edit()
                                    .putString(LAST_SEEN_VERSION_KEY, getIntent().getStringExtra(CLEANED_VERSION_NAME_KEY))
                                    .commit();
                        },
                        throwable ->
                        {
                            // Falls back to the HTML saved by the last successful download, or an
                            // empty text if none was ever saved.
                            mChangesTextView.setText(Html.fromHtml(getSharedPreferences().getString(RELEASE_NOTES_KEY, "")));
                            showProgress(false);

                            Snackbar snackbar = Snackbar.make(
                                    findViewById(R.id.release_notes_view_switcher),
                                    getString(R.string.data_is_not_relevant),
                                    Snackbar.LENGTH_LONG
                            );
                            setShackBarTextColor(snackbar);
                            snackbar.show();
                            Log.d("RND", "error during notes downloading: " + throwable.toString());
                            mApplicationReleaseNotesObservable = null;
                        });
    }

    /**
     * Child 0 of the switcher is displayed while loading and child 1 afterwards; showNext is
     * called only when the other child is shown, so repeated calls with the same argument change
     * nothing.
     */
    private void showProgress(boolean show)
    {
        if (show)
        {
            if (mViewSwitcher.getDisplayedChild() != 0)
            {
                mViewSwitcher.showNext();
            }
        }
        else
        {
            if (mViewSwitcher.getDisplayedChild() != 1)
            {
                mViewSwitcher.showNext();
            }
        }
    }

    private void setTextWithReleaseNotes(WikiReleaseNotesData wikiReleaseNotesData)
    {
        StringBuilder finalString = new StringBuilder();
        ArrayList<ApplicationVersionReleaseNote> releaseNotesList = wikiReleaseNotesData.getData();
        boolean needShowUpdateSnack = false;

        // Walks the list from its last entry to its first and prepends each block, so the text
        // keeps the list's own order while a break still drops every entry at lower indices.
        for (int i = releaseNotesList.size() - 1; i >= 0; i--)
        {
            ApplicationVersionReleaseNote releaseNote = releaseNotesList.get(i);
            // Entries with a null or zero date are logged and left out of the text.
            if (releaseNote.getVersionDate() != null && releaseNote.getVersionDate() != 0)
            {
                // For a version newer than the installed one, a past date marks an available
                // update but the entry is still shown; a future date stops the loop, leaving that
                // entry and all earlier-indexed ones out.
                if (firstVersionIsHigherThanSecond(releaseNote.getVersionName(), getIntent().getStringExtra(CLEANED_VERSION_NAME_KEY)))
                {
                    if (versionIsPublished(releaseNote.getVersionDate()))
                    {
                        needShowUpdateSnack = true;
                    }
                    else
                    {
                        break;
                    }
                }

                StringBuilder currentVersionReleaseNotes = new StringBuilder();
                currentVersionReleaseNotes
                        .append("<b>")
                        .append(releaseNote.getVersionName())
                        .append(" " + getString(R.string.from).toLowerCase() + " ")
                        .append(mVersionDateFormatter.format(releaseNote.getVersionDate()))
                        .append("</b>")
                        .append("<br/>");

                // Each completed task becomes a bullet line whose title is chosen for the device's
                // default locale.
                ArrayList<ApplicationVersionReleaseNote.VersionTaskData> taskData = releaseNote.getCompletedTasksData();
                for (ApplicationVersionReleaseNote.VersionTaskData versionTaskData : taskData)
                {
                    currentVersionReleaseNotes
                            .append("\u2022 ")
                            .append(versionTaskData.getTaskTitle(Locale.getDefault()))
                            .append("<br/>");
                }
                finalString.insert(0, currentVersionReleaseNotes.toString() + "<br/>");
            }
            else
            {
                Log.d("RND","version date is 0");
            }
        }

        String text = finalString.toString();
        mChangesTextView.setText(Html.fromHtml(text));
        // Persisting the generated HTML lets a later failed download still show these notes.
        getSharedPreferences().edit().putString(RELEASE_NOTES_KEY, text).commit();
        if (needShowUpdateSnack)
        {
            Snackbar snackbar = Snackbar.make(
                    findViewById(R.id.release_notes_view_switcher),
                    getString(R.string.app_update_available),
                    Snackbar.LENGTH_INDEFINITE
            );
            setShackBarTextColor(snackbar);
            // Indefinite snackbar whose action opens the app's store page for this package through
            // a chooser so the user can pick the handling app.
            snackbar.setActionTextColor(Color.WHITE)
                    .setAction(
                            getString(R.string.update),
                            v -> startActivity(
                                    Intent.createChooser(
                                            new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())
                                            ),
                                            getString(R.string.open_with)
                                    )
                            )
                    );
            snackbar.show();
        }
    }

    private boolean versionIsPublished(Long date)
    {
        // Compares an epoch-millisecond date with the current time; a date equal to now counts as
        // not yet published.
        return System.currentTimeMillis() > date;
    }

    private void setShackBarTextColor(Snackbar snackbar)
    {
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
    }

    /**
     * Compares dot-separated parts numerically, left to right, over the shorter length only:
     * "1.10" against "1.9" is true because 10 > 9, while "1.2.1" against "1.2" is false since the
     * shared parts are equal. A null second version also gives false.
     */
    private static boolean firstVersionIsHigherThanSecond(String firstVersion, String secondVersion)
    {
        if (secondVersion != null)
        {
            String[] secondVersionArray = secondVersion.split("\\.");
            String[] firstVersionArray = firstVersion.split("\\.");

            int cycleCount = Math.min(secondVersionArray.length, firstVersionArray.length);
            for (int i = 0; i < cycleCount; i++)
            {
                int result = Double.compare(Double.valueOf(firstVersionArray[i]), Double.valueOf(secondVersionArray[i]));
                if (result == 0)
                {
                    continue;
                }
                else if (result > 0)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        return false;
    }


    private static String getVersionName(Context context)
    {
        String versionName;
        try
        {
            // The installed package's own versionName; a missing package is rethrown as
            // IllegalArgumentException.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            throw new IllegalArgumentException("Version name not found!");
        }
        return versionName;
    }

    private SharedPreferences getSharedPreferences()
    {
        // Uses the application context, so this reads the same default preferences file that init
        // and showWhatsNew use.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mAboutDataLoaderSubscription != null)
        {
            // Unsubscribing stops pending callbacks from updating views or preferences after the
            // activity is destroyed.
            mAboutDataLoaderSubscription.unsubscribe();
        }
    }
}
