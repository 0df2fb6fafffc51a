/*
 * Provides the protocol-independent part of a mailbox. Subclasses supply top-level folder lookup,
 * listing, creation and connection checks. This class resolves folder paths with * and **
 * wildcards, runs searches and counts across several folders, and wraps actions in a retry helper.
 * Path resolution works one segment at a time: getMailboxFolders splits the path, the recursive
 * getSubFolders expands each segment against the current parent (the mailbox itself when the
 * parent is null), and duplicate folder ids are dropped. The default access mode given at
 * construction applies whenever a caller passes null.
 */
package org.nordador.orqa.email.mailbox;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nordador.orqa.core.StringUtils;
import org.nordador.orqa.email.EmailSession;
import org.nordador.orqa.email.ResilientActionTools;
import org.nordador.orqa.email.ResilientActionTools.IReconnectable;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.enums.MarkAs;
import org.nordador.orqa.email.enums.ReadFlag;
import org.nordador.orqa.email.exceptions.MailboxFolderNotFoundException;

/**
 * Represents an email mailbox that can be accessed through a specific protocol.
 *
 * A mailbox is a container for mailbox folders and provides access to email messages.
 * Once a mailbox finds a message that matches search terms, it returns a {@link MailboxMessage}
 * object that represents that message. This object acts as a handle to the actual message.
 *
 * The messages of a mailbox are accessed through mailbox folders. The mailbox contains
 * one or more {@link MailboxFolder} objects that represent the folders in the mailbox,
 * and these folders contain the actual messages.
 *
 * Implementations of this class handle the specifics of different email protocols
 * while providing a consistent interface for email operations.
 */
public abstract class Mailbox implements Closeable {

    /** Timeout for short operations (60 seconds) */
    public static final long SHORT_OPERATION_TIMEOUT = 60000;

    /** Timeout for fetch operations (120 seconds) */
    public static final long FETCH_OPERATION_TIMEOUT = 120000;

    /** Timeout for submit operations (120 seconds) */
    public static final long SUBMIT_OPERATION_TIMEOUT = 120000;

    /** Timeout for bulk operations (600 seconds) */
    public static final long BULK_OPERATION_TIMEOUT = 600000;

    /**
     * Read by resolveAccessMode whenever a null access mode is passed; it is final, so it stays
     * fixed for the mailbox's lifetime.
     */
    private final FolderAccessMode defaultAccessMode;
    private final EmailSession session;

    /**
     * Creates a mailbox.
     *
     * @param session The session under which the mailbox is opened
     * @param defaultAccessMode The default access mode for folders in this mailbox
     */
    public Mailbox(EmailSession session, FolderAccessMode defaultAccessMode) {
        this.defaultAccessMode = defaultAccessMode;
        this.session = session;
    }

    /**
     * Checks if the connection to this mailbox is established.
     *
     * @param checkLogin Whether to actively verify the connection
     * @return true if the connection is established, false otherwise
     */
    public abstract boolean isConnected(boolean checkLogin);

    /**
     * Retrieves the top-level folders in this mailbox.
     *
     * @param accessMode The access mode to use for these folders
     * @return An array of top-level folders in this mailbox
     * @throws Exception if there's an error accessing the folders
     */
    public abstract MailboxFolder[] getChildFolders(FolderAccessMode accessMode) throws Exception;

    /**
     * Gets a child folder with the specified name.
     *
     * @param name The name of the folder to retrieve
     * @param accessMode The access mode to use for the folder
     * @return The child folder
     * @throws Exception if the folder can't be accessed
     */
    public abstract MailboxFolder getChildFolder(String name, FolderAccessMode accessMode) throws Exception;

    /**
     * Creates a new subfolder with the specified name.
     *
     * @param name The name of the folder to create
     * @param accessMode The access mode to use for the created folder
     * @return The created folder
     * @throws Exception if the folder can't be created
     */
    public abstract MailboxFolder createChildFolder(String name, FolderAccessMode accessMode) throws Exception;

    /**
     * Closes the open folders matching the given folder name or path.
     *
     * @param folderNameOrPath The folder path to match against open folders
     */
    public abstract void closeFolders(String folderNameOrPath);

    /**
     * Retrieves the session under which the mailbox is opened.
     *
     * @return The email session
     */
    public EmailSession getSession() {
        return session;
    }

    /**
     * Returns whether the mailbox implementation supports explicit expunge operations.
     *
     * @return true if expunge is supported, false otherwise
     */
    public boolean supportsExpunge() {
        // Subclasses that support expunge may override this to return true.
        return false;
    }

    /**
     * Resolves the access mode to use for folder operations.
     *
     * @param providedAccessMode The access mode specified by the caller
     * @return The provided access mode if not null, otherwise the default access mode
     */
    protected FolderAccessMode resolveAccessMode(FolderAccessMode providedAccessMode) {
        // With a default mode D, passing null yields D, while any explicit mode is kept as given.
        return providedAccessMode != null ? providedAccessMode : defaultAccessMode;
    }

