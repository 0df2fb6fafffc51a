/*
 * Applies a prioritised list of email rules to every message in one or more mailbox folders and
 * returns a recordset with one row per message. execute gathers the messages and walks them in
 * order; for each one, the first matching rule is performed, a local copy may be written to disk
 * or to a folder in the same mailbox, and the outcome is recorded. Message bodies are prefetched
 * ahead of the loop in batches by batchFetchMessageBodies, which asks requiresMessageBody whether
 * any rule that could apply needs the body. Expunging, closing folders this run opened, and
 * refreshing touched folders happen only after the loop ends.
 */
package org.nordador.orqa.email;

import jakarta.mail.MessageRemovedException;
import jakarta.mail.MessagingException;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.core.execution.TypeCoercion;
import org.nordador.orqa.core.execution.results.ExceptionMessages;
import org.nordador.orqa.email.enums.LocalCopyTrigger;
import org.nordador.orqa.email.enums.MarkAs;
import org.nordador.orqa.email.enums.ReadFlag;
import org.nordador.orqa.email.mailbox.Mailbox;
import org.nordador.orqa.email.mailbox.MailboxFolder;
import org.nordador.orqa.email.mailbox.MailboxMessage;
import org.nordador.orqa.recordset.Recordset;

public class EmailProcessRules extends EmailExecutor {
    private static final Logger LOG = BufferedLogger.getLogger(EmailProcessRules.class);
    /**
     * Shared formatter, safe across threads, for the execution start time that is embedded in
     * stored .eml file names.
     */
    private static final DateTimeFormatter FILE_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy.MM.dd_HH.mm.ss.SSS").withZone(ZoneId.systemDefault());
    private static final String RESULT_SUBJECT = "Subject";
    private static final String RESULT_FROM = "From";
    private static final String RESULT_MATCHED_RULE = "Matched Rule";
    private static final String RESULT_MOVED_TO = "Moved To";
    private static final String RESULT_DELETED = "Deleted";
    private static final String RESULT_MARKED_AS = "Marked As";
    private static final String RESULT_ERROR = "Error";
    private static final String RESULT_LOCAL_COPY = "Local Copy";
    /**
     * Number of body-needing messages prefetched per batch when the bodyFetchBatchCount argument
     * is absent; an explicit 0 means no limit instead.
     */
    private static final int DEFAULT_BODY_FETCH_BATCH_COUNT = 20;

    /**
     * Column order of the returned recordset; it is the first row and also the order in which
     * convertResultMapToRow reads each row's map.
     */
    private static final List<String> RESULT_HEADER = Arrays.asList(
            RESULT_SUBJECT,
            RESULT_FROM,
            RESULT_MATCHED_RULE,
            RESULT_MOVED_TO,
            RESULT_DELETED,
            RESULT_MARKED_AS,
            RESULT_ERROR,
            RESULT_LOCAL_COPY
        );

