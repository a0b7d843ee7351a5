package ru.draralor.automap.driver.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.TasksActivity;
import ru.draralor.automap.driver.models.Task;

/**
 * A row per task: name, time, type and description. A click asks TasksActivity to return the
 * task to the map.
 */
public class TaskAdapter extends BaseAdapter {

    private final Context context;
    private final List<Task> tasks;

    public TaskAdapter(Context context, List<Task> tasks) {
        this.context = context;
        this.tasks = tasks;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Task getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tasks.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_task, parent, false);
        }
        final Task task = getItem(position);
        ((TextView) view.findViewById(R.id.mTaskName)).setText(task.getTaskName());
        ((TextView) view.findViewById(R.id.mTaskTime)).setText(task.getTime());
        ((TextView) view.findViewById(R.id.mTaskType)).setText(task.getTypeName());
        ((TextView) view.findViewById(R.id.mTaskDescription)).setText(task.getDescription());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TasksActivity.BROADCAST_ACTION);
                intent.putExtra(TasksActivity.INTENT_KEY_STATUS, TasksActivity.BROADCAST_STATUS_DRAW_TASK);
                intent.putExtra(TasksActivity.INTENT_KEY_TASK_ID, task.getId().longValue());
                context.sendBroadcast(intent);
            }
        });
        return view;
    }
}
