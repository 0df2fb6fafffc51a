/*
 * Checked failure raised when a named folder does not exist on the remote mailbox. The name is
 * quoted in the message.
 */
package org.nordador.orqa.email.exceptions;

/**
 * Indicates that we have tried to access a mailbox folder on a remote mailbox that doesn't exist
 *
 */
public class MailboxFolderNotFoundException extends PersistentMailboxOperationFailure {
	
    private static final long serialVersionUID = 1L;

	public MailboxFolderNotFoundException(String folderName) {
		// For example, a folderName of Archive produces "Folder 'Archive' does not exist.".
		super(String.format("Folder '%s' does not exist.", folderName));
	}
	
	
}
