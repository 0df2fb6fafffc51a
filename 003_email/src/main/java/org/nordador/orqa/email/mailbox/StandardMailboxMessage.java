/*
 * Wraps one JavaMail message from an IMAP or POP3 folder as a mailbox message handle, loading each
 * property lazily through getValue and withConnected so that reads run against a connected folder
 * and remember which fetch-profile items are already loaded. Every read of the wrapped message
 * goes through MessageCallable, which gets it from getMessage (failing once disposed) and usually
 * synchronises on the message's folder. A map of unique identifiers (folder path, UID validity,
 * UID, Message-ID, subject and dates) lets reconnect and fromUniqueIdentifiers find the message
 * again after a connection loss. The handle registers with its folder when built and on reconnect,
 * and unregisters on dispose. Moves prefer a server-side IMAP move when both folders share one
 * store, and otherwise fall back to the superclass's generic move.
 */
package org.nordador.orqa.email.mailbox;

import com.sun.mail.iap.BadCommandException;
import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.pop3.POP3Message;

import jakarta.mail.Address;
import jakarta.mail.FetchProfile;
import jakarta.mail.FolderClosedException;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.FolderNotFoundException;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.UIDFolder;

import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.email.BufferedLogger;
import org.nordador.orqa.email.MimeUtils;
import org.nordador.orqa.email.ResilientActionTools;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.enums.FolderWriteOperation;
import org.nordador.orqa.email.enums.MailboxProtocol;
import org.nordador.orqa.email.exceptions.DisposedMessageHandleException;
import org.nordador.orqa.email.exceptions.MessageNotFoundException;

/**
 * Implements IReconnectable so that withConnected can pass this handle to resilientAction;
 * isConnected and reconnect below are the methods that interface requires.
 */
public class StandardMailboxMessage extends MailboxMessage implements ResilientActionTools.IReconnectable {
	/** Priority flag headers that are considered high priority */
	private static final Map<String, String> PRIORITY_FLAGS;

	static {
		// Use an ordered map to guarantee the order in which headers are checked for importance
		final Map<String, String> priorityFlags = new LinkedHashMap<>();
		// Matching uses String.equals on the whole first header value, so "X-Priority: 1" counts
		// as important but "1 (Highest)" or "high" does not; headers are tried in insertion order.
		priorityFlags.put("X-Priority", "1");
		priorityFlags.put("Importance", "High");
		priorityFlags.put("Priority", "Urgent");
		priorityFlags.put("X-MSMail-Priority", "High");
		PRIORITY_FLAGS = Collections.unmodifiableMap(priorityFlags);
	}

	/**
	 * Items treated as already loaded for handles built by fromUniqueIdentifiers on a POP3
	 * session, so getValue reads them directly without going through withConnected.
	 */
	public static final List<FetchProfile.Item> POP3_CACHE_ITEMS = new ArrayList<>(
			Arrays.asList(
					FetchProfile.Item.ENVELOPE,
					FetchProfile.Item.CONTENT_INFO,
					FetchProfile.Item.FLAGS,
					FetchProfile.Item.SIZE));

	/**
	 * Adds HEADERS and UID over the POP3 list; MESSAGE is deliberately absent, so body reads on
	 * IMAP first pass through cacheMessageBody.
	 */
	public static final List<FetchProfile.Item> IMAP_CACHE_ITEMS = new ArrayList<>(
			Arrays.asList(
					FetchProfile.Item.ENVELOPE,
					FetchProfile.Item.CONTENT_INFO,
					FetchProfile.Item.FLAGS,
					FetchProfile.Item.SIZE,
					IMAPFolder.FetchProfileItem.HEADERS,
					UIDFolder.FetchProfileItem.UID));

	/** Logger for messages */
	private static final Logger LOG = BufferedLogger.getLogger(StandardMailboxMessage.class);
	/**
	 * Keys of the unique identifier map; fromUniqueIdentifiers casts values by key, expecting
	 * String for folder name, subject and message ID, Long for validity and UID, and Date for both
	 * dates, so a value of another type fails with ClassCastException.
	 */
	private static final String UNIQUE_IDENTIFIER_MESSAGE_ID_HEADER = "messageIdHeader";
	private static final String UNIQUE_IDENTIFIER_SUBJECT = "subject";
	private static final String UNIQUE_IDENTIFIER_SENT_DATE = "sendDate";
	private static final String UNIQUE_IDENTIFIER_RECEIVED_DATE = "receivedDate";
	private static final String UNIQUE_IDENTIFIER_MESSAGE_UID = "messageUID";
	private static final String UNIQUE_IDENTIFIER_FOLDER_NAME = "folderName";
	private static final String UNIQUE_IDENTIFIER_FOLDER_VALIDITY = "folderValidity";
	/** The wrapped JavaMail message */
	private Message message;

	/** Set of unique identifiers that should match the message */
	private Map<String, Object> uniqueIdentifiers;

