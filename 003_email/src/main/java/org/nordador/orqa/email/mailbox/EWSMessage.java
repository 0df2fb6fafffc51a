/*
 * Wraps one Exchange Web Services email item as a MailboxMessage. Envelope queries (sender,
 * recipients, subject, dates, importance, read flag, headers) are answered from a map keyed by
 * property URI, which is filled on first use. Content queries (body, MIME, attachments) use values
 * passed to setContentCache, or else load only the one property they need from the server. Changes
 * (seen flag, delete, move) go straight to the server. After disposal the handle is null, so every
 * later server or cache access throws DisposedMessageHandleException. getUniqueIdentifiers and
 * fromUniqueIdentifiers round-trip a message through its item id.
 */
package org.nordador.orqa.email.mailbox;

import jakarta.mail.Address;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.Importance;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeaderCollection;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.property.definition.ServiceObjectPropertyDefinition;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.email.BufferedLogger;
import org.nordador.orqa.email.ResilientActionTools;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.exceptions.DisposedMessageHandleException;

@SuppressWarnings("deprecation")
public class EWSMessage extends MailboxMessage implements ResilientActionTools.IReconnectable {
	private static final Logger LOG = BufferedLogger.getLogger(EWSMessage.class);

	/**
	 * Map key shared by getUniqueIdentifiers and fromUniqueIdentifiers, so both sides must keep
	 * using the same constant.
	 */
	private static final String UNIQUE_IDENTIFIER_MESSAGE_ID = "messageId";

	/**
	 * Every property that initEnvelopeCache copies into envelopeCache; a getter asking for a
	 * property outside this set always receives null.
	 */
	public static final PropertySet ENVELOPE_PROPERTIES = new PropertySet(
			ItemSchema.Id,
			EmailMessageSchema.From,
			EmailMessageSchema.ToRecipients,
			EmailMessageSchema.CcRecipients,
			EmailMessageSchema.BccRecipients,
			EmailMessageSchema.IsRead,
			ItemSchema.HasAttachments,
			ItemSchema.Importance,
			ItemSchema.InternetMessageHeaders,
			ItemSchema.Subject,
			ItemSchema.DateTimeSent,
			ItemSchema.DateTimeReceived
	);

	/**
	 * Covers the same three values that setContentCache can pre-fill: MIME content, attachments
	 * and body.
	 */
	public static final PropertySet CONTENT_PROPERTIES = new PropertySet(
			ItemSchema.Id,
			ItemSchema.MimeContent,
			ItemSchema.HasAttachments,
			ItemSchema.Attachments,
			ItemSchema.Body
	);

	/**
	 * Replaced by rebindMessage and set to null by disposeImpl, which is why every access goes
	 * through getMessage.
	 */
	private EmailMessage message;
	/**
	 * Null means not loaded yet (or disposed); once it exists, initEnvelopeCache returns at once
	 * and never reloads.
	 */
	private Map<String, Object> envelopeCache;

	// Cache fields that are populated only when the message content is loaded
	private MessageBody bodyCache;
	private MimeContent mimeContentCache;
	private AttachmentCollection attachmentCache;

	/**
	 * With loadEnvelope true the cache is built from whatever properties the item already holds,
	 * with no server load, so callers pass true only for items fetched with the envelope
	 * properties; with false the first envelope getter loads them.
	 */
	public EWSMessage(EmailMessage message, Mailbox mailbox, EWSMailboxFolder parentFolder, boolean loadEnvelope) throws Exception {
		super(mailbox, parentFolder);
		this.message = message;
		if (loadEnvelope) {
			initEnvelopeCache(false);
		}
	}

	/**
	 * Single access point for the item, turning use after disposeImpl into a
	 * DisposedMessageHandleException instead of a NullPointerException.
	 */
	EmailMessage getMessage() throws DisposedMessageHandleException {
		if (message == null) {
			throw new DisposedMessageHandleException();
		}
		return message;
	}

	/**
	 * reload is only honoured on the first call because of the early return; with reload false,
	 * missing properties are simply left out of the map by cacheEnvelopeProperty.
	 */
	private void initEnvelopeCache(boolean reload) throws Exception {
		if (envelopeCache != null) return;

		if (reload) {
			getMessage().load(ENVELOPE_PROPERTIES);
		}

		envelopeCache = new HashMap<>();

		// Cache envelope properties
		for (PropertyDefinitionBase property : ENVELOPE_PROPERTIES) {
			cacheEnvelopeProperty(property);
		}
		// Special handling of X500 addresses
		if (containsX500Address(getMessage())) {
			// Rebind the message and cache the address properties again
			rebindMessage();
			for (PropertyDefinition property : Arrays.asList(
					EmailMessageSchema.From,
					EmailMessageSchema.ToRecipients,
					EmailMessageSchema.CcRecipients,
					EmailMessageSchema.BccRecipients
			)) {
				cacheEnvelopeProperty(property);
			}
		}
		LOG.debug("EWS Envelope loaded");
	}

