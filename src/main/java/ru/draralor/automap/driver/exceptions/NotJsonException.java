/*
 * Checked exception with no state of its own, built empty, from a detail message, or wrapping a
 * cause.
 */
package ru.draralor.automap.driver.exceptions;

public class NotJsonException extends Exception {


    public NotJsonException() {
    }

    public NotJsonException(String detailMessage) {
        super(detailMessage);
    }

    public NotJsonException(Throwable throwable) {
        super(throwable);
    }
}