	/** Fetch profile items already loaded for the message */
	private Set<FetchProfile.Item> cachedItems = new HashSet<>();

	/**
	 * The handle registers itself with the folder here and stays registered until disposeImpl or
	 * reconnect removes it.
	 */
	public StandardMailboxMessage(
			Message message,
			Mailbox mailbox,
			Map<String, Object> uniqueIdentifiers,
			Collection<FetchProfile.Item> cachedItems,
			StandardMailboxFolder folder) throws Exception {
		super(mailbox, folder);
		this.message = message;
		// Items are copied into this handle's own set, so later setItemCached calls never change
		// the caller's collection; a null collection throws NullPointerException.
		this.cachedItems.addAll(cachedItems);
		if (message instanceof IMAPMessage) {
			((IMAPMessage) message).setPeek(true);
		}
		this.uniqueIdentifiers = uniqueIdentifiers;
		if (folder != null) {
			folder.addMessageHandle(this);
		}
	}

	public boolean isIMAP() {
		// Tests the wrapped message's runtime type; after disposal the message is null, so this
		// and isPOP3 both return false.
		return message instanceof IMAPMessage;
	}

	public boolean isPOP3() {
		return message instanceof POP3Message;
	}

	@Override
	public void disposeImpl() {
		// Clearing the cache first means that any later getValue would treat every item as
		// unloaded.
		cachedItems.clear();
		if (message != null) {
			// Takes the same folder lock as MessageCallable, so invalidation cannot interleave
			// with a read on another thread.
			synchronized (getMessageLock()) {
				if (isIMAP()) {
					((IMAPMessage) message).invalidateHeaders();
				}
				if (message instanceof POP3Message) {
					((POP3Message) message).invalidate(true);
				}
			}
			// From here getMessage throws DisposedMessageHandleException; a second dispose finds
			// message null and only clears the cache again.
			message = null;
			try {
				MailboxFolder folder = getFolder();
				if (folder instanceof StandardMailboxFolder) {
					((StandardMailboxFolder) folder).removeMessageHandle(this);
				}
			} catch (Exception e) {
				// A failure to unregister is only logged, so disposal always completes from the
				// caller's point of view.
				LOG.error(e.getLocalizedMessage(), e);
			}
		}
	}

	Message getMessage() throws DisposedMessageHandleException {
		if (message == null)
			throw new DisposedMessageHandleException();
		return message;
	}

	void setItemCached(FetchProfile.Item cachedItem) {
		cachedItems.add(cachedItem);
	}

	boolean isItemCached(FetchProfile.Item item) {
		return cachedItems.contains(item);
	}

	/**
	 * Short timeout used by most property reads; body and attachment reads pass the fetch timeout
	 * instead.
	 */
	protected <T> T getValue(Callable<T> callable, FetchProfile.Item cacheKey)
			throws Exception {
		return getValue(callable, cacheKey, Mailbox.SHORT_OPERATION_TIMEOUT);
	}

	protected <T> T getValue(Callable<T> callable, FetchProfile.Item cacheKey, long timeout)
			throws Exception {
		// A cached item is read directly, skipping withConnected and with it the connection check
		// and folder activity tracking; the parts of a multipart message still come from the
		// server, so a closed folder (FolderClosedException, or IllegalStateException from a POP3
		// folder that is not open) sends the read through withConnected after all.
		if (isItemCached(cacheKey)) {
			try {
				return callable.call();
			} catch (FolderClosedException | IllegalStateException e) {
				return withConnected(String.format("Load message property %s", cacheKey), callable, timeout);
			}
		} else {
			T result = withConnected(
					String.format("Load message property %s", cacheKey),
					callable,
					timeout);
			// The item is marked only after withConnected returns, so a failed load leaves it
			// uncached and the next call tries again through withConnected.
			setItemCached(cacheKey);
			return result;
		}
	}

	/**
	 * Callable that runs against the wrapped message, optionally synchronised on the lock of the
	 * message's folder.
	 */
	private abstract class MessageCallable<T> implements Callable<T> {
		/**
		 * When true, call holds the message's folder lock around call(Message); callers pass false
		 * when the work takes folder locks in its own order.
		 */
		private final boolean synchronised;

		public MessageCallable() {
			this(true);
		}

		public MessageCallable(boolean synchronised) {
			this.synchronised = synchronised;
		}

		@Override
		public T call() throws Exception {
			// Fetched on every call, not captured at construction, so the message swapped in by
			// reconnect is used and a disposed handle fails with DisposedMessageHandleException.
			Message message = getMessage();
			if (synchronised) {
				synchronized (StandardMailboxMessage.getMessageLock(message)) {
					return call(message);
				}
			} else {
				return call(message);
			}
		}

		public abstract T call(Message message) throws Exception;
	}

