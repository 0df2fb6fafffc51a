/*
 * Wraps one Jakarta Mail folder, either IMAP or POP, for the mailbox layer. It opens the folder on
 * demand, tracks activity so an idle folder can be closed, and sends remote calls through retry or
 * reconnect helpers that hold a shared lock while an activity is registered. Search, count, add
 * and find paths refresh and open the folder, fetch flags and UIDs in bulk, then wrap the raw
 * messages in StandardMailboxMessage handles. Deletions are queued and applied at close or expunge
 * time, and reconnect swaps in a fresh Folder and connection id that isConnected later compares
 * against the mailbox.
 */
package org.nordador.orqa.email.mailbox;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessageRemovedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.BodyTerm;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.MessageIDTerm;
import jakarta.mail.search.ReceivedDateTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SentDateTerm;
import jakarta.mail.search.SubjectTerm;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.naming.OperationNotSupportedException;

import org.nordador.orqa.core.Logger;
import org.nordador.orqa.email.BufferedLogger;
import org.nordador.orqa.email.EmailPreferences;
import org.nordador.orqa.email.ResilientActionTools;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.enums.MarkAs;
import org.nordador.orqa.email.enums.ReadFlag;
import org.nordador.orqa.email.exceptions.MessageNotFoundException;

public class StandardMailboxFolder extends MailboxFolder implements ResilientActionTools.IReconnectable {
	private static final Logger LOG = BufferedLogger.getLogger(StandardMailboxFolder.class);
	
	/**
	 * Captured once at construction and never changed, so reconnect can look the folder up again
	 * by this name even after the Folder object is replaced.
	 */
	private final String fullName;
	
	/**
	 * Volatile because reconnect replaces it. Many methods synchronize on it, so after a swap,
	 * later callers lock the new object rather than the old one.
	 */
	private volatile Folder folder;
	/**
	 * Mailbox connection id current at construction or at the last reconnect. isConnected treats
	 * any mismatch with the mailbox's id as disconnected.
	 */
	private volatile UUID connectionId;
	/**
	 * UIDVALIDITY read when the folder is actually opened, and reset to null on close. It stays
	 * null for folders that are not UIDFolders, so a POP folder compares null with null.
	 */
	private volatile Long folderValidity;
	/**
	 * Null until the first activity, and null again after close or delete.
	 */
	private volatile Long lastActivityTime;
	/**
	 * Local open state, set only after open() succeeds and cleared in close's finally block.
	 * isOpen and isConnected check it before touching the server.
	 */
	private volatile boolean open;
	
	private final boolean tempFolder;
	
	/**
	 * Shared monitor handed to the retry and resilient-action helpers, so remote actions on this
	 * folder do not overlap.
	 */
	private final Object remoteActionLock = new Object();
    /**
     * Maps a random id per running action to its label. It is also the monitor that keeps
     * isActive, beginActivity and endActivity consistent with each other.
     */
    private final Map<UUID, String> activeFolderActivities = new HashMap<>();
	/**
	 * Messages flagged for deletion but not yet expunged. The list is emptied only after a
	 * successful expungeDeletedMessages, so a failed expunge leaves the queue for the next
	 * attempt.
	 */
	private List<StandardMailboxMessage> messagesToExpunge = Collections.synchronizedList(new ArrayList<>());
	private List<StandardMailboxMessage> openMessageHandles = Collections.synchronizedList(new ArrayList<>());
	
	public StandardMailboxFolder(Folder folder, Mailbox parentMailbox, FolderAccessMode accessMode, boolean tempFolder) {
		super(parentMailbox, accessMode);
		
		this.fullName = folder.getFullName();
    	// The parent must be a StandardMailbox, because the cast fails for any other Mailbox.
    	this.connectionId = ((StandardMailbox)parentMailbox).getConnectionId();
		this.folder = folder;
		this.tempFolder = tempFolder;
	}
	
	@Override
	public boolean supportsBatchFetch() {
		// Only IMAP folders report batch fetch support, which matches batchFetchMessageContent
		// caching only IMAP messages.
		return isIMAP();
	}
	
	void addMessageHandle(StandardMailboxMessage message) {
		openMessageHandles.add(message);
	}
	
	void removeMessageHandle(StandardMailboxMessage message) {
		openMessageHandles.remove(message);
	}
	
	void setLastActivityTime() {
	    lastActivityTime = System.currentTimeMillis();
	}
	
	long getLastActivityTime() {
	    return lastActivityTime;
	}
	
	/**
	 * The folder counts as active when an action is running, a handle is open, deletions are
	 * pending, or the last activity falls within the timeout. For example, with a 30000 timeout,
	 * activity 10 seconds ago gives recently active, but 40 seconds ago does not.
	 */
	private boolean isActive(long inactivityTimeout) {
        synchronized (activeFolderActivities) {
            // Copied once so the null check and the comparison read the same value while other
            // threads update the field.
            Long lastActivity = this.lastActivityTime;
            boolean recentlyActive = lastActivity != null && lastActivity > System.currentTimeMillis() - inactivityTimeout;
            return activeFolderActivities.size() > 0 || !openMessageHandles.isEmpty() || !messagesToExpunge.isEmpty() || recentlyActive;
        }
	}
	
