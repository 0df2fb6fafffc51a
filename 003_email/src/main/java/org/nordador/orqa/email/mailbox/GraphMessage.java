/*
 * Wraps one message in a Microsoft Graph mailbox, identified by its Graph id, and answers the
 * MailboxMessage operations through Graph requests on the signed-in user's messages. Envelope data
 * (addresses, flags, headers, subject, dates) comes from a single Message that is fetched lazily
 * with only ENVELOPE_PROPERTIES selected. Every envelope getter reuses that Message until the
 * handle is disposed, while body, attachments and MIME content are requested again on each call.
 * Each network call runs inside withRetry under a descriptive action name. A handle can be rebuilt
 * from its unique identifiers through fromId, which also resolves the parent folder, and a move
 * within the same Graph mailbox replaces the id in place.
 */
package org.nordador.orqa.email.mailbox;

import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.AttachmentCollectionResponse;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.Importance;
import com.microsoft.graph.models.InternetMessageHeader;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.messages.item.MessageItemRequestBuilder;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.core.FileUtils;
import org.nordador.orqa.core.ListUtils;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.email.BufferedLogger;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.exceptions.DisposedMessageHandleException;

/**
 * Represents an email message accessed through Microsoft Graph.
 * Implements message operations using the Graph API.
 */
public class GraphMessage extends MailboxMessage {
    private static final Logger LOG = BufferedLogger.getLogger(GraphMessage.class);

    /** Standard message properties fetched for envelope operations */
    public static final String[] ENVELOPE_PROPERTIES = new String[] {
            "id",
            "from",
            "toRecipients",
            "ccRecipients",
            "bccRecipients",
            "isRead",
            "hasAttachments",
            "importance",
            "internetMessageHeaders",
            "subject",
            "sentDateTime",
            "receivedDateTime"
    };

    /** Properties fetched for content operations */
    public static final String[] CONTENT_PROPERTIES = new String[] {
            "id",
            "body"
    };

    /**
     * Key under which getUniqueIdentifiers stores the id and fromUniqueIdentifiers reads it back,
     * so both sides depend on this one constant.
     */
    private static final String UNIQUE_IDENTIFIER_MESSAGE_ID = "messageId";

    /**
     * Graph message id used by every request. It is not final because a move within the same
     * mailbox replaces it with the id Graph returns for the moved message.
     */
    private String id;
    /**
     * Envelope shared by all envelope getters. Null means not loaded yet or cleared by
     * disposeImpl, and fromId or a move can supply it up front so the first request is skipped.
     */
    private Message envelopeCache;

    public GraphMessage(String messageId, Mailbox mailbox, GraphMailboxFolder folder) throws Exception {
        this(messageId, mailbox, folder, null);
    }

    /**
     * Takes an already loaded envelope so a caller holding one avoids a second fetch. Pass null to
     * have it loaded on first use.
     */
    public GraphMessage(String messageId, Mailbox mailbox, GraphMailboxFolder folder, Message envelopeCache)
            throws Exception {
        super(mailbox, folder);
        this.id = messageId;
        this.envelopeCache = envelopeCache;
    }

    protected String getId() {
        return id;
    }

    /**
     * Synchronized so concurrent getters trigger at most one envelope request. checkDisposed runs
     * before any network access. The first call then issues a GET selecting ENVELOPE_PROPERTIES
     * under withRetry, and later calls return the stored object.
     */
    private synchronized Message getEnvelopeCache() throws Exception {
        checkDisposed();

        if (envelopeCache == null) {
            envelopeCache = withRetry(
                    String.format("Fetch envelope for Graph message '%s'", id),
                    new Callable<Message>() {
                        @Override
                        public Message call() throws Exception {
                            return getMessageRequest().get(requestConfig -> {
                                requestConfig.queryParameters.select = ENVELOPE_PROPERTIES;
                            });
                        }
                    });
            LOG.debug("Graph Envelope loaded");
        }

        return envelopeCache;
    }

    private GraphMailbox getGraphMailbox() {
        // The cast assumes the owning mailbox is a GraphMailbox; any other Mailbox type fails here
        // with ClassCastException.
        return (GraphMailbox) getMailbox();
    }

