/*
 * Callback StoreManager fires when a preload's ready count reaches its alias count.
 */
package ru.draralor.automap.driver.managers;

public interface AllStoresIsReadyListener {
    void onReady();
}
