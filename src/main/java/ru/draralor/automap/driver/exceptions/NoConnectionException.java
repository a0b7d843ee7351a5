package ru.draralor.automap.driver.exceptions;

/**
 * Checked exception for a device that is offline; carries a message or the original failure.
 */
public class NoConnectionException extends Exception {

    public NoConnectionException() {
    }

    public NoConnectionException(String detailMessage) {
        super(detailMessage);
    }

    public NoConnectionException(Throwable throwable) {
        super(throwable);
    }
}
