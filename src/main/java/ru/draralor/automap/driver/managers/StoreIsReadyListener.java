/*
 * Per-store callback StoreManager sets before a preload fetch, to count ready stores.
 */
package ru.draralor.automap.driver.managers;

public interface StoreIsReadyListener {
    void onReady();
}