	@Override
	protected boolean hasAttachmentImpl() throws Exception {
		return getValue(new MessageCallable<Boolean>() {
			@Override
			public Boolean call(Message message) throws Exception {
				// Keyed on CONTENT_INFO, which both cache lists contain, so handles built from
				// them answer without a connection round trip.
				return MimeUtils.hasAttachment((Part) message);
			}
		}, FetchProfile.Item.CONTENT_INFO);
	}

	@Override
	public List<IFileStore> getAttachmentsImpl(IFileStore attachmentDirectory) throws Exception {
		// Returns an empty list without fetching the body when there are no attachments.
		if (!hasAttachments())
			return new ArrayList<>();
		// For IMAP this marks MESSAGE cached, so the getValue below runs directly; for POP3
		// MESSAGE is never cached beforehand, so the read goes through withConnected with the
		// longer timeout.
		cacheMessageBody();
		return getValue(new MessageCallable<>() {
			@Override
			public List<IFileStore> call(Message message) throws Exception {
				return MimeUtils.getAttachments((Part) message, attachmentDirectory);
			}
		}, IMAPFolder.FetchProfileItem.MESSAGE, Mailbox.FETCH_OPERATION_TIMEOUT);
	}

	@Override
	protected boolean isImportantImpl() throws Exception {
		return getValue(new MessageCallable<Boolean>() {
			@Override
			public Boolean call(Message message) throws Exception {
				StringBuilder priorityHeaders = new StringBuilder();
				StringBuilder foundPriorityHeaderValues = new StringBuilder();
				// Walks PRIORITY_FLAGS in order and returns true on the first exact match; header
				// names and non-matching values are collected only for the debug message. Example:
				// "Importance: high" fails the case-sensitive compare and is logged as " Found:
				// Importance: high".
				for (Map.Entry<String, String> entry : PRIORITY_FLAGS.entrySet()) {
					if (priorityHeaders.length() > 0) {
						priorityHeaders.append(", ");
					}
					priorityHeaders.append(entry.getKey());

					String headerValue = getSimpleHeaderValue(message, entry.getKey());
					if (headerValue == null)
						continue;

					if (entry.getValue().equals(headerValue)) {
						LOG.debug(String.format("Message flagged as important: %s is %s", entry.getKey(), entry.getValue()));
						return true;
					}
					// The " Found:" prefix is added once, before the first non-matching value.
					if (foundPriorityHeaderValues.length() == 0) {
						foundPriorityHeaderValues.append(" ").append("Found:");
					}
					foundPriorityHeaderValues.append(" ").append(entry.getKey()).append(": ").append(headerValue);
				}
				LOG.debug(String.format(
						"Message not flagged as important, no known priority headers (%s) are flagged as important.%s",
						priorityHeaders,
						foundPriorityHeaderValues));
				return false;
			}
		}, IMAPFolder.FetchProfileItem.HEADERS);
	}

	private static String getSimpleHeaderValue(Message message, String header)
			throws MessagingException {
		String[] headerParts = message.getHeader(header);
		// Only the first value of a repeated header is used; a missing header or one with a null
		// first value gives null, which isImportant skips.
		if (headerParts == null || headerParts.length <= 0 || headerParts[0] == null) {
			return null;
		}
		return headerParts[0];
	}

	private void cacheMessageBody() throws Exception {
		// Only IMAP needs an explicit body fetch, and only once per handle, because MESSAGE is
		// then recorded as cached.
		if (isIMAP() && !isItemCached(IMAPFolder.FetchProfileItem.MESSAGE)) {
			withConnected(
					"Fetch message content",
					new MessageCallable<>(false) {
						@Override
						public Void call(Message message) throws Exception {
							// Fetches through the underlying JavaMail folder of this handle's
							// current folder.
							StandardMailboxFolder.fetchMessageDetails(
									((StandardMailboxFolder) getFolder()).getFolder(),
									Arrays.asList(
											IMAPFolder.FetchProfileItem.MESSAGE),
									message);
							// Marking MESSAGE here, inside the callable, lets the getValue calls
							// that follow read the body directly.
							setItemCached(IMAPFolder.FetchProfileItem.MESSAGE);
							return null;
						}
					},
					Mailbox.FETCH_OPERATION_TIMEOUT);
		}
	}

	@Override
	protected Map<String, String> getMessageBodyImpl() throws Exception {
		cacheMessageBody();
		return getValue(new MessageCallable<>() {
			@Override
			public Map<String, String> call(Message message) throws Exception {
				// cacheMessageBody above has already pulled the full IMAP message, so parsing the
				// body here needs no further fetch.
				return MimeUtils.getMessageBody((Part) message);
			}
		}, IMAPFolder.FetchProfileItem.MESSAGE, Mailbox.FETCH_OPERATION_TIMEOUT);
	}

	@Override
	protected Address[] getFromImpl() throws Exception {
		return getValue(new MessageCallable<>() {
			@Override
			public Address[] call(Message message) throws Exception {
				// ENVELOPE is in both cache lists, so for handles built from them this and the
				// other address, subject and date reads never go through withConnected.
				return message.getFrom();
			}
		}, FetchProfile.Item.ENVELOPE);
	}

