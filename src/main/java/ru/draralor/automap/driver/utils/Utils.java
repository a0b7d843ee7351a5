/*
 * Static helpers that hide or show the on-screen keyboard for a view through InputMethodManager.
 */
package ru.draralor.automap.driver.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utils {


    public static void hideSoftKeyboard(Context context, View view) {
        // A null view makes hiding do nothing.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showSoftKeyboard(Context context, View v) {
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view takes focus first so the keyboard is attached to it; a null view throws here.
        v.requestFocus();
        mgr.showSoftInput(v, 0);
    }

}