    private GraphServiceClient getGraphClient() {
        return getGraphMailbox().getGraphClient();
    }

    /**
     * Builds the request target from the current id on every call, so after a move it addresses
     * the new id.
     */
    private MessageItemRequestBuilder getMessageRequest() throws DisposedMessageHandleException {
        return getGraphClient().me().messages().byMessageId(id);
    }

    @Override
    protected boolean hasAttachmentImpl() throws Exception {
        // Requests attachments without content, so only metadata is transferred. Inline and
        // non-file attachments do not count.
        boolean result = !getFileAttachments(false).isEmpty();
        LOG.debug(result ? "Attachment found in Graph Email" : "Attachment not found in Graph Email");
        return result;
    }

    @Override
    public List<IFileStore> getAttachmentsImpl(IFileStore attachmentDirectory) throws Exception {
        List<IFileStore> result = new ArrayList<>();

        // A null directory or a false hasAttachments flag returns an empty list without requesting
        // the attachment collection.
        if (attachmentDirectory == null || getEnvelopeCache().getHasAttachments() == false) {
            return result;
        }

        List<FileAttachment> attachments = getFileAttachments(true);
        for (FileAttachment att : attachments) {
            LOG.debug(String.format("File attachment found with name '%s'", att.getName()));
            // The name is made Windows-safe before getAttachmentFile resolves the target inside
            // the directory.
            String fileName = FileUtils.windowsSafeFileName(att.getName());
            IFileStore attachmentFile = getAttachmentFile(fileName, attachmentDirectory);
            // A file is added to the result only after its bytes were written. A failing write
            // propagates the exception, so files already written are left on disk but no list is
            // returned.
            try (OutputStream outputStream = attachmentFile.openOutputStream(EFS.NONE, null)) {
                outputStream.write(att.getContentBytes());
                result.add(attachmentFile);
            }
        }

        return result;
    }

    /**
     * With getContent false, the select narrows the response to id, name and isInline for a cheap
     * existence check. With true, full attachments are returned, including the content bytes
     * getAttachmentsImpl writes. The result holds only non-inline file attachments, in the order
     * Graph lists them.
     */
    private List<FileAttachment> getFileAttachments(boolean getContent) throws Exception {
        if (getEnvelopeCache().getHasAttachments() == false) {
            return new ArrayList<>();
        }

        // Passes FETCH_OPERATION_TIMEOUT (120 seconds) because the response may carry full
        // attachment content.
        return withRetry(
                String.format("Fetch attachments for Graph message '%s'", id),
                new Callable<List<FileAttachment>>() {
                    @Override
                    public List<FileAttachment> call() throws Exception {
                        List<FileAttachment> attachments = new ArrayList<>();

                        AttachmentCollectionResponse response = getMessageRequest()
                                .attachments()
                                .get(requestConfig -> {
                                    // Requests up to a full page of items, and only this single
                                    // response is read.
                                    requestConfig.queryParameters.top = GraphMailbox.MAX_PAGE_SIZE;
                                    if (!getContent) {
                                        requestConfig.queryParameters.select = new String[] { "id,name,isInline" };
                                    }
                                });

                        for (Attachment att : response.getValue()) {
                            // Anything that is not a FileAttachment is skipped, since only
                            // FileAttachment exposes the content bytes that getAttachmentsImpl
                            // saves.
                            if (att instanceof FileAttachment == false) {
                                LOG.debug(String.format("Non file attachment ignored with name '%s'", att.getName()));
                                continue;
                            }
                            // Inline parts, such as images embedded in an HTML body, are excluded,
                            // so only regular attachments are counted or saved.
                            if (att.getIsInline() == true) {
                                LOG.debug(String.format("Inline attachment ignored with name '%s'", att.getName()));
                                continue;
                            }

                            attachments.add((FileAttachment) att);
                        }

                        return attachments;
                    }
                },
                Mailbox.FETCH_OPERATION_TIMEOUT);
    }