	@Override
	protected Address[] getToImpl() throws Exception {
		return getValue(new MessageCallable<>() {
			@Override
			public Address[] call(Message message) throws Exception {
				// JavaMail's getRecipients returns null rather than an empty array when the header
				// is absent, and this null reaches the caller unchanged.
				return message.getRecipients(Message.RecipientType.TO);
			}
		}, FetchProfile.Item.ENVELOPE);
	}

	@Override
	protected Address[] getCcImpl() throws Exception {
		return getValue(new MessageCallable<>() {
			@Override
			public Address[] call(Message message) throws Exception {
				return message.getRecipients(Message.RecipientType.CC);
			}
		}, FetchProfile.Item.ENVELOPE);
	}

	@Override
	protected Address[] getBccImpl() throws Exception {
		return getValue(new MessageCallable<>() {
			@Override
			public Address[] call(Message message) throws Exception {
				return message.getRecipients(Message.RecipientType.BCC);
			}
		}, FetchProfile.Item.ENVELOPE);
	}

	@Override
	protected Map<String, String> getHeadersImpl() throws Exception {
		// HEADERS is only in the IMAP cache list, so POP3 handles load headers through
		// withConnected on first use.
		return getValue(new MessageCallable<>() {
			@Override
			public Map<String, String> call(Message message) throws Exception {
				return getHeaderMap(message);
			}
		}, IMAPFolder.FetchProfileItem.HEADERS);
	}

	static LinkedHashMap<String, String> getHeaderMap(Message message) throws Exception {
		// Static so that getUniqueIdentifiers and other callers can use it on a bare Message; it
		// takes the folder lock itself.
		synchronized (getMessageLock(message)) {
			LinkedHashMap<String, String> result = new LinkedHashMap<>();
			Enumeration<Header> allHeaders = message.getAllHeaders();
			while (allHeaders.hasMoreElements()) {
				Header header = allHeaders.nextElement();
				// A LinkedHashMap keeps the first position of each name, but a repeated name keeps
				// only its last value: two Received headers with values a and b give one entry
				// Received=b in the first header's place.
				result.put(header.getName(), header.getValue());
			}
			return result;
		}
	}

	public static String getMessageIdHeader(Message message) throws Exception {
		synchronized (getMessageLock(message)) {
			String[] id = message.getHeader("Message-ID");
			// Blank or missing IDs return null so identifier matching does not rely on an empty
			// value; a non-blank value is returned untrimmed.
			if (id == null || id.length <= 0 || id[0] == null || id[0].trim().isEmpty())
				return null;
			return id[0];
		}
	}

	@Override
	protected String getSubjectImpl() throws Exception {
		return getValue(new MessageCallable<>() {
			@Override
			public String call(Message message) throws Exception {
				return message.getSubject();
			}
		}, FetchProfile.Item.ENVELOPE);
	}

	@Override
	protected Date getSentDateImpl() throws Exception {
		return getValue(new MessageCallable<>() {
			@Override
			public Date call(Message message) throws Exception {
				return message.getSentDate();
			}
		}, FetchProfile.Item.ENVELOPE);
	}

	@Override
	protected byte[] getMimeContentImpl() throws Exception {
		cacheMessageBody();
		return getValue(new MessageCallable<>() {
			@Override
			public byte[] call(Message message) throws Exception {
				// writeTo serialises the whole message including headers, so this needs the full
				// body loaded first.
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				message.writeTo(outputStream);
				return outputStream.toByteArray();
			}
		}, IMAPFolder.FetchProfileItem.MESSAGE, Mailbox.FETCH_OPERATION_TIMEOUT);
	}

	@Override
	protected void deleteImpl() throws Exception {
		// Attempt to delete while not causing expunge on other messages in the folder
		withConnected(
				"Delete message",
				new MessageCallable<Void>(false) {
					@Override
					public Void call(Message message) throws Exception {
						String folderName = message.getFolder().getFullName();
						StandardMailboxFolder tempFolder = null;
						try {
							LOG.debug(String.format("Attempting no-expunge delete of message from folder %s", folderName));
							// Move message to a temp folder, then delete the temp folder
							tempFolder = ((StandardMailbox) getMailbox()).createTempFolder();
							// allowFallback is false, so any case that would end in a copy-based
							// move throws instead and lands in the catch below; deleting the temp
							// folder then removes the message without expunging the source folder.
							imapMove(tempFolder, false, false);
							tempFolder.delete();
							LOG.debug(String.format("Message deleted using no-expunge delete from folder %s", folderName));
							return null;
						} catch (Exception e) {
							LOG.error(e.getLocalizedMessage());
							LOG.debug(String.format("No-expunge delete of message folder %s failed, falling back to standard delete", folderName));
							// A temp folder made for the failed move does not stay on the server.
							if (tempFolder != null) {
								try {
									tempFolder.delete();
								} catch (Exception deleteException) {
									LOG.error(deleteException.getLocalizedMessage());
								}
							}
							// The standard delete path needs expunge access on the folder, and
							// this check is made before anything is changed.
							FolderWriteOperation.assertAccess(getFolder(), FolderWriteOperation.EXPUNGE_FOLDER);
							synchronized (getMessageLock(message)) {
								message.setFlag(Flags.Flag.DELETED, true);
							}
							((StandardMailboxFolder) getFolder()).flagMessageForExpunction(StandardMailboxMessage.this);
							LOG.debug(String.format("Message deleted from folder %s", folderName));
							return null;
						}
					}
				});
	}

