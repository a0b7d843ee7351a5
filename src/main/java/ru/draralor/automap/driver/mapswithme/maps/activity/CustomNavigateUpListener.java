package ru.draralor.automap.driver.mapswithme.maps.activity;

/**
 * Implemented by activities that handle the toolbar's Up button themselves.
 */
public interface CustomNavigateUpListener {
    void customOnNavigateUp();
}
