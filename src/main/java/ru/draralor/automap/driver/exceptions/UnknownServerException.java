package ru.draralor.automap.driver.exceptions;

/**
 * Checked exception for a server address that cannot be resolved; may carry a message or a cause.
 */
public class UnknownServerException extends Exception {

    public UnknownServerException() {
    }

    public UnknownServerException(String detailMessage) {
        super(detailMessage);
    }

    public UnknownServerException(Throwable throwable) {
        super(throwable);
    }
}
