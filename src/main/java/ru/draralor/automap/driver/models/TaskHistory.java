package ru.draralor.automap.driver.models;

import java.util.List;

/**
 * The changes made after the asked time, with the server's time of the answer.
 */
public class TaskHistory {

    private Long currentTime;
    private List<Change> changes;

    public Long getCurrentTime() {
        return currentTime;
    }

    public List<Change> getChanges() {
        return changes;
    }
}