    /**
     * Gets a mailbox folder by its path.
     *
     * @param folderNameOrPath The folder name or path to retrieve
     * @param accessMode If null, uses the mailbox's default access mode
     * @return The first matching folder
     * @throws Exception if the folder doesn't exist or can't be accessed
     */
    public MailboxFolder getMailboxFolder(String folderNameOrPath, FolderAccessMode accessMode) throws Exception {
        accessMode = resolveAccessMode(accessMode);
        // Index 0 always exists because getMailboxFolders throws MailboxFolderNotFoundException
        // instead of returning an empty array. With a wildcard path, only the first match in
        // traversal order is returned.
        return getMailboxFolders(folderNameOrPath, accessMode)[0];
    }

    /**
     * Searches for messages across multiple folders.
     *
     * @param folders The folders to search in
     * @param senderPattern The search term for the sender
     * @param subjectPattern The search term for the subject
     * @param bodyPattern The search term for the body content
     * @param seen The seen state of messages to find
     * @param maxMessages Maximum number of messages to return, or null for no limit
     * @param markAs Read state to set for matching messages
     * @return An array of matching messages
     * @throws Exception if there's an error during the search
     */
    public static MailboxMessage[] search(MailboxFolder[] folders, String senderPattern, String subjectPattern,
            String bodyPattern, ReadFlag seen, Integer maxMessages, MarkAs markAs) throws Exception {
        // Folders are searched in array order, and each receives only the remaining allowance. For
        // example, with maxMessages 10 and a first folder returning 7, the second folder gets a
        // limit of 3. Once the total reaches 10, the loop stops before touching later folders. A
        // null maxMessages passes null to every folder.
        List<MailboxMessage> result = new ArrayList<>();
        for (MailboxFolder folder : folders) {
            Integer remainingMessages = maxMessages;
            if (maxMessages != null) {
                remainingMessages = maxMessages - result.size();
                if (remainingMessages <= 0) {
                    break;
                }
            }
            result.addAll(Arrays.asList(folder.search(senderPattern, subjectPattern, bodyPattern, seen,
                    remainingMessages, markAs)));
        }
        return result.toArray(new MailboxMessage[result.size()]);

    }

    /**
     * Counts messages in a folder matching the specified criteria.
     *
     * @param mailboxFolder The folder to search in
     * @param senderPattern The search term for the sender
     * @param subjectPattern The search term for the subject
     * @param bodyPattern The search term for the body content
     * @param seen The seen state of messages to count
     * @return The number of matching messages
     * @throws Exception if there's an error during the count
     */
    public int getCount(MailboxFolder mailboxFolder, String senderPattern, String subjectPattern, String bodyPattern,
            ReadFlag seen) throws Exception {
        // Delegates directly to the folder with the same criteria.
        return mailboxFolder.getCount(senderPattern, subjectPattern, bodyPattern, seen);
    }

    /**
     * Counts messages across multiple folders matching the specified criteria.
     *
     * @param folders The folders to search in
     * @param senderPattern The search term for the sender
     * @param subjectPattern The search term for the subject
     * @param bodyPattern The search term for the body content
     * @param seen The seen state of messages to count
     * @return The total number of matching messages
     * @throws Exception if there's an error during the count
     */
    public static int getCount(MailboxFolder[] folders, String senderPattern, String subjectPattern,
            String bodyPattern, ReadFlag seen)
            throws Exception {
        // Sums per-folder counts without removing duplicates, so a folder listed twice is counted
        // twice. An empty array gives 0.
        int result = 0;
        for (MailboxFolder folder : folders) {
            result += folder.getCount(senderPattern, subjectPattern, bodyPattern, seen);
        }
        return result;
    }

    /**
     * Gets a list of mailbox folders using a hierarchical path, optionally with
     * wildcards.
     *
     * Wildcards can be used at any level of the path to match multiple folders.
     * For example, "M*" will match all top-level folders that start with "M".
     *
     * @param folderNameOrPath The folder name or path to retrieve
     * @param accessMode Specifies read-only or read/write access to the retrieved folders
     * @return An array of found folders
     * @throws Exception if folders can't be found or there's an error accessing them
     */
    public MailboxFolder[] getMailboxFolders(String folderNameOrPath, FolderAccessMode accessMode) throws Exception {
        accessMode = resolveAccessMode(accessMode);
        // Resolution starts at the mailbox's top level, expressed as a null search root.
        List<String> pathNames = MailboxFolder.getPathSegments(folderNameOrPath);
        List<MailboxFolder> result = new ArrayList<>();
        // Holds folder ids already added, so a folder reached by two expansions appears once, at
        // the position of its first occurrence.
        HashSet<String> existingFolderIds = new HashSet<>();

        for (MailboxFolder folder : getSubFolders(pathNames, null, accessMode)) {
            String folderId = folder.getFolderId();
            if (existingFolderIds.contains(folderId)) {
                // The ** wildcard can cause the same folder to be returned multiple times.
                // E.g. searching ** in Inbox will yield both Inbox/Processed and Processed
                // See if the folder Id is already in the result
                continue;
            }

            existingFolderIds.add(folderId);
            result.add(folder);
        }
        // An empty match set becomes an exception, so callers never receive a zero-length array.
        if (result.isEmpty()) {
            throw new MailboxFolderNotFoundException(folderNameOrPath);
        }
        return result.toArray(new MailboxFolder[result.size()]);
    }

