package ru.draralor.automap.driver.exceptions;

/**
 * Checked exception for a 404 answer; carries a message or the original failure.
 */
public class ResourcesNotFoundedException extends Exception {

    public ResourcesNotFoundedException() {
    }

    public ResourcesNotFoundedException(String detailMessage) {
        super(detailMessage);
    }

    public ResourcesNotFoundedException(Throwable throwable) {
        super(throwable);
    }
}