    @Override
    protected boolean isImportantImpl() throws Exception {
        LOG.debug(String.format("Message importance: %s", getEnvelopeCache().getImportance()));
        // Only Importance.High counts as important; Normal, Low or a missing value all give false.
        if (getEnvelopeCache().getImportance() == Importance.High) {
            return true;
        }
        return false;
    }

    @Override
    protected Map<String, String> getMessageBodyImpl() throws Exception {
        // Not cached: every call sends its own GET that selects only the body.
        return withRetry(
                String.format("Fetch body for Graph message '%s'", id),
                new Callable<Map<String, String>>() {
                    @Override
                    public Map<String, String> call() throws Exception {
                        ItemBody body = getMessageRequest().get(requestConfig -> {
                            requestConfig.queryParameters.select = new String[] { "body" };
                        }).getBody();

                        // The map always holds both HTML and Text keys, with the absent form as an
                        // empty string. For example, an HTML body yields {HTML=<content>,
                        // Text=""}. Insertion order puts HTML first unless the body is plain text.
                        Map<String, String> bodyMap = new LinkedHashMap<>();
                        if (body == null) {
                            bodyMap.put(HTML_BODY, "");
                            bodyMap.put(TEXT_BODY, "");
                        } else if (body.getContentType() == BodyType.Html) {
                            bodyMap.put(HTML_BODY, body.getContent());
                            bodyMap.put(TEXT_BODY, "");
                        } else {
                            bodyMap.put(TEXT_BODY, body.getContent());
                            bodyMap.put(HTML_BODY, "");
                        }

                        return bodyMap;
                    }
                });
    }

    @Override
    protected Address[] getFromImpl() throws Exception {
        List<Address> result = new ArrayList<>();
        // A missing sender yields an empty array rather than null.
        Address address = addressFromRecipient(getEnvelopeCache().getFrom());
        LOG.debug(String.format("Graph Email sender: %s", address));
        if (address != null) {
            result.add(address);
        }
        return result.toArray(new Address[0]);
    }

    /**
     * Returns null when the recipient or its email address is absent, so callers can drop it. The
     * two-argument InternetAddress constructor encodes the display name, which is why
     * UnsupportedEncodingException is declared.
     */
    private Address addressFromRecipient(Recipient recipient) throws java.io.UnsupportedEncodingException {
        if (recipient == null) {
            return null;
        }
        if (recipient.getEmailAddress() == null) {
            return null;
        }
        EmailAddress emailAddress = recipient.getEmailAddress();
        return new InternetAddress(emailAddress.getAddress(), emailAddress.getName());
    }

    /**
     * A null list gives an empty array. Recipients without an address are skipped, so the output
     * may be shorter than the input but keeps its order.
     */
    private Address[] addressesFromRecipients(List<Recipient> recipients) throws java.io.UnsupportedEncodingException {
        List<Address> result = new ArrayList<>();
        if (recipients != null) {
            for (Recipient recipient : recipients) {
                Address address = addressFromRecipient(recipient);
                if (address != null) {
                    result.add(address);
                }
            }
        }
        return result.toArray(new Address[0]);
    }

    @Override
    protected Address[] getToImpl() throws Exception {
        return addressesFromRecipients(getEnvelopeCache().getToRecipients());
    }

    @Override
    protected Address[] getCcImpl() throws Exception {
        return addressesFromRecipients(getEnvelopeCache().getCcRecipients());
    }

    @Override
    protected Address[] getBccImpl() throws Exception {
        return addressesFromRecipients(getEnvelopeCache().getBccRecipients());
    }

    @Override
    protected Map<String, String> getHeadersImpl() throws Exception {
        // LinkedHashMap keeps the header order Graph returns. When a name repeats, for example
        // several Received headers, each put overwrites the earlier value, so only the last value
        // survives, at the position of the first.
        Map<String, String> result = new LinkedHashMap<>();
        List<InternetMessageHeader> headers = getEnvelopeCache().getInternetMessageHeaders();
        if (headers != null) {
            for (InternetMessageHeader header : headers) {
                result.put(header.getName(), header.getValue());
            }
        }
        return result;
    }

