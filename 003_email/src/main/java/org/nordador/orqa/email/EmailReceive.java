/*
 * Retrieves messages from one or more mailbox folders, filtered by sender, subject, body and seen
 * state, and wraps them as EmailMessage results. getMailboxMessages sends the terms to the server
 * search unless local matching is requested; in that case an EmailRule built from the same terms
 * filters the search results locally. When an attachment folder is given, the content of messages
 * with attachments is fetched in one batch per folder before their attachments are read.
 */
package org.nordador.orqa.email;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.enums.MarkAs;
import org.nordador.orqa.email.enums.ReadFlag;
import org.nordador.orqa.email.enums.YesNoAnyFilter;
import org.nordador.orqa.email.mailbox.Mailbox;
import org.nordador.orqa.email.mailbox.MailboxFolder;
import org.nordador.orqa.email.mailbox.MailboxMessage;

public class EmailReceive extends EmailExecutor {
    /**
     * Returns a single EmailMessage, or null when nothing matched, if maxMessages is 1; otherwise
     * it returns a list of all results, which may be empty.
     */
    @Override
    public Object execute(ExecutionContext context, Map<String, Object> arguments, EmailSession session)
            throws Exception {
        Object folder = arguments.get("mailboxFolder");

        IFileStore attachmentDirectory =
                (IFileStore)arguments.get("attachmentFolder");
        String fromTerm = (String)arguments.get("from");
        String subjectTerm = (String)arguments.get("subject");
        String bodyTerm = (String)arguments.get("body");
        ReadFlag seenFlag = (ReadFlag)arguments.get("seenFlag");
        Integer maxMessages = (Integer)arguments.get("maxMessages");
        MarkAs markAs = (MarkAs)arguments.get("markAs");
        boolean localExpressionMatching = (Boolean)arguments.get("localExpressionMatching");

        // Null and 0 both mean no limit.
        if (maxMessages == null || maxMessages == 0) {
            maxMessages = Integer.MAX_VALUE;
        }

        MailboxMessage [] messages = getMailboxMessages(
                folder,
                session,
                fromTerm,
                subjectTerm,
                bodyTerm,
                seenFlag,
                localExpressionMatching,
                null,
                maxMessages,
                markAs);

        Map<MailboxFolder, Set<MailboxMessage>> batchContentFetchMessages = new LinkedHashMap<>();
        List<EmailMessage> attachmentMessages = new ArrayList<>();
        List<EmailMessage> result = new ArrayList<>();

        for (int i = 0; i < messages.length && i < maxMessages; i++) {
            MailboxMessage message = messages[i];
            EmailMessage email = new EmailMessage(message, attachmentDirectory);
            MailboxFolder messageFolder = message.getFolder();
            result.add(email);

            // Only messages with attachments are collected, and only those in folders that support
            // batch fetch are grouped for one fetch per folder; messages in other folders are not
            // prefetched.
            if (attachmentDirectory != null) {
                if (message.hasAttachments()) {
                    attachmentMessages.add(email);
                    if (messageFolder.supportsBatchFetch()) {
                        if (!batchContentFetchMessages.containsKey(messageFolder)) {
                            // A LinkedHashSet keeps first-seen order and holds each message once
                            // per folder.
                            batchContentFetchMessages.put(messageFolder, new LinkedHashSet<MailboxMessage>());
                        }

                        batchContentFetchMessages.get(messageFolder).add(message);
                    }
                }
            }
        }

        for (Map.Entry<MailboxFolder, Set<MailboxMessage>> entry : batchContentFetchMessages.entrySet()) {
            MailboxFolder messageFolder = entry.getKey();
            messageFolder.batchFetchMessageContent(entry.getValue());
        }

        if (attachmentDirectory != null) {
            for (EmailMessage attachmentMessage : attachmentMessages) {
                // reading the attachments forces them to be loaded
                attachmentMessage.get(EmailMessage.ATTACHMENTS);
            }
        }

        if (maxMessages == 1) {
            return result.isEmpty() ? null : result.get(0);
        } else {
            return result;
        }
    }

    /**
     * Runs the folder search, then, with local matching, keeps only results that pass an EmailRule
     * built from the from, subject and body terms, with both yes/no filters set to ANY, no delete
     * and MarkAs.UNCHANGED. The result is capped at maxMessages, where null or 0 means no limit, and
     * only the messages in it are marked.
     */
    static MailboxMessage[] getMailboxMessages(
            MailboxFolder[] mailboxFolders,
            String fromTerm,
            String subjectTerm,
            String bodyTerm,
            ReadFlag seenFlag,
            boolean localExpressionMatching,
            Integer maxMessages,
            MarkAs markAs
    ) throws Exception {
        if (maxMessages == null || maxMessages == 0) {
            maxMessages = Integer.MAX_VALUE;
        }
        // With local matching the terms, the limit and the marks are withheld from the server, so
        // only the local EmailRule below applies them, and the loop caps and marks what it keeps.
        String serverSideFromTerm = (localExpressionMatching ? null : fromTerm);
        String serverSideSubjectTerm = (localExpressionMatching ? null : subjectTerm);
        String serverSideBodyTerm = (localExpressionMatching ? null : bodyTerm);

        MailboxMessage [] serverSearchResult =
            Mailbox.search(
                mailboxFolders,
                serverSideFromTerm,
                serverSideSubjectTerm,
                serverSideBodyTerm,
                seenFlag,
                (localExpressionMatching ? Integer.MAX_VALUE : maxMessages),
                (localExpressionMatching ? MarkAs.UNCHANGED : markAs)
            );

        EmailRule targetRule = new EmailRule(
                null,
                null,
                fromTerm,
                subjectTerm,
                bodyTerm,
                YesNoAnyFilter.ANY,
                YesNoAnyFilter.ANY,
                null,
                null,
                false,
                MarkAs.UNCHANGED);

        List<MailboxMessage> result = new ArrayList<>();

        for (
            int i = 0;
            i < serverSearchResult.length && result.size() < maxMessages;
            i++
        ) {
            if (localExpressionMatching) {
                // the terms were not sent to the server, so filter locally
                if (!targetRule.matches(serverSearchResult[i], 0)) {
                    continue;
                }
            }

            result.add(serverSearchResult[i]);
            if (localExpressionMatching && markAs != null && markAs != MarkAs.UNCHANGED) {
                serverSearchResult[i].setSeen(markAs == MarkAs.SEEN);
            }
        }

        return result.toArray(new MailboxMessage[]{ });
    }

    /**
     * Resolves the folder argument into an array of folders through the session with the given
     * access mode, then delegates to the array overload.
     */
    static MailboxMessage[] getMailboxMessages(
            Object folder,
            EmailSession session,
            String fromTerm,
            String subjectTerm,
            String bodyTerm,
            ReadFlag seenFlag,
            boolean localExpressionMatching,
            FolderAccessMode accessMode,
            Integer maxMessages,
            MarkAs markAs
    ) throws Exception {
        MailboxFolder [] folders = resolveFolders(folder, session, accessMode, true);

        return getMailboxMessages(
				folders,
				fromTerm,
				subjectTerm,
				bodyTerm,
				seenFlag,
				localExpressionMatching,
				maxMessages,
				markAs
        );
    }

    @Override
    public boolean usesOutgoingMail() { return false; }

    @Override
    public boolean usesMailbox() { return true; }
}
