package ru.draralor.automap.driver.models;

/**
 * Body of a cancel request: why the driver cancels the task.
 */
public class Reason {

    private String reason;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
