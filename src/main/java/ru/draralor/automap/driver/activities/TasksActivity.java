/*
 * Hosts the task-tabs fragment and reacts to broadcasts with action BROADCAST_ACTION, choosing
 * what to do from an int status extra. A draw-task status with a nonzero id returns that id as the
 * activity result and closes the screen. The other statuses start or stop the fragment's refresh
 * indicator and redraw its list. The receiver is registered in onCreate and unregistered in
 * onDestroy, so it stays active for the whole life of the activity, even while paused. Back is
 * offered to the fragment first, and Up pops the back stack or leaves for the parent activity.
 */
package ru.draralor.automap.driver.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.fragments.TaskTabsFragment;
import ru.draralor.automap.driver.fragments.TaskTabsFragment_;
import ru.draralor.automap.driver.mapswithme.maps.activity.CustomNavigateUpListener;
import ru.draralor.automap.driver.mapswithme.maps.base.BaseMwmFragmentActivity;
import ru.draralor.automap.driver.mapswithme.maps.base.OnBackPressListener;

  public class TasksActivity extends BaseMwmFragmentActivity implements CustomNavigateUpListener {

      public static final String KEY_TASK_ID = "task_id";
      public static final String INTENT_KEY_TASK_ID = "intent_key_task_id";
      public static final String INTENT_KEY_STATUS = "intent_key_status";
  
      public static final String BROADCAST_ACTION = "ru.draralor.automap.driver.activities.TasksActivity";
  
      /**
       * Status codes carried in INTENT_KEY_STATUS. A missing extra reads as 0, which matches none
       * of them, so the broadcast is ignored.
       */
      public static final int BROADCAST_STATUS_DRAW_TASK = 0x00000001;
      public static final int BROADCAST_STATUS_POST_REDRAW_TASKS = 0x00000002;
      public static final int BROADCAST_STATUS_TASKS_UPDATE_START = 0x00000003;
      public static final int BROADCAST_STATUS_TASKS_UPDATE_FINISH = 0x00000004;
  
      private static final String LOG_TAG = TasksActivity.class.getSimpleName();
  
      private BroadcastReceiver broadcastReceiver;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = this;

        // The receiver is registered without a handler, so onReceive runs on the main thread and
        // can touch the fragment directly.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(INTENT_KEY_STATUS,0);
                if (status == BROADCAST_STATUS_DRAW_TASK){
                    long taskId = intent.getLongExtra(INTENT_KEY_TASK_ID, 0);
                    // getLongExtra returns 0 when the id is missing, so 0 counts as no task, and
                    // such broadcasts neither set a result nor close the screen.
                    if (taskId != 0) {
                        // The id is returned under KEY_TASK_ID, not under the key it arrived with.
                        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(KEY_TASK_ID, taskId));
                        TasksActivity.this.finish();
                    }
                } else if (status == BROADCAST_STATUS_POST_REDRAW_TASKS) {
                    // Runs the whole cycle at once: start the indicator, redraw, then stop it.
                    preRefreshTaskList();
                    redrawTaskList();
                    postRefreshTaskList();
                } else if (status == BROADCAST_STATUS_TASKS_UPDATE_START) {
                    //анимация пошла
                    TasksActivity.this.preRefreshTaskList();
                } else if (status == BROADCAST_STATUS_TASKS_UPDATE_FINISH){
                    // Completes a cycle whose START status only turned the indicator on.
                    redrawTaskList();
                    postRefreshTaskList();
                }
            }
        };
        setTitle(getString(R.string.tasks));
        // The filter matches on action alone, and the status extra decides what each broadcast
        // does.
        this.registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    /**
     * Перерисовка списка задач
     */
    private void redrawTaskList() {
        TaskTabsFragment fragment = getFragment();
        fragment.redrawTaskList();
    }

      @Override
      protected void onDestroy() {
          // Without this, the receiver would stay registered to a destroyed activity.
          this.unregisterReceiver(broadcastReceiver);
          super.onDestroy();
      }

      /**
       * This is the support-library lint annotation. It does not move the call to the UI thread,
       * so callers must already be on it.
       */
      @UiThread
      public void preRefreshTaskList()
      {
          final TaskTabsFragment fragment = getFragment();
          fragment.startRefreshing();
      }
  
      @UiThread
      public void postRefreshTaskList()
      {
          final TaskTabsFragment fragment = getFragment();
          fragment.stopRefreshing();
      }
  
      @Override
      protected Class<? extends Fragment> getFragmentClass()
      {
          return TaskTabsFragment_.class;
      }
  
      private TaskTabsFragment getFragment()
      {
          // The fragment is looked up on every call, using the name of TaskTabsFragment_ from
          // getFragmentClass as the tag, and cast to its base type TaskTabsFragment.
          return ((TaskTabsFragment) getSupportFragmentManager().findFragmentByTag(getFragmentClass().getName()));
      }
  
      @Override
      public void customOnNavigateUp()
      {
          FragmentManager fm = getSupportFragmentManager();
          // With an empty back stack, Up leaves for the parent activity. Otherwise it pops only
          // the top fragment transaction.
          if (fm.getBackStackEntryCount() == 0)
              NavUtils.navigateUpFromSameTask(this);
          else
              fm.popBackStack();
      }

      @Override
      public void onBackPressed()
      {
          final Fragment frag = getSupportFragmentManager().findFragmentByTag(getFragmentClass().getName());
          // The default Back handling runs only if the fragment is missing, not added, not an
          // OnBackPressListener, or does not consume the press.
          if (frag == null || !frag.isAdded() || !(frag instanceof OnBackPressListener)
                  || !((OnBackPressListener) frag).onBackPressed())
          {
              super.onBackPressed();
          }
      }
  }
