/*
 * Checked failure raised when a message handle no longer finds its message on the server. It takes
 * a custom message or uses a default one.
 */
package org.nordador.orqa.email.exceptions;

/**
 * Indicates that a message wasn't found in a server based on the handle contained in a mailbox message
 *
 */
public class MessageNotFoundException extends PersistentMailboxOperationFailure {

    private static final long serialVersionUID = 1L;

    public MessageNotFoundException(String message) {
        super(message);
    }

    public MessageNotFoundException() {
        // The no-argument form delegates to the message constructor, so both forms produce the
        // same kind of failure.
        this("Message could not be found");
    }

}
