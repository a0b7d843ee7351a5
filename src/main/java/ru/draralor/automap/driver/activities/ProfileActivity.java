/*
 * Shows ProfileFragment_ inside the shared fragment-activity base and routes Up and Back through
 * it. Up pops the fragment back stack, or returns to the parent activity when the stack is empty.
 */
package ru.draralor.automap.driver.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;

import ru.draralor.automap.driver.fragments.ProfileFragment_;
import ru.draralor.automap.driver.mapswithme.maps.activity.CustomNavigateUpListener;
import ru.draralor.automap.driver.mapswithme.maps.base.BaseMwmFragmentActivity;
import ru.draralor.automap.driver.mapswithme.maps.base.OnBackPressListener;

public class ProfileActivity extends BaseMwmFragmentActivity implements CustomNavigateUpListener
{
  public static final String EXTRA_KEY = "scrollToBottom";


  @Override
  protected Class<? extends Fragment> getFragmentClass()
  {
    return ProfileFragment_.class;
  }

  @Override
  public void customOnNavigateUp()
  {
    FragmentManager fm = getSupportFragmentManager();
    if (fm.getBackStackEntryCount() == 0)
      NavUtils.navigateUpFromSameTask(this);
    else
      fm.popBackStack();
  }

  @Override
  public void onBackPressed()
  {
    final Fragment frag = getSupportFragmentManager().findFragmentByTag(getFragmentClass().getName());
    // Back goes to the fragment first. The default handling runs only when the fragment is
    // missing, not added, not an OnBackPressListener, or returns false.
    if (frag == null || !frag.isAdded() || !(frag instanceof OnBackPressListener)
        || !((OnBackPressListener) frag).onBackPressed())
    {
      super.onBackPressed();
    }
  }
}