    /**
     * Returns the header row followed by one row per handled message, even when a later failure is
     * reported through the context; messages skipped as already removed produce no row.
     */
    @Override
    public Object execute(ExecutionContext context, Map<String, Object> arguments, EmailSession session)
            throws Exception {
        EmailRuleFactory emailRuleFactory = new EmailRuleFactory(context);

        ReadFlag seenFlag = (ReadFlag)arguments.get("seenFlag");
        Boolean stopOnError = (Boolean)arguments.get("stopOnError");

        IFileStore localCopyFolder =
            (IFileStore)arguments.get("localCopyFolder");
        LocalCopyTrigger localCopyTrigger = (LocalCopyTrigger)arguments.get("localCopyTrigger");

        // The value bounds how many messages that need their body are fetched per batch, not how
        // many messages are scanned.
        Integer bodyFetchBatchCount = (Integer)arguments.get("bodyFetchBatchCount");
        if (bodyFetchBatchCount == null) {
            bodyFetchBatchCount = DEFAULT_BODY_FETCH_BATCH_COUNT;
        }

        MailboxFolder[] sourceFolders = resolveFolders(
                arguments.get("mailboxFolder"), session, null, true);
        // Folders that were not open before this run are collected so that only they are closed at
        // the end; folders the caller already had open are left open.
        List<MailboxFolder> foldersToClose = new ArrayList<>(Arrays.asList(getUnopenedFolders(sourceFolders)));
        if (sourceFolders == null || sourceFolders.length == 0) {
            throw new IllegalArgumentException("No mailbox folders found");
        }
        // This mailbox is used to check the local copy folder and to tell whether a move target
        // lies in another mailbox.
        Mailbox sourceMailbox = sourceFolders[0].getMailbox();

        // Resolved through the source mailbox's session; when it resolves to a folder, that folder
        // must belong to the source mailbox.
        MailboxFolder localCopyMailboxFolder = resolveFolder(
                arguments.get("localMailboxCopyFolder"), sourceMailbox.getSession(), null, false);
        if (localCopyMailboxFolder != null) {
            if (localCopyMailboxFolder.getMailbox() != sourceMailbox) {
                throw new Exception("'Local copy mailbox folder' cannot be from a different mailbox");
            }

            if (!localCopyMailboxFolder.isOpen()) {
                foldersToClose.add(localCopyMailboxFolder);
            }
        }

        IFileStore mimeContentLogDir = null;

        // Any value of the logEmailMimeContent system property other than "false", in any letter
        // case, turns on logging of each processed message's MIME content; requiresMessageBody
        // then returns true, so every body is prefetched.
        if (
               System.getProperty("logEmailMimeContent") != null
            && !System.getProperty("logEmailMimeContent").toLowerCase().equals("false")
        ) {
            // The OSGi instance area is a URL string, so it is parsed as a URI and reduced to a
            // file path before the mimelog folder under .metadata is created.
            File dataDir = new File(new URI(System.getProperty("osgi.instance.area")).toURL().getFile());
            mimeContentLogDir = (IFileStore)TypeCoercion.coerce(new File(dataDir, ".metadata/mimelog"), IFileStore.class);
            mimeContentLogDir.mkdir(0, null);
        }

        // All messages in the source folders that match the seen flag are fetched; no from,
        // subject or body terms, no limit and no mark-as change are applied here.
        MailboxMessage[] messages = EmailReceive.getMailboxMessages(
                sourceFolders,
                null,
                null,
                null,
                seenFlag,
                false,
                null,
                null);

        List<EmailRule> emailRules = emailRuleFactory.getEmailRulesInOrderOfPriority();

        StringBuilder ruleLogEntry = new StringBuilder(String.format("Processing %d email messages with %d rules\r\nEmail rules to process (in order of priority):\r\n", messages.length, emailRules.size()));
        for (int i = 0; i < emailRules.size(); i++) {
            ruleLogEntry.append(System.lineSeparator()).append(String.format("#: %d, %s", i + 1, emailRules.get(i).toString()));
        }
        LOG.debug(ruleLogEntry.toString());

        List<List<?>> result = new ArrayList<>();
        result.add(RESULT_HEADER);

        // Index of the first message not yet scanned for prefetching; when the loop reaches it,
        // the next batch is fetched and the index moves past what that call scanned.
        int bodyFetchIndex = 0;

        try {
            // Sets, so that each folder is expunged and refreshed at most once however many
            // messages touched it.
            HashSet<MailboxFolder> foldersToExpunge = new HashSet<>();
            HashSet<MailboxFolder> foldersToRefresh = new HashSet<>();

            for (int messageNo = 0; messageNo < messages.length; messageNo++) {
                // Example with a batch count of 20 and 50 messages that all need their body:
                // fetches happen at messages 0, 20 and 40, and return 20, 40 and 50. If no message
                // needs its body, the first call scans to the end and returns 50, so no further
                // fetch happens.
                if (messageNo >= bodyFetchIndex) {
                    bodyFetchIndex = batchFetchMessageBodies(
                            bodyFetchIndex,
                            messages, bodyFetchBatchCount, emailRules,
                            mimeContentLogDir,
                            localCopyFolder,
                            localCopyMailboxFolder,
                            localCopyTrigger,
                            sourceMailbox
                    );
                }
                MailboxMessage message = messages[messageNo];
                Map<String, Object> resultRow = new HashMap<>();

                // A message removed since the search fails here and is skipped with no result row;
                // other messaging errors leave the loop and are reported by the outer catch.
                try {
                    resultRow.put(RESULT_SUBJECT, message.getSubject());
                    resultRow.put(RESULT_FROM, MailboxMessage.addressesToString(message.getFrom(), false));
                    LOG.debug(String.format("Processing message #%d: '%s'", messageNo + 1, message.getShortDisplayString()));
                } catch (MessagingException e) {
                    if (e instanceof MessageRemovedException) {
                        LOG.debug(e.getLocalizedMessage(), e);
                        continue;
                    } else if (e.getMessage().contains("requested messages no longer exist")) {
                        // match the standard MessageRemovedException to be handled in the same case
                        LOG.debug(e.getLocalizedMessage(), e);
                        continue;
                    }
                    throw e;
                }

                MailboxFolder sourceFolder = message.getFolder();

                // Sampled before the rule runs, so the later expunge condition can tell whether
                // the folder already needed an expunge before this message was handled.
                boolean requiresExpungeCache = sourceFolder.requiresExpunge();

                String ruleId = null;

                try {
                    if (mimeContentLogDir != null) {
                        storeEmail(message.getMimeContent(), messageNo + 1, messages.length, mimeContentLogDir, context);
                    }

                    EmailRule matchingRule = null;
                    Integer matchingRuleNo = null;

                    // Rules are tried in priority order and only the first match is performed; its
                    // zero-based position is passed to matches and logged one-based.
                    for (int ruleNo = 0; ruleNo < emailRules.size(); ruleNo++) {
                        EmailRule emailRule = emailRules.get(ruleNo);
                        if (emailRule.matches(message, ruleNo)) {
                            matchingRule = emailRule;
                            matchingRuleNo = ruleNo;
                            ruleId = matchingRule.getRuleId();
                            break;
                        }
                    }

                    // The trigger is evaluated even when no rule matched, with a null rule, so
                    // unmatched messages can still be copied locally.
                    boolean matchesLocalCopyTrigger = EmailRule.matchesLocalCopyTrigger(
                            matchingRule,
                            localCopyTrigger,
                            localCopyFolder,
                            localCopyMailboxFolder,
                            sourceMailbox
                    );

                    if (matchesLocalCopyTrigger && matchingRule != null) {
                        LOG.debug(String.format("Rule #%d triggered local copy trigger '%s'",
                                matchingRuleNo + 1,
                                localCopyTrigger
                        ));
                    }

                    // The file copy and the MIME log both go through storeEmail, so each produces
                    // a file named by context, start time and message position, in its own folder.
                    if (matchesLocalCopyTrigger && localCopyFolder != null) {
                        IFileStore storedEmail = storeEmail(
                                message.getMimeContent(),
                                messageNo + 1,
                                messages.length,
                                localCopyFolder,
                                context
                        );

                        resultRow.put(RESULT_LOCAL_COPY, storedEmail);
                    }

                    if (matchingRule == null) {
                        LOG.debug(String.format("No rules matched Message # %d, %s", messageNo + 1, message.getShortDisplayString()));

                        if (matchesLocalCopyTrigger && localCopyMailboxFolder != null) {
                            LOG.debug(String.format("Copying message to local copy mailbox folder: %s", localCopyMailboxFolder.getPath()));
                            // local copy folder is always in the same mailbox as the source folder
                            // as validated above. So ok to copy it directly without extra folder handling
                            localCopyMailboxFolder.addMessage(
                                    message.getMimeContent(),
                                    message.getSeen(),
                                    false);
                        }

                        // nothing more to do
                    } else {
                        MailboxFolder targetFolder = matchingRule.getTargetFolder();

                        // A target folder that is not open before the rule runs is added to the
                        // close list, so it is closed with the others after the loop.
                        if (targetFolder != null && !targetFolder.isOpen()) {
                            foldersToClose.add(targetFolder);
                        }

                        // Matched messages reach the local copy mailbox folder only through
                        // perform, and only when the trigger matched; unmatched messages are added
                        // to that folder directly above.
                        matchingRule.perform(message, matchesLocalCopyTrigger ? localCopyMailboxFolder : null);

                        boolean targetFolderIsRemote = (targetFolder != null && targetFolder.getMailbox() != sourceMailbox);

                        // True only when the mailbox supports expunge, no local mailbox copy was
                        // made, the message was moved to another mailbox or deleted, and the
                        // folder's need for expunge appeared while handling this message.
                        boolean requiresExpunge = (
                               sourceMailbox.supportsExpunge()
                            && (!matchesLocalCopyTrigger || localCopyMailboxFolder == null)
                            && (targetFolderIsRemote || matchingRule.getDelete())
                            && !requiresExpungeCache // was already marked for expunge so no need to add
                            && sourceFolder.requiresExpunge()
                        );

                        if (requiresExpunge) {
                            foldersToExpunge.add(sourceFolder);
                        }

                        // The source folder is refreshed after the run when the rule deleted,
                        // moved or re-flagged a message in it; a target folder is refreshed
                        // because it received a message.
                        if (matchingRule.getDelete() || targetFolder != null || matchingRule.getMarkAs() != MarkAs.UNCHANGED) {
                            foldersToRefresh.add(sourceFolder);
                        }

                        if (targetFolder != null) {
                            foldersToRefresh.add(targetFolder);
                        }

                        // Only matched messages fill these columns; rows for unmatched messages
                        // leave them null.
                        resultRow.put(RESULT_MOVED_TO, matchingRule.getTargetFolderName());
                        resultRow.put(RESULT_MARKED_AS, matchingRule.getMarkAs().toString());
                        resultRow.put(RESULT_DELETED, matchingRule.getDelete());
                    }
                } catch (Throwable e) {
                    // Interruption is rethrown so it ends processing; any other failure is written
                    // to the row's Error column and reported, and processing goes on to the next
                    // message unless stopOnError is set.
                    if (e instanceof InterruptedException) {
                        throw e;
                    }
                    resultRow.put(RESULT_ERROR, ExceptionMessages.getExceptionMessage(e));
                    context.reportError(e);

                    LOG.error(e.getLocalizedMessage(), e);

                    // Breaking still runs the finally block, so the failing message gets its row
                    // before expunge, close and refresh run.
                    if (stopOnError) {
                        // exit the loop and expunge what needs to be expunged
                        break;
                    }
                } finally {
                    // Done in finally so every handled message yields a row; the rule ID is kept
                    // even if performing that rule failed, and stays null when no rule matched.
                    resultRow.put(RESULT_MATCHED_RULE, ruleId);

                    result.add(convertResultMapToRow(resultRow));

                    // Each message is disposed after its row is written, whether handling
                    // succeeded or failed.
                    message.dispose();
                }
            }

            // Expunge errors are only logged, so the remaining folders are still expunged, closed
            // and refreshed; expunging happens before the close.
            for (MailboxFolder folderToExpunge : foldersToExpunge) {
                try {
                    folderToExpunge.expunge();
                } catch (Exception e) {
                    LOG.error(e.getLocalizedMessage(), e);
                }
            }

            // Only folders this run opened are closed, so the refresh that follows reaches just
            // the folders that stay open.
            safeCloseFolders(foldersToClose.toArray(new MailboxFolder[]{}));

            for (MailboxFolder folderToRefresh : foldersToRefresh) {
                try {
                    if (folderToRefresh.isOpen()) {
                        folderToRefresh.refresh();
                    }
                } catch (Exception e) {
                    LOG.error(e.getLocalizedMessage(), e);
                }
            }
        } catch (Throwable e) {
            // A failure outside the per-message handling, including an interruption rethrown
            // there, ends processing; the folders this run opened are closed, only
            // non-interruptions are reported, and the rows collected so far are still returned.
            safeCloseFolders(foldersToClose.toArray(new MailboxFolder[]{}));
            if (!(e instanceof InterruptedException)) {
                context.reportError(e);
            }
        }

        return TypeCoercion.coerce(result, Recordset.class);
    }