	@Override
	protected void setSeenImpl(boolean seen) throws Exception {
		// POP3 has no stored flags, so changing seen state is rejected before any connection is
		// made.
		if (isPOP3())
			// Seen state cannot be changed on POP3 messages
			throw new UnsupportedOperationException();
		withConnected(
				String.format("Mark message as %s", seen ? "read" : "unread"),
				new MessageCallable<Void>() {
					@Override
					public Void call(Message message)
							throws Exception {
						// Runs with the folder lock, through withConnected so that a dropped
						// connection is handled like any other remote action.
						message.setFlag(Flags.Flag.SEEN, seen);
						LOG.debug(String.format("Message marked as %s", seen ? "seen" : "unseen"));
						return null;
					}
				});
	}

	@Override
	protected boolean getSeenImpl() throws Exception {
		return getValue(new MessageCallable<Boolean>() {
			@Override
			public Boolean call(Message message) throws Exception {
				// Keyed on FLAGS, which both cache lists include.
				return message.getFlags().contains(Flags.Flag.SEEN);
			}
		}, FetchProfile.Item.FLAGS);
	}

	@Override
	protected Date getReceivedDateImpl() throws Exception {
		return getValue(new MessageCallable<>() {
			@Override
			public Date call(Message message) throws Exception {
				return message.getReceivedDate();
			}
		}, FetchProfile.Item.ENVELOPE);
	}

	@Override
	public Map<String, Object> getUniqueIdentifiers() throws Exception {
		// Returns the live map; reconnect replaces it, so callers holding the old map keep the old
		// values.
		return uniqueIdentifiers;
	}

	static Map<String, Object> getUniqueIdentifiers(StandardMailboxFolder folder, Message message) throws Exception {
		synchronized (getMessageLock(message)) {
			// The UID is taken from the IMAP folder; POP3 folders store a null UID.
			return getUniqueIdentifiers(
					folder.getFolderId(),
					folder.getFolderValidity(),
					folder.isIMAP() ? ((IMAPFolder) folder.getFolder()).getUID(message) : null,
					getMessageIdHeader(message),
					message.getSubject(),
					message.getSentDate(),
					message.getReceivedDate());
		}
	}

	static Map<String, Object> getUniqueIdentifiers(
			String folderPath,
			Long folderValidity,
			Long messageUID,
			String messageIdHeader,
			String subject,
			Date sentDate,
			Date receivedDate)
			throws Exception {
		// A HashMap stores null values, so all seven keys are always present even when values are
		// null; the map is therefore never empty, and the isEmpty check in fromUniqueIdentifiers
		// only rejects maps built elsewhere.
		Map<String, Object> uniqueIdentifiers = new HashMap<>();
		uniqueIdentifiers.put(UNIQUE_IDENTIFIER_FOLDER_NAME, folderPath);
		uniqueIdentifiers.put(UNIQUE_IDENTIFIER_FOLDER_VALIDITY, folderValidity);
		uniqueIdentifiers.put(UNIQUE_IDENTIFIER_MESSAGE_UID, messageUID);
		uniqueIdentifiers.put(UNIQUE_IDENTIFIER_MESSAGE_ID_HEADER, messageIdHeader);
		uniqueIdentifiers.put(UNIQUE_IDENTIFIER_SUBJECT, subject);
		uniqueIdentifiers.put(UNIQUE_IDENTIFIER_SENT_DATE, sentDate);
		uniqueIdentifiers.put(UNIQUE_IDENTIFIER_RECEIVED_DATE, receivedDate);
		return uniqueIdentifiers;
	}

	public static StandardMailboxMessage fromUniqueIdentifiers(Map<String, Object> uniqueIdentifiers, Mailbox mailbox, FolderAccessMode accessMode)
			throws Exception {
		// The cache list is chosen from the session's configured protocol, not from the message
		// type, because no message exists yet.
		List<FetchProfile.Item> cacheItems = mailbox.getSession().getConfig().getMailboxProtocol() == MailboxProtocol.IMAP ? IMAP_CACHE_ITEMS
				: POP3_CACHE_ITEMS;
		Map.Entry<Message, StandardMailboxFolder> messageAndFolder = fromUniqueIdentifiers(uniqueIdentifiers, mailbox, accessMode, cacheItems);
		// The new handle keeps the caller's identifier map itself, not a copy.
		return new StandardMailboxMessage(messageAndFolder.getKey(), mailbox, uniqueIdentifiers, cacheItems, messageAndFolder.getValue());
	}

