package ru.draralor.automap.driver.exceptions;

/**
 * Checked exception for a 400 answer; carries a message or the original failure.
 */
public class BadRequestException extends Exception {

    public BadRequestException() {
    }

    public BadRequestException(String detailMessage) {
        super(detailMessage);
    }

    public BadRequestException(Throwable throwable) {
        super(throwable);
    }
}
