/*
 * Keeps the in-memory list of this car's tasks and keeps it in step with the server, either by a
 * full load from the TASKS store or by applying change batches from history requests and pushes.
 * fetch replaces the list and records the server time taken just before loading. getTaskChanges
 * and updateTasks later request history from that time, or refetch once it is six hours old. Every
 * batch goes through the synchronized applyTaskChanges, which filters by the saved change id,
 * applies zone geometry, then RouteTask and then CarTask changes, and raises popups. prepareTasks
 * must run after the list changes to rebuild the per-tab lists that getTasksTyped reads, and
 * broadcasts tell the task and map screens to show progress and redraw.
 */
package ru.draralor.automap.driver.managers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.activities.TasksActivity;
import ru.draralor.automap.driver.enums.Stores;
import ru.draralor.automap.driver.enums.Tabs;
import ru.draralor.automap.driver.enums.TaskChanges;
import ru.draralor.automap.driver.enums.TaskPopups;
import ru.draralor.automap.driver.enums.TaskStatus;
import ru.draralor.automap.driver.exceptions.AccessDeniedException;
import ru.draralor.automap.driver.exceptions.ConnectionException;
import ru.draralor.automap.driver.exceptions.NoConnectionException;
import ru.draralor.automap.driver.exceptions.NoHttpResponseException;
import ru.draralor.automap.driver.exceptions.ResourcesNotFoundedException;
import ru.draralor.automap.driver.exceptions.UnknownServerException;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity;
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;
import ru.draralor.automap.driver.models.ActiveModel;
import ru.draralor.automap.driver.models.CarTask;
import ru.draralor.automap.driver.models.Change;
import ru.draralor.automap.driver.models.ExtraChange;
import ru.draralor.automap.driver.models.FieldChange;
import ru.draralor.automap.driver.models.Task;
import ru.draralor.automap.driver.models.TaskHistory;
import ru.draralor.automap.driver.models.Token;
import ru.draralor.automap.driver.models.Zone;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.preferences.Prefs;
import ru.draralor.automap.driver.stores.DataCached;
import ru.draralor.automap.driver.stores.LocationSharedPrefernce;
import ru.draralor.automap.driver.stores.Store;
import ru.draralor.automap.driver.utils.TaskChangesUtil;

public enum TaskManager {
    /**
     * INSTANCE is the only instance, so its fields are shared by every caller, including the
     * background thread started by updateTasks.
     */
    INSTANCE;
    private static final String EXTRA_CHANGE_FIELD = "newGeometry";
    private static final String LOG_TAG = TaskManager.class.getSimpleName();
    public static final String ROUTE_TASK = "RouteTask";
    public static final String CAR_TASK = "CarTask";
    /**
     * Millisecond timestamp taken from the server history time or the newest push change. At 0,
     * getTaskChanges sees an age far over six hours and does a full refetch.
     */
    public long lastUpdateTime = 0;


    /**
     * Iteration here works on a snapshot, so a background change does not break a loop running on
     * another thread; fetch swaps in the store's list wholesale.
     */
    private CopyOnWriteArrayList<Task> tasks = new CopyOnWriteArrayList<>();
    /**
     * Starts empty, so getTasksTyped has no lists to read until prepareTasks has run.
     */
    private Map<Tabs, List<Task>> tasksMap = new HashMap<>();

    public List<Task> getTasks() {
        return tasks;
    }

    private boolean taskIsActive(Task task) {
        // getIsActive is a Boolean, and null counts as not active.
        return task.getIsActive() != null && task.getIsActive();
    }

    public boolean taskIsDone(Task task) {
        // Status is stored as an ordinal into TaskStatus.values(), so a value outside that range
        // throws ArrayIndexOutOfBoundsException.
        TaskStatus status = TaskStatus.values()[task.getStatus()];
        return status.equals(TaskStatus.DONE);
    }

