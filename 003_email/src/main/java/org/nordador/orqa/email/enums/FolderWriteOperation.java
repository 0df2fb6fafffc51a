/*
 * Names the write operations that can be run against a mailbox folder and, for each, the folder
 * access modes that forbid it. Callers pass a folder and one or more operations to assertAccess
 * before writing. It reads the folder's current mode once and throws InsufficientAccessException
 * naming the first operation that mode prohibits; otherwise it returns without effect.
 */
package org.nordador.orqa.email.enums;

import java.util.Arrays;
import java.util.List;

import org.nordador.orqa.email.exceptions.InsufficientAccessException;
import org.nordador.orqa.email.mailbox.MailboxFolder;

/**
 * Operations that write data to a mailbox folder
 *
 */
public enum FolderWriteOperation {
	
	/**
	 * Every operation lists READ_ONLY; operations that remove messages also list NO_DELETE, and
	 * those that expunge list NO_EXPUNGE.
	 */
	DELETE_MESSAGE("Delete message", FolderAccessMode.READ_ONLY, FolderAccessMode.NO_DELETE),
	COPY_AND_DELETE_MESSAGE("Copy message and delete original", FolderAccessMode.READ_ONLY, FolderAccessMode.NO_DELETE),
	COPY_DELETE_AND_EXPUNGE_MESSAGE("Copy message, delete original and expunge folder", 
	        FolderAccessMode.READ_ONLY, FolderAccessMode.NO_DELETE, FolderAccessMode.NO_EXPUNGE),
	ADD_MESSAGE("Add message to folder", FolderAccessMode.READ_ONLY),
	EXPUNGE_FOLDER("Expunge deleted messages from folder", FolderAccessMode.READ_ONLY, FolderAccessMode.NO_EXPUNGE),
	MOVE_MESSAGE("Move Message to folder", FolderAccessMode.READ_ONLY),
    MARK_MESSAGE_AS("Mark Message As", FolderAccessMode.READ_ONLY);
		
	private String displayName;
	private List<FolderAccessMode> prohibitedAccessModes;
	
	private FolderWriteOperation(String displayName, FolderAccessMode...prohibitedAccessModes) {
		this.displayName = displayName;
		// Arrays.asList wraps the varargs array in a fixed-size list, so add or remove on the list
		// returned by getProhibitedAccessModes throws UnsupportedOperationException. An operation
		// declared with no modes gets an empty list and is never blocked.
		this.prohibitedAccessModes = Arrays.asList(prohibitedAccessModes);
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public List<FolderAccessMode> getProhibitedAccessModes() {
		return prohibitedAccessModes;
	}
	
	/**
	 * Checks the operations in argument order and stops at the first conflict. For example, with a
	 * folder in NO_DELETE mode, passing ADD_MESSAGE then DELETE_MESSAGE throws for "Delete
	 * message". Calling with no operations always passes.
	 */
	public static void assertAccess(MailboxFolder folder, FolderWriteOperation... writeOperations) throws InsufficientAccessException {
		// The mode is read once, before the loops, so every operation is checked against the same
		// value.
		FolderAccessMode accessMode = folder.getAccessMode();
		for (FolderWriteOperation writeOperation : writeOperations) {
			for (FolderAccessMode prohibitedMode : writeOperation.getProhibitedAccessModes()) {
				// Identity comparison is enough here because enum constants are singletons.
				if (prohibitedMode == accessMode) {
					throw new InsufficientAccessException(folder, writeOperation.getDisplayName());
				}
			}
		}
	}
	
}
