/*
 * Checked failure thrown when a folder's access mode forbids a requested action. The message is
 * built before the superclass constructor runs. It names the action, the folder path and the
 * folder's mode. If the folder is null it says there is no folder handle.
 */
package org.nordador.orqa.email.exceptions;

import org.nordador.orqa.core.Logger;
import org.nordador.orqa.email.BufferedLogger;
import org.nordador.orqa.email.mailbox.MailboxFolder;

/**
 * Indicates that we have insufficient access rights to a mailbox folder to complete an operation
 *
 */
public class InsufficientAccessException extends PersistentMailboxOperationFailure {
    
	private static final Logger LOG = BufferedLogger.getLogger(InsufficientAccessException.class);
    
    private static final long serialVersionUID = 1L;

	/**
	 * FolderWriteOperation.assertAccess passes the operation's display name as actionName.
	 */
	public InsufficientAccessException(MailboxFolder folder, String actionName) {
		super(formatErrorMessage(folder, actionName));
	}
	
	private static String formatErrorMessage(MailboxFolder folder, String actionName) {
		if (folder != null) {
			// folder.getPath() may throw, so it runs inside a try. Building the message must not
			// fail and hide the access error being reported.
			try {
			    return String.format("Unable to perform action '%s', access mode for folder '%s' is '%s'"
						, actionName, folder.getPath(), folder.getAccessMode());
			} catch (Exception e) {
			    // The path failure is logged and a shorter message without the path is used
			    // instead.
			    LOG.error(e.getLocalizedMessage(), e);
				return String.format("Unable to perform action '%s', folder access mode is '%s'"
						, actionName, folder.getAccessMode());
			}
		} else {
			// With a null folder the mode cannot be read, so the message reports only that there
			// is no folder handle.
			return String.format("Unable to perform action '%s', no handle to folder", actionName);
		}
	}

}
