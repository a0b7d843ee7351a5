package ru.draralor.automap.driver.mapswithme.util;

import android.support.v7.widget.Toolbar;

import ru.draralor.automap.driver.R;

public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Shows the back arrow; once the toolbar is the support action bar its click arrives as
     * android.R.id.home.
     */
    public static void showHomeUpButton(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
    }
}
