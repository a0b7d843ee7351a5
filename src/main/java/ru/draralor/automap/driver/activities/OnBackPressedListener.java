/*
 * Contract for objects that handle a Back press themselves.
 */
package ru.draralor.automap.driver.activities;

public interface OnBackPressedListener {
    void onBackPressed();
}