    /**
     * Scans messages from currentCacheIndex and groups those that need their body by folder,
     * stopping once bodyFetchBatchCount of them are collected (0 means no limit) or the array
     * ends. Each folder's group is then fetched in one batchFetchMessageContent call, in the order
     * folders were first seen. Returns the index after the last scanned message, which the caller
     * uses as its next fetch point. Messages in folders without batch fetch support are scanned
     * but never counted.
     */
    public static int batchFetchMessageBodies(
            int currentCacheIndex,
            MailboxMessage[] messages,
            int bodyFetchBatchCount,
            List<EmailRule> emailRulesInOrderOfPriority,
            IFileStore mimeContentLogDir,
            IFileStore localCopyFolder,
            MailboxFolder localCopyMailboxFolder,
            LocalCopyTrigger localCopyTrigger,
            Mailbox currentMailbox
    ) throws Exception { // batch fetch can cause exceptions
        int fetchCount = 0;

        Map<MailboxFolder, List<MailboxMessage>> messagesToCache = new LinkedHashMap<>();

        int cacheIndex;

        for (
                cacheIndex = currentCacheIndex;
                cacheIndex < messages.length &&
                (bodyFetchBatchCount == 0 || fetchCount < bodyFetchBatchCount);
                cacheIndex++
        ) {
            MailboxMessage message = messages[cacheIndex];
            MailboxFolder folder = message.getFolder();
            if (folder.supportsBatchFetch()) {
                if (requiresMessageBody(message, emailRulesInOrderOfPriority, mimeContentLogDir, localCopyFolder, localCopyTrigger, localCopyMailboxFolder, currentMailbox)) {
                    if (!messagesToCache.containsKey(folder)) {
                        messagesToCache.put(folder, new ArrayList<MailboxMessage>());
                    }

                    messagesToCache.get(folder).add(message);

                    fetchCount++;
                }
            }
        }

        for (Map.Entry<MailboxFolder, List<MailboxMessage>> entry : messagesToCache.entrySet()) {
            MailboxFolder folder = entry.getKey();
            folder.batchFetchMessageContent(entry.getValue());
        }

        return cacheIndex;
    }

