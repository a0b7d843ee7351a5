package ru.draralor.automap.driver.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.draralor.automap.driver.enums.Tabs;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;

/**
 * One page per tab; a page's title is the tab's name with the count of its tasks.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<Tabs> tabs = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addFragment(Fragment fragment, Tabs tab) {
        fragments.add(fragment);
        tabs.add(tab);
        titles.add(makeTitle(tab));
    }

    /**
     * Recounts the tab's tasks, as last prepared by TaskManager.prepareTasks.
     */
    public void updateTitle(int position) {
        titles.set(position, makeTitle(tabs.get(position)));
    }

    public String getTitle(int position) {
        return titles.get(position);
    }

    private String makeTitle(Tabs tab) {
        int count = TaskManager.INSTANCE.getTasksTyped(tab).size();
        return MwmApplication.get().getString(tab.getTitleRes()) + " (" + count + ")";
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