	protected void setContentCache(MessageBody body, MimeContent mimeContent, AttachmentCollection attachments) {
		this.bodyCache = body;
		this.mimeContentCache = mimeContent;
		this.attachmentCache = attachments;
	}

	/**
	 * Properties the item does not hold are skipped rather than stored as null, so a lookup for
	 * them returns null either way; the cast assumes every property passed is a
	 * ServiceObjectPropertyDefinition.
	 */
	private void cacheEnvelopeProperty(PropertyDefinitionBase property) throws Exception {
		OutParam<Object> value = new OutParam<>();

		if (getMessage().tryGetProperty(property, value)) {
			envelopeCache.put(((ServiceObjectPropertyDefinition)property).getUri(), value.getParam());
		}
	}

	/**
	 * The first call loads ENVELOPE_PROPERTIES from the server. type.cast throws
	 * ClassCastException on a type mismatch, and callers that unbox the result with booleanValue
	 * need the property to be present.
	 */
	private <T> T getEnvelopeProperty(ServiceObjectPropertyDefinition property, Class<T> type) throws Exception {
		initEnvelopeCache(true);
		return type.cast(envelopeCache.get(property.getUri()));
	}

	/**
	 * Needs the owning mailbox to be an EWSMailbox, since its ExchangeService is used for the
	 * bind; the old handle is discarded.
	 */
	private void rebindMessage() throws Exception {
		message = (EmailMessage) Item.bind(((EWSMailbox)getMailbox()).getService(), getMessage().getId());
	}

	/**
	 * Return true if the given message contains one or more X500 addresses.
	 */
	private static boolean containsX500Address(EmailMessage message) throws ServiceLocalException {
		final List<EmailAddress> allAddresses = new ArrayList<>();
		if(message.getFrom() != null) allAddresses.add(message.getFrom());
		allAddresses.addAll(message.getToRecipients().getItems());
		allAddresses.addAll(message.getCcRecipients().getItems());
		allAddresses.addAll(message.getBccRecipients().getItems());

		return allAddresses.stream()
				.anyMatch(address -> address != null && address.getAddress().toString().matches("(?i)(x500\\:)?/O=.*"));
	}

	@Override
	protected boolean hasAttachmentImpl() throws Exception {
		return getEnvelopeProperty(ItemSchema.HasAttachments, Boolean.class).booleanValue();
	}

	@Override
	public List<IFileStore> getAttachmentsImpl(IFileStore attachmentDirectory) throws Exception {
		// The content cache is used when present; otherwise only the Attachments property is
		// loaded.
		AttachmentCollection attachments = attachmentCache;
		if (attachments == null) {
			getMessage().load(new PropertySet(ItemSchema.Attachments));
			attachments = getMessage().getAttachments();
		}
		ArrayList<IFileStore> result = new ArrayList<>();

		// This returns an empty list only after the attachment collection has been fetched or
		// taken from the cache.
		if (attachmentDirectory == null) { // no directory to attach to
			return result;
		}

		// Item and other non-file attachments are logged and skipped. Each file attachment is
		// loaded separately to get its bytes, and it is added to the result only once its write
		// has completed.
		for (Attachment attachment : attachments) {
			if (!(attachment instanceof FileAttachment)) {
				LOG.debug(String.format("Non file attachment found with name '%s'", (attachment != null ? attachment.getName() : null)));
				continue;
			} else {
				LOG.debug(String.format("File attachment found with name '%s'", attachment.getName()));
			}

			FileAttachment fileAttachment = (FileAttachment)attachment;
			fileAttachment.load();
			var fileName = FileUtils.windowsSafeFileName(fileAttachment.getName());
			var attachmentFile = getAttachmentFile(fileName, attachmentDirectory);
			try (var fos = attachmentFile.openOutputStream(EFS.NONE, null)) {
				fos.write(fileAttachment.getContent());
				result.add(attachmentFile);
			}
		}

		return result;
	}

	@Override
	protected boolean isImportantImpl() throws Exception {
		// Only High counts; Normal, Low or an absent value all give false.
		if (getEnvelopeProperty(ItemSchema.Importance, Importance.class) == Importance.High) {
			return true;
		}
		return false;
	}

