package ru.draralor.automap.driver.mapswithme.maps.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.BaseActivity;
import ru.draralor.automap.driver.mapswithme.maps.activity.CustomNavigateUpListener;

/**
 * An activity with a toolbar (R.id.actionBar) that hosts one fragment, added under its class name
 * as tag with the intent's extras as arguments.
 */
public abstract class BaseMwmFragmentActivity extends BaseActivity {

    protected abstract Class<? extends Fragment> getFragmentClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_and_toolbar);
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            String tag = getFragmentClass().getName();
            Fragment fragment = Fragment.instantiate(this, tag, getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, tag)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && this instanceof CustomNavigateUpListener) {
            ((CustomNavigateUpListener) this).customOnNavigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
