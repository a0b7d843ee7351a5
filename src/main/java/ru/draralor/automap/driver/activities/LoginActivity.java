/*
 * Hosts a non-swipeable pager that opens on position FR_LOGIN_POSITION (0) and can move to
 * FR_CAR_LIST_POSITION (1). Its pages come from SectionsPagerAdapter, which is built with a long
 * extra taken from the launch intent. AndroidAnnotations injects mViewPager and calls main after
 * the layout is inflated. The action bar is hidden on position 0 and shown on other positions, and
 * a fragment there that implements FragmentShown is told it was shown. The screen stays on while
 * the activity lives, and Back on the car-list position goes to position 0 instead of closing.
 */
package ru.draralor.automap.driver.activities;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import ru.draralor.automap.driver.NonSwipeableViewPager;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.adapters.SectionsPagerAdapter;
import ru.draralor.automap.driver.fragments.FragmentShown;

@EActivity(R.layout.activity_login)
public class LoginActivity extends AppCompatActivity {

    public static final String INTENT_START_APP_FROM_NOTIFICATION = "intent_start_app_from_notification";
    public static final int FR_LOGIN_POSITION = 0;
    public static final int FR_CAR_LIST_POSITION = 1;

    public static Boolean IsDemo = false;
    @ViewById
    NonSwipeableViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    @AfterViews
    public void main() {

        // If the activity was started without the extra, the adapter gets 0.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(),
                getIntent().getLongExtra(INTENT_START_APP_FROM_NOTIFICATION, 0));
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // The page-change listener is added only after this call, so it never hears about this
        // first selection.
        setPage(FR_LOGIN_POSITION);
        mViewPager.setSwipeable(false);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Position 0 only hides the bar. Any other position shows the bar and notifies
                // that position's fragment.
                if (position == 0) {
                    if (getSupportActionBar() != null) getSupportActionBar().hide();
                } else {
                    if (getSupportActionBar() != null) getSupportActionBar().show();
                    // The fragment for the selected position is fetched through the adapter, and
                    // onShown is called only if it implements FragmentShown.
                    Fragment fragment = (Fragment) mSectionsPagerAdapter.instantiateItem(mViewPager, position);
                    if (fragment instanceof FragmentShown) {
                        ((FragmentShown) fragment).onShown();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Keeps the screen on until onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.choose_car));
            // The listener did not see the initial page, so the bar is hidden here to match
            // position 0.
            getSupportActionBar().hide();//костыль
        }
        getWindow().setBackgroundDrawableResource(R.color.white);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the car-list position, Back returns to the login position. On any other position, the
        // default Back behavior runs.
        if (mViewPager.getCurrentItem() == FR_CAR_LIST_POSITION) {
            setPage(FR_LOGIN_POSITION);
        } else super.onBackPressed();
    }

    public void setPage(int pageNumber) {
        // Always scrolls with animation.
        mViewPager.setCurrentItem(pageNumber, true);
    }
}
