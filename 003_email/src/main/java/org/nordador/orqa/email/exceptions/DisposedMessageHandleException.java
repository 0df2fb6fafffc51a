/*
 * Checked failure thrown when a message handle is used after it has been disposed. It always
 * carries the same fixed message.
 */
package org.nordador.orqa.email.exceptions;

/**
 * Indicates that a message handle has been disposed after use.
 *
 */
public class DisposedMessageHandleException extends PersistentMailboxOperationFailure {

    private static final long serialVersionUID = 1L;

    public DisposedMessageHandleException() {
        super("Mesage handle is disposed");
    }
}
