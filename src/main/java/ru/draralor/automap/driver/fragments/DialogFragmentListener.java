package ru.draralor.automap.driver.fragments;

/**
 * Callback for a dialog that was cancelled.
 */
public interface DialogFragmentListener {
    void onCancel();
}
