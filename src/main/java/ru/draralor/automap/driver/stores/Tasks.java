/*
 * Store of the tasks for the current car. fetch loads every task from the API with the stored
 * token into allTasks, and complete then filters them into the store's list. A task is kept only
 * if one of its car tasks has the car id from Prefs.getCarId(), and it passes through
 * TaskHelper.extendTask first.
 */
package ru.draralor.automap.driver.stores;

import java.util.ArrayList;
import java.util.List;

import ru.draralor.automap.driver.exceptions.AccessDeniedException;
import ru.draralor.automap.driver.exceptions.ConnectionException;
import ru.draralor.automap.driver.exceptions.NoConnectionException;
import ru.draralor.automap.driver.exceptions.NoHttpResponseException;
import ru.draralor.automap.driver.exceptions.ResourcesNotFoundedException;
import ru.draralor.automap.driver.exceptions.UnknownServerException;
import ru.draralor.automap.driver.managers.TaskHelper;
import ru.draralor.automap.driver.managers.TokenManager;
import ru.draralor.automap.driver.models.CarTask;
import ru.draralor.automap.driver.models.Task;
import ru.draralor.automap.driver.models.Token;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.preferences.Prefs;

public class Tasks extends Store<Task> {
    private List<Task> allTasks = new ArrayList<Task>();

    @Override
    public void fetch() throws NoConnectionException, AccessDeniedException, NoHttpResponseException, ResourcesNotFoundedException, ConnectionException, UnknownServerException {
        Token railsToken = TokenManager.getToken();
        // With no token, allTasks keeps its previous contents, so the next complete reuses the
        // last fetch, or an empty list if none happened.
        if (railsToken != null) {
            allTasks = Api.getService().getTasks(railsToken.getValue());
        }
    }

    @Override
    public void complete() {
        Long carId = Prefs.getCarId();

        // Cleared before rebuilding, so calling complete again does not add duplicates.
        _list.clear();
        for (Task task: allTasks) {
            for (CarTask carTask: task.getCarTasks()) {
                // A task with several car tasks for the same car is added once, at the first match.
                if (carTask.getCarId().equals(carId)) {
                    _list.add(TaskHelper.INSTANCE.extendTask(task));
                    break;
                }
            }
        }

        // Runs last, so listeners and waiters see the filtered list.
        super.complete();
    }
}
