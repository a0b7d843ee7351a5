package com.example.releasenotesdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.draralor.automap.driver.LoginTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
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

    @After
    public void tearDown() {
        FleetServer.stop();
    }

    private static String notesOf(Intent intent) throws InterruptedException {
        ReleaseNotesActivity notes = Robolectric.buildActivity(ReleaseNotesActivity.class, intent).setup().get();
        TextView text = (TextView) notes.findViewById(R.id.release_notes_changes_text);
        waitUntil("notes", () -> text.getText().length() > 0);
        return text.getText().toString();
    }

    @Test
    public void whatsNewShowsDownloadedNotesOnceAndCachedOnesWhenOffline() throws Exception {
        FleetServer.start(URI.create(System.getProperty(Rest.URL_PROPERTY, Rest.DEFAULT_URL)).getPort());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReleaseNotesActivity.init(host, "asudstasksandroid");

        ReleaseNotesActivity.showWhatsNew(host);
        Intent whatsNew = shadowOf(host).getNextStartedActivity();
        String downloaded = notesOf(whatsNew);
        assertTrue(downloaded, downloaded.contains("2.7") && downloaded.contains("2.6"));

        ReleaseNotesActivity.showWhatsNew(host);
        assertNull(shadowOf(host).getNextStartedActivity());

        FleetServer.stop();
        ReleaseNotesActivity.showChangesHistory(host);
        assertEquals(downloaded, notesOf(shadowOf(host).getNextStartedActivity()));
    }
}
