/*
 * Adapts one Microsoft Graph mail folder to the MailboxFolder contract by turning each operation
 * into Graph REST calls made through the mailbox's GraphServiceClient. Searches turn from, subject
 * and body rule expressions plus a read flag into one OData $filter, then page through results
 * with PageIterator; read state is then changed through JSON batch requests of up to 20 PATCHes.
 * Adding a message posts base64 MIME to /me/messages, moves it here if Graph placed it elsewhere,
 * then patches its read and draft flags. Paths are built by walking parent folders up to a
 * top-level folder, and the parent and top-level status are cached lazily under synchronized
 * methods.
 */
package org.nordador.orqa.email.mailbox;

import com.microsoft.graph.core.content.BatchRequestContent;
import com.microsoft.graph.core.tasks.PageIterator;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.mailfolders.item.messages.MessagesRequestBuilder;
import com.microsoft.graph.users.item.messages.item.move.MovePostRequestBody;
import com.microsoft.kiota.HttpMethod;
import com.microsoft.kiota.NativeResponseHandler;
import com.microsoft.kiota.RequestInformation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import okhttp3.Response;

import org.nordador.orqa.core.JSONUtils;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.MapUtils;
import org.nordador.orqa.email.BufferedLogger;
import org.nordador.orqa.email.EmailRuleExpression;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.enums.MarkAs;
import org.nordador.orqa.email.enums.ReadFlag;

public class GraphMailboxFolder extends MailboxFolder {

    private static final Logger LOG = BufferedLogger.getLogger(GraphMailboxFolder.class);

    /**
     * Number of PATCH sub-requests gathered before markAs posts one batch; any remainder is posted
     * when the last id is reached.
     */
    private static final int MAX_BATCH_REQUEST_SIZE = 20;

    /**
     * Folder snapshot taken at construction; id and display name are always read from it and
     * nothing shown here reloads it.
     */
    private final MailFolder folder;    

    /**
     * Resolved lazily by getParentFolder; null means either not yet resolved or a folder without a
     * parent.
     */
    private GraphMailboxFolder parent;
    /**
     * Tri-state cache: null means unknown and is replaced on the first isTopLevelFolder call.
     */
    private Boolean topLevelFolder;

    /**
     * Leaves parent and top-level status unknown so both are worked out on demand.
     */
    public GraphMailboxFolder(final MailFolder folder, final Mailbox mailbox, FolderAccessMode accessMode) {
        this(folder, null, null, mailbox, accessMode);
    }

    public GraphMailboxFolder(
            final MailFolder folder,
            final GraphMailboxFolder parent,
            final Boolean topLevelFolder,
            final Mailbox mailbox,
            final FolderAccessMode accessMode) {
        super(mailbox, accessMode);
        this.folder = folder;
        this.parent = parent;
        this.topLevelFolder = topLevelFolder;
    }

    /**
     * Assumes the mailbox given at construction is a GraphMailbox; any other type fails here with
     * a ClassCastException.
     */
    private GraphMailbox getGraphMailbox() {
        return (GraphMailbox)getMailbox();
    }

    private GraphServiceClient getGraphClient() {
        return getGraphMailbox().getGraphClient();
    }

    MailFolder getFolder() {
        return folder;
    }

    /**
     * Every operation is a separate HTTP call, so there is no connection to open; close, refresh
     * and expunge do nothing.
     */
    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void close() throws Exception {
        // Nothing to do
    }

    @Override
    public void refresh() throws Exception {
        // Nothing to do
    }

    @Override
    protected void expungeImpl() throws Exception {
        // Nothing to do
    }

    /**
     * Returns false because expungeImpl does nothing, so callers never need to expunge this
     * folder.
     */
    @Override
    public boolean requiresExpunge() throws Exception {
        return false;
    }

    @Override
    public boolean hasOpenMessageHandles() throws Exception {
        return false;
    }

