/*
 * Reports a model as active when its integer status equals the ordinal of TaskStatus.APPOINTED or
 * PROGRESS, and reports null when the status is null.
 */
package ru.draralor.automap.driver.models;

import ru.draralor.automap.driver.enums.TaskStatus;

public abstract class ActiveModel extends Model {

    public abstract Integer getStatus();

    public Boolean getIsActive(){
        // Matching is by enum ordinal, so reordering the TaskStatus constants changes which stored
        // numbers count as active.
        return getStatus() == null?
                null :
                getStatus().equals(TaskStatus.APPOINTED.ordinal()) ||
                getStatus().equals(TaskStatus.PROGRESS.ordinal());
    }
}