    /**
     * Returns true whenever the MIME log is on, since every message is then written out. Otherwise
     * it walks the rules in priority order up to and including the first one that matches, asking
     * each whether it needs the body; later rules are never applied, so their needs are ignored.
     * Example: if rule 1 neither matches nor needs the body and rule 2 matches without needing it,
     * the result is false.
     */
    private static boolean requiresMessageBody(
            MailboxMessage message,
            List<EmailRule> emailRulesInOrderOfPriority,
            IFileStore mimeContentLogDir,
            IFileStore localCopyFolder,
            LocalCopyTrigger localCopyTrigger,
            MailboxFolder localCopyMailboxFolder,
            Mailbox currentMailbox
    ) throws Exception {
        if (mimeContentLogDir != null) {
            return true;
        }

        for (EmailRule emailRule : emailRulesInOrderOfPriority) {
            if (emailRule.requiresMessageBody(message, localCopyTrigger, localCopyFolder, localCopyMailboxFolder, currentMailbox)) {
                return true;
            }
            if (emailRule.matches(message, null, false)) {
                // no point going through the other rules. The first one that matches results
                // so we only do for those
                break;
            }
        }

        return false;
    }

    /**
     * Writes the raw MIME bytes to an .eml file in the given folder and returns that file. The
     * name joins the context name, with spaces and the characters \ / : * ? " < > | replaced by
     * underscores, the execution start time and the message position; a context "Inbox rules"
     * gives "Inbox_rules_<start time>_message_3_of_10.eml". The same position in one run always
     * yields the same name, and the stream is opened without the append option.
     */
    private static IFileStore storeEmail(
            byte[] mimeContent,
            int messageIndex,
            int totalMessageCount,
            IFileStore localCopyFolder,
            ExecutionContext context
    ) throws Exception {
        // Called on every store so that the folder exists before the file is created.
        localCopyFolder.mkdir(0, null);

        String fileName = context.getName().replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|]", "_")
                + "_"
                + FILE_TIMESTAMP.format(Instant.ofEpochMilli(context.getStartTimeMillis()))
                + "_" + "message" + "_"
                + messageIndex
                + "_" + "of" + "_"
                + totalMessageCount
                + ".eml";

        IFileStore emailFile = localCopyFolder.getChild(fileName);
        try (OutputStream fileOutputStream = emailFile.openOutputStream(0, null)) {
            fileOutputStream.write(mimeContent);
        }

        LOG.debug(
                String.format("Message %d of %d mime content stored at '%s'",
                messageIndex,
                totalMessageCount,
                emailFile.toString()));

        return emailFile;
    }

    /**
     * Unset columns become null, so every row has exactly as many cells as the header, in header
     * order.
     */
    private static List<Object> convertResultMapToRow(Map<String, Object> resultRow) {
        List<Object> resultRowList = new ArrayList<>();

        for (String column : RESULT_HEADER) {
            resultRowList.add(resultRow.get(column));
        }

        return resultRowList;
    }

    @Override
    public boolean usesOutgoingMail() { return false; }

    @Override
    public boolean usesMailbox() { return true; }
}