    @Override
    public MailboxMessage[] search(
            final String fromTerm,
            final String subjectTerm,
            final String bodyTerm,
            final ReadFlag seenFlag,
            final Integer maxResults,
            final MarkAs markAs)
            throws Exception {

        LOG.debug(String.format(
                "Graph Fetching emails with filter: from='%s', subject='%s', body='%s', seenFlag='%s'.",
                fromTerm,
                subjectTerm,
                bodyTerm,
                seenFlag));

        // All of the work in call() runs through withRetry, so a failure repeats the whole search,
        // including any marking, under the bulk operation timeout.
        return withRetry(
                String.format("Search messages in Graph folder '%s'", getFolderId()),
                new Callable<MailboxMessage[]>() {

                    @Override
                    public MailboxMessage[] call() throws Exception {

                        // Caps the page size below 999: maxResults 50 gives pages of 50, while
                        // null, 0, negative or 1500 all give 999.
                        int pageSize = (maxResults != null && maxResults > 0 && maxResults < GraphMailbox.MAX_PAGE_SIZE) ?
                                maxResults : GraphMailbox.MAX_PAGE_SIZE;
                        // Only the envelope properties are selected, and count is off because the
                        // search reads messages rather than a total.
                        Consumer<MessagesRequestBuilder.GetRequestConfiguration> searchFilter =
                                createSearchParameters(fromTerm, subjectTerm, bodyTerm, seenFlag, pageSize, false, GraphMessage.ENVELOPE_PROPERTIES);

                        // Stops early once maxResults messages are collected; without a positive
                        // maxResults every page is read.
                        List<Message> allMessages = getMessages(searchFilter, GraphMessage.ENVELOPE_PROPERTIES, pageSize, maxResults);

                        LOG.debug(String.format("Graph %d emails found.", allMessages.size()));

                        List<String> messagesToMark = new ArrayList<String>();

                        MailboxMessage[] result = new MailboxMessage[allMessages.size()];
                        for(int i = 0; i < allMessages.size(); i++) {
                            Message messageWithEnvelopeCache = allMessages.get(i);
                            String messageId = messageWithEnvelopeCache.getId();
                            // The selected envelope fields travel with each handle, so later
                            // envelope reads can use them instead of fetching again.
                            result[i] = new GraphMessage(
                                    messageId,
                                    getMailbox(),
                                    GraphMailboxFolder.this,
                                    messageWithEnvelopeCache); // init envelope
                            if(markAs != null && markAs != MarkAs.UNCHANGED) {
                                messagesToMark.add(messageId);
                            }
                        }

                        // Marking runs only after all handles are built, in batches; SEEN marks
                        // read and every other value except UNCHANGED marks unread.
                        if(markAs != null && markAs != MarkAs.UNCHANGED) {
                            markAs(messagesToMark, markAs == MarkAs.SEEN);
                        }

                        return result;
                    }
                },
                Mailbox.BULK_OPERATION_TIMEOUT);
    }

    /**
     * Fetches the first page with the filtered request, then lets PageIterator follow the
     * next-page links until the callback says stop or no pages remain.
     */
    private List<Message> getMessages(
            final Consumer<MessagesRequestBuilder.GetRequestConfiguration> searchFilter,
            final String[] select,
            final int pageSize,
            final Integer maxResults)
            throws Exception {

        MessageCollectionResponse response =
                getGraphClient()
                        .me()
                        .mailFolders()
                        .byMailFolderId(getFolderId())
                        .messages()
                        .get(searchFilter);
        List<Message> allMessages = new ArrayList<Message>();

        new PageIterator.Builder<Message, MessageCollectionResponse>()
                .client(getGraphClient())
                .collectionPage(response)
                .collectionPageFactory(MessageCollectionResponse::createFromDiscriminatorValue)
                .requestConfigurator( requestInfo -> {

                    // Applied to every follow-up page request, adding $select and $top again so
                    // later pages keep the same fields and size as the first.
                    requestInfo.addQueryParameter(
                            URLEncoder.encode("$select", StandardCharsets.UTF_8),
                            select);

                    requestInfo.addQueryParameter(
                            URLEncoder.encode("$top", StandardCharsets.UTF_8),
                            pageSize);

                    return requestInfo;
                })
                .processPageItemCallback( message -> {
                    allMessages.add(message);
                    // Returning false ends the iteration. With maxResults 3 and a page of 3, the
                    // third item gives size 3 >= 3, so no further page is requested.
                    boolean finished = maxResults != null && maxResults > 0 && allMessages.size() >=  maxResults;
                    return !finished;
                })
                .build()
                .iterate();

        return allMessages;
    }

