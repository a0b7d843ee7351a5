package ru.draralor.automap.driver.exceptions;

/**
 * Checked exception for a server that answered with a 5xx status; carries a message or a cause.
 */
public class NoHttpResponseException extends Exception {

    public NoHttpResponseException() {
    }

    public NoHttpResponseException(String detailMessage) {
        super(detailMessage);
    }

    public NoHttpResponseException(Throwable throwable) {
        super(throwable);
    }
}
