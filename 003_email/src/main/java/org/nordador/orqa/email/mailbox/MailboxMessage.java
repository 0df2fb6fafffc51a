/*
 * Represents one message handle in a folder whose data is fetched lazily: each public getter is
 * synchronized, returns its cached field when set, and otherwise calls the matching abstract Impl
 * method and keeps the result. Body text and attachments are parsed from the cached MIME bytes
 * through MimeUtils whenever getMimeContent or cacheContent has already filled them, which
 * MailboxFolder.batchFetchMessageContent prepares in bulk. Write operations (delete, setSeen,
 * move) first check the owning folder's access mode with FolderWriteOperation.assertAccess. The
 * default move adds the message to the target and then deletes it here. dispose sets the disposed
 * flag and empties every cache, and static helpers format addresses and pick unused attachment
 * file names.
 */
package org.nordador.orqa.email.mailbox;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.email.MimeUtils;
import org.nordador.orqa.email.ResilientActionTools;
import org.nordador.orqa.email.enums.FolderWriteOperation;
import org.nordador.orqa.email.exceptions.DisposedMessageHandleException;

/**
 * An email message in a folder
 */
public abstract class MailboxMessage
	{
	/**
	 * Used only in dispose, to log failures from disposeImpl at debug level.
	 */
	private static final Logger LOG = Logger.getLogger(MailboxMessage.class);

	/**
	 * Key for the text body in the message body map
	 */
	public static final String TEXT_BODY = "Text";

	/**
	 * Key for the HTML body in the message body map.
	 */
	public static final String HTML_BODY = "HTML";

	/**
	 * The from addresses of the message
	 */
	private Address[]	from;

	/**
	 * The to addresses of the message
	 */
	private Address[]	to;

	/**
	 * The cc addresses of the message
	 */
	private Address[]	cc;

	/**
	 * The bcc addresses of the message
	 */
	private Address[]	bcc;

	/**
	 * The received date of the message
	 */
	private Date receivedDate;

	/**
	 * The sent date of the message
	 */
	private Date sentDate;

	/**
	 * The subject of the message
	 */
	private String	subject;

	/**
	 * true if the message has attachments
	 */
	private Boolean hasAttachments;

	/**
	 * true if the message is marked as important
	 */
	private Boolean markedImportant;

	/**
	 * true if the message has the seen flag set
	 */
	private Boolean seen;

	/**
	 * The MIME content, cached in memory once retrieved.
	 */
	private byte[] mimeContent;

	/**
	 * The message body map (body type -> message body, i.e. text or HTML)
	 */
	private Map<String, String>	bodyMap;

	/**
	 * The headers map
	 */
	private Map<String, String>	headers;

	/**
	 * The mailbox this message is part of
	 */
	private final Mailbox mailbox;

	/**
	 * The folder this message is part of
	 */
	private MailboxFolder folder;

	/**
	 * A flag to determine whether this message is still valid. Set to true after calling dispose().
	 */
	private boolean disposed = false;

	/**
	 * Constructor
	 * 
	 * @param mailbox the mailbox to which this message belongs
	 * @param folder the folder to which this message belongs
	 */
	public MailboxMessage(Mailbox mailbox, MailboxFolder folder)
	{
		// mailbox stays fixed, while folder can later be replaced through setFolder. Neither value
		// is checked for null here.
		this.mailbox = mailbox;
		this.folder = folder;
	}

	/**
	 * Get the mailbox
	 */
	public Mailbox getMailbox()
		{
		return this.mailbox;
		}

	/**
	 * Retrieve a flag indicating that the message contains attachments.
	 * 
	 * @return a flag indicating that the message contains attachments.
	 */
	protected abstract boolean hasAttachmentImpl() throws Exception;

	/**
	 * Retrieve a flag indicating that the message is marked as "important".
	 * 
	 * @return a flag indicating that the message is marked as "important".
	 */
	protected abstract boolean isImportantImpl() throws Exception;

	/**
	 * Retrieve the body map of body type mapped to body content.
	 * 
	 * @return the body map.
	 */
	protected abstract Map<String, String>	getMessageBodyImpl() throws Exception;

	/**
	 * Retrieve the from addresses.
	 * 
	 * @return the from addresses.
	 */
	protected abstract Address[] getFromImpl() throws Exception;

	/**
	 * Retrieve the to addresses.
	 * 
	 * @return the to addresses.
	 */
	protected abstract Address[] getToImpl() throws Exception;

	/**
	 * Retrieve the CC addresses.
	 * 
	 * @return the CC addresses.
	 */
	protected abstract Address[] getCcImpl() throws Exception;

	/**
	 * Retrieve the BCC addresses.
	 * 
	 * @return the BCC addresses.
	 */
	protected abstract Address[] getBccImpl() throws Exception;

	/**
	 * Retrieve the subject.
	 * 
	 * @return the subject.
	 */
	protected abstract String getSubjectImpl() throws Exception;

	/**
	 * Retrieve the sent date.
	 * 
	 * @return the date the message was sent.
	 */
	protected abstract Date	getSentDateImpl() throws Exception;

	/**
	 * Retrieve the received date.
	 * 
	 * @return the date the message was received.
	 */
	protected abstract Date	getReceivedDateImpl() throws Exception;

	/**
	 * Retrieve the headers.
	 * 
	 * @return the headers.
	 */
	protected abstract Map<String, String>	getHeadersImpl() throws Exception;

	/**
	 * Retrieve whether the message has been seen at the point in time of retrieving
	 * this object.
	 * 
	 * @return the seen flag.
	 */
	protected abstract boolean getSeenImpl() throws Exception;

	/**
	 * Get the MIME content in byte[].
	 * 
	 * @return the MIME content
	 */
	protected abstract byte[] getMimeContentImpl() throws Exception;

	/**
	 * Delete the message from the mailbox or whatever is possible.
	 */
	protected abstract void deleteImpl() throws Exception;

	/**
	 * Modify the seen flag for the message immediately on the mailbox.
	 * 
	 * @param newValue the new seen value
	 */
	protected abstract void setSeenImpl(boolean newValue) throws Exception;

	/**
	 * Write attachments of the message to the given directory. 
	 * 
	 * @param attachmentDirectory the directory to write the attachments to
	 * 
	 * @return list of attachment file stores
	 */
	public abstract List<IFileStore> getAttachmentsImpl(IFileStore attachmentDirectory) throws Exception;

	/**
	 * Clean up the message.
	 */
	protected abstract void disposeImpl();

	/**
	 * Throw a DisposedMessageHandleException if this object has been disposed
	 */
	protected void checkDisposed() throws DisposedMessageHandleException
		{
		// Throws only after dispose() has run. Subclasses can call this before touching back-end
		// resources so that a disposed handle fails early.
		if (this.disposed)
			throw new DisposedMessageHandleException();
		}

	/**
	 * Get a unique identifier of this message in the email folder this message is part of.
	 * 
	 * @return a unique identifier
	 */
	public abstract Map<String, Object> getUniqueIdentifiers() throws Exception;

	/**
	 * Return true if all connections needed for this message handle to work are intact.
	 * Specifically, a message handle which is part of a server-side only folder handle
	 * needs an open connection to the server to work.
	 * 
	 * @param refreshConnection if this flag is true the connection may be re-established
	 * 
	 * @return true if all connections needed for this message handle to work are intact
	 */
	public abstract boolean isConnected(boolean refreshConnection);
	
	/**
	 * Reset the internal state of this message and clear all internal caches.
	 */
	public synchronized void dispose()
		{
		// The flag is set before the caches are cleared and disposeImpl runs, so checkDisposed
		// rejects the handle even if the cleanup below fails.
		this.disposed = true;
		
		this.from = null;
		this.to = null;
		this.cc = null;
		this.bcc = null;
		this.receivedDate = null;
		this.sentDate = null;
		this.subject = null;
		this.hasAttachments = null;
		this.markedImportant = null;
		this.seen = null;
		// Clearing the caches releases the held data, including the possibly large MIME bytes.
		this.mimeContent = null;
		this.bodyMap = null;
		this.headers = null;
		try
			{
			// The catch covers Exception, so even a runtime failure from disposeImpl never leaves
			// dispose.
			this.disposeImpl();
			}
		catch (Exception e)
			{
			// errors while cleaning up are only logged, the caches are cleared anyway
			LOG.debug(e.getLocalizedMessage());
			}
		}

	/**
	 * Retrieve the subject.
	 * 
	 * @return the subject.
	 */
	public synchronized String getSubject() throws Exception
		{
		// As in every caching getter here, null means not yet fetched. A null returned by
		// getSubjectImpl is not remembered, so the Impl is asked again on the next call.
		if (this.subject == null)
			this.subject = this.getSubjectImpl();
		return this.subject;
		}

	/**
	 * The seen status of the message (true if seen)
	 * 
	 * @return true if the message has the "seen" property set
	 */
	public synchronized boolean	getSeen() throws Exception
		{
		// Keeps the flag as read on first use. setSeen keeps it current for changes made through
		// this handle, but changes made through other handles are not picked up.
		if (this.seen == null)
			this.seen = this.getSeenImpl();
		return this.seen.booleanValue();
		}

	/**
	 * Retrieve the message body.
	 */
	private synchronized void initBody() throws Exception
		{
		if (this.bodyMap == null)
			{
			// Prefers parsing the cached MIME bytes with MimeUtils.getMessageBody, which avoids a
			// server call when the content was already fetched, for example by
			// batchFetchMessageContent; otherwise it asks getMessageBodyImpl. Whichever source
			// fills bodyMap first is kept until dispose.
			this.bodyMap = (this.mimeContent != null ? MimeUtils.getMessageBody(this.mimeContent) : this.getMessageBodyImpl());                                                                       
			}
		}

	/**
	 * Retrieve the message body in plain text.
	 * 
	 * @return the message body in plain text.
	 */
	public synchronized String getText() throws Exception
		{
		// initBody is also synchronized. Java allows this thread to re-enter the monitor it
		// already holds, so body and other caches share one lock.
		initBody();
		// getText and getHtml look up TEXT_BODY and HTML_BODY in whatever map initBody stored, so
		// a map without the key yields null for that variant.
		return this.bodyMap.get(TEXT_BODY);
		}

	/**
	 * Retrieve the message body in HTML text.
	 * 
	 * @return the message body in HTML text.
	 */
	public synchronized String getHtml() throws Exception
		{
		initBody();
		return this.bodyMap.get(HTML_BODY);
		}

	/**
	 * Get the flag that indicates whether there are any attachments.
	 * 
	 * @return the attachments flag.
	 */
	public synchronized Boolean	hasAttachments() throws Exception
		{
		// Boolean rather than boolean so that null can mark the value as not yet fetched. The same
		// holds for markedImportant and seen.
		if (this.hasAttachments == null)
			this.hasAttachments = this.hasAttachmentImpl();
		return this.hasAttachments;
		}

	/**
	 * Check if the email has been marked "important"
	 * 
	 * @return true if the message is marked "important"
	 */
	public synchronized Boolean	markedImportant() throws Exception
		{
		if (this.markedImportant == null)
			this.markedImportant = this.isImportantImpl();
		return this.markedImportant;
		}

	/**
	 * Retrieve the MIME content and store it in this message's cache. Use if the retrieval of the content
	 * may be time-consuming and you want to make sure the retrieval does not happen later.
	 */
	public void cacheContent() throws Exception
		{
		// The returned bytes are discarded on purpose. The point is the side effect of filling
		// mimeContent, so later getters work from memory.
		this.getMimeContent();
		}
	
	/**
	 * Get the MIME content of this message
	 * 
	 * @return the MIME content in byte[]
	 */
	public synchronized byte[] getMimeContent() throws Exception
		{
		if (this.mimeContent == null)
			this.mimeContent = this.getMimeContentImpl();
		return this.mimeContent;
		}
	
	/**
	 * Retrieve the sender of the email.
	 * 
	 * @return the sender of the email.
	 */
	public synchronized Address[] getFrom() throws Exception
		{
		if (this.from == null)
			this.from = this.getFromImpl();
		return this.from;
		}

	/**
	 * Retrieve the "to" address of the email.
	 * 
	 * @return the "to" address of the email.
	 */
	public synchronized Address[] getTo() throws Exception
		{
		if (this.to == null)
			this.to = this.getToImpl();
		return this.to;
		}

	/**
	 * Retrieve the "cc" address of the email.
	 * 
	 * @return the "cc" address of the email.
	 */
	public synchronized Address[] getCc() throws Exception
		{
		if (this.cc == null)
			this.cc = this.getCcImpl();
		return this.cc;
		}

	/**
	 * Retrieve the "bcc" address of the email.
	 * 
	 * @return the "bcc" address of the email.
	 */
	public synchronized Address[] getBcc() throws Exception
		{
		if (this.bcc == null)
			this.bcc = this.getBccImpl();
		return this.bcc;
		}

	/**
	 * Retrieve the received date of the email.
	 * 
	 * @return the received date of the email.
	 */
	public synchronized Date getReceivedDate() throws Exception
		{
		if (this.receivedDate == null)
			this.receivedDate = this.getReceivedDateImpl();
		return this.receivedDate;
		}

	/**
	 * Retrieve the date the message was sent.
	 * 
	 * @return the date the message was sent.
	 */
	public synchronized Date getSentDate() throws Exception
		{
		if (this.sentDate == null)
			this.sentDate = this.getSentDateImpl();
		return this.sentDate;
		}

	/**
	 * Get the headers of this email.
	 * 
	 * @return the headers.
	 */
	public synchronized Map<String, String>	getHeaders() throws Exception
		{
		if (this.headers == null)
			this.headers = this.getHeadersImpl();
		return this.headers;
		}

	/**
	 * Get a short display string including the subject and sender for this email.
	 * 
	 * @return the short display string of the message
	 */
	public String getShortDisplayString() throws Exception
		{
		// The subject is read through getSubjectImpl on every call rather than the cached
		// getSubject. The sender comes from the cached getFrom without display names, with several
		// senders joined by ', '.
		return "Subject: \"" + getSubjectImpl() + "\" "
				+ "From: \"" + addressesToString(getFrom(), false) + "\"";
		}

	/**
	 * Delete the message immediately, i.e. this method returns as soon as the change has been 
	 * propagated to the wrapped back-end message. If the folder is read-only a 
	 * WriteAccessNotAllowedException is thrown.
	 * 
	 * Also note the IMAP doesn't delete per se but rather marks for deletion, most likely with a delete
	 * flag. Proper deletion may require the folder to be expunged.
	 */
	public void delete() throws Exception
		{
		// Access is checked against the folder this handle currently belongs to, so a folder whose
		// mode forbids deletion rejects the call before deleteImpl touches the server.
		FolderWriteOperation.assertAccess(this.getFolder(), FolderWriteOperation.DELETE_MESSAGE);
		this.deleteImpl();
		}

	/**
	 * Modify the seen flag for this email in its mailbox.
	 * 
	 * @param value the new seen value
	 */
	public synchronized void setSeen(boolean value) throws Exception
		{
		FolderWriteOperation.assertAccess(this.getFolder(), FolderWriteOperation.MARK_MESSAGE_AS);
		// The cache is updated only after setSeenImpl returns, so a failed remote update leaves
		// the previously cached value in place.
		this.setSeenImpl(value);
		this.seen = Boolean.valueOf(value);
		}

	/**
	 * Move this message to the given folder. If the target folder is on a different mailbox, the message 
	 * is written to the target folder of the destination mailbox.
	 * 
	 *  @param targetFolder the target folder
	 */
	public void move(MailboxFolder targetFolder) throws Exception
		{
		// The source folder must allow MOVE_MESSAGE and the target must allow ADD_MESSAGE, and
		// both checks run before any data is copied. These guards apply whatever moveImpl a
		// subclass supplies.
		FolderWriteOperation.assertAccess(this.getFolder(), FolderWriteOperation.MOVE_MESSAGE);
		FolderWriteOperation.assertAccess(targetFolder, FolderWriteOperation.ADD_MESSAGE);
		this.moveImpl(targetFolder);
		}

	/**
	 * Move this message to the given folder and return a new message handle to the message in the 
	 * new folder. If the target folder is on a different mailbox, the message is written to the target 
	 * folder of the destination mailbox.
	 * 
	 *  @param targetFolder the target folder
	 *  
	 *  @return a new message handle for the message in the new folder
	 */
	public MailboxMessage moveAndGetNewHandle(MailboxFolder targetFolder) throws Exception
		{
		// Same guards as move. The result is whatever moveAndGetNewHandleImpl yields, and with the
		// default implementation it may be null, as described for addMessageAndGetNewHandle.
		FolderWriteOperation.assertAccess(this.getFolder(), FolderWriteOperation.MOVE_MESSAGE);
		FolderWriteOperation.assertAccess(targetFolder, FolderWriteOperation.ADD_MESSAGE);
		return this.moveAndGetNewHandleImpl(targetFolder);
		}

	/**
	 * Get this message's folder
	 */
	public MailboxFolder getFolder() throws Exception
		{
		return this.folder;
		}

	/**
	 * Set this message's folder
	 */
	protected void setFolder(MailboxFolder folder)
		{
		// Later access checks in delete, setSeen and move use whichever folder was set here last.
		this.folder = folder;
		}

	/**
	 * Executing the move operation of this message to the given folder by adding the message to the
	 * target folder and deleting it from this folder.
	 * 
	 *  @param targetFolder the target folder
	 */
	protected void moveImpl(MailboxFolder targetFolder) throws Exception
		{
		FolderWriteOperation.assertAccess(targetFolder, FolderWriteOperation.ADD_MESSAGE);
		// The source folder is checked for MOVE_MESSAGE together with COPY_AND_DELETE_MESSAGE,
		// because this default move is done as an add followed by a delete.
		FolderWriteOperation.assertAccess(this.getFolder(), FolderWriteOperation.MOVE_MESSAGE, FolderWriteOperation.COPY_AND_DELETE_MESSAGE);
		// When the mailbox supports expunge, the copy, delete and expunge permission is required
		// as well.
		if (this.getMailbox().supportsExpunge())
			{
			FolderWriteOperation.assertAccess(this.getFolder(), FolderWriteOperation.COPY_DELETE_AND_EXPUNGE_MESSAGE);
			}
		// Adding before deleting means a failed add leaves the original untouched. If the add
		// succeeds but the delete fails, the message is in both folders. The add reads this
		// message through getMimeContentImpl and getSeenImpl.
		targetFolder.addMessage(this);
		// delete() runs its own DELETE_MESSAGE check, so that permission is needed too. Per
		// delete's docs, IMAP may only mark the original for deletion until the folder is
		// expunged.
		this.delete();
		}

	/**
	 * Executing the move operation of this message to the given folder by adding the message to the
	 * target folder and deleting it from this folder, and return a new message handle to the message
	 * in the new folder.
	 * 
	 *  @param targetFolder the target folder
	 *  
	 *  @return a new message handle for the message in the new folder
	 */
	protected MailboxMessage moveAndGetNewHandleImpl(MailboxFolder targetFolder) throws Exception
		{
		FolderWriteOperation.assertAccess(targetFolder, FolderWriteOperation.ADD_MESSAGE);
		FolderWriteOperation.assertAccess(this.getFolder(), FolderWriteOperation.MOVE_MESSAGE, FolderWriteOperation.COPY_AND_DELETE_MESSAGE);
		if (this.getMailbox().supportsExpunge())
			{
			FolderWriteOperation.assertAccess(this.getFolder(), FolderWriteOperation.COPY_DELETE_AND_EXPUNGE_MESSAGE);
			}
		// Same add-then-delete order as moveImpl. The handle is obtained from the target before
		// the original is deleted, and it may be null when the target cannot supply one.
		MailboxMessage result = targetFolder.addMessageAndGetNewHandle(this);
		this.delete();
		return result;
		}

	/**
	 * Write attachments of the message to the given directory. 
	 * 
	 * @param attachmentDirectory the directory to write the attachments to
	 * 
	 * @return list of attachment file stores
	 */
	public List<IFileStore> getAttachments(IFileStore attachmentDirectory) throws Exception
		{
		// Uses the cached MIME bytes when present, so no server round trip is needed after
		// cacheContent; otherwise it defers to the subclass. Attachments are written to disk on
		// every call and are not cached here.
		if (this.mimeContent != null)
			return MimeUtils.getAttachments(this.mimeContent, attachmentDirectory);
		else
			return this.getAttachmentsImpl(attachmentDirectory);
		}

	/**
	 * Execute the given operation in a resilient way, i.e. if the operation fails with
	 * an email exception, the user will be asked on the dialogs thread for reconnecting
	 * and restarting the operation. Network access should be encapsulated inside callable,
	 * if that is possible. Use this method wrapping communication with the server. 
	 * 
	 * @param action the user action (e.g. "Connect to")
	 * @param callable the operation to perform
	 * 
	 * @return the return value of the callable
	 */
	protected <T> T withRetry(String action, Callable<T> callable) throws Exception
		{
		return withRetry(action, callable, Mailbox.SHORT_OPERATION_TIMEOUT);
		}

	/**
	 * Execute the given operation in a resilient way, i.e. if the operation fails with
	 * an email exception, the user will be asked on the dialogs thread for reconnecting
	 * and restarting the operation. Network access should be encapsulated inside callable,
	 * if that is possible. Use this method wrapping communication with the server.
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
		// If the concrete subclass implements ResilientActionTools.IReconnectable, the message
		// itself is handed to resilientAction; otherwise null is passed.
		ResilientActionTools.IReconnectable reconnectable = this instanceof ResilientActionTools.IReconnectable ? (ResilientActionTools.IReconnectable) this : null;
		// Unlike the folder-level withRetry, no remote-action lock is passed. The default retries
		// and the timeout are forwarded unchanged.
		return ResilientActionTools.resilientAction(action, callable, reconnectable, this.getMailbox(), ResilientActionTools.DEFAULT_RETRIES, timeout);
		}

	/**
	 * Convert the given list of addresses to a comma-separated string
	 * 
	 * @param includeDisplayName true if the address should includes its display name
	 */
	public static String addressesToString(Address[] addresses, boolean includeDisplayName)
		{
		StringBuilder result = new StringBuilder();
		for (String address : addressesToStrings(addresses, includeDisplayName))
			result.append(result.length() > 0 ? ", " : "").append(address);
		return result.toString();
		}

	/**
	 * Convert the given list of addresses to an array of strings
	 * 
	 * @param includeDisplayName true if the address should includes its display name
	 */
	public static String[] addressesToStrings(Address[] addresses, boolean includeDisplayName)
		{
		// Sized from the input so positions line up one-to-one. Null input gives an empty array
		// rather than null.
		String[] result = new String[(addresses != null ? addresses.length : 0)];
		for (int i = 0; addresses != null && i < addresses.length; i++)
			{
			if (addresses[i] instanceof InternetAddress)
				{
				InternetAddress inetAddress = (InternetAddress)addresses[i];
				// For InternetAddress, includeDisplayName chooses between toString, which includes
				// any personal name, and getAddress, the bare address. Other Address types always
				// use toString.
				result[i] = (includeDisplayName ? inetAddress.toString(): inetAddress.getAddress());
				}
			else
				result[i] = addresses[i].toString();
			}
		return result;
		}

	/**
	 * Generate a not-existing file for the given attachment name in the given directory
	 */
	public static IFileStore getAttachmentFile(String attachmentName, IFileStore attachmentDirectory) throws CoreException
		{
		// Makes sure the target directory exists before probing for free names.
		attachmentDirectory.mkdir(0, null);

		String fileName = toAttachmentFileName(attachmentName);
		// The split is at the last dot, so the counter lands before the final extension:
		// 'report.pdf' gives prefix 'report' and suffix '.pdf', and 'a.tar.gz' gives 'a.tar' and
		// '.gz'. A name without a dot gets an empty suffix.
		String prefix = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
		String suffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
		IFileStore attachmentFile = attachmentDirectory.getChild(fileName);
		// Counts up from 1 until a name is free. If 'report.pdf' and 'report(1).pdf' exist, the
		// result is 'report(2).pdf'. Each probe calls fetchInfo on the candidate store.
		for (int i = 1; attachmentFile.fetchInfo().exists(); i++)
			attachmentFile = attachmentDirectory.getChild(prefix + "(" + i + ")" + suffix);
		attachmentFile.delete(0, null);
		return attachmentFile;
		}

	/**
	 * Turn the given attachment name into a single file name segment
	 */
	private static String toAttachmentFileName(String attachmentName)
		{
		// Both separator kinds become underscores so the name stays a single segment inside
		// attachmentDirectory: 'a/b.txt' becomes 'a_b.txt'.
		String name = attachmentName.replace('/', '_').replace('\\', '_');
		// '.' and '..' would name the directory itself or its parent, so they become '_' and '__'.
		if (name.equals(".") || name.equals(".."))
			name = name.replace('.', '_');
		return name;
		}
	}