    /**
     * Recursively gets subfolders based on a path.
     */
    private List<MailboxFolder> getSubFolders(List<String> pathNames, MailboxFolder searchRoot,
            FolderAccessMode accessMode) throws Exception {
        String firstPathName = pathNames.get(0);
        List<String> remainingPathNames = pathNames.subList(1, pathNames.size());

        List<MailboxFolder> currentLevelFolders = getSubFolders(firstPathName, searchRoot, accessMode);
        if (remainingPathNames.isEmpty()) {
            return currentLevelFolders;
        }

        List<MailboxFolder> result = new ArrayList<>();
        for (MailboxFolder folder : currentLevelFolders) {
            result.addAll(getSubFolders(remainingPathNames, folder, accessMode));
        }
        if (firstPathName.equals("**")) {
            result.addAll(getSubFolders(remainingPathNames, searchRoot, accessMode));
        }
        return result;
    }

    /**
     * Gets subfolders by name at a single level, with wildcard support.
     */
    private List<MailboxFolder> getSubFolders(String folderName, MailboxFolder parentFolder, FolderAccessMode accessMode)
            throws Exception {
        List<MailboxFolder> result = new ArrayList<>();
        // A segment without * is looked up as an exact name. A null result is omitted, so a
        // missing folder only surfaces as MailboxFolderNotFoundException when no path matched at
        // all.
        if (!folderName.contains("*")) {
            MailboxFolder child = parentFolder == null ? getChildFolder(folderName, accessMode)
                    : parentFolder.getChildFolder(folderName, accessMode);
            if (child != null) {
                result.add(child);
            }
        } else {
            // ** returns every descendant of the parent at any depth but never the parent itself;
            // the zero-level case is handled by the caller.
            if (folderName.equals("**")) {
                result.addAll(recursivelyGetSubfolders(parentFolder, accessMode));
                return result;
            }
            // Other wildcard segments become a regex through StringUtils.createWildcardRegex.
            // matches() requires the whole child name to fit the pattern, not just a substring.
            String folderPattern = StringUtils.createWildcardRegex(folderName);
            Pattern regex = Pattern.compile(folderPattern);

            MailboxFolder[] children = parentFolder == null ? getChildFolders(accessMode)
                    : parentFolder.getChildFolders(accessMode);
            for (MailboxFolder child : children) {
                Matcher matcher = regex.matcher(child.getName());
                if (matcher.matches()) {
                    result.add(child);
                }
            }
        }
        return result;
    }

    /**
     * Recursively gets all subfolders of a folder.
     */
    private List<MailboxFolder> recursivelyGetSubfolders(MailboxFolder parentFolder, FolderAccessMode accessMode)
            throws Exception {
        // Depth-first collection: all direct children are added first, then each child's
        // descendants are appended in turn. A null parent starts from the top-level folders. Every
        // folder in the tree triggers one getChildFolders listing.
        ArrayList<MailboxFolder> result = new ArrayList<>();

        MailboxFolder[] children = parentFolder == null ? getChildFolders(accessMode)
                : parentFolder.getChildFolders(accessMode);
        result.addAll(Arrays.asList(children));

        for (MailboxFolder child : children) {
            result.addAll(recursivelyGetSubfolders(child, accessMode));
        }

        return result;
    }

    /**
     * Executes an operation with retry and reconnection support.
     * Uses the default retries and the short operation timeout.
     *
     * @param actionName The name of the action being performed
     * @param action The callable to execute
     * @param <T> The return type of the action
     * @return The result of the action
     * @throws Exception if the action fails after all retries
     */
    protected <T> T withRetry(String actionName, Callable<T> action) throws Exception {
        // The mailbox is passed as reconnect target only when the subclass implements
        // IReconnectable; otherwise null is passed. GraphMessage.fromId relies on this method to
        // resolve messages before any message handle exists.
        IReconnectable reconnectable = this instanceof IReconnectable ? (IReconnectable) this : null;
        return ResilientActionTools.resilientAction(actionName, action, reconnectable, this, ResilientActionTools.DEFAULT_RETRIES, SHORT_OPERATION_TIMEOUT);
    }
}
