package ru.draralor.automap.driver.fragments;

/**
 * Called when a fragment's page becomes visible, so it can refresh its content.
 */
public interface FragmentShown {
    void onShown();
}