    public void prepareTasks() {
        // Builds a fresh map, so lists handed out earlier by getTasksTyped keep their old
        // contents.
        tasksMap = new HashMap<>();
        tasksMap.put(Tabs.ACTIVE, new ArrayList<Task>());
        tasksMap.put(Tabs.DONE, new ArrayList<Task>());
        tasksMap.put(Tabs.FAILED, new ArrayList<Task>());
        tasksMap.put(Tabs.CANCELED, new ArrayList<Task>());

        for (Task task : tasks) {
            // A task with no car task for this car's id is left out of every tab.
            CarTask carTask = getCarTask(task);
            if (carTask != null) {
                TaskStatus status = TaskStatus.values()[task.getStatus()];
                // A cancelled task stays in CANCELED; otherwise this car's own status picks the
                // tab. For example, a task in PROGRESS whose car task is DONE goes to the DONE
                // tab.
                if (!status.equals(TaskStatus.CANCELED)) {
                    status = TaskStatus.values()[carTask.getStatus()];
                }
                switch (status) {
                    case APPOINTED:
                    case PROGRESS:
                        tasksMap.get(Tabs.ACTIVE).add(task);
                        break;
                    case DONE:
                        tasksMap.get(Tabs.DONE).add(task);
                        // For a finished route task, the stored location entry keyed by the task
                        // id as a string is removed.
                        if (task.getRouteId() != null)
                            LocationSharedPrefernce.getInstance(MwmApplication.get().getApplicationContext()).remove(Long.toString(task.getId()));

                        break;
                    case FAILED:
                        tasksMap.get(Tabs.FAILED).add(task);
                        break;
                    case CANCELED:
                        tasksMap.get(Tabs.CANCELED).add(task);
                        break;
                }
            }
        }
        for (Tabs tab : tasksMap.keySet()) {
            // Each tab is sorted in place by ascending from value; a task whose from value is null
            // would throw inside compareTo.
            sortByFrom(tasksMap.get(tab));
        }
    }

    public List<Task> getTasksTyped(Tabs... types) {
        // Returns a new list joined in the order the tabs are passed, so adding to it or removing
        // from it leaves the tab lists alone; the Task objects themselves are shared.
        List<Task> tasks = new ArrayList<>();
        for (Tabs type : types) {
            tasks.addAll(tasksMap.get(type));
        }
        return tasks;
    }

    public Task getTask(Long taskId) {
        // Linear search by task id that returns null when nothing matches.
        for (Task currentTask : tasks) {
            if (currentTask.getId().equals(taskId))
                return currentTask;
        }
        return null;
    }

    public CarTask getCarTask(Long id) {
        // Searches car tasks across all tasks by the car task's own id, not by the car id.
        for (Task currentTask : tasks) {
            for (CarTask carTask : currentTask.getCarTasks()) {
                if (carTask.getId().equals(id))
                    return carTask;
            }
        }
        return null;
    }

    private void add(Task task) {
        // Stores the object returned by TaskHelper.extendTask rather than the task that was passed
        // in.
        tasks.add(TaskHelper.INSTANCE.extendTask(task));
    }

    private void set(int index, Task task) {
        tasks.set(index, TaskHelper.INSTANCE.extendTask(task));
    }

    private void remove(int index) {
        tasks.remove(index);
    }

    public boolean hasTask(Long taskId) {
        for (Task currentTask : tasks) {
            if (currentTask.getId().equals(taskId))
                return true;
        }

        return false;
    }