	private static Map.Entry<Message, StandardMailboxFolder> fromUniqueIdentifiers(
			Map<String, Object> uniqueIdentifiers,
			Mailbox mailbox,
			FolderAccessMode accessMode,
			Collection<FetchProfile.Item> cacheItems)
			throws Exception {
		if (uniqueIdentifiers.isEmpty()) {
			throw new UnsupportedOperationException();
		}

		// An active connection test is made first, and the whole mailbox is reconnected when it
		// fails, before any folder is looked up.
		if (!mailbox.isConnected(true)) {
			((StandardMailbox) mailbox).reconnect();
		}

		StandardMailboxFolder mailboxFolder = ((StandardMailbox) mailbox).getStandardMailboxFolder(
				(String) uniqueIdentifiers.get(UNIQUE_IDENTIFIER_FOLDER_NAME),
				accessMode);
		if (mailboxFolder == null) {
			// Raised with no Folder object because the folder named in the identifiers could not
			// be resolved at all.
			throw new FolderNotFoundException(
					null,
					String.format(
							"Folder %s could not be found",
							uniqueIdentifiers.get(UNIQUE_IDENTIFIER_FOLDER_NAME)));
		}

		Message message = fromUniqueIdentifiers(uniqueIdentifiers, mailboxFolder, cacheItems);
		return new AbstractMap.SimpleEntry<>(message, mailboxFolder);
	}

	private static Message fromUniqueIdentifiers(
			Map<String, Object> uniqueIdentifiers,
			StandardMailboxFolder mailboxFolder,
			Collection<FetchProfile.Item> cacheItems)
			throws Exception {
		// All stored identifiers are passed so findMessage can match by UID and validity or by
		// header values; the seventh argument is always null here.
		Message message = mailboxFolder.findMessage(
				(Long) uniqueIdentifiers.get(UNIQUE_IDENTIFIER_MESSAGE_UID),
				(Long) uniqueIdentifiers.get(UNIQUE_IDENTIFIER_FOLDER_VALIDITY),
				(String) uniqueIdentifiers.get(UNIQUE_IDENTIFIER_SUBJECT),
				(Date) uniqueIdentifiers.get(UNIQUE_IDENTIFIER_SENT_DATE),
				(Date) uniqueIdentifiers.get(UNIQUE_IDENTIFIER_RECEIVED_DATE),
				(String) uniqueIdentifiers.get(UNIQUE_IDENTIFIER_MESSAGE_ID_HEADER),
				null,
				cacheItems);
		if (message == null) {
			throw new MessageNotFoundException();
		}
		return message;
	}

	@Override
	protected void moveImpl(final MailboxFolder targetFolder) throws Exception {
		// A plain Callable is used, not MessageCallable, so no folder lock is held while imapMove
		// takes its own ordered locks.
		withConnected("Move message", new Callable<>() {
			@Override
			public Void call() throws Exception {
				imapMove(targetFolder, false, true);
				return null;
			}
		});
	}

	@Override
	protected MailboxMessage moveAndGetNewHandleImpl(final MailboxFolder targetFolder) throws Exception {
		return withConnected(
				"Move message and get new handle",
				new Callable<>() {
					@Override
					public MailboxMessage call() throws Exception {
						return imapMove(targetFolder, true, true);
					}
				});
	}

	/**
	 * Delegates to the superclass's generic move, returning a new handle only when one was
	 * requested.
	 */
	private MailboxMessage superMove(MailboxFolder targetFolder, boolean getNewHandle) throws Exception {
		if (getNewHandle) {
			return super.moveAndGetNewHandleImpl(targetFolder);
		} else {
			super.moveImpl(targetFolder);
			return null;
		}
	}

