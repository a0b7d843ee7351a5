/*
 * Compares free space on external app storage with a map's size and warns the user with a dialog
 * when there is not enough room.
 */
package ru.draralor.automap.driver.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

import java.io.File

import ru.draralor.automap.driver.R
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication

/**
 * Returns the free bytes on the volume holding the app's external files directory; the !! throws
 * if that directory is unavailable.
 */
fun getExternalStorageFreeMemory(context: Context): Long =
        File(context.getExternalFilesDir(null)!!.path).getFreeSpace()

/**
 * Zero or positive means there is enough room; a negative value is the shortfall in bytes.
 */
fun enoughMemoryCount(size:Long): Long =
        getExternalStorageFreeMemory(MwmApplication.get().applicationContext) - size

fun checkFreeMemory(activity: Activity, sizeMap: Long) : Boolean {
    val countBytes= enoughMemoryCount(sizeMap)

    // For example, 500 MiB free and a 600 MiB map give -100 MiB, shown as 100. The division
    // truncates, so a shortfall under 1 MiB is shown as 0.
    if (countBytes < 0) {
        AlertDialog.Builder(activity).setCancelable(true)
                .setMessage(String.format(activity.getString(R.string.not_enough_memory_for_download_maps),
                        java.lang.Long.toString(Math.abs(countBytes) / (1024 * 1024))))
                .setNegativeButton(activity.getString(R.string.close), { dlg:DialogInterface, which:Int -> dlg.dismiss() })
                .create().show()
        return false
    } else
        return true
}
