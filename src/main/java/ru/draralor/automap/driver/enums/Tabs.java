package ru.draralor.automap.driver.enums;

import ru.draralor.automap.driver.R;

/**
 * The task list's tabs, in the order they are shown.
 */
public enum Tabs {
    ACTIVE(R.string.tab_active),
    DONE(R.string.tab_done),
    FAILED(R.string.tab_failed),
    CANCELED(R.string.tab_canceled);

    private final int titleRes;

    Tabs(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getTitleRes() {
        return titleRes;
    }
}
