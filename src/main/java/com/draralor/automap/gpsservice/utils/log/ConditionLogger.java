/*
 * Extends Logger with debug and error methods that write to Android's Log under the inherited tag
 * only when the given condition is true.
 */
package com.draralor.automap.gpsservice.utils.log;

import android.util.Log;

public class ConditionLogger extends Logger{

    public ConditionLogger() {
    }

    public ConditionLogger(String tag) {
        super(tag);
    }

    public void d(boolean cond, String msg) {
        if (cond) {
            Log.d(tag, msg);
        }
    }

    public void e(boolean cond, String msg) {
        if (cond) {
            Log.e(tag, msg);
        }
    }
}
