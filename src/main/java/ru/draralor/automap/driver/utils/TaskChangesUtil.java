/*
 * Returns the largest changedAt among the changes, or 0 for an empty list.
 */
package ru.draralor.automap.driver.utils;

import java.util.List;

import ru.draralor.automap.driver.models.Change;

public class TaskChangesUtil {
    public static long getLastChangeTime(List<Change> changes) {
        long lastChangeTime;
        if (changes.isEmpty()) {
            lastChangeTime = 0;
        } else {
            // Seeding with the first element rather than 0 keeps negative times right, e.g. [-5,
            // -2] gives -2.
            lastChangeTime = changes.get(0).getChangedAt();
            for (Change change : changes) {
                if (change.getChangedAt() > lastChangeTime) {
                    lastChangeTime = change.getChangedAt();
                }
            }
        }
        return lastChangeTime;
    }
}