	private MailboxMessage imapMove(MailboxFolder targetFolder, boolean getNewHandle, boolean allowFallback) throws Exception {
		// A server-side move is attempted only when both sides are IMAP in the same mailbox;
		// otherwise control reaches the fallback at the end.
		if (getMailbox() == targetFolder.getMailbox() && isIMAP()
				&& targetFolder instanceof StandardMailboxFolder && ((StandardMailboxFolder) targetFolder).isIMAP()) {
			try {
				StandardMailboxFolder stdSourceFolder = (StandardMailboxFolder) getFolder();
				StandardMailboxFolder stdTargetFolder = (StandardMailboxFolder) targetFolder;
				IMAPFolder imapSourceFolder = (IMAPFolder) stdSourceFolder.getFolder();
				IMAPFolder imapTargetFolder = (IMAPFolder) stdTargetFolder.getFolder();
				// Both folders are opened before the store check and the move.
				stdSourceFolder.open();
				stdTargetFolder.open();
				// Different stores mean one IMAP MOVE cannot reach both folders;
				// BadCommandException is thrown when fallback is not allowed, as deleteImpl
				// requires.
				if (imapSourceFolder.getStore() != imapTargetFolder.getStore()) {
					if (!allowFallback) {
						throw new BadCommandException();
					}
					return superMove(targetFolder, getNewHandle);
				}

				final Message message = getMessage();
				final String messageIdHeader, subject;
				final Date sentDate, receivedDate;
				// Identifying values are captured before the move, because afterwards they are
				// needed to build identifiers for, or to search for, the message in the target.
				synchronized (getMessageLock()) {
					messageIdHeader = getMessageIdHeader(message);
					subject = message.getSubject();
					sentDate = message.getSentDate();
					receivedDate = message.getReceivedDate();
				}

				final String sourceFolderFullName = imapSourceFolder.getFullName();
				final String targetFolderFullName = imapTargetFolder.getFullName();
				// Locks are taken in full-name order so two opposite moves cannot deadlock.
				// Example: INBOX to Archive and Archive to INBOX both lock Archive first, since
				// "Archive" sorts before "INBOX".
				Object lockA = sourceFolderFullName.compareTo(targetFolderFullName) < 0 ? imapSourceFolder : imapTargetFolder;
				Object lockB = lockA == imapSourceFolder ? imapTargetFolder : imapSourceFolder;

				final AppendUID newMessageUID;
				synchronized (lockA) {
					synchronized (lockB) {
						// moveUIDMessages returns one AppendUID per message, or a null entry when
						// the server does not report the new UID.
						newMessageUID = imapSourceFolder.moveUIDMessages(new Message[] { message }, imapTargetFolder)[0];
					}
				}

				final IMAPMessage movedMessage;
				Map<String, Object> movedMessageIdentifiers = null;

				if (newMessageUID != null) { // server returned the new message uid. supports uidplus extension
					LOG.debug(String.format(
							"Moved the message with UID %d from %s to %s",
							newMessageUID.uid,
							sourceFolderFullName,
							targetFolderFullName));
					if (!getNewHandle)
						return null;
					// Refreshing the target folder lets getMessageByUID see the newly arrived
					// message.
					stdTargetFolder.refresh();
					synchronized (imapTargetFolder) {
						movedMessage = (IMAPMessage) imapTargetFolder.getMessageByUID(newMessageUID.uid);
						// The validity and UID come from the server's reply rather than from a new
						// folder query.
						movedMessageIdentifiers = getUniqueIdentifiers(
								stdTargetFolder.getFolderId(),
								newMessageUID.uidvalidity,
								newMessageUID.uid,
								messageIdHeader,
								subject,
								sentDate,
								receivedDate);
					}
				} else { // the server accepted the MOVE command but did not return the new message uid - server does not support uidplus extension
					LOG.error("IMAP server accepted MOVE command but did not return a handle to the new message location.");
					if (getNewHandle) {
						stdTargetFolder.refresh();
						synchronized (imapTargetFolder) {
							// Without a UID the moved message is found by subject, dates and
							// Message-ID alone, using this handle's cached items.
							movedMessage = (IMAPMessage) StandardMailboxFolder.findMessage(
									imapTargetFolder,
									null,
									null,
									subject,
									sentDate,
									receivedDate,
									messageIdHeader,
									null,
									cachedItems);
						}
					} else {
						// Open a second handle on the target folder to check that the moved message arrived there
						try (Folder duplicateFolderHandle = imapTargetFolder.getStore().getFolder(targetFolderFullName)) {
							// Open folder READ_ONLY because we are only looking up the moved message.
							// We aren't actually changing any information on the server.
							duplicateFolderHandle.open(Folder.READ_ONLY);
							movedMessage = (IMAPMessage) StandardMailboxFolder.findMessage(
									duplicateFolderHandle,
									null,
									null,
									subject,
									sentDate,
									receivedDate,
									messageIdHeader,
									null,
									cachedItems);
						}
					}
					LOG.debug(String.format("Moved message from %s to %s", sourceFolderFullName, targetFolderFullName));
					// When the message cannot be found in the target, a generic move is tried if
					// allowed; otherwise BadCommandException propagates to the catch below.
					if (movedMessage == null) {
						if (!allowFallback) {
							throw new BadCommandException();
						}
						// Messages that fail to locate in target folder should reach this branch.
						LOG.error("Moved message does not appear to be in the target folder, using copy method.");
						return superMove(targetFolder, getNewHandle);
					}
					// The message was found in the target; a handle is built only when asked for.
					if (!getNewHandle)
						return null;
					synchronized (imapTargetFolder) {
						// Here the validity and UID are read from the target folder, since the
						// server reply gave none.
						movedMessageIdentifiers = getUniqueIdentifiers(
								stdTargetFolder.getFolderId(),
								imapTargetFolder.getUIDValidity(),
								imapTargetFolder.getUID(movedMessage),
								messageIdHeader,
								subject,
								sentDate,
								receivedDate);
					}
				}
				// The new handle copies this handle's cached items and registers with the target
				// folder; this handle still wraps the source message.
				return new StandardMailboxMessage(
						movedMessage,
						stdTargetFolder.getMailbox(),
						movedMessageIdentifiers,
						cachedItems,
						stdTargetFolder);
			} catch (Exception e) {
				// Walks the cause chain, stopping when getCause returns itself or null; any
				// BadCommandException falls back to the generic move when allowed, otherwise the
				// original exception is rethrown.
				for (Throwable cause = e; cause != null; cause = cause.getCause() != cause ? cause.getCause() : null) {
					if (cause instanceof BadCommandException && allowFallback) {
						// The server rejected the move, so fall back to the generic move
						return superMove(targetFolder, getNewHandle);
					}
				}
				throw e;
			}
		}
		// Reached when the server-side move conditions are not met; the same fallback rule
		// applies.
		if (!allowFallback) {
			throw new BadCommandException();
		}
		return superMove(targetFolder, getNewHandle);
	}

