package ru.draralor.automap.driver.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.draralor.automap.driver.activities.LoginActivity;
import ru.draralor.automap.driver.fragments.CarListFragment;
import ru.draralor.automap.driver.fragments.LoginFragment;

/**
 * The two pages of the login screen: the login form, then the car list.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final int PAGE_COUNT = 2;

    /**
     * Task id from a notification, handed on to the login page.
     */
    private final long taskId;

    public SectionsPagerAdapter(FragmentManager fm, long taskId) {
        super(fm);
        this.taskId = taskId;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == LoginActivity.FR_CAR_LIST_POSITION) {
            return CarListFragment.newInstance();
        }
        return LoginFragment.newInstance(taskId);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