    /**
     * Builds one PATCH body shared by every sub-request and posts the requests in groups. With 45
     * ids, posts happen at i=19 (20 requests), i=39 (20) and i=44 (5); an empty list posts
     * nothing.
     */
    private void markAs(
            final List<String> ids,
            final boolean seen)
            throws IOException {

        // body:
        // {"@odata.type":"#microsoft.graph.message","isRead":true}
        // content-type:
        // Content-Type: application/json

        Map<String, Object> patch =
                new MapUtils.MapBuilder()
                        .p("@odata.type", "#microsoft.graph.message")
                        .p("isRead", seen)
                        .build();

        Map<String, String> headers =
                new MapUtils.MapBuilder()
                        .p("content-type", "application/json")
                        .p("accept", "application/json")
                        .build();

        List<Map<String, Object>> requests = new ArrayList<Map<String, Object>>();
        for(int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);

            // Sub-request ids must be unique within a batch, and a random UUID gives each one its
            // own id.
            Map<String, Object> request =
                    new MapUtils.MapBuilder()
                            .p("id", UUID.randomUUID())
                            .p("url", "/me/messages/" + id)
                            .p("method", "PATCH")
                            .p("body", patch)
                            .p("headers", headers)
                            .build();
            requests.add(request);

            // Flushes when the group reaches 20 or when the last id is added, so a trailing
            // partial group is never dropped.
            if(i == ids.size() - 1 || (i + 1) % MAX_BATCH_REQUEST_SIZE == 0) {
                postBatchRequest(requests);
                // Clearing is safe right after posting because postBatchRequest has already
                // serialized the list to a string.
                requests.clear();
            }
        }
    }

    /**
     * Serializes the list as {"requests":[...]} up front and overrides getBatchRequestContent to
     * stream that exact JSON instead of content assembled by BatchRequestContent; the post's
     * return value is not read.
     */
    private void postBatchRequest(List<Map<String, Object>> requests) throws IOException {
        final String json =
                JSONUtils.toJsonString(
                        new MapUtils.MapBuilder().p("requests", requests).build())
                        .trim();
        BatchRequestContent batchRequestContent =
                new BatchRequestContent(getGraphClient()) {
                    @Override
                    public InputStream getBatchRequestContent()
                            throws IOException {
                        return new ByteArrayInputStream(
                                json.getBytes(StandardCharsets.UTF_8));
                    }
                };

        getGraphClient().getBatchRequestBuilder().post(batchRequestContent, null);
    }

    /**
     * A null or blank expression yields null, which tells createSearchParameters to add no clause
     * for that property.
     */
    private static String convertRuleExpression(String ruleExpression, String property) throws Exception {

        if(ruleExpression == null || ruleExpression.trim().isEmpty()) {
            return null;
        }

        EmailRuleExpression expression = new EmailRuleExpression(ruleExpression, property);

        return convertExpressionTerm(expression.getRuleTerm(), property);
    }

    /**
     * Recursively turns the parsed rule tree into OData. For example, "a" AND NOT "b" on subject
     * becomes (contains(subject,'a') and not(contains(subject,'b'))); any other term type throws
     * UnsupportedOperationException naming its class.
     */
    private static String convertExpressionTerm(EmailRuleExpression.RuleTerm term, String property) {
        StringBuilder result = new StringBuilder();
        if(term instanceof EmailRuleExpression.StringTerm) {
            // contains(Subject, ‘<test>’)
            result.append("contains(").append(property).append(",");
            // The term text becomes a quoted OData literal, so quotes inside it cannot end the
            // string early.
            result.append(escapeSearchTerm(((EmailRuleExpression.StringTerm)term).getTermString()));
            result.append(")");
        } else if(term instanceof EmailRuleExpression.AndTerm) {
            EmailRuleExpression.AndTerm andTerm = (EmailRuleExpression.AndTerm)term;
            result
                    .append("(")
                    .append(convertExpressionTerm(andTerm.getRuleTermA(), property))
                    .append(" and ")
                    .append(convertExpressionTerm(andTerm.getRuleTermB(), property))
                    .append(")");
        } else if(term instanceof EmailRuleExpression.OrTerm) {
            EmailRuleExpression.OrTerm orTerm = (EmailRuleExpression.OrTerm)term;
            result
                    .append("(")
                    .append(convertExpressionTerm(orTerm.getRuleTermA(), property))
                    .append(" or ")
                    .append(convertExpressionTerm(orTerm.getRuleTermB(), property))
                    .append(")");
        } else if(term instanceof EmailRuleExpression.NotTerm) {
            EmailRuleExpression.NotTerm notTerm = (EmailRuleExpression.NotTerm)term;
            result
                    .append("not(")
                    .append(convertExpressionTerm(notTerm.getRuleTerm(), property))
                    .append(")");
        } else {
            throw new UnsupportedOperationException(term.getClass().getSimpleName());
        }
        
        return result.toString();
    }

    /**
     * Joins the clauses with " and " in a fixed order: read state, from, subject, body. READ with
     * subject x gives "isRead eq true and contains(subject,'x')". Any seenFlag other than ANY or
     * READ, null included, filters on unread.
     */
    private static Consumer<MessagesRequestBuilder.GetRequestConfiguration> createSearchParameters(
            String fromTerm,
            String subjectTerm,
            String bodyTerm,
            ReadFlag seenFlag,
            int pageSize,
            boolean count,
            String[] select)
            throws Exception {

        StringBuilder filter = new StringBuilder();

        if (seenFlag != ReadFlag.ANY) {
            filter.append("isRead eq ").append(seenFlag == ReadFlag.READ ? "true" : "false");
        }

        String fromFilter = convertRuleExpression(fromTerm, "from/emailAddress/address");
        if (fromFilter != null) {
            if (filter.length() > 0) {
                filter.append(" and ");
            }
            filter.append(fromFilter);
        }

        String subjectFilter = convertRuleExpression(subjectTerm, "subject");
        if (subjectFilter != null) {
            if (filter.length() > 0) {
                filter.append(" and ");
            }
            filter.append(subjectFilter);
        }

        String bodyFilter = convertRuleExpression(bodyTerm, "body/content");
        if (bodyFilter != null) {
            if (filter.length() > 0) {
                filter.append(" and ");
            }
            filter.append(bodyFilter);
        }

        // An empty filter string here means no $filter is sent and the folder is listed
        // unfiltered.
        return getRequestConfiguration(filter.toString(), pageSize, count, select);
    }

    private static Consumer<MessagesRequestBuilder.GetRequestConfiguration> getRequestConfiguration(
            String filter,
            int pageSize,
            boolean count,
            String[] select)
            throws Exception {

        // The returned lambda captures the values and applies them each time the request is
        // configured.
        return requestConfiguration -> {
            requestConfiguration.queryParameters.top = pageSize;
            requestConfiguration.queryParameters.select = select;
            requestConfiguration.queryParameters.count = count;
            // Skips $filter when no clause was built, because an empty $filter value would be sent
            // otherwise.
            if (filter.length() > 0) {
                requestConfiguration.queryParameters.filter = filter.toString();
            }
        };
    }

    /**
     * Wraps the term as an OData string literal, doubling single quotes: O'Brien becomes
     * 'O''Brien'.
     */
    private static String escapeSearchTerm(String searchTerm) {
        return new StringBuilder().append("'")
                .append(searchTerm.replace("'", "''"))
                .append("'")
                .toString();
    }

    @Override
    public int getCount(
            final String fromTerm,
            final String subjectTerm,
            final String bodyTerm,
            final ReadFlag seenFlag)
            throws Exception {

        LOG.debug(String.format(
                "Graph Fetching count of emails with filter: from='%s', subject='%s', body='%s', seenFlag='%s'.",
                fromTerm,
                subjectTerm,
                bodyTerm,
                seenFlag));

        Consumer<MessagesRequestBuilder.GetRequestConfiguration> searchFilter =
                createSearchParameters(fromTerm, subjectTerm, bodyTerm, seenFlag, 1, true, new String[] {"id"});

        MessageCollectionResponse response =
                getGraphClient()
                        .me()
                        .mailFolders()
                        .byMailFolderId(getFolderId())
                        .messages()
                        .get(searchFilter);

        // The count covers all matches, not just the single item returned in the page.
        return response.getOdataCount().intValue();
    }

    @Override
    protected void addMessageImpl(
            final byte[] mimeContent,
            final boolean seen,
            final boolean draft)
            throws Exception {
        addMessageAndGetNewHandleImpl(mimeContent, seen, draft);
    }

    /**
     * Creates the message from raw MIME sent as base64 text to /me/messages, reads its id and
     * folder from the JSON reply, then moves it here if needed and fixes its flags. The whole
     * sequence repeats under withRetry, with the submit operation timeout.
     */
    @Override
    protected MailboxMessage addMessageAndGetNewHandleImpl(
            final byte[] mimeContent,
            final boolean seen,
            final boolean draft)
            throws Exception {

        return withRetry(
                String.format("Add message to Graph folder '%s'", getFolderId()),
                new Callable<MailboxMessage>() {

                    @Override
                    public MailboxMessage call() throws Exception {

                        // The MIME encoder breaks the base64 into lines; the bytes are sent as
                        // text/plain, not as a JSON message body.
                        String encodedContent = Base64.getMimeEncoder().encodeToString(mimeContent);

                        NativeResponseHandler responseHandler = new NativeResponseHandler();
                        RequestInformation requestInfo = new RequestInformation();
                        requestInfo.setResponseHandler(responseHandler);
                        requestInfo.httpMethod = HttpMethod.POST;
                        // Takes the /me/messages URI from the client's request builder so the
                        // client's own base URL is reused for this hand-built POST.
                        requestInfo.urlTemplate =
                                getGraphClient()
                                        .me()
                                        .messages()
                                        .toGetRequestInformation()
                                        .getUri()
                                        .toString();

                        requestInfo.headers.add("Content-Type", "text/plain");
                        requestInfo.setStreamContent(
                                new ByteArrayInputStream(encodedContent.getBytes(StandardCharsets.UTF_8)),
                                "text/plain");

                        // The Void result is ignored; the raw okhttp Response is captured by the
                        // NativeResponseHandler and read below to get the created message's JSON.
                        getGraphClient().getRequestAdapter().sendPrimitive(
                                requestInfo,
                                null, // HashMap<String, ParsableFactory<? extends Parsable>> errorMapping
                                Void.class);

                        Response response = (Response)responseHandler.getValue();
                        String json = new String(response.body().bytes(), StandardCharsets.UTF_8);
                        Map<String, Object> responseJson = (Map<String, Object>)JSONUtils.fromJsonString(json);

                        String messageId = (String)responseJson.get("id");
                        String parentFolderId = (String)responseJson.get("parentFolderId");

                        Message message = null;
                        // Objects.equals lets a missing parentFolderId count as different, so the
                        // message is then moved here.
                        if(!Objects.equals(parentFolderId, getFolderId())) {
                            // move message
                            MovePostRequestBody movePostRequestBody =
                                    new MovePostRequestBody();
                            movePostRequestBody.setDestinationId(getFolderId());
                            // Later steps use the Message returned by move, and its id, rather
                            // than the id from the create reply.
                            message =
                                    getGraphClient()
                                            .me()
                                            .messages()
                                            .byMessageId(messageId)
                                            .move()
                                            .post(movePostRequestBody);
                        } else {
                            // get Message from Graph
                            message =
                                    getGraphClient()
                                            .me()
                                            .messages()
                                            .byMessageId(messageId)
                                            .get();
                        }

                        // Patches only when read or draft state differs, saving a request when
                        // Graph's defaults already match.
                        if(message.getIsRead() != seen || message.getIsDraft() != draft) {
                            Message patch = new Message();
                            patch.setIsRead(seen);
                            patch.setIsDraft(draft);
                            message = getGraphClient().me().messages().byMessageId(message.getId()).patch(patch);
                        }

                        LOG.debug(String.format("Message copied to %s", getName()));

                        // Unlike search results, this handle is built from the id alone, with no
                        // envelope fields attached.
                        return new GraphMessage(message.getId(), getMailbox(), GraphMailboxFolder.this);
                    }
                },
                Mailbox.SUBMIT_OPERATION_TIMEOUT
        );
    }

    @Override
    public MailboxFolder[] getChildFolders(FolderAccessMode accessMode) throws Exception {
        // Child folder work is delegated to the mailbox, with this folder passed in as the parent.
        return getGraphMailbox().getChildFolders(this, accessMode);
    }

    @Override
    public MailboxFolder getChildFolder(String folderName, FolderAccessMode accessMode) throws Exception {
        return getGraphMailbox().getChildFolder(this, folderName, accessMode);
    }

    @Override
    public MailboxFolder createChildFolder(String folderName, FolderAccessMode accessMode) throws Exception {
        return getGraphMailbox().createChildFolder(this, folderName, accessMode);
    }

    @Override
    public void delete() throws Exception {
        // Deletes the folder in Graph at once; this object keeps its old snapshot and id
        // afterwards.
        getGraphClient().me().mailFolders().byMailFolderId(getFolderId()).delete();
    }

    @Override
    public String getFolderId() {
        return this.folder.getId();
    }

    @Override
    public String getName() throws Exception {
        return this.folder.getDisplayName();
    }

    /**
     * A folder is top-level when the mailbox's root child list contains it, using equals on folder
     * id. The answer is cached, so the list is fetched at most once per instance.
     */
    private synchronized boolean isTopLevelFolder() throws Exception {
        if(topLevelFolder == null) {
            topLevelFolder = Arrays.asList(getGraphMailbox().getChildFolders(FolderAccessMode.READ_ONLY)).contains(this);
        }
        return topLevelFolder;
    }

    /**
     * Top-level folders return whatever parent was given at construction, possibly null. Others
     * fetch their parent once by parentFolderId via fromId, or return null if the snapshot has no
     * parent id.
     */
    private synchronized GraphMailboxFolder getParentFolder(FolderAccessMode accessMode) throws Exception {
        if(parent == null && !isTopLevelFolder()) {
            if(folder.getParentFolderId() == null) {
                return null;
            }
            parent = GraphMailboxFolder.fromId(folder.getParentFolderId(), getMailbox(), accessMode);
        }
        return parent;
    }

    /**
     * Prepends ancestor names with backslashes until a top-level folder is reached: folder B
     * inside top-level A gives A\B, and a top-level folder gives just its own name.
     */
    @Override
    public String getPath() throws Exception {
        String path = getName();

        GraphMailboxFolder current = this;
        while(true) {
            if(current.isTopLevelFolder()) {
                break;
            }
            current = current.getParentFolder(FolderAccessMode.READ_ONLY);
            // A snapshot without a parent id ends the path there.
            if(current == null) {
                break;
            }
            path = current.getName() + "\\" + path;
        }

        return path;
    }

    @Override
    public String getFullPath() throws Exception {
        // The email address is preferred as the prefix, and the username is used only when it is
        // null, giving for example address\Inbox\Sub.
        String prefix = ((GraphMailbox)getMailbox()).getEmailAddress();
        if(prefix == null) {
            prefix = ((GraphMailbox)getMailbox()).getUsername();
        }
        return prefix + "\\" + getPath();
    }

    /**
     * Fetches the folder from Graph by id at call time; the result has no known parent or
     * top-level status yet.
     */
    public static GraphMailboxFolder fromId(String id, Mailbox mailbox, FolderAccessMode accessMode) throws Exception {
        return new GraphMailboxFolder(
                ((GraphMailbox)mailbox)
                        .getGraphClient()
                        .me()
                        .mailFolders()
                        .byMailFolderId(id)
                        .get(),
                mailbox,
                accessMode);
    }

    /**
     * Two folders are equal when their Graph folder ids match; any exception while comparing
     * counts as not equal.
     */
    @Override
    public boolean equals(Object other) {
        if(!(other instanceof GraphMailboxFolder)) {
            return false;
        }
        try {
            return ((GraphMailboxFolder)other).getFolderId().equals(getFolderId());
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Hashes the folder id so it agrees with equals, which keeps the contains check in
     * isTopLevelFolder consistent.
     */
    @Override
    public int hashCode() {
        return getFolderId().hashCode();
    }

    /**
     * Always reports batch fetching as supported for this folder type.
     */
    @Override
    public boolean supportsBatchFetch() {
        return true;
    }
}