	/**
	 * The returned id must be passed to endActivity, usually in a finally block, or the folder
	 * never looks inactive again.
	 */
	UUID beginActivity(String action) throws InterruptedException {
	    synchronized (activeFolderActivities) {
	        // A random id lets the same action label run concurrently without entries overwriting
	        // each other.
	        UUID activityId = UUID.randomUUID();
	        activeFolderActivities.put(activityId, action);
    	    setLastActivityTime();
            return activityId;
	    }
	}
	
	void endActivity(UUID activityId) {
	   synchronized (activeFolderActivities) {
	       activeFolderActivities.remove(activityId);
	       setLastActivityTime();
       }
	}
	
	boolean closeIfInactive() throws Exception {
	    // The preference is in seconds and multiplied by 1000L to get milliseconds, so 300 gives
	    // 300000. A zero or negative value disables automatic closing.
	    long inactivityTimeout = EmailPreferences.getStore().getInt(EmailPreferences.MAILBOX_INACTIVE_FOLDER_CLOSE_DELAY) * 1000L;
	    if (inactivityTimeout <= 0) {
	        return false;
	    }
	    
        // close(false) skips the expunge. That is harmless here because isActive already reports a
        // folder with pending deletions as active, so such a folder is never closed by this path.
        if (open && !isActive(inactivityTimeout)) {
            close(false);
            return true;
        } else {
            return false;
        }
	}
	
	void idle() throws Exception {
	    // Idling applies only to IMAP folders that this object has opened. POP folders and closed
	    // folders return at once.
	    if (!isIMAP() || !open) {
	        return;
        }
	    
	    // IMAPFolder.idle(true) returns after the first server notification. Because it runs while
	    // holding the folder monitor, every other method that synchronizes on the folder waits
	    // until idling ends.
	    synchronized (folder) {
    	    if (folder.isOpen()) {
                ((IMAPFolder)folder).idle(true);
            }
	    }
	}
	
	public Folder getFolder() throws Exception {
		return folder;
	}
	
	boolean isTempFolder() {
		return tempFolder;
	}
	
	Long getFolderValidity() {
		return folderValidity;
	}
	
	Object getRemoteActionLock() {
		return remoteActionLock;
	}
	
	public boolean isIMAP() {
		// Any folder that is not an IMAPFolder is treated as POP, both for behaviour and for the
		// labels used in action names.
		return folder instanceof IMAPFolder;
	}
	
	private String getFolderTypeName() {
		return isIMAP() ? "IMAP" : "POP";
	}
	
