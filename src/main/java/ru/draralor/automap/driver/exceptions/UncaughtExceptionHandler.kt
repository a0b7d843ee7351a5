/*
 * Reports OutOfMemoryError to Crashlytics, prints every stack trace, then delegates to the
 * previous default handler.
 */
package ru.draralor.automap.driver.exceptions

import com.crashlytics.android.Crashlytics

class UncaughtExceptionHandler : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, e: Throwable) {
        // Exact class match, so OutOfMemoryError subclasses go unreported.
        if (e.javaClass == OutOfMemoryError::class.java) {
            Crashlytics.logException(e)
        }
        e.printStackTrace()
        defaultUEH.uncaughtException(thread, e)
    }

    companion object {
        private val defaultUEH: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
    }
}
