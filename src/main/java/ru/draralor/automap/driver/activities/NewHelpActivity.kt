/*
 * Shows help pages in a swipeable pager fed by HelpPageAdapter, with an indicator bound to the
 * same pager. Back steps through pages before leaving.
 */
package ru.draralor.automap.driver.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_new_help.*

import ru.draralor.automap.driver.R
import ru.draralor.automap.driver.adapters.HelpPageAdapter

class NewHelpActivity : AppCompatActivity() {

    var pagerAdapter: HelpPageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_help)

        pagerAdapter = HelpPageAdapter(supportFragmentManager)
        mViewPager.adapter = pagerAdapter
        mIndicator.setViewPager(mViewPager)
    }

    override fun onBackPressed() {
        if (mViewPager.currentItem == 0) {
            super.onBackPressed()
        } else {
            // From page 2, back goes to page 1. Only on page 0 does the default handling close the
            // activity.
            mViewPager.setCurrentItem(mViewPager.currentItem - 1)
        }
    }
}
