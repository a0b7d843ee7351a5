/*
 * Checked exception with no state of its own, built empty, from a detail message, or wrapping a
 * cause.
 */
package ru.draralor.automap.driver.exceptions;

public class RedirectServerException extends Exception {
    public RedirectServerException() {
    }

    public RedirectServerException(String detailMessage) {
        super(detailMessage);
    }

    public RedirectServerException(Throwable throwable) {
        super(throwable);
    }
}
