/*
 * Checked exception with no state of its own; it can be built empty, with a message, with a cause,
 * or with both a message and a cause, each passed straight to Exception.
 */
package ru.draralor.automap.driver.exceptions;

public class StoreNotFoundException extends Exception {

    public StoreNotFoundException() {
    }

    public StoreNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    public StoreNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public StoreNotFoundException(Throwable throwable) {
        super(throwable);
    }
}
