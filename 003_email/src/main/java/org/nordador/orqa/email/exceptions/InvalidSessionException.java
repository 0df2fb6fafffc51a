/*
 * Checked failure raised when the session between a mailbox and its mail server is lost. The
 * caller supplies the message.
 */
package org.nordador.orqa.email.exceptions;

/**
 * Indicates that a session between a mailbox and a remote mail server was lost
 *
 */
public class InvalidSessionException extends PersistentMailboxOperationFailure {
    
    private static final long serialVersionUID = 1L;

    public InvalidSessionException(String message) {
        super(message);
    }
    
}
