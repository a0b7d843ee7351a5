/*
 * Callbacks through which LoginTask reports whether a login succeeded or failed.
 */
package ru.draralor.automap.driver.network;

import android.content.Context;

public interface LoginListener {
    void onSuccess(Context context);
    void onFailed();
}