    private List<Task> sortByFrom(List<Task> tasks) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(tasks, new Comparator<Task>() {
            @Override
            public int compare(Task lhs, Task rhs) {
                return lhs.getFrom().compareTo(rhs.getFrom());
            }
        });
        return tasks;
    }

    public void clear() {
        // Only the flat list is emptied; the tabs keep showing the old tasks until prepareTasks
        // runs again.
        if (tasks != null) {
            tasks.clear();
        }
    }

    public void fetch(Context appContext) {
        fetch(appContext, false);
    }

    public void fetch(Context context, boolean withClearBefore) {
        // Any exception is only printed. If it happens before setLastUpdateTime, the previous
        // update time stays, and the finally block always reports that updating has finished.
        try {
            long start = System.currentTimeMillis();
            sendBroadcastStartTaskUpdating(context);

            // Requested with the current time only to learn the server's current time; the changes
            // in this history are not applied.
            TaskHistory taskHistory = getTaskHistory(System.currentTimeMillis());
            Long timeOfFirst = taskHistory.getCurrentTime();
            logTime("timeOfFirstHistory", timeOfFirst);
            Long fetchStartTime = System.currentTimeMillis();

            Store store;
            // A refetch rebuilds the store from scratch, while a plain fetch takes the existing
            // store.
            if (withClearBefore)
                store = StoreManager.INSTANCE.refreshStore(Stores.TASKS);
            else store = StoreManager.INSTANCE.getStore(Stores.TASKS);
            Long fetchEndTime = System.currentTimeMillis();

            // The list is replaced but tasksMap is not rebuilt, so callers run prepareTasks to see
            // the new tasks in the tabs.
            tasks = store.getAll();

            Long fetchIntervalTime = fetchEndTime - fetchStartTime;
            logTime("fetchStartTime", fetchStartTime);
            logTime("fetchEndTime", fetchEndTime);
            logTime("fetchIntervalTime", fetchIntervalTime);

            // The server time of the history taken before loading. Later history requests start
            // from that time, so a change made while the store loaded is fetched again.
            setLastUpdateTime(timeOfFirst);

            // a refetch takes at least one second
            if (withClearBefore && System.currentTimeMillis() - start < 1000L) {
                // Sleeps a full second instead of the remaining time: a load that took 300 ms ends
                // after about 1300 ms. Interruption is printed and the thread's interrupt flag is
                // set again.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sendBroadcastFinishTaskUpdating(context);
        }
    }

    public void refetch(Context context) {

        fetch(context, true);
    }

    public CarTask getCarTask(Task task) {
        // Picks the car task assigned to the car id saved in Prefs, or null when the task has none
        // for this car.
        for (CarTask item : task.getCarTasks()) {
            if (item.getCarId().equals(Prefs.getCarId())) {
                return item;
            }
        }
        return null;
    }

    public CarTask getCarTaskByTaskId(Long taskId) {
        // Returns null both when the task id is unknown and when the task has no car task for this
        // car.
        Task task = getTask(taskId);
        if (task != null)
            for (CarTask item : task.getCarTasks()) {
                if (item.getCarId().equals(Prefs.getCarId())) {
                    return item;
                }
            }
        return null;
    }

    public long getLastUpdateTime() {
        logTime("get", lastUpdateTime);
        return lastUpdateTime;
    }

    public void logTime(String key, long time) {
        // A new formatter is built on each call and shows only the time of day in the default time
        // zone, so the raw millisecond value is logged beside it.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        Log.d(LOG_TAG, key + ":" + format.format(time) + " - " + time);
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
        logTime("set", lastUpdateTime);
    }

    private boolean isCarTaskExistInTask(Long carTaskId, Long taskId) {
        // Used by applyCarTask so that a repeated CREATED change does not add the same car task
        // twice.
        Task task = getTask(taskId);
        if (task != null)
            for (CarTask item : task.getCarTasks()) {
                if (item.getId().equals(carTaskId)) {
                    return true;
                }
            }
        return false;
    }

    public int findTaskIndexByTaskId(Long taskId) {
        // Returns -1 when the id is not present; updateTask and deleteTaskFromStore treat that as
        // absent.
        int index = -1;
        for (int i = 0; i < tasks.size(); i++) {
            Long cId = tasks.get(i).getId();
            if (cId.equals(taskId)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void applyTaskHistory(Context context, TaskHistory taskHistory) {
        if (taskHistory != null) {
            // The update time is moved to the server time before the changes are applied, so the
            // next history request starts from there.
            setLastUpdateTime(taskHistory.getCurrentTime());
            applyTaskChanges(context, taskHistory.getChanges());
        }
    }

    public void applyPushChanges(Context context, List<Change> changes) {
        // A push batch is taken only when it is newer than the last update. With lastUpdateTime
        // 1000, a batch whose last change is at 1500 is applied and moves the time to 1500, while
        // one at 900 is logged and dropped.
        long lastChangeTime = TaskChangesUtil.getLastChangeTime(changes);
        if (lastChangeTime > getLastUpdateTime()) {
            if (isChangesIdValid(changes)) {
                setLastUpdateTime(lastChangeTime);
                applyTaskChanges(context, changes);
                sendBroadcastRedrawTasks(context);
            } else {
                // A batch with any change that has no id is not applied; a full update from
                // history is started instead.
                updateTasks(context);
            }
        } else {
            Log.d(LOG_TAG, "не подходит lastChangeTime");
        }
    }

    private boolean isChangesIdValid(List<Change> changes) {
        // An empty list counts as valid.
        boolean valid = true;
        for (Change change : changes) {
            if (change.getId() == null) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    /**
     * Applies a batch only when its largest change id is above the id saved in Prefs, then saves
     * that largest id. A replayed or older batch is logged and skipped whole. Null ids are left
     * out of the maximum, and a change with no id is applied, since it cannot be compared.
     * Synchronized so that push and history batches never interleave.
     */
    synchronized private void applyTaskChanges(Context context, List<Change> changes) {
        Long savedMaxChangeIdLong = Prefs.getLastTasksChangesId();
        Log.d(LOG_TAG, "last saved id of Change: " + savedMaxChangeIdLong);
        // The maximum starts at 0, so an empty batch, or one whose ids are all null, passes only
        // when the saved id is below 0.
        Long maxChangeIdLong = 0L;
        for (Change change : changes) {
            if (change.getId() != null && change.getId() > maxChangeIdLong) {
                maxChangeIdLong = change.getId();
            }
        }
        Log.d(LOG_TAG, "max ChangeId from changes: " + maxChangeIdLong);
        // Example: with saved id 10 and a batch with ids 9, 11 and 12, the maximum 12 passes,
        // change 9 is skipped by the filters below, and 12 is saved.
        if (maxChangeIdLong > savedMaxChangeIdLong) {
            Log.d(LOG_TAG, "apply changes");
            // Geometry extras are applied for every RouteTask change in the batch, whatever its
            // id.
            applyExtraChanges(changes);

            for (Change change : changes) {
                // RouteTask changes go first so that a CarTask CREATED change in the same batch
                // can find its parent task through getTask. Only changes newer than the saved id,
                // or with no id, are applied.
                if (change.getEntityName().equals(ROUTE_TASK) && (change.getId() == null || change.getId() > savedMaxChangeIdLong)) { //apply RouteTask changes first
                    applyRouteTask(context, change);
                }
            }
            for (Change change : changes) {
                if (change.getEntityName().equals(CAR_TASK) && (change.getId() == null || change.getId() > savedMaxChangeIdLong)) {  // apply CarTasks changes second
                    applyCarTask(context, change);
                }
            }

            // Saved only after both passes, so if a change throws, the id is not saved.
            Prefs.setLastTasksChangesId(maxChangeIdLong);
        } else {
            Log.d(LOG_TAG, String.format("max changeId is < that saved changedId, %d, %d", maxChangeIdLong, savedMaxChangeIdLong));
        }
    }

    /**
     * For RouteTask changes that carry a newGeometry extra, replaces the geometry of the cached
     * zone of that task. This runs before the RouteTask pass, so a task created in the same batch
     * is not found yet and its zone is not touched.
     */
    private void applyExtraChanges(List<Change> changes) {
        for (Change change : changes) {
            if (change.getEntityName().equals(ROUTE_TASK)) { //add routeTask extras changes to Zone
                List<ExtraChange> extraChanges = change.getExtraChanges();
                if (extraChanges != null) {
                    for (ExtraChange extraChange : extraChanges) {
                        if (extraChange.getFieldName().equals(EXTRA_CHANGE_FIELD)) {
                            Task task = TaskManager.INSTANCE.getTask(change.getEntityId());
                            if (task != null) {
                                Long zoneId = task.getZoneId();  //important to check null!!!
                                if (zoneId != null) {
                                    Zone zone = DataCached.INSTANCE.get(zoneId, Zone.class);  //important to check null!!!
                                    if (zone != null) {
                                        // The value is serialized back to JSON and read again as a
                                        // JsonObject, whatever type Gson gave it when the change
                                        // was parsed.
                                        String jsonInString = new Gson().toJson(extraChange.getValue());
                                        JsonObject updatedGeom = new Gson().fromJson(jsonInString, JsonObject.class);
                                        zone.setGeom(updatedGeom);
                                    }
                                }
                            }


                        }
                    }
                }
            }
        }

    }

    /**
     * A change type is compared with TaskChanges ordinals. CREATED builds a car task from the
     * field changes and attaches it to a known parent. EDITED updates a known car task, then
     * either removes the whole parent task or copies a status transition up to the parent.
     */
    private void applyCarTask(Context context, Change change) {
        if (change.getType().equals(TaskChanges.CREATED.ordinal())) {
            CarTask carTask = new CarTask();
            updateModel(carTask, change);
            Task task = TaskManager.INSTANCE.getTask(carTask.getTaskId());
            // The car task is dropped when its parent is unknown or already holds a car task with
            // this id.
            if (task != null && !isCarTaskExistInTask(change.getEntityId(), carTask.getTaskId())) {
                task.getCarTasks().add(carTask);
                task.getCarIds().add(carTask.getId());
            }
        } else if (change.getType().equals(TaskChanges.EDITED.ordinal())) {
            CarTask carTask = TaskManager.INSTANCE.getCarTask(change.getEntityId());
            if (carTask != null) {
                // The old status is read before updateModel overwrites it, so the transition can
                // be checked.
                Integer oldStatus = carTask.getStatus();
                updateModel(carTask, change);
                Task task = TaskManager.INSTANCE.getTask(carTask.getTaskId());
                if (task != null) {

                    // A deleted car task removes the whole parent task, not just this car task.
                    if (carTask.getDeleted()) {
                        Log.d(LOG_TAG, "applyCarTask");

                        popupInform(context, task.getId(), TaskChanges.DELETED);
                        deleteTaskFromStore(task.getId());

                    } else if (isStatusChangeValid(oldStatus, carTask.getStatus())) {
                        // The status and reason are copied to the parent so that taskIsDone, which
                        // reads the task's own status, sees the car's result.
                        task.setStatus(carTask.getStatus());

                        task.setStatusReason(carTask.getStatusReason());

                        TaskStatus taskStatus = TaskStatus.values()[carTask.getStatus()];
                        popupInform(carTask.getTaskId(), taskStatus);

                    }
                }
            }
        }
    }

    /**
     * A CREATED change for an id that is already known is ignored. For EDITED, deletion is checked
     * first, then an active task whose status did not change and has no reason is stored again,
     * and otherwise only a status transition raises a popup.
     */
    private void applyRouteTask(final Context context, Change change) {
        if (change.getType().equals(TaskChanges.CREATED.ordinal())) {
            if (TaskManager.INSTANCE.getTask(change.getEntityId()) == null) {
                Task task = new Task();
                updateModel(task, change);
                TaskManager.INSTANCE.add(task);
                popupInform(context, task.getId(), TaskChanges.CREATED);
            }
        } else if (change.getType().equals(TaskChanges.EDITED.ordinal())) {
            Task task = TaskManager.INSTANCE.getTask(change.getEntityId());
            if (task != null) {
                Integer oldStatus = task.getStatus();
                updateModel(task, change);
                if (task.getDeleted()) {
                    Log.d(LOG_TAG, "applyRouteTask");
                    popupInform(context, task.getId(), TaskChanges.DELETED);
                    deleteTaskFromStore(task.getId());
                } else if (oldStatus.equals(task.getStatus()) && taskIsActive(task) && (task.getStatusReason() == null || task.getStatusReason().isEmpty())) {
                    // Stores the edited task again through extendTask and sends a redraw before
                    // the change popup.
                    updateTask(context, task);
                    popupInform(context, task.getId(), TaskChanges.EDITED);
                } else if (isStatusChangeValid(oldStatus, task.getStatus())) {
                    TaskStatus taskStatus = TaskStatus.values()[task.getStatus()];
                    popupInform(task.getId(), taskStatus);
                }
            }
        }

    }

    private boolean isStatusChangeValid(Integer oldStatus, Integer newStatus) {
        // True only when the status moves out of APPOINTED or PROGRESS into some other state.
        // APPOINTED to DONE passes, APPOINTED to PROGRESS does not, and DONE to FAILED does not. A
        // null old status throws.
        return !oldStatus.equals(newStatus) && (oldStatus.equals(TaskStatus.APPOINTED.ordinal()) || oldStatus.equals(TaskStatus.PROGRESS.ordinal())) && !newStatus.equals(TaskStatus.APPOINTED.ordinal()) && !newStatus.equals(TaskStatus.PROGRESS.ordinal());
    }

    public boolean updateModel(ActiveModel model, Change change) {
        // Each field is set by name; a field that fails is printed and skipped while the rest are
        // still applied. Returns true if any field failed, and the callers here ignore the result.
        boolean errors = false;
        for (FieldChange item : change.getChanges()) {
            try {
                model.setFieldValue(item.getFieldName(), item.getNewValue());
            } catch (Exception e) {
                e.printStackTrace();
                errors = true;
            }
        }

        return errors;
    }

    public void updateTask(Context context, Task task) {
        if (task != null) {
            // Replaces the task at its index, or appends it when absent, and always sends a
            // redraw.
            int index = findTaskIndexByTaskId(task.getId());
            if (index >= 0) {
                set(index, task);
            } else {
                TaskManager.INSTANCE.add(task);
            }
            Log.d(LOG_TAG, "updateTask");
            sendBroadcastRedrawTasks(context);
        }
    }

    private void deleteTaskFromStore(Long taskId) {
        // Does nothing when the id is not present.
        int index = TaskManager.INSTANCE.findTaskIndexByTaskId(taskId);
        if (index >= 0) {
            TaskManager.INSTANCE.remove(index);
        }
    }

    private void taskDelete(Context context, Long taskId) {
        // The alert differs when the map is currently showing the deleted task.
        if (MwmActivity.getCurrentTaskId() != null && MwmActivity.getCurrentTaskId().equals(taskId)) {
            CustomAlerts.INSTANCE.showAlert(taskId, TaskPopups.WATCHING_TASK_DELETED, context);
        } else {
            CustomAlerts.INSTANCE.showAlert(taskId, TaskPopups.TASK_DELETED, context);
        }
        // In the DELETED paths the task is removed here, so the callers' own deleteTaskFromStore
        // call that follows finds -1 and does nothing.
        deleteTaskFromStore(taskId);
    }


    public void updateTasks(final Context context) {
        final Long start = System.currentTimeMillis();
        // Runs on the shared thread pool, so two updates can overlap; applyTaskChanges is
        // synchronized for that. A ready store gets only changes, otherwise a full fetch is done,
        // which sends its own start and finish broadcasts.
        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected void onPreExecute() {
                sendBroadcastStartTaskUpdating(context);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Log.d(LOG_TAG, String.format("updateTasks. Store is Ready: %b", StoreManager.INSTANCE.getStore(Stores.TASKS).isReady()));
                    if (StoreManager.INSTANCE.getStore(Stores.TASKS).isReady()) {
                        try {
                            getTaskChanges(context);
                        } catch (NoConnectionException | NoHttpResponseException e) {
                            e.printStackTrace();
                            publishProgress(R.string.cant_get_tasks_changes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        fetch(context);
                    }
                } catch (NoHttpResponseException e) {
                    publishProgress(R.string.server_is_not_available);
                } catch (NoConnectionException e) {
                    publishProgress(R.string.no_connection);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // an update takes at least one second
                if (System.currentTimeMillis() - start < 1000L) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                sendBroadcastFinishTaskUpdating(context);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // The progress value is a string resource id, shown as a toast on the main thread.
                Toast.makeText(context, context.getString(values[0]), Toast.LENGTH_SHORT).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void getTaskChanges(Context context) throws NoHttpResponseException, ConnectionException, UnknownServerException, AccessDeniedException, ResourcesNotFoundedException, NoConnectionException {

        // history is used for updates less than six hours old, otherwise a full refetch
        if (System.currentTimeMillis() - getLastUpdateTime() < 21600000L) {
            TaskHistory taskHistory = getTaskHistory();
            applyTaskHistory(context, taskHistory);
        } else {
            // With lastUpdateTime still 0, or older than 21600000 ms, the store is rebuilt from
            // scratch and the screens are told to redraw.
            refetch(context);
            Log.d(LOG_TAG, "getTaskChanges");
            sendBroadcastRedrawTasks(context);
        }

    }

    private TaskHistory getTaskHistory() throws NoHttpResponseException, ConnectionException, UnknownServerException, AccessDeniedException, ResourcesNotFoundedException, NoConnectionException {
        // History resumes from the last recorded server time.
        long date = getLastUpdateTime();
        return getTaskHistory(date);
    }

    public TaskHistory getTaskHistory(long date) throws NoHttpResponseException, ConnectionException, UnknownServerException, AccessDeniedException, ResourcesNotFoundedException, NoConnectionException {
        // Authenticated request for this car's changes since the given time; TokenManager supplies
        // the token.
        Token token = TokenManager.getToken();
        logTime("getTaskHistory:", date);
        return Api.getService().getTaskHistory(Prefs.getCarId(), date, token.getValue());
    }

    private void sendBroadcastRedrawTasks(Context context) {
        Log.d(LOG_TAG, "sendBroadcastRedrawTasks");
        Intent intent = new Intent("ru.draralor.automap.driver.activities.TasksActivity");
        intent.putExtra("intent_key_status", TasksActivity.BROADCAST_STATUS_POST_REDRAW_TASKS);
        context.sendBroadcast(intent);
        // A redraw of the task list also refreshes the map markers.
        sendBroadcastUpdateTaskMarkers(context);
    }

    private void sendBroadcastStartTaskUpdating(Context context) {
        Intent intent = new Intent("ru.draralor.automap.driver.activities.TasksActivity");
        intent.putExtra("intent_key_status", TasksActivity.BROADCAST_STATUS_TASKS_UPDATE_START);
        context.sendBroadcast(intent);
    }

    private void sendBroadcastFinishTaskUpdating(Context context) {
        Intent intent = new Intent("ru.draralor.automap.driver.activities.TasksActivity");
        intent.putExtra("intent_key_status", TasksActivity.BROADCAST_STATUS_TASKS_UPDATE_FINISH);
        context.sendBroadcast(intent);
        // Finishing an update also refreshes the map markers, so they match the list even when
        // nothing changed.
        sendBroadcastUpdateTaskMarkers(context);
    }

    private void sendBroadcastUpdateTaskMarkers(Context context) {
        // Uses the map activity's action string, not the task list's.
        Intent intent = new Intent("ru.draralor.automap.driver.mapswithme.maps.MwmActivity");
        intent.putExtra("intent_key_status", MwmActivity.BROADCAST_STATUS_UPDATE_MARKERS);
        context.sendBroadcast(intent);
    }

    private void popupInform(Long changedTaskId, TaskStatus taskStatus) {
        // Status popups are shown without a context.
        CustomAlerts.INSTANCE.showAlertTaskStatusChanged(changedTaskId, taskStatus);
    }


    private void popupInform(Context context, Long changedTaskId, TaskChanges taskChanges) {
        // A null change kind shows nothing.
        if (taskChanges != null) {
            switch (taskChanges) {

                case CREATED:
                    CustomAlerts.INSTANCE.showAlert(changedTaskId, TaskPopups.TASK_ADDED, context);
                    break;

                case EDITED:
                    // While a task is being watched (id set and not 0), only an edit of that task
                    // shows an alert and edits to other tasks are silent; otherwise every edit
                    // shows the general alert.
                    if (MwmActivity.getCurrentTaskId() != null && MwmActivity.getCurrentTaskId() != 0) {
                        if (changedTaskId.equals(MwmActivity.getCurrentTaskId()))
                            CustomAlerts.INSTANCE.showAlert(TaskPopups.WATCHING_TASK_CHANGED, context);
                    } else {
                        CustomAlerts.INSTANCE.showAlert(changedTaskId, TaskPopups.TASK_CHANGED, context);
                    }

                    break;

                case DELETED:
                    // Deletion both alerts and removes the task from the list.
                    taskDelete(context, changedTaskId);

                    break;
            }
        }
    }
}
