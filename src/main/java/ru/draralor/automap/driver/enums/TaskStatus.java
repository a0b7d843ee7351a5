package ru.draralor.automap.driver.enums;

/**
 * Task and car task statuses; the server sends the ordinal.
 */
public enum TaskStatus {
    APPOINTED,
    PROGRESS,
    DONE,
    FAILED,
    CANCELED
}
