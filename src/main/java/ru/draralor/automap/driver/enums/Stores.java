/*
 * Pairs each store alias with the Store subclass behind it; the single constant TASKS ties the
 * alias "tasks" to Tasks.
 */
package ru.draralor.automap.driver.enums;

import ru.draralor.automap.driver.stores.Store;
import ru.draralor.automap.driver.stores.Tasks;

/**
 * The stores StoreManager registers, each under its alias.
 */
public enum Stores {
    TASKS("tasks", Tasks.class);

    private final String alias;
    /**
     * Typed so that only Store subclasses can be listed.
     */
    private final Class<? extends Store> storeClass;

    Stores(String alias, Class<? extends Store> storeClass) {
        this.alias = alias;
        this.storeClass = storeClass;
    }

    public String getAlias() {
        return alias;
    }

    public Class<? extends Store> getStoreClass() {
        return storeClass;
    }
}