	@Override
	protected Map<String, String> getMessageBodyImpl() throws Exception {
		MessageBody body = bodyCache;
		if (body == null) {
			getMessage().load(new PropertySet(ItemSchema.Body));
			body = getMessage().getBody();
		}
		Map<String, String> bodyMap = new LinkedHashMap<>();

		// Both keys are always present, with the unused format mapped to "". Insertion order puts
		// the populated format first: an HTML body gives the order HTML, Text.
		if(body.getBodyType() == BodyType.HTML) {
			bodyMap.put(HTML_BODY, body.toString());
			bodyMap.put(TEXT_BODY, "");
		} else {
			bodyMap.put(TEXT_BODY, body.toString());
			bodyMap.put(HTML_BODY, "");
		}

		return bodyMap;
	}

	private static Address ewsAddressToInternetAddress(EmailAddress address) throws AddressException, UnsupportedEncodingException {
		if (address == null) {
			return null;
		}
		// InternetAddress encodes the display name, hence the UnsupportedEncodingException; a null
		// input maps to null so the set converter can drop it.
		return new InternetAddress(address.getAddress(), address.getName());
	}

	/**
	 * A null list gives an empty array, and null entries are dropped, so the result may be shorter
	 * than the input.
	 */
	private static Address[] ewsAddressSetToInternetAddressSet(List<EmailAddress> addressSet) throws AddressException, UnsupportedEncodingException {
		if (addressSet == null) {
			return new Address[0];
		}
		List<Address> result = new ArrayList<>();
		for (EmailAddress address : addressSet) {
			Address inetAddress = ewsAddressToInternetAddress(address);
			if (inetAddress != null) {
				result.add(inetAddress);
			}
		}
		return result.toArray(new Address[0]);
	}

	@Override
	protected Address[] getFromImpl() throws Exception {
		Address from = ewsAddressToInternetAddress(getEnvelopeProperty(EmailMessageSchema.From, EmailAddress.class));
		// Unlike the To, Cc and Bcc getters, a missing sender yields null rather than an empty
		// array.
		return from != null ? new Address[] { from } : null;
	}

	@Override
	protected Address[] getToImpl() throws Exception {
		return ewsAddressSetToInternetAddressSet(getEnvelopeProperty(EmailMessageSchema.ToRecipients, EmailAddressCollection.class).getItems());
	}

	@Override
	protected Address[] getCcImpl() throws Exception {
		return ewsAddressSetToInternetAddressSet(getEnvelopeProperty(EmailMessageSchema.CcRecipients, EmailAddressCollection.class).getItems());
	}

	@Override
	protected Address[] getBccImpl() throws Exception {
		return ewsAddressSetToInternetAddressSet(getEnvelopeProperty(EmailMessageSchema.BccRecipients, EmailAddressCollection.class).getItems());
	}

	@Override
	protected Map<String, String> getHeadersImpl() throws Exception {
		// Server order is kept. For a repeated header name, such as two Received lines, put keeps
		// the first position but only the last value.
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		InternetMessageHeaderCollection headers = getEnvelopeProperty(EmailMessageSchema.InternetMessageHeaders, InternetMessageHeaderCollection.class);
		if (headers != null) {
			headers.forEach(header -> {
				result.put(header.getName(), header.getValue());
			});
		}
		return result;
	}

	@Override
	protected String getSubjectImpl() throws Exception {
		return getEnvelopeProperty(ItemSchema.Subject, String.class);
	}

	@Override
	protected Date getSentDateImpl() throws Exception {
		return getEnvelopeProperty(ItemSchema.DateTimeSent, Date.class);
	}

	@Override
	protected Date getReceivedDateImpl() throws Exception {
		return getEnvelopeProperty(ItemSchema.DateTimeReceived, Date.class);
	}

	@Override
	protected byte[] getMimeContentImpl() throws Exception {
		MimeContent mimeContent = mimeContentCache;
		if (mimeContent == null) {
			getMessage().load(new PropertySet(ItemSchema.MimeContent));
			mimeContent = getMessage().getMimeContent();
		}
		return mimeContent.getContent();
	}

	@Override
	protected void deleteImpl() throws Exception {
		// HardDelete removes the item permanently rather than moving it to deleted items.
		getMessage().delete(DeleteMode.HardDelete);
		LOG.debug("EWS Email deleted");
	}

