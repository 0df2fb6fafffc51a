/*
 * Common checked base for failures of mailbox operations, so callers can catch them as a group. It
 * wraps either an underlying cause or a plain message.
 */
package org.nordador.orqa.email.exceptions;

/**
 * Super class used by exceptions which signify that a persistent operation on a mailbox has failed.
 *
 */
public class PersistentMailboxOperationFailure extends Exception {

    private static final long serialVersionUID = -5273821385540871456L;

    /**
     * The wrapped cause stays reachable through getCause, so its stack trace is kept when a
     * library exception is rethrown as this type.
     */
    public PersistentMailboxOperationFailure(Exception cause) {
        super(cause);
    }

    public PersistentMailboxOperationFailure(String message) {
        super(message);
    }

}
