/*
 * Five task popup kinds; no constant carries a value beyond its ordinal.
 */
package ru.draralor.automap.driver.enums;

public enum TaskPopups {
    TASK_ADDED,
    TASK_CHANGED,
    TASK_DELETED,
    WATCHING_TASK_CHANGED,
    WATCHING_TASK_DELETED
}