	@Override
	protected void setSeenImpl(boolean seen) throws Exception {
		// The server is updated first. The cached flag is patched only if the cache already
		// exists; otherwise the next getter loads the fresh value from the server.
		getMessage().setIsRead(seen);
		getMessage().update(ConflictResolutionMode.AutoResolve);
		if (envelopeCache != null) {
			envelopeCache.put(EmailMessageSchema.IsRead.getUri(), seen);
		}
		LOG.debug(String.format("EWS Email marked as %s", (seen ? "seen" : "unseen")));
	}

	@Override
	protected boolean getSeenImpl() throws Exception {
		return getEnvelopeProperty(EmailMessageSchema.IsRead, Boolean.class).booleanValue();
	}

	@Override
	public Map<String, Object> getUniqueIdentifiers() throws Exception {
		Map<String, Object> result = new HashMap<>();
		result.put(UNIQUE_IDENTIFIER_MESSAGE_ID, getMessage().getId().getUniqueId());
		return result;
	}

	public static EWSMessage fromUniqueIdentifiers(Map<String, Object> uniqueIdentifiers, Mailbox mailbox, FolderAccessMode folderAccessMode) throws Exception {
		// Expects the value stored under the messageId key to be a String id; any other type fails
		// the cast.
		ItemId messageId = ItemId.getItemIdFromString((String) uniqueIdentifiers.get(UNIQUE_IDENTIFIER_MESSAGE_ID));
		ExchangeService service = ((EWSMailbox)mailbox).getService();
		EmailMessage message = (EmailMessage) Item.bind(service, messageId);
		// We need the folder ID, so we need to load it here
		message.load(new PropertySet(EmailMessageSchema.ParentFolderId));
		// The parent folder is bound on the server so the message gets a real EWSMailboxFolder.
		// Its envelope is left to load lazily on first use.
		EWSMailboxFolder folder = new EWSMailboxFolder(Folder.bind(message.getService(), message.getParentFolderId()), mailbox, folderAccessMode);
		return new EWSMessage(message, mailbox, folder, false);
	}

	@Override
	protected void moveImpl(MailboxFolder targetFolder) throws Exception {
		// Identity comparison of mailboxes: only a folder of this very EWS mailbox gets the
		// server-side move. The new handle returned by that move is discarded here.
		if ((targetFolder instanceof EWSMailboxFolder) && (targetFolder.getMailbox() == this.getMailbox())) {
			moveAndGetNewHandleImpl(targetFolder);
		} else {
			// Otherwise fall back to the generic move
			super.moveImpl(targetFolder);
		}
	}


	@Override
	protected MailboxMessage moveAndGetNewHandleImpl(MailboxFolder targetFolder) throws Exception {
		if ((targetFolder instanceof EWSMailboxFolder) && (targetFolder.getMailbox() == this.getMailbox())) {
			// Move the message directly within the same EWS mailbox
			String messageId = getMessage().getId().getUniqueId(); // Save message ID for logging
			// The server returns the moved item, which has a new id in the target folder; this
			// handle keeps pointing at the old one.
			EmailMessage newMessage = (EmailMessage)getMessage().move(((EWSMailboxFolder)targetFolder).getEwsFolderId());
			LOG.debug(String.format("Moved the EWS Email with UID %s to %s", messageId, targetFolder.getName()));
			if (newMessage == null) {
				// No handle to the moved message was returned
				LOG.debug(String.format("Could not find a handle to the moved EWS Email in %s", targetFolder.getName()));
			}
			// The result is null when the server returned no item, so callers of the handle
			// variant must allow for null.
			return (newMessage != null ? new EWSMessage(newMessage, getMailbox(), (EWSMailboxFolder)targetFolder, false) : null);
		}
		// Otherwise fall back to the generic move
		return super.moveAndGetNewHandleImpl(targetFolder);
	}

	@Override
	protected void disposeImpl() {
		// Clearing both the handle and every cache makes each later getter reach getMessage and
		// throw, even for values that were cached.
		message = null;
		envelopeCache = null;
		bodyCache = null;
		mimeContentCache = null;
		attachmentCache = null;
	}

	/**
	 * Binds the message again through its mailbox, connected anew when it was closed.
	 */
	@Override
	public void reconnect() throws Exception {
		((EWSMailbox)getMailbox()).reconnect();
		rebindMessage();
	}

	@Override
	public boolean isConnected(boolean test) {
		// Connection state belongs to the mailbox; test asks it to perform a live check. A handle
		// bound through a service the mailbox has since replaced is not connected.
		return getMailbox().isConnected(test) && message != null && message.getService() == ((EWSMailbox)getMailbox()).getService();
	}
}
