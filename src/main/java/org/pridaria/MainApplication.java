/*
 * Loads the native library "pridaria" once, when this application class is first initialized.
 */
package org.pridaria;

import android.app.Application;

public class MainApplication extends Application {
    static {
        System.loadLibrary("pridaria");
    }
}
