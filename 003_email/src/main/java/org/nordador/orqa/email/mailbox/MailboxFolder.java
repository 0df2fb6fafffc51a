/*
 * Provides the common base for a mail folder handle that belongs to one Mailbox and has a fixed
 * FolderAccessMode, while subclasses supply the protocol work through the abstract methods. Each
 * public write entry point, such as addMessage or expunge, first calls
 * FolderWriteOperation.assertAccess with this folder and then hands off to the matching protected
 * Impl method. Static helpers match folder paths against slash-separated expressions that use
 * wildcard segments and '**'. batchFetchMessageContent uses several threads to fill each
 * MailboxMessage's MIME cache. The withRetry wrappers send remote calls through
 * ResilientActionTools with this folder's mailbox.
 */
package org.nordador.orqa.email.mailbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.nordador.orqa.core.StringUtils;
import org.nordador.orqa.email.ResilientActionTools;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.enums.FolderWriteOperation;
import org.nordador.orqa.email.enums.MarkAs;
import org.nordador.orqa.email.enums.ReadFlag;

/**
 * An email folder
 */
public abstract class MailboxFolder
	{
	/**
	 * Upper bound on worker threads in batchFetchMessageContent. The actual count is the smaller
	 * of this value and the number of messages, so 3 messages start only 3 threads.
	 */
	private static final int BATCH_CONTENT_FETCH_THREAD_COUNT = 10;

	/**
	 * The mailbox this folder is part of
	 */
	private final Mailbox	mailbox;

	/**
	 * The access mode
	 */
	private final FolderAccessMode	accessMode;

	/**
	 *  Constructor
	 * 
	 * @param mailbox the mailbox
	 * @param accessMode the access mode
	 */
	public MailboxFolder(Mailbox mailbox, FolderAccessMode accessMode)
	{
		// Both fields are final and set only here, so a folder object keeps one mailbox and one
		// access mode for its whole life. Another mode means another folder object, for example
		// from getChildFolder with a different accessMode.
		this.mailbox = mailbox;
		this.accessMode = accessMode;
	}

	/**
	 * Return the mailbox
	 */
	public Mailbox getMailbox()
	{
		return this.mailbox;
	}

	/**
	 * Return the access mode
	 */
	public FolderAccessMode getAccessMode()
	{
		return this.accessMode;
	}

	/**
	 * Returns true if this folder is open (and therefore resources like the connection to the
	 * mailbox are still in use).
	 */
	public abstract boolean isOpen();

	/**
	 * Close the folder to free up resources like the remote connection
	 */
	public abstract void close() throws Exception;

	/**
	 * Get the name of this folder.
	 * 
	 * @return the folder name in the last segment.
	 */
	public abstract String getName() throws Exception;

	/**
	 * Get the absolute path of this folder.
	 * 
	 * @return the absolute path.
	 */
	public abstract String getFullPath() throws Exception;

	/**
	 * Search messages. The folder is expected to be closed after the search.
	 * 
	 * @param subject only return messages whose subject contains the given string, may be null for wildcard
	 * @param from only return messages where one of the from addresses contains the given string, may be null for wildcard
	 * @param to only return messages where one of the to recipients contains the given string, may be null for wildcard
	 * @param readFlag only return messages which are seen or unseen, may be null for wildcard
	 * @param maxResults the maximum number of results, null means no limit
	 * @param markAs mark search result as read or unread, null means don't change anything
	 * @return the searched messages which were found.
	 */
	public abstract MailboxMessage[] search(String subject, String from, String to, ReadFlag readFlag, Integer maxResults, MarkAs markAs) throws Exception;

	/**
	 * Get the number of messages in this folder which contain the given subject string.
	 * 
	 * @param subject only return messages whose subject contains the given string, may be null for wildcard
	 * @param from only return messages where one of the from addresses contains the given string, may be null for wildcard
	 * @param to only return messages where one of the to recipients contains the given string, may be null for wildcard
	 * @param readFlag only return messages which are seen or unseen, may be null for wildcard 
	 *        
	 * @return the number of messages in this folder.
	 */
	public abstract int getCount(String subject, String from, String to, ReadFlag readFlag) throws Exception;
	
	/**
	 * Get the child email folders of this folder
	 * 
	 * @param accessMode the access mode to use when getting child folders
	 * 
	 * @return an array of child folders
	 */
	public abstract MailboxFolder[] getChildFolders(FolderAccessMode accessMode) throws Exception;

	/**
	 * Get a child folder by the name
	 * 
	 * @param name the name of the child folder, the whole path is possible
	 * @param accessMode the access mode to use when getting child folders
	 * 
	 * @return the child folder, null if not existing
	 */
	public abstract MailboxFolder getChildFolder(String name, FolderAccessMode accessMode) throws Exception;

	/**
	 * Create a child folder below this folder. This method can only be called if the folder is a directory.
	 * 
	 * @param name the name of the new folder
	 * @param accessMode the access mode to use when opening the new folder
	 * 
	 * @return the created folder
	 */
	public abstract MailboxFolder createChildFolder(String name, FolderAccessMode accessMode) throws Exception;

	/**
	 * Delete this folder (the folder must be empty prior to call this)
	 */
	public abstract void delete() throws Exception;

	/**
	 * Get the path of this folder with some decoration (like the email address)
	 * 
	 * @return the path
	 */
	public abstract String getPath() throws Exception;

	/**
	 * Get the folder ID which is unique per user, while a path might be shared between
	 * users.
	 * 
	 * @return the folder ID
	 */
	public abstract String getFolderId();
	
	/**
	 * Refresh the folder (imagine a button "update")
	 */
	public abstract void refresh() throws Exception;

	/**
	 * Check if the folder requires an expunge. Can be used e.g. before closing the folder.
	 * 
	 * @return true if the folder requires an expunge, false otherwise
	 */
	public abstract boolean requiresExpunge() throws Exception;
	
	/**
	 * Return true if this folder has open message handles.
	 * 
	 * @return true if this folder has open message handles
	 */
	public abstract boolean hasOpenMessageHandles() throws Exception;
	
	/**
	 * Return true if messages collections returned by this folder support batch request
	 * of content, i.e. they can retrieve sets of content from the remote mailbox at once.
	 * 
	 * @return true if message collections support batch fetch
	 */
	public abstract boolean supportsBatchFetch();
	
	/**
	 * Add a message to this email folder from a byte array containing the MIME content.
	 * 
	 * @param mimeContent the MIME content
	 * @param seen set the seen flag of the added message to true if this parameter is true
	 * @param draft set the draft flag of the added message to true if this parameter is true
	 * 
	 * @exception WriteAccessNotAllowedException if the folder is in read-only mode
	 */
	public void addMessage(byte[] mimeContent, boolean seen, boolean draft) throws Exception
		{
		// The access check runs before any remote work, so a folder whose mode forbids ADD_MESSAGE
		// fails here and addMessageImpl is never reached.
		FolderWriteOperation.assertAccess(this, FolderWriteOperation.ADD_MESSAGE);
		
		this.addMessageImpl(mimeContent, seen, draft);
		}
	
	/**
	 * Add a message to this email folder from a byte array containing the MIME content.
	 * Return a handle of the new message. IMAP protocol has limited functionality for
	 * retrieving a handle to the new message, only for MailboxFolderImapThroughUidplus.
	 * If return value is null a new handle cannot be retrieved easily and no message
	 * handle is needed now anyway.  
	 * 
	 * @param mimeContent the MIME content
	 * @param seen set the seen flag of the added message to true if this parameter is true
	 * @param draft set the draft flag of the added message to true if this parameter is true
	 * 
	 * @return a new handle of the added message, null if no specific handle of the new message is needed 
	 *         (or cannot be easily retrieved - in this case no message handle must be needed anyway)
	 *       
	 * @exception WriteAccessNotAllowedException if the folder is in read-only mode
	 */
	public MailboxMessage addMessageAndGetNewHandle(byte[] mimeContent, boolean seen, boolean draft) throws Exception
		{
		// Same guard as addMessage. The handle comes straight from the implementation and may be
		// null, so callers must check it before use.
		FolderWriteOperation.assertAccess(this, FolderWriteOperation.ADD_MESSAGE);

		return this.addMessageAndGetNewHandleImpl(mimeContent, seen, draft);
		}

	/**
	 * Add a message specified by a MailboxMessage object to this folder (the message is read 
	 * through to its MIME content) 
	 * 
	 * @param message the message to add
	 * 
	 * @exception WriteAccessNotAllowedException if the folder is in read-only mode
	 */
	public void addMessage(MailboxMessage message) throws Exception
		{
		// This overload needs its own guard because the default addMessageImpl(MailboxMessage)
		// below calls the byte[] implementation directly and skips the public byte[] method's
		// check.
		FolderWriteOperation.assertAccess(this, FolderWriteOperation.ADD_MESSAGE);

		this.addMessageImpl(message);
		}

	/**
	 * Add a message specified by a MailboxMessage object to this folder (the message is read 
	 * through to its MIME content) and return a handle of the new message. IMAP protocol has
	 * limited functionality for retrieving a handle to the new message, only for 
	 * MailboxFolderImapThroughUidplus. If return value is null a new handle cannot be 
	 * retrieved easily and no message handle is needed now anyway.  
	 * 
	 * @param message the message to add
	 * 
	 * @return a new handle of the added message, null if no specific handle of the new message is needed 
	 *         (or cannot be easily retrieved - in this case no message handle must be needed anyway)
	 *       
	 * @exception WriteAccessNotAllowedException if the folder is in read-only mode
	 */
	public MailboxMessage addMessageAndGetNewHandle(MailboxMessage message) throws Exception
		{
		// Checked here for the same reason: the default
		// addMessageAndGetNewHandleImpl(MailboxMessage) forwards to the byte[] Impl without
		// passing through a guarded public method.
		FolderWriteOperation.assertAccess(this, FolderWriteOperation.ADD_MESSAGE);

		return this.addMessageAndGetNewHandleImpl(message);
		}

	/**
	 * Expunge the folder (i.e. permanently delete all messages marked for deletion)
	 */
	public void expunge() throws Exception
		{
		// Order matters here. When the mailbox cannot expunge, or nothing is pending, the method
		// returns quietly before the access check, so calling expunge on a read-only folder with
		// nothing to purge raises no error.
		if (!this.getMailbox().supportsExpunge())
			return;
		
		if (!this.requiresExpunge())
			return;
		
		// EXPUNGE_FOLDER permission is demanded only once an expunge is actually needed.
		FolderWriteOperation.assertAccess(this, FolderWriteOperation.EXPUNGE_FOLDER);

		this.expungeImpl();
		}

	/**
	 * Return true if this folder matches the given path expression. The path
	 * expression will be expanded by splitting it by "/" and using the resulting
	 * patterns to go through the corresponding path segments in this folder.
	 * For instance, assume this folder has the path
	 * 
	 * Inbox\/Reprieve-2006\/archive
	 * 
	 * The following expressions lead to a match.
	 * 
	 * Inbox/Rep*\/**
	 * *\/Rep*\/**
	 * **\/archive
	 * 
	 * @param path the path expression to match this folder against
	 * 
	 * @return true if this folder matches the given path
	 */
	public boolean matchesPath(String path) throws Exception
		{
		// Matches against getPath(), the decorated path, so the expression must account for any
		// decoration the subclass adds to that path.
		return folderMatchesPath(path, this.getPath());
		}
	
	/**
	 * Return true if the given folder path matches the given path expression. The path
	 * expression will be expanded by splitting it by "/" and using the resulting
	 * patterns to go through the corresponding path segments of the folder path.
	 * For instance, assume the folder path is
	 * 
	 * Inbox\/Reprieve-2006\/archive
	 * 
	 * The following expressions lead to a match.
	 * 
	 * Inbox/Rep*\/**
	 * *\/Rep*\/**
	 * **\/archive
	 * 
	 * @param pathExpression the path expression to match against the given path
	 * @param folderPath the path to match the path expression against
	 * 
	 * @return true if the folder path matches the given path expression
	 */
	public static boolean folderMatchesPath(String pathExpression, String folderPath)
		{
		// Both strings are split by the same getPathSegments, so backslashes and repeated slashes
		// on either side do not change the result.
		List<String> expressionSegments = getPathSegments(pathExpression);
		List<String> folderPathSegments = getPathSegments(folderPath);
		return matchesPathExpression(expressionSegments, folderPathSegments);
		}
	
	/**
	 * Recursive matcher over two segment lists. Each call consumes the first expression segment
	 * and, unless that segment is '**', exactly one path segment.
	 */
	private static boolean matchesPathExpression(List<String> expressionSegments, List<String> pathSegments)
		{
		if (expressionSegments.isEmpty() || pathSegments.isEmpty())
			return false;
		
        // Only the head of each list is inspected per call. The tails are subList views, so
        // nothing is copied while recursing.
        String expressionSegment = expressionSegments.get(0);
        String pathSegment = pathSegments.get(0);
        List<String> remainingExpressionSegments = expressionSegments.subList(1, expressionSegments.size());
        if (expressionSegment.equals("**"))
        	{
        	if (remainingExpressionSegments.isEmpty())
        		return true;
        	else
                for (int i = 0; i < pathSegments.size(); i++)
                	if (matchesPathExpression(remainingExpressionSegments, pathSegments.subList(i, pathSegments.size())))
                		return true;
        	return false;
        	}
        else
        	{
            // Any other segment becomes a regex via StringUtils.createWildcardRegex and must match
            // the whole path segment, because matches() is used rather than find(). The pattern is
            // compiled anew on every call.
            Pattern namePattern = Pattern.compile(StringUtils.createWildcardRegex(expressionSegment));
        	boolean nameCheck = namePattern.matcher(pathSegment).matches();
            if (!nameCheck)
            	return false;
            List<String> remainingPathSegments = pathSegments.subList(1, pathSegments.size());
            // Success needs both lists to run out together. If only the expression is used up, the
            // recursive call sees an empty list and returns false, so 'Inbox' does not match
            // 'Inbox/archive'.
            if (remainingExpressionSegments.isEmpty() && remainingPathSegments.isEmpty())
            	return true;
            return matchesPathExpression(remainingExpressionSegments, remainingPathSegments);
        	}
		}

	/**
	 * Split the given path into its segments.
	 * 
	 * @param path the path to interpret
	 * 
	 * @return a list containing the path segments
	 */
	public static List<String> getPathSegments(String path)
		{
		// Backslashes become slashes, outer slashes are trimmed, and splitting on '/+' collapses
		// repeated separators, so \Inbox//archive\ yields [Inbox, archive]. An empty path gives
		// one empty segment, not an empty list. The Arrays.asList result is fixed-size, and the
		// matcher only takes subList views of it.
		return Arrays.asList(StringUtils.trim(path.replace("\\", "/"), new char[] {'/'}).split("/+"));
		}
	
	/**
	 * Retrieve the content of a collection of messages in this folder. This is done for 
	 * enhancing performance of retrieving messages. 
	 * Instead of fetching the content lazily if need be via multiple calls to the mailbox 
	 * server or fetching the content right of the bat by a lot of operations with high
	 * latencies, the content of the messages is fetched in batches by multiple threads.
	 */
	public void batchFetchMessageContent(Collection<MailboxMessage> messages) throws Exception
		{
		// Null or empty input returns at once. This also keeps threadCount and batchCount above
		// zero below, which the latch and the timeout arithmetic depend on.
		if (messages == null || messages.isEmpty())
			return;
		
		// The queue copies the caller's messages. Its thread-safe poll hands each message to
		// exactly one worker and leaves the original collection untouched.
		final Queue<MailboxMessage> messageQueue = new LinkedBlockingQueue<MailboxMessage>(messages);
		int threadCount = Math.min(BATCH_CONTENT_FETCH_THREAD_COUNT, messages.size());
		// Holds the failure to rethrow. It also acts as a stop signal, since every worker checks
		// it before taking the next message.
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		// Each worker counts down exactly once when it leaves its loop, whether the queue ran dry,
		// an error was recorded or it was interrupted.
		final CountDownLatch completionLatch = new CountDownLatch(threadCount);
		final List<Thread> fetchThreads = new ArrayList<Thread>();
		// All threads are created and added to fetchThreads before any is started. The list is
		// therefore complete and unchanging by the time a failing worker walks it to interrupt its
		// siblings.
		for (int i = 0; i < threadCount; i++)
			{
			Thread fetchThread = new Thread()
				{
				public void run()
					{
					MailboxMessage message;
					// The loop ends when an error is recorded, this thread is interrupted, or the
					// queue is empty. poll is evaluated last, so no message is taken and then
					// skipped because of the other two conditions.
					while (error.get() == null && !Thread.currentThread().isInterrupted() && ((message = messageQueue.poll()) != null))
						{
						try
							{
							// cacheContent fills the message's MIME cache through its synchronized
							// getMimeContent. Later calls such as getText or getAttachments can
							// then parse the cached bytes instead of calling the server.
							message.cacheContent();
							}
						catch (Exception e)
							{
							// A failure replaces the stored one only if none exists yet or the
							// stored one is an InterruptedException. A real fetch error thus wins
							// over an interruption caused by another worker's cleanup.
							if (error.get() == null || error.get() instanceof InterruptedException)
								error.set(e);
							// Interrupting the other workers ends their loops early, so the rest
							// of the queue is abandoned once any fetch fails.
							for (Thread fetchThread : fetchThreads)
								if (fetchThread != Thread.currentThread())
									fetchThread.interrupt();
							break;
							}
						}
					completionLatch.countDown();
					}
				};
			fetchThreads.add(fetchThread);
			}

		for (Thread fetchThread : fetchThreads)
			fetchThread.start();
		
		try
			{
			// The wait allows two minutes per round of messages per thread, rounded to the nearest
			// whole number. Example: 25 messages over 10 threads gives (int)(2.5 + 0.5) = 3
			// rounds, so at most 360000 ms; 3 messages over 3 threads give 1 round, so 120000 ms.
			int batchCount = (int) (((float) messages.size()) / threadCount + 0.5);
			// The boolean from await is not checked. When the time runs out, the method carries on
			// as if all workers had finished and reports an error only if one was recorded.
			completionLatch.await(/* maximum timeout */ 1000L * 60 * 2 * batchCount, TimeUnit.MILLISECONDS);
			}
		finally
			{
			// Interrupting every worker in finally stops stragglers after a timeout, and also when
			// this thread's own wait is interrupted. For workers that already ended, the call
			// changes nothing.
			for (Thread thread : fetchThreads)
				thread.interrupt();
			}

		// The recorded exception is rethrown unchanged, so callers see the original failure from
		// cacheContent and not a wrapper.
		if (error.get() != null)
			throw error.get();
		}

	/**
	 * Implementation of addMessage(byte[] mimeContent, boolean seen, boolean draft)
	 * 
	 * @param mimeContent the MIME content
	 * @param seen set the seen flag of the added message to true if this parameter is true
	 * @param draft set the draft flag of the added message to true if this parameter is true
	 */
	protected abstract void addMessageImpl(byte[] mimeContent, boolean seen, boolean draft) throws Exception;

	/**
	 * Implementation of addMessageAndGetNewHandle(byte[] mimeContent, boolean seen, boolean draft)
	 */
	protected abstract MailboxMessage addMessageAndGetNewHandleImpl(byte[] mimeContent, boolean seen, boolean draft) throws Exception;
	
	/**
	 * Implementation of expunge() that is only called if actually required.
	 */
	protected abstract void expungeImpl() throws Exception;
	
	/**
	 * A default implementation of addMessageAndGetNewHandleImpl(MailboxMessage message)
	 * 
	 * @param message the message to add
	 * 
	 * @return a new message handle to the added message, null if no equivalent handle can be easily retrieved
	 */
	protected MailboxMessage addMessageAndGetNewHandleImpl(MailboxMessage message) throws Exception
		{
		// Reads the source through getMimeContentImpl and getSeenImpl directly, not through the
		// caching getters. The copy is always added with draft set to false.
		return this.addMessageAndGetNewHandleImpl(message.getMimeContentImpl(), message.getSeenImpl(), false);
		}

	/**
	 * A default implementation of addMessageImpl(MailboxMessage message)
	 * 
	 * @param message the message to add
	 */
	protected void addMessageImpl(MailboxMessage message) throws Exception
		{
		// Same conversion as the handle-returning variant: raw MIME and current seen flag from the
		// source message, and draft always false.
		this.addMessageImpl(message.getMimeContentImpl(), message.getSeenImpl(), false);
		}

	/**
	 * Execute the given operation in a resilient way, i.e. if the operation fails with
	 * an email exception, the user will be asked on the dialogs thread for reconnecting
	 * and restarting the operation. Network access should be encapsulated inside callable,
	 * if that is possible. Do not use if callable continually modifies its state. Also use
	 * this method wrapping communication with the server.
	 * 
	 * @param action the user action (e.g. "Connect to")
	 * @param callable the operation to perform
	 * @param timeout the surrounding thread will be interrupted after this many milliseconds.
	 *  
	 * @return the return value of the callable
	 * 
	 * @throws EmailInterruptedException if the timeout occurred
	 */
	protected <T> T withRetry(String action, Callable<T> callable, long timeout) throws Exception
		{
		// Passes null for remoteActionLock, which the four-argument overload's docs permit.
		return withRetry(action, null, callable, timeout);
		}

	/**
	 * Execute the given operation in a resilient way, i.e. if the operation fails with
	 * an email exception, the user will be asked on the dialogs thread for reconnecting
	 * and restarting the operation. Network access should be encapsulated inside callable,
	 * if that is possible. Do not use if callable continually modifies its state. Also use
	 * this method wrapping communication with the server.
	 * 
	 * @param action the user action (e.g. "Connect to")
	 * @param remoteActionLock the lock for the remote action, may be null
	 * @param callable the operation to perform
	 * @param timeout the surrounding thread will be interrupted after this many milliseconds.
	 *  
	 * @return the return value of the callable
	 * 
	 * @throws EmailInterruptedException if the timeout occurred
	 */
	protected <T> T withRetry(String action, Object remoteActionLock, Callable<T> callable, long timeout) throws Exception
		{
		// No reconnectable is passed (null), unlike the message-level withRetry, which can pass
		// the message itself. This folder's mailbox, the lock, the default retries and the timeout
		// are forwarded unchanged.
		return ResilientActionTools.resilientAction(action, callable, null, this.getMailbox(), remoteActionLock, ResilientActionTools.DEFAULT_RETRIES, timeout);
		}
	}
