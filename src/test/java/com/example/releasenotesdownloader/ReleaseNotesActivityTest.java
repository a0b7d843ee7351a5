/*
 * Robolectric tests of the release notes screen. A plain host activity calls
 * ReleaseNotesActivity.init and then showWhatsNew or showChangesHistory, which start the screen
 * through an intent; openStarted builds the screen from that intent and waits until notes text
 * appears. The notes are served by FleetServer on the port of the URL the Rest client uses. The
 * tests check three things: what's new is shown once per version, downloaded notes stay available
 * offline, and a version name with a hyphenated suffix still finds its notes.
 */
package com.example.releasenotesdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.draralor.automap.driver.FleetSignedIn.waitFor;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.example.releasenotesdownloader.redmine.Rest;

import java.net.URI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class ReleaseNotesActivityTest {

    private Activity host;

    @After
    public void tearDown() {
        // Stops the server for tests that leave it running or fail before their end.
        FleetServer.stop();
    }

    /** Opens the screen that host was asked to start and waits for its notes. */
    private ReleaseNotesActivity openStarted() {
        ReleaseNotesActivity notes = Robolectric.buildActivity(ReleaseNotesActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // text returns an empty string until the view exists, so this waits for both the layout
        // and the downloaded notes.
        waitFor(() -> text(notes, R.id.release_notes_changes_text).length() > 0);
        return notes;
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Returns an empty string instead of failing when the view is not found, so waitFor can
        // poll before layout.
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void whatsNewShowsDownloadedNotesOnceAndCachedOnesWhenOffline() throws Exception {
        // The server listens on the port of the URL the Rest client is configured with, taken from
        // the system property or else the default.
        FleetServer.start(URI.create(System.getProperty(Rest.URL_PROPERTY, Rest.DEFAULT_URL)).getPort());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ReleaseNotesActivity.init(host, "asudstasksandroid");

        ReleaseNotesActivity.showWhatsNew(host);
        ReleaseNotesActivity whatsNew = openStarted();
        assertEquals(host.getString(R.string.whats_new), whatsNew.getTitle().toString());
        String downloaded = text(whatsNew, R.id.release_notes_changes_text);
        assertTrue(downloaded, downloaded.contains("2.7") && downloaded.contains("2.6"));

        ReleaseNotesActivity.showWhatsNew(host);
        // A second showWhatsNew for the same version starts no activity.
        assertNull(shadowOf(host).getNextStartedActivity());

        // With the server stopped, the history screen can only show what the first download
        // cached, and it adds the data_is_not_relevant snackbar.
        FleetServer.stop();
        ReleaseNotesActivity.showChangesHistory(host);
        ReleaseNotesActivity offline = openStarted();
        assertEquals(downloaded, text(offline, R.id.release_notes_changes_text));
        assertEquals(host.getString(R.string.data_is_not_relevant),
                text(offline, android.support.design.R.id.snackbar_text));
    }

    @Test
    public void whatsNewOpensForVersionNameWithHyphenatedSuffix() throws Exception {
        FleetServer.start(URI.create(System.getProperty(Rest.URL_PROPERTY, Rest.DEFAULT_URL)).getPort());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ReleaseNotesActivity.init(host, "asudstasksandroid");
        // The installed version becomes "2.7-debug" and the last seen version "2.6", so
        // showWhatsNew must still match the 2.7 notes despite the "-debug" suffix.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).versionName = "2.7-debug";
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("LAST_SEEN_VERSION_KEY", "2.6").commit();

        ReleaseNotesActivity.showWhatsNew(host);
        String notes = text(openStarted(), R.id.release_notes_changes_text);
        assertTrue(notes, notes.contains("2.7"));
    }
}
