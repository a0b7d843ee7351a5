package ru.draralor.automap.driver.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments hosted by BaseMwmFragmentActivity.
 */
public class BaseFragment extends Fragment {
}
