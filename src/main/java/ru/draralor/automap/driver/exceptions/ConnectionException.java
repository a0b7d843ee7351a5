/*
 * Checked exception that CarListFragment turns into a no-connection toast; it can be built empty,
 * with a message or with a cause.
 */
package ru.draralor.automap.driver.exceptions;

public class ConnectionException extends Exception {

    public ConnectionException() {
    }

    public ConnectionException(String detailMessage) {
        super(detailMessage);
    }

    public ConnectionException(Throwable throwable) {
        super(throwable);
    }
}
