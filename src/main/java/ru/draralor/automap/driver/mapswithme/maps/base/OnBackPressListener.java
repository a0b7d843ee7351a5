package ru.draralor.automap.driver.mapswithme.maps.base;

public interface OnBackPressListener {
    /**
     * Returns true when the Back press was handled.
     */
    boolean onBackPressed();
}
