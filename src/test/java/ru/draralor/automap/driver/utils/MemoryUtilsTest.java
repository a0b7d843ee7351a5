/*
 * Checks checkFreeMemory with a small requirement, which passes with no dialog, and with one
 * larger than the free space, which fails and shows a dialog stating the shortfall.
 */
package ru.draralor.automap.driver.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MemoryUtilsTest {

    @Test
    public void checkFreeMemoryOnEnoughAndTooLittleSpace() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        assertTrue(MemoryUtilsKt.checkFreeMemory(activity, 1024L));
        assertNull(ShadowDialog.getLatestDialog());

        long free = activity.getExternalFilesDir(null).getFreeSpace();
        // Asks for 100 * 1024 * 1024 = 104857600 bytes more than are free in the external files
        // directory, so the check must fail.
        assertFalse(MemoryUtilsKt.checkFreeMemory(activity, free + 100L * 1024 * 1024));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The shortfall is matched with \d+ rather than an exact value, since free space can
        // change between the two readings.
        assertTrue(message, message.matches("Недостаточно места для загрузки карт. Освободите ещё \\d+ МБ."));
    }
}
