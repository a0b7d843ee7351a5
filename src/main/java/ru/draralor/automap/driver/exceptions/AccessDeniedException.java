package ru.draralor.automap.driver.exceptions;

/**
 * Checked exception for a 403 answer; carries a message or the original failure.
 */
public class AccessDeniedException extends Exception {

    public AccessDeniedException() {
    }

    public AccessDeniedException(String detailMessage) {
        super(detailMessage);
    }

    public AccessDeniedException(Throwable throwable) {
        super(throwable);
    }
}