	public void open() throws Exception {
		// Every call passes through withRetry, so the open is registered as an activity and runs
		// under remoteActionLock.
		withRetry(String.format("Open %s folder '%s'", getFolderTypeName(), fullName), new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				synchronized (folder) {
				    if (!folder.isOpen()) {
				        // Write access is requested only for IMAP folders whose access mode is not
				        // READ_ONLY. POP folders always open read-only.
				        int openMode = isIMAP() && getAccessMode() != FolderAccessMode.READ_ONLY ? Folder.READ_WRITE : Folder.READ_ONLY;
				        folder.open(openMode);
				        // UID validity is captured on each real open, so isConnected can later
				        // detect that UIDs have been reassigned on the server.
				        if (folder instanceof UIDFolder) {
				    	    folderValidity = ((UIDFolder)folder).getUIDValidity();
				        }
				    }
				}
				
				((StandardMailbox)getMailbox()).folderOpened(StandardMailboxFolder.this);
				setLastActivityTime();
				return null;
			}
		});
		// Set only after withRetry returns normally, so a failed open leaves the flag false.
		this.open = true;
	}
	
	public boolean exists() throws Exception {
		return withRetry(String.format("Check %s folder '%s' exists", getFolderTypeName(), fullName), new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				synchronized (folder) {
					return folder.exists();
				}
			}
		});
	}
	
	@Override
	public boolean isOpen() {
		// The local flag is checked first so that a folder this object never opened costs no
		// remote call.
		if (!open) {
			// Folder is not open
			return false;
		}
		
		try {
			return withRetry(String.format("Check %s folder '%s' is open", getFolderTypeName(), fullName), new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					synchronized (folder) {
						return folder.isOpen();
					}
				}
			});
		} catch (Exception e) {
			// Any failure that survives the retries is reported as not open instead of being
			// thrown.
			return false;
		}
	}
	
	@Override
	public void close() throws Exception {
		close(true);
	}
	
	/**
	 * The expunge flag lets closeIfInactive close without expunging, while public close() always
	 * expunges first.
	 */
	private void close(boolean expunge) throws Exception {
		try {
			withRetry(String.format("Close %s folder '%s'", getFolderTypeName(), fullName), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// This goes through isOpen, which runs its own withRetry, so a folder already
					// closed on the server is skipped quietly.
					if (!isOpen()) {
						return null;
					}
					
					if (expunge) {
						expungeDeletedMessages();
					}
					
					synchronized (folder) {
						if (folder.isOpen()) {
							// Passing false stops the server from expunging every deleted message
							// on close. Only the selective expunge above removes messages.
							folder.close(false);
						}
					}
					
					return null;
				}
			});
		} finally {
			// The local state is reset and the mailbox notified even when closing failed, so this
			// object never claims to be open after close. Pending deletions are kept, though.
			this.open = false;
			this.openMessageHandles.clear();
			this.lastActivityTime = null;
			this.folderValidity = null;
			((StandardMailbox)getMailbox()).folderClosed(this);
		}
	}

	@Override
	public void refresh() throws Exception {
		// Closing expunges pending deletions, and reopening picks up changes made on the server
		// since the last open.
		close();
		open();
	}
	
	@Override
	public void delete() throws Exception {
		// The folder is closed first, which also expunges queued messages, and then deleted
		// together with its subfolders through delete(true).
		withRetry(String.format("Delete %s folder '%s'", getFolderTypeName(), fullName), new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				close();
				
				synchronized (folder) {
				    folder.delete(true);
				}
				
				return null;
			}
		});
		((StandardMailbox)getMailbox()).removeDeletedFolder(this);
		this.openMessageHandles.clear();
		this.lastActivityTime = null;
	}

	@Override
	public boolean requiresExpunge() throws Exception {
		return !messagesToExpunge.isEmpty();
	}
	
	@Override
	public boolean hasOpenMessageHandles() throws Exception {
		return !openMessageHandles.isEmpty();
	}
	
	@Override
	protected void expungeImpl() throws Exception {
		// POP folders and folders with nothing queued make no remote call.
		if (isIMAP() && !messagesToExpunge.isEmpty()) {
			withConnected(String.format("Expunge %s folder '%s'", getFolderTypeName(), fullName), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					expungeDeletedMessages();
					return null;
				}
			});
		}
	}
	
	void flagMessageForExpunction(StandardMailboxMessage message) {
		messagesToExpunge.add(message);
	}
	
	/**
	 * Applies only the deletions queued by this code. The IMAP expunge removes every message with
	 * the DELETED flag, so other deleted messages are unflagged beforehand and reflagged
	 * afterwards.
	 */
	private void expungeDeletedMessages() throws Exception {
		if (!isIMAP() || messagesToExpunge.isEmpty()) {
			return;
		}
		
		// The folder must be open before message UIDs can be read and flags changed.
		open();
		
		List<IMAPMessage> imapMessagesToExpunge = new ArrayList<>();
		for (StandardMailboxMessage message : messagesToExpunge) {
			// Handles that lost their connection are reconnected first, so getMessage returns a
			// message tied to the current folder.
			if (!message.isConnected(false)) {
				message.reconnect();
			}
			imapMessagesToExpunge.add((IMAPMessage)message.getMessage());
		}
		// Queued messages whose UID cannot be read are left out of this map. They still get the
		// DELETED flag below, even though they cannot be matched by UID.
		Map<Long, IMAPMessage> messagesToExpungeById = getMessagesById(imapMessagesToExpunge);
		
		synchronized (folder) {
		    /* Because of the implementation of expunge in IMAPFolder all messages with the deleted flag are expunged, not just the messages that were flagged with DELETED
		     * by this code. We don't want other messages in the folder to be deleted, so we will reverse out the DELETED flag for those messages
		     * and restore it after the expunge.
		     */
            List<IMAPMessage> deletedMessageCache = new ArrayList<>();
            // Asks the server for every message currently flagged DELETED, whoever set the flag.
            Message[] deletedMessages = folder.search(new FlagTerm(new Flags(Flags.Flag.DELETED), true));
            // Flags and UIDs for all hits are fetched in one round trip, so the per-message getUID
            // calls below need no further requests.
            fetchMessageDetails(folder, Arrays.asList(FetchProfile.Item.FLAGS, UIDFolder.FetchProfileItem.UID), deletedMessages);
            for (Message message : deletedMessages) {
                long uid = safeGetMessageUid((IMAPMessage)message);
                // For example, if A is ours and B was deleted by someone else, only B is unflagged
                // and cached. A keeps its flag, the expunge removes only A, and B is flagged again
                // afterwards.
                if (uid == -1 || !messagesToExpungeById.containsKey(uid)) {
                    try {
                        message.setFlag(Flags.Flag.DELETED, false);
                        deletedMessageCache.add((IMAPMessage)message);
                    } catch (MessageRemovedException e) {
                        // Message is already gone, skip it
                    }
                }
            }
            for (Message message : imapMessagesToExpunge) {
                try {
                    message.setFlag(Flags.Flag.DELETED, true);
                } catch (MessageRemovedException e) {
                    // Message is already gone, skip it
                }
            }
            folder.expunge();
            for (Message message : deletedMessageCache) {
                try {
                    // Messages the expunge removed anyway are skipped. A message that disappears
                    // while its flag is restored is ignored.
                    if (!message.isExpunged()) {
                        message.setFlag(Flags.Flag.DELETED, true);
                    }
                } catch (MessageRemovedException e) {
                    //Message successfully expunged, skip it
                }
            }
        }
		
		// Handles for expunged messages are no longer open, and the queue is cleared only after
		// the whole sequence succeeded.
		openMessageHandles.removeAll(messagesToExpunge);
		messagesToExpunge.clear();
	}
	
	private Map<Long, IMAPMessage> getMessagesById(List<IMAPMessage> messages) throws MessagingException {
		// Keeps the input order. When two messages share a UID, the later one wins, and messages
		// without a readable UID are dropped.
		Map<Long, IMAPMessage> result = new LinkedHashMap<>();
		for (IMAPMessage message : messages) {
			long id = safeGetMessageUid(message);
			if (id != -1) {
				result.put(id, message);
			}
		}
		return result;
	}
	
	/**
	 * A UID of -1 stands for any message whose UID cannot be read, for example a message that is
	 * invalid or disconnected. It is never thrown as an error.
	 */
	private long safeGetMessageUid(IMAPMessage message) {
		synchronized (folder) {
			try {
				return ((IMAPFolder)folder).getUID(message);
			} catch (MessagingException e) {
				// Message invalid/disconnected treat as not found
				return -1;
			}
		}
	}
	
	@Override
	public int getCount(String fromTerm, String subjectTerm, String bodyTerm, ReadFlag seenFlag) throws Exception {
		// Uses the same search as search() but only counts the hits, with the bulk operation
		// timeout.
		return withConnected(String.format("Get message count from %s folder '%s'", getFolderTypeName(), fullName), new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return searchInternal(fromTerm, subjectTerm, bodyTerm, seenFlag).length;
			}
		}, Mailbox.BULK_OPERATION_TIMEOUT);
	}
	
	@Override
	public MailboxMessage[] search(String fromTerm, String subjectTerm, String bodyTerm, ReadFlag seenFlag, final Integer maxResults, MarkAs markAs) throws Exception {
		return withConnected(String.format("Search messages in %s folder '%s'", getFolderTypeName(), fullName), new Callable<MailboxMessage[]>() {
			@Override
			public MailboxMessage[] call() throws Exception {
				// The search itself refreshes and opens the folder, so the results reflect the
				// server state at this moment.
				Message[] messages = searchInternal(fromTerm, subjectTerm, bodyTerm, seenFlag);
				
				synchronized (folder) {
    				// Flags and UIDs are fetched for every hit before truncation. The flags are
    				// needed later to decide which messages must change their read state.
    				fetchMessageDetails(folder, Arrays.asList(FetchProfile.Item.FLAGS, UIDFolder.FetchProfileItem.UID), messages);
    				
    				//limit the number of message result to the value of the optional parameter maxResults
    				if (maxResults != null && maxResults != 0 && messages.length > maxResults) {
    					messages = Arrays.copyOf(messages, maxResults);
    				}
    				
    				List<FetchProfile.Item> cacheItems = isIMAP() ? StandardMailboxMessage.IMAP_CACHE_ITEMS : StandardMailboxMessage.POP3_CACHE_ITEMS;
    				// The heavier cache items are fetched only for the messages that were kept
    				// after truncation.
    				fetchMessageDetails(folder, cacheItems, messages);
    				
    				List<Message> markAsMessages = new ArrayList<>(messages.length);
    				MailboxMessage[] result = new MailboxMessage[messages.length];
    				for (int i = 0; i < messages.length; i++) {
    					Message message = messages[i];
    					Map<String, Object> messageIdentifiers = StandardMailboxMessage.getUniqueIdentifiers(StandardMailboxFolder.this, message);
    					result[i] = new StandardMailboxMessage(message, getMailbox(), messageIdentifiers, cacheItems, StandardMailboxFolder.this);
    					
    					// A message is queued only for IMAP, and only when its SEEN state differs
    					// from the target. For example, with markAs SEEN, an already seen message
    					// gives true == true and is skipped.
    					if (markAs != null && markAs != MarkAs.UNCHANGED && isIMAP() && message.getFlags().contains(Flags.Flag.SEEN) != (markAs == MarkAs.SEEN)) { 
    						markAsMessages.add(message);
    					}
    				}
    				
    				LOG.debug(String.format("Received %d messages", result.length));
    				
    				if (!markAsMessages.isEmpty()) {
    					// All read-state changes are sent in one setFlags call. The returned
    					// handles were built before this call.
    					folder.setFlags(markAsMessages.toArray(new Message[0]), new Flags(Flags.Flag.SEEN), markAs == MarkAs.SEEN);
    					LOG.debug(String.format("Marked %d messages as %s", markAsMessages.size(), markAs));
    				}
    				
    				return result;
				}
			}
		}, Mailbox.BULK_OPERATION_TIMEOUT);
	}
	
	private Message[] searchInternal(String fromTerm, String subjectTerm, String bodyTerm, ReadFlag seenFlag) throws Exception {
		// Refresh the folder to pick up any changes
		if (isOpen()) {
			this.refresh();
		}
		
		// Ensure the folder is open
		open();
		
		SearchTerm searchTerm = null;
		
		// READ searches for SEEN set to true, and any other value except ANY searches for SEEN set
		// to false.
		if (seenFlag != ReadFlag.ANY) {
			searchTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), seenFlag == ReadFlag.READ);
		}
		
		// Empty strings are ignored just like null, so they add no criterion.
		if (fromTerm != null && !fromTerm.isEmpty()) {
			searchTerm = andSearchTerms(searchTerm, new FromStringTerm(fromTerm));
		}
		
		if (subjectTerm != null && !subjectTerm.isEmpty()) {
			searchTerm = andSearchTerms(searchTerm, new SubjectTerm(subjectTerm));
		}
		
		if (bodyTerm != null && !bodyTerm.isEmpty()) {
			searchTerm = andSearchTerms(searchTerm, new BodyTerm(bodyTerm));
		}
		synchronized (folder) {
		    // With no criteria at all, every message in the folder is returned.
		    return searchTerm != null ? folder.search(searchTerm) : folder.getMessages();
		}
	}
	
	/*package*/ static void fetchMessageDetails(Folder folder, Collection<FetchProfile.Item> items, Message... messages) throws MessagingException {
		synchronized (folder) {
			FetchProfile fetchProfile = new FetchProfile();
	        for (FetchProfile.Item item : items) {
	        	fetchProfile.add(item);
	        }
	        folder.fetch(messages, fetchProfile);
		}
	}
		
	/**
	 * Tolerates a null on either side. The first criterion becomes the term itself, and later ones
	 * are wrapped in AndTerm.
	 */
	private static SearchTerm andSearchTerms(SearchTerm first, SearchTerm second) {
		if (first == null) {
			return second;
		} else if (second == null) {
			return first;
		}
		return new AndTerm(first, second);
	}
	
	@Override
	public MailboxFolder[] getChildFolders(final FolderAccessMode accessMode) throws Exception {
		return withRetry(String.format("Get child folders of %s folder '%s'", getFolderTypeName(), fullName), new Callable<MailboxFolder[]>() {
			@Override
			public MailboxFolder[] call() throws Exception {
				return ((StandardMailbox)getMailbox()).getChildFolders(folder, accessMode);
			}
		});
	}
	
	@Override
	public MailboxFolder getChildFolder(final String folderName, final FolderAccessMode accessMode) throws Exception {
		return withRetry(String.format("Get child folder of %s folder '%s'", getFolderTypeName(), fullName), new Callable<MailboxFolder>() {
			@Override
			public MailboxFolder call() throws Exception {
				return ((StandardMailbox)getMailbox()).getChildFolder(folderName, folder, accessMode);
			}
		});
	}
	
	@Override
	public MailboxFolder createChildFolder(String folderName, FolderAccessMode accessMode) throws Exception {
		// Unlike its siblings, this delegates directly, without withRetry, so it registers no
		// activity and takes no remote lock.
		return ((StandardMailbox)getMailbox()).createChildFolder(folder, folderName, accessMode);
	}
	
	@Override
	protected void addMessageImpl(byte[] mimeContent, boolean seen, boolean draft) throws Exception {
		// Only IMAP supports appends. getMimeMessage throws OperationNotSupportedException for POP
		// before anything is sent.
		withConnected(String.format("Add message to %s folder '%s'", getFolderTypeName(), fullName), new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				Message mimeMessage = getMimeMessage(mimeContent, seen, draft);
				synchronized (folder) {
				    ((IMAPFolder)folder).addMessages(new Message[]{mimeMessage});
				}
				LOG.debug(String.format("Message copied to %s", getFullPath()));
				return null;
			}
		}, Mailbox.SUBMIT_OPERATION_TIMEOUT);
	
	}
	
	@Override
	protected MailboxMessage addMessageAndGetNewHandleImpl(byte[] mimeContent, boolean seen, boolean draft) throws Exception {
		return withConnected(String.format("Add message to %s folder '%s' and get new handle", getFolderTypeName(), fullName), new Callable<MailboxMessage>() {
			@Override
			public MailboxMessage call() throws Exception {
				Message mimeMessage = getMimeMessage(mimeContent, seen, draft);
				IMAPFolder imapFolder = (IMAPFolder)folder;
				
				synchronized (folder) {
				    imapFolder.addMessages(new Message[]{mimeMessage});
				}
				
				LOG.debug(String.format("Message copied to %s", getFullPath()));
				// The folder is refreshed so the appended message becomes visible to the search
				// that follows.
				refresh();
				
				String messageIdHeader = StandardMailboxMessage.getMessageIdHeader(mimeMessage);
				List<FetchProfile.Item> cacheItems = isIMAP() ? StandardMailboxMessage.IMAP_CACHE_ITEMS : StandardMailboxMessage.POP3_CACHE_ITEMS;
				// No UID or validity is given, so findMessage skips the UID lookup and searches by
				// Message-ID, or by dates when there is no ID. Subject and headers are then used
				// to narrow several hits.
				Message copiedMessageObj = findMessage(folder, null, null, mimeMessage.getSubject(), mimeMessage.getSentDate(), mimeMessage.getReceivedDate(), messageIdHeader, StandardMailboxMessage.getHeaderMap(mimeMessage), cacheItems);
				
				if (copiedMessageObj == null) {
					// Message could not be found, return null, but the message was still copied
					return null;
				}
				
				Map<String, Object> messageIdentifiers = null;
				
				synchronized (folder) {
				    // The identifiers combine the folder's current UID validity with the UID the
				    // server assigned to the copy found.
				    messageIdentifiers = StandardMailboxMessage.getUniqueIdentifiers(getFolderId(), imapFolder.getUIDValidity(), ((UIDFolder)folder).getUID(copiedMessageObj), messageIdHeader, mimeMessage.getSubject(), mimeMessage.getSentDate(), mimeMessage.getReceivedDate());
				}
				
				return new StandardMailboxMessage(copiedMessageObj, getMailbox(), messageIdentifiers, cacheItems, StandardMailboxFolder.this);
			}
		}, Mailbox.SUBMIT_OPERATION_TIMEOUT);
	
	}

	/**
	 * Parses the raw MIME bytes with the mailbox's session. The SEEN and DRAFT flags set here
	 * travel with the message when it is appended.
	 */
	private Message getMimeMessage(byte[] mimeContent, boolean seen, boolean draft) throws Exception {
		if (!isIMAP()) {
			throw new OperationNotSupportedException();
		}
		
		Session session = ((StandardMailbox)getMailbox()).getStandardMailboxSession();
		ByteArrayInputStream mimeStream = new ByteArrayInputStream(mimeContent);
		MimeMessage mimeMessage = new MimeMessage(session, mimeStream);
		mimeMessage.setFlag(Flags.Flag.SEEN, seen);
		mimeMessage.setFlag(Flags.Flag.DRAFT, draft);
		return mimeMessage;
	}

	@Override
	public String getFolderId() {
		synchronized (folder) {
			return folder.getFullName();
		}
	}
	
	public String getFullName() {
		synchronized (folder) {
			return folder.getFullName();
		}
	}
	
	@Override
	public String getName() throws Exception {
		synchronized (folder) {
			return folder.getName();
		}
	}

	@Override
	public String getPath() throws Exception {
		synchronized (folder) {
			return folder.getFullName();
		}
	}
	
	@Override
	public String getFullPath() throws Exception {
		String prefix = ((StandardMailbox)getMailbox()).getUsername();
		// Uses backslash separators with the username as prefix. For example, user "u" and path
		// "Inbox/Sub" give "u\Inbox\Sub".
		return prefix + "\\" + getPath().replace("/", "\\");
	}
	
	@Override
	public boolean equals(Object other) {
		if(!(other instanceof  StandardMailboxFolder)) {
			return false;
		}
		
		try {
			StandardMailboxFolder otherFolder = (StandardMailboxFolder)other;
			// The mailbox must be the same instance, compared by identity, and the paths must be
			// equal. Any exception makes the folders unequal.
			if(otherFolder.getMailbox() == this.getMailbox() && otherFolder.getPath().equals(this.getPath())) {
				return true;
			}
		} catch (Exception ex) {
			// Some error occurred, lazy exception handling just return false
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		synchronized (folder) {
			// Based on the full name, the same value getPath returns, so equal folders always get
			// equal hash codes.
			return folder.getFullName().hashCode();
		}
	}
	
	public static StandardMailboxFolder fromId(String id, Mailbox mailbox, FolderAccessMode accessMode) throws Exception {
		return ((StandardMailbox)mailbox).getStandardMailboxFolder(id, accessMode);
	}
	
	@Override
	public void batchFetchMessageContent(Collection<MailboxMessage> messages) throws Exception {
		List<Message> messagesToCache = new ArrayList<>();
		List<StandardMailboxMessage> imapMessages = new ArrayList<>();
		
		for (MailboxMessage message : messages) {
			// Every message is checked before any remote work, and a single foreign message fails
			// the whole batch with IllegalArgumentException.
			if (!(message instanceof StandardMailboxMessage) || message.getFolder() != this) {
				throw new IllegalArgumentException();
			}
			StandardMailboxMessage standardMessage = (StandardMailboxMessage)message;
			
			// Only IMAP messages whose full content is not cached yet are fetched, so repeat calls
			// avoid downloading the same content again.
			if (!standardMessage.isItemCached(IMAPFolder.FetchProfileItem.MESSAGE) && standardMessage.isIMAP()) {
				imapMessages.add(standardMessage);
				messagesToCache.add(standardMessage.getMessage());
			}
		}
		
		withConnected(String.format("Fetch content from message in %s folder '%s'", getFolderTypeName(), fullName), new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				fetchMessageDetails(folder, Arrays.asList((FetchProfile.Item)IMAPFolder.FetchProfileItem.MESSAGE), messagesToCache.toArray(new Message[0]));
				for (StandardMailboxMessage message : imapMessages) {
					// Messages are marked as cached only after the fetch returned without an
					// exception.
					message.setItemCached(IMAPFolder.FetchProfileItem.MESSAGE);
				}
				return null;
			}
		}, Mailbox.BULK_OPERATION_TIMEOUT);		
	}
	
	/**
	 * Finds {@link Message} object in this mailbox folder.
	 */ 
	Message findMessage(Long messageUID, Long folderValidity, String subject, Date sentDate, Date receivedDate, String messageIdHeader, LinkedHashMap<String, String> headerMap ,Collection<FetchProfile.Item> cacheItems) throws Exception {
		return withConnected(String.format("Find message in %s folder '%s'", getFolderTypeName(), fullName), new Callable<Message>() {
			@Override
			public Message call() throws Exception {
				return StandardMailboxFolder.findMessage(folder, messageUID, folderValidity, subject, sentDate, receivedDate, messageIdHeader, headerMap, cacheItems);
			}
		}, Mailbox.FETCH_OPERATION_TIMEOUT);
	}
	
	/**
	 * First tries a direct UID lookup, which counts only when the folder's UID validity still
	 * matches. It then falls back to a header or date search. A UID or search error is thrown only
	 * when no candidate is found at all.
	 */
	static Message findMessage(Folder targetFolder, Long messageUID, Long folderValidity, String subject, Date sentDate, Date receivedDate, String messageIdHeader, LinkedHashMap<String, String> headerMap ,Collection<FetchProfile.Item> cacheItems) throws Exception {
		Exception error = null;
		
		synchronized (targetFolder) {
			boolean exists = targetFolder.exists();
			// A missing folder yields null rather than an error.
			if (!exists) {
				// Target folder doesn't exist, return null
				return null;
			}
			try {
				if (messageUID != null && folderValidity != null && targetFolder instanceof UIDFolder) {
					Message message = ((UIDFolder)targetFolder).getMessageByUID(messageUID);
					if (message != null)  {
						if (Objects.equals(((UIDFolder)targetFolder).getUIDValidity(), folderValidity)) {
							return message;
						} else {
							// The UID may now point at a different message, so the error is
							// recorded and the search below still runs. For example, if the
							// Message-ID search finds one hit, that hit is returned and the error
							// is only logged.
							error = new MessageNotFoundException("Incorrect Message Folder UID Validatity");
						}
					}
				}
			} catch (MessagingException e) {
				error = e;
			}
			
			// Fall back on searching for a message using the id header
			// Also handle cases where there is no ID header
			SearchTerm filter = null;
			// The Message-ID header is preferred. A blank or missing ID falls back to matching the
			// sent and received dates that are known exactly.
			if (messageIdHeader != null && !messageIdHeader.trim().isEmpty()) {
				filter = new MessageIDTerm(messageIdHeader);
			} else if (sentDate != null || receivedDate != null) {
				if (sentDate != null)
					filter = new SentDateTerm(ComparisonTerm.EQ, sentDate);
				if (receivedDate != null)
					filter = filter == null ? new ReceivedDateTerm(ComparisonTerm.EQ, receivedDate) : new AndTerm(filter, new ReceivedDateTerm(ComparisonTerm.EQ, receivedDate));
			}
			
			if (filter != null) {
				Message[] candidates = targetFolder.search(filter);
				fetchMessageDetails(targetFolder, cacheItems, candidates);
				
				// Several candidates are narrowed by subject, both dates and, if given, the full
				// header map. When none match, all the original candidates are kept.
				if (candidates.length > 1) {
					ArrayList<Message> matchingMessages = new ArrayList<>();
					for (Message candidate : candidates) {
						if (Objects.equals(subject, candidate.getSubject()) && 
								Objects.equals(receivedDate, candidate.getReceivedDate()) &&
								Objects.equals(sentDate, candidate.getSentDate()) &&
								(headerMap == null || Objects.equals(headerMap, StandardMailboxMessage.getHeaderMap(candidate)))) {
							matchingMessages.add(candidate);
						}
					}
					
					if (matchingMessages.size() >= 1) {
						candidates = matchingMessages.toArray(new Message[0]); 
					}
				}
				
				if (candidates.length >= 1) {
					if (candidates.length == 1) {
						LOG.debug(String.format("Found a handle to the copied message in folder: %s", targetFolder.getFullName()));
					}
					if (candidates.length > 1) {
						LOG.warn(String.format("Found %s copies of the copied message in folder: %s, returning the most recent one", candidates.length, targetFolder.getFullName()));
					}
					if (error != null) {
						LOG.debug(error.getLocalizedMessage(), error);
					}
					// The last candidate in server order is returned.
					return candidates[candidates.length - 1]; 
				}
			}
		}
		
		LOG.debug(String.format("Could not find a handle to the message in folder %s", targetFolder.getFullName()));
		if (error != null) {
			throw error;
		}
		return null;
	}
	
	@Override
	public boolean isConnected(boolean activeTest) {
		StandardMailbox mailbox = (StandardMailbox) getMailbox();
		
		// Without a local open, the folder counts as disconnected whatever state the server is in.
		if (!open) {
			// Folder was not previously open, we will consider it disconnected regardless of the underlying service state
			return false;
		}
		
		// A changed connection id means the mailbox reconnected after this folder got its Folder
		// object, so that object is stale.
		if (connectionId == null || !connectionId.equals(mailbox.getConnectionId()) || !mailbox.isConnected(activeTest)) {
			// Either connection id is missing or the mailbox connection ids don't match or the mailbox is not connected, we must be disconnected
			return false;
		}
		
		// A passive check stops here and makes no network call.
		if (!activeTest) {
			// Passive connection test passed, assume connection is good
			return true;
		}
		
		try {
			if (!this.isOpen()) {
				// Folder is no longer open
				return false;
			} else {
				synchronized (folder) {
				    Long currentValidity = folder instanceof UIDFolder ? ((UIDFolder)folder).getUIDValidity() : null;
				    // A changed UID validity means stored UIDs no longer point at the same
				    // messages, so the folder is treated as disconnected. For POP, both values are
				    // null and compare equal.
				    return Objects.equals(currentValidity, folderValidity);
				}
			}
		} catch (MessagingException e) {
			return false;
		}
	}

	@Override
	public void reconnect() throws Exception {
		StandardMailbox mailbox = (StandardMailbox) getMailbox();
		
		boolean mailboxReconnected = false;
		// Only the passive check is used, so a mailbox that is connected but unhealthy is
		// reconnected only through the catch below.
		if (!mailbox.isConnected(false)) {
			mailbox.reconnect();
			mailboxReconnected = true;
		}
		
		try {
			folder = mailbox.getFolder(fullName, getAccessMode());
		} catch (Exception e) {
			// Folder get failed after connection is likely lost, attempt to reconnect first then retry
			if (e instanceof InterruptedException || mailboxReconnected || mailbox.isConnected(true)) {
				throw e;
			}
			mailbox.reconnect();
			folder = mailbox.getFolder(fullName, getAccessMode());
		}
		
		// Recording the new id makes isConnected pass again. open() then opens the new Folder and
		// captures its UID validity.
		this.connectionId = mailbox.getConnectionId();
		open();
	}
	
	protected <T> T withRetry(String action, Callable<T> callable) throws Exception {
		// Registering the activity keeps closeIfInactive from closing the folder while the action
		// runs. endActivity in finally removes it even on failure.
		UUID activityId = beginActivity(action);
		try {
			// Delegates to the inherited retry helper with the shared lock and the short timeout.
			return withRetry(action, remoteActionLock, callable, Mailbox.SHORT_OPERATION_TIMEOUT);
		} finally {
			endActivity(activityId);
		}
	}
	
	protected <T> T withConnected(String action, Callable<T> callable) throws Exception {
		// Supplies the short timeout used when a caller gives none.
		return withConnected(action, callable, Mailbox.SHORT_OPERATION_TIMEOUT);
	}
	
	protected <T> T withConnected(String action, Callable<T> callable, long timeout) throws Exception {
		UUID activityId = beginActivity(action);
		try {
			// Passes this folder as the reconnectable target, so the helper can call isConnected
			// and reconnect around the action while holding remoteActionLock.
			return ResilientActionTools.resilientAction(action, callable, StandardMailboxFolder.this, getMailbox(), remoteActionLock, ResilientActionTools.DEFAULT_RETRIES, timeout);
		} finally {
			endActivity(activityId);
		}		
	}
}