    @Override
    protected String getSubjectImpl() throws Exception {
        LOG.debug(String.format("Graph Email subject: %s", getEnvelopeCache().getSubject()));
        return getEnvelopeCache().getSubject();
    }

    /**
     * Converting through the Instant drops the offset but keeps the same moment in time. A null
     * value stays null, so an unset date reaches callers as null.
     */
    private Date offsetDateTimeToDate(OffsetDateTime odt) {
        if (odt == null) {
            return null;
        }
        return Date.from(odt.toInstant());
    }

    @Override
    protected Date getSentDateImpl() throws Exception {
        Date sentDate = offsetDateTimeToDate(getEnvelopeCache().getSentDateTime());
        LOG.debug(String.format("Graph Email sent: %s", sentDate));
        return sentDate;
    }

    /**
     * Downloads the full MIME source from the content endpoint and buffers it in memory in 8 KB
     * chunks, under the 120-second fetch timeout.
     */
    @Override
    protected byte[] getMimeContentImpl() throws Exception {
        return withRetry(
                String.format("Fetch MIME content for Graph message '%s'", id),
                new Callable<byte[]>() {
                    @Override
                    public byte[] call() throws Exception {
                        try (InputStream inputStream = getMessageRequest().content().get()) {
                            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                                byte[] buffer = new byte[8192];
                                int bytesRead;
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, bytesRead);
                                }
                                return outputStream.toByteArray();
                            }
                        }
                    }
                },
                Mailbox.FETCH_OPERATION_TIMEOUT);
    }

    /**
     * Copies source to target in 8 KB chunks until read returns -1. Neither stream is closed here;
     * that stays with the caller.
     */
    void copy(InputStream source, OutputStream target) throws IOException {
        byte[] buf = new byte[8192];
        int bytesRead;
        while ((bytesRead = source.read(buf)) != -1) {
            target.write(buf, 0, bytesRead);
        }
    }

    @Override
    protected void deleteImpl() throws Exception {
        withRetry(
                String.format("Delete Graph message '%s'", id),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Issues a DELETE for the current id. This method does not clear the
                        // cached envelope.
                        getMessageRequest().delete();
                        LOG.debug("Graph Email deleted");
                        return null;
                    }
                });
    }

    @Override
    protected void setSeenImpl(boolean seen) throws Exception {
        withRetry(
                String.format("Mark Graph message '%s' as %s", id, seen ? "read" : "unread"),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The patch Message carries only isRead, so no other property of the
                        // message is changed.
                        Message patch = new Message();
                        patch.setIsRead(seen);
                        getMessageRequest().patch(patch);

                        // Runs only after the patch returned, so a failed patch leaves the cache
                        // untouched. A loaded envelope is kept in step with the server so
                        // getSeenImpl reflects the change without another fetch. When nothing is
                        // cached, the next load reads the new value.
                        if (envelopeCache != null) {
                            envelopeCache.setIsRead(seen);
                        }
                        LOG.debug(String.format("Graph Email marked as %s", seen ? "seen" : "unseen"));
                        return null;
                    }
                });
    }

    @Override
    protected boolean getSeenImpl() throws Exception {
        // Reads isRead from the cached envelope, so it shows the state at load time unless
        // setSeenImpl has since updated it.
        return getEnvelopeCache().getIsRead();
    }

    @Override
    protected Date getReceivedDateImpl() throws Exception {
        Date receivedDate = offsetDateTimeToDate(getEnvelopeCache().getReceivedDateTime());
        LOG.debug(String.format("Graph Email received: %s", receivedDate));
        return receivedDate;
    }

    @Override
    public Map<String, Object> getUniqueIdentifiers() throws Exception {
        // The Graph id alone identifies the message, and fromUniqueIdentifiers rebuilds a handle
        // from this same map.
        Map<String, Object> result = new HashMap<>();
        result.put(UNIQUE_IDENTIFIER_MESSAGE_ID, id);
        return result;
    }

    /**
     * Resolves a Graph message ID to a GraphMessage handle.
     * The envelope and parent folder are fetched immediately.
     *
     * @param messageId The Microsoft Graph message ID
     * @param mailbox The Graph mailbox
     * @param accessMode Folder access mode
     * @return A GraphMessage with cached envelope
     * @throws Exception if the message can't be found or there's a connection error
     */
    public static GraphMessage fromId(String messageId, Mailbox mailbox, FolderAccessMode accessMode) throws Exception {
        // Uses the mailbox's retry (three attempts, short timeout) because no message handle
        // exists yet. One GET returns the envelope plus parentFolderId, so the new handle starts
        // with its envelope cached. A null parent id leaves the folder null; otherwise
        // GraphMailboxFolder.fromId resolves it with the given access mode.
        return mailbox.withRetry(
                String.format("Resolve Graph message '%s'", messageId),
                new Callable<GraphMessage>() {
                    @Override
                    public GraphMessage call() throws Exception {
                        Message envelopeCache = ((GraphMailbox) mailbox).getGraphClient().me().messages()
                                .byMessageId(messageId)
                                .get(requestConfig -> {
                                    requestConfig.queryParameters.select = new ListUtils.ListBuilder<String>()
                                            .all(ENVELOPE_PROPERTIES)
                                            .a("parentFolderId")
                                            .buildArray(String.class);
                                });

                        GraphMailboxFolder folder = envelopeCache.getParentFolderId() == null
                                ? null
                                : GraphMailboxFolder.fromId(envelopeCache.getParentFolderId(), mailbox, accessMode);

                        return new GraphMessage(messageId, mailbox, folder, envelopeCache);
                    }
                });
    }

    public static GraphMessage fromUniqueIdentifiers(Map<String, Object> uniqueIdentifiers, Mailbox mailbox,
            FolderAccessMode accessMode) throws Exception {
        // Expects the map produced by getUniqueIdentifiers; a missing key passes a null id to
        // fromId.
        return fromId((String) uniqueIdentifiers.get(UNIQUE_IDENTIFIER_MESSAGE_ID), mailbox, accessMode);
    }

    @Override
    protected void moveImpl(MailboxFolder targetFolder) throws Exception {
        // The native Graph move applies only when the target is a Graph folder of this same
        // mailbox instance, compared by reference; anything else falls back to the superclass. The
        // handle returned by the move is discarded here, but this handle's id is still updated.
        if (targetFolder instanceof GraphMailboxFolder && targetFolder.getMailbox() == this.getMailbox()) {
            moveAndGetNewHandleImpl(targetFolder);
        } else {
            super.moveImpl(targetFolder);
        }
    }

    @Override
    protected MailboxMessage moveAndGetNewHandleImpl(MailboxFolder targetFolder) throws Exception {
        if (targetFolder instanceof GraphMailboxFolder && targetFolder.getMailbox() == this.getMailbox()) {
            return withRetry(
                    String.format("Move Graph message '%s'", id),
                    new Callable<MailboxMessage>() {
                        @Override
                        public MailboxMessage call() throws Exception {
                            // Graph returns the moved message with its own id, which then replaces
                            // this handle's id, so this object and the new handle both address the
                            // moved message. The new handle receives this handle's envelope
                            // object, so the cached envelope is shared between them.
                            String oldId = id;
                            com.microsoft.graph.users.item.messages.item.move.MovePostRequestBody movePostRequestBody = new com.microsoft.graph.users.item.messages.item.move.MovePostRequestBody();
                            movePostRequestBody.setDestinationId(targetFolder.getFolderId());
                            id = getMessageRequest().move().post(movePostRequestBody).getId();
                            LOG.debug(String.format("Moved the Graph Email with ID %s to %s", oldId,
                                    targetFolder.getName()));
                            return new GraphMessage(id, getMailbox(), (GraphMailboxFolder) targetFolder,
                                    envelopeCache);
                        }
                    });
        } else {
            return super.moveAndGetNewHandleImpl(targetFolder);
        }
    }

    @Override
    protected void disposeImpl() {
        // Drops the cached envelope reference held by this handle.
        envelopeCache = null;
    }

    @Override
    public boolean isConnected(boolean checkLogin) {
        // Connection state belongs to the owning mailbox; a message handle has none of its own.
        return getMailbox().isConnected(checkLogin);
    }
}
