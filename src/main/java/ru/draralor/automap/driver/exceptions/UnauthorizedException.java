/*
 * Checked exception with no state of its own, built empty, from a detail message, or wrapping a
 * cause.
 */
package ru.draralor.automap.driver.exceptions;

public class UnauthorizedException extends Exception {

    public UnauthorizedException() {
    }

    public UnauthorizedException(String detailMessage) {
        super(detailMessage);
    }

    public UnauthorizedException(Throwable throwable) {
        super(throwable);
    }
}