	@Override
	public boolean isConnected(boolean activeTest) {
		try {
			StandardMailboxFolder folder = (StandardMailboxFolder) getFolder();
			// A message object of a Folder that another handle has since replaced is stale too.
			if (!folder.isConnected(activeTest) || getMessage().getFolder() != folder.getFolder()) {
				return false;
			}
			// A changed folder validity makes the stored UID unreliable, so the handle counts as
			// disconnected; two nulls count as equal.
			if (!Objects.equals(folder.getFolderValidity(), uniqueIdentifiers.get(UNIQUE_IDENTIFIER_FOLDER_VALIDITY))) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void reconnect() throws Exception {
		StandardMailboxFolder folder = (StandardMailboxFolder) getFolder();
		// The handle is unregistered for the whole reconnect and re-registered only on success, so
		// a thrown exception leaves it unregistered.
		folder.removeMessageHandle(this);
		boolean folderReconnected = false;
		if (!folder.isConnected(false)) {
			folder.reconnect();
			folderReconnected = true;
		}
		try {
			// The message is relocated from the stored identifiers and replaces the old message
			// object.
			message = fromUniqueIdentifiers(uniqueIdentifiers, folder, cachedItems);
		} catch (Exception e) {
			if (e instanceof InterruptedException || folderReconnected || folder.isConnected(true)) {
				// Don't retry when interrupted, when the folder was already reconnected above,
				// or when the folder is connected and the message still couldn't be loaded.
				throw e;
			}
			// The folder turned out to be disconnected, so reconnect and retry once more
			folder.reconnect();
			message = fromUniqueIdentifiers(uniqueIdentifiers, folder, cachedItems);
		}
		// Reads through the new message object leave its flags alone too, as the constructor's do.
		if (message instanceof IMAPMessage) {
			((IMAPMessage) message).setPeek(true);
		}
		// Identifiers are recomputed from the message found, so a new validity or UID is stored
		// for later isConnected checks.
		uniqueIdentifiers = getUniqueIdentifiers(folder, message);
		folder.addMessageHandle(this);
	}

	private Object getMessageLock() {
		return getMessageLock(message);
	}

	/**
	 * The folder is the shared lock; a message with no folder gets a fresh object, so such calls
	 * are not serialised with each other.
	 */
	private static Object getMessageLock(Message message) {
		Folder folder = message != null ? message.getFolder() : null;
		if (folder != null) {
			return folder;
		} else {
			return new Object();
		}
	}

	protected <T> T withConnected(String action, Callable<T> callable) throws Exception {
		// Default timeout for remote actions that do not need the longer body timeout.
		return withConnected(action, callable, Mailbox.SHORT_OPERATION_TIMEOUT);
	}

	protected <T> T withConnected(String action, Callable<T> callable, long timeout) throws Exception {
		StandardMailboxFolder folder = (StandardMailboxFolder) getFolder();
		// Without a folder there is neither a remote action lock nor activity tracking.
		final Object remoteActionLock = folder != null ? folder.getRemoteActionLock() : null;
		UUID activityId = folder != null ? folder.beginActivity(action) : null;
		try {
			// The action name, callable, this handle as reconnect target, mailbox, lock, the
			// default retries and the timeout are all passed to resilientAction.
			return ResilientActionTools.resilientAction(
					action,
					callable,
					this,
					getMailbox(),
					remoteActionLock,
					ResilientActionTools.DEFAULT_RETRIES,
					timeout);
		} finally {
			// The activity begun above is always ended, even when the action throws.
			if (folder != null) {
				folder.endActivity(activityId);
			}
			// If the action moved the message to a different folder, that folder's last activity
			// time is updated as well.
			MailboxFolder currentFolder = getFolder();
			if (currentFolder != null
					&& currentFolder != folder
					&& currentFolder instanceof StandardMailboxFolder) {
				((StandardMailboxFolder) currentFolder).setLastActivityTime();
			}
		}
	}
}
