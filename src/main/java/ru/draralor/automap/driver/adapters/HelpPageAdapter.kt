/*
 * Pager adapter that builds one HelpPageFragment per position by passing the position to its
 * factory. The page count is three unless countPages is given.
 */
package ru.draralor.automap.driver.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import ru.draralor.automap.driver.fragments.HelpPageFragment

class HelpPageAdapter(val fm: FragmentManager, val countPages: Int = 3) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return HelpPageFragment.newInstance(position)
    }

    override fun getCount(): Int = countPages
}
