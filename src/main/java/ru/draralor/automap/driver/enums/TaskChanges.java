package ru.draralor.automap.driver.enums;

/**
 * Kinds of change in the task history; the server sends the ordinal.
 */
public enum TaskChanges {
    CREATED,
    EDITED,
    DELETED
}
