/*
 * Applies one configured rule to mailbox messages. The constructor turns each nonempty from,
 * subject and body text into an EmailRuleExpression. matches tests a message against every set
 * criterion, and perform then marks, moves, deletes or copies it. perform asserts every folder
 * permission it will need before it changes anything. The target folder is resolved lazily and
 * cached by getTargetFolder, which perform, getTargetFolderName and the local-copy trigger checks
 * all share. requiresMessageBody and matchesLocalCopyTrigger let a caller decide whether a message
 * body is worth fetching.
 */
package org.nordador.orqa.email;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.email.enums.FolderWriteOperation;
import org.nordador.orqa.email.enums.LocalCopyTrigger;
import org.nordador.orqa.email.enums.MarkAs;
import org.nordador.orqa.email.enums.YesNoAnyFilter;
import org.nordador.orqa.email.mailbox.Mailbox;
import org.nordador.orqa.email.mailbox.MailboxFolder;
import org.nordador.orqa.email.mailbox.MailboxMessage;

public class EmailRule {
	private static final Logger LOG = BufferedLogger.getLogger(EmailRule.class);

	private static final String FROM_RULE_LABEL = "From Address";
	private static final String SUBJECT_RULE_LABEL = "Subject";
	private static final String BODY_RULE_LABEL = "Body";

	private final String ruleId;
	private final EmailRuleExpression from;
	private final EmailRuleExpression subject;
	private final EmailRuleExpression body;
	private final YesNoAnyFilter hasAttachment;
	private final YesNoAnyFilter markedImportant;
	/**
	 * Only an EmailFolder or a non-blank String is resolved in getTargetFolder; any other value
	 * leaves the rule acting as if it had no target.
	 */
	private final Object targetFolder;
	private final EmailSession targetFolderSession;
	private final boolean delete;
	private final MarkAs markAs;
	private final Integer priority;

	/**
	 * Both caches are filled on first use. While the resolved folder is still null,
	 * getTargetFolder retries resolution on every call.
	 */
	private MailboxFolder coercedTargetFolder;
	private String targetFolderName;

	public EmailRule(String ruleId, Integer priority, String from, String subject, String body,
			YesNoAnyFilter hasAttachment, YesNoAnyFilter markedImportant,
			Object targetFolder, EmailSession targetFolderSession, boolean delete, MarkAs markAs) throws Exception {
		this.ruleId = ruleId;
		this.priority = priority;
		// Null or empty text gives a null expression, and matches and requiresMessageBody skip a
		// null criterion entirely.
		this.from  = from != null && !from.isEmpty() ? new EmailRuleExpression(from, FROM_RULE_LABEL) : null;
		this.subject = subject != null && !subject.isEmpty() ? new EmailRuleExpression(subject, SUBJECT_RULE_LABEL) : null;
		this.body = body != null && !body.isEmpty() ? new EmailRuleExpression(body, BODY_RULE_LABEL) : null;
		this.hasAttachment = hasAttachment;
		this.markedImportant = markedImportant;
		this.targetFolder = targetFolder;
		this.targetFolderSession = targetFolderSession;
		this.delete = delete;
		this.markAs = markAs;
	}

	/**
	 * Every assertAccess call runs before the first change to the message, so a missing permission
	 * throws while the message is still untouched.
	 */
	public void perform(MailboxMessage message, MailboxFolder localCopyFolder) throws Exception {
		String displayString = message.getShortDisplayString();

		LOG.debug(String.format("Processing Message '%s' with rule '%s'", displayString, this));

		MailboxFolder sourceFolder = message.getFolder();
		MailboxFolder targetFolder = getTargetFolder();
		// Mailboxes are compared by reference, so a target counts as remote only when its Mailbox
		// object differs from the message's own.
		boolean targetIsRemoteMailbox = targetFolder != null && targetFolder.getMailbox() != message.getMailbox();

		if (markAs != MarkAs.UNCHANGED) {
			FolderWriteOperation.assertAccess(sourceFolder, FolderWriteOperation.MARK_MESSAGE_AS);
		}

		if (localCopyFolder != null) {
			FolderWriteOperation.assertAccess(localCopyFolder, FolderWriteOperation.ADD_MESSAGE);
		}

		if (targetFolder != null) {
			FolderWriteOperation.assertAccess(sourceFolder, FolderWriteOperation.MOVE_MESSAGE);
			FolderWriteOperation.assertAccess(targetFolder, FolderWriteOperation.ADD_MESSAGE);
			// Moving to another mailbox with no local copy is done as a copy plus delete, so the
			// target must also allow that operation. The expunge variant is required when the
			// source mailbox supports expunge.
			if (targetIsRemoteMailbox && localCopyFolder == null) {
				FolderWriteOperation.assertAccess(targetFolder, sourceFolder.getMailbox().supportsExpunge() ?
						FolderWriteOperation.COPY_DELETE_AND_EXPUNGE_MESSAGE : FolderWriteOperation.COPY_AND_DELETE_MESSAGE);
			}
		} else if (delete) {
			// With a local copy folder, a delete is carried out as a move into that folder, so
			// move access is checked instead of delete access.
			FolderWriteOperation.assertAccess(sourceFolder, localCopyFolder != null ?
					FolderWriteOperation.MOVE_MESSAGE : FolderWriteOperation.DELETE_MESSAGE);
		}

		// The seen flag is set before any copy, so copies made below take the new state through
		// message.getSeen().
		if (markAs != MarkAs.UNCHANGED) {
			message.setSeen(markAs == MarkAs.SEEN);
		}

		if (targetFolder != null) {
			//If message destination folder is remote, but message local copies are being kept,
			//copy message to remote folder, then move message to local folder
			if (localCopyFolder != null && targetIsRemoteMailbox) {
				LOG.debug(String.format("Destination folder '%s' is remote, copying message to remote folder, then moving original message to local copy mailbox folder '%s'",
						targetFolder.getFullPath(), localCopyFolder.getPath()));
				targetFolder.addMessage(message.getMimeContent(), message.getSeen(), false);
				message.move(localCopyFolder);
			} else {
				// For a target in the same mailbox, the local copy folder receives a fresh copy
				// and the original is moved to the target.
				if (localCopyFolder != null) {
					LOG.debug(String.format("Copying message to local copy mailbox folder: %s", localCopyFolder.getPath()));
					localCopyFolder.addMessage(message.getMimeContent(), message.getSeen(), false);
				}
				message.move(targetFolder);
			}
		} else if (delete) {
			if (localCopyFolder != null) {
				LOG.debug(String.format("Message is scheduled to be deleted, but also copied to the local copy mailbox folder, so moving message directly to local copy mailbox folder: %s", localCopyFolder.getPath()));
				message.move(localCopyFolder);
			} else {
				message.delete();
			}
		} else if (localCopyFolder != null) {
			LOG.debug(String.format("Copying message to local copy mailbox folder: %s", localCopyFolder.getPath()));
			localCopyFolder.addMessage(message.getMimeContent(), message.getSeen(), false);
		}

		LOG.debug(String.format("Message '%s' processed successfully", displayString));
	}

	public String getRuleId() {
		return ruleId;
	}

	public Integer getPriority() {
		return priority;
	}

	/**
	 * Synchronized so concurrent callers resolve and cache the folder only once. An EmailFolder is
	 * resolved through targetFolderSession; a String is looked up as a folder path in that
	 * session's mailbox.
	 */
	public synchronized MailboxFolder getTargetFolder() throws Exception {
		if (coercedTargetFolder == null && targetFolder != null) {
			if (targetFolder instanceof EmailFolder) {
				coercedTargetFolder = ((EmailFolder) targetFolder).getMailboxFolder(targetFolderSession, false);
			} else if (targetFolder instanceof String && !targetFolder.toString().trim().isEmpty()) {
				coercedTargetFolder = targetFolderSession.getMailbox().getMailboxFolder(targetFolder.toString(), null);
			}
		}

		return coercedTargetFolder;
	}

	/**
	 * A successful path is cached, and so is the "ERR" marker, so a failure is logged once and
	 * never retried. A null target leaves the cache null and is recomputed on each call.
	 */
	public synchronized String getTargetFolderName() {
		if (targetFolderName == null) {
			try {
				targetFolderName = getTargetFolder() != null ? getTargetFolder().getFullPath() : null;
			} catch (Exception e) {
				LOG.error(e.getLocalizedMessage(), e);
				targetFolderName = "ERR";
			}
		}

		return targetFolderName;
	}

	public boolean getDelete() {
		return delete;
	}

	public MarkAs getMarkAs() {
		return markAs;
	}

	/**
	 * Same as the three-argument form with per-criterion debug logging on.
	 */
	public boolean matches(MailboxMessage message, int ruleIndex) throws Exception {
		return matches(message, ruleIndex, true);
	}

	/**
	 * Criteria are checked in a fixed order, and each is checked only while match is still true,
	 * so the body is read only after every cheaper check passes. The logged rule number is
	 * ruleIndex plus one, so index 0 logs as "#1".
	 */
	public boolean matches(MailboxMessage message, Integer ruleIndex, boolean logLogic) throws Exception {
		if (logLogic) {
			LOG.debug(String.format("Attempting to match against rule #%d '%s'", ruleIndex + 1, this));
		}

		boolean match = true;

		// Every sender address must match, and the loop stops at the first failure. For example,
		// with two addresses where the first fails, the second is never tested. A message with no
		// senders leaves match true.
		if (match && from != null) {
			String[] fromAddresses = MailboxMessage.addressesToStrings(message.getFrom(), false);
			for (int i = 0; i < fromAddresses.length && match; i++) {
				match = from.matches(fromAddresses[i]);
				if (logLogic) {
					LOG.debug(String.format("From address '%s' match: %b", fromAddresses[i],  match));
				}
			}
		}

		if (match && subject != null) {
			match = subject.matches(message.getSubject());
			if (logLogic) {
				LOG.debug(String.format("Subject '%s' match: %b", message.getSubject(), match));
			}
		}

		// A null or ANY filter imposes no condition.
		if (match && hasAttachment != null && hasAttachment != YesNoAnyFilter.ANY) {
			match = hasAttachment.matches(message.hasAttachments());
			if (logLogic) {
				LOG.debug(String.format("Attachment match: %b", match));
			}
		}

		if (match && markedImportant != null && markedImportant != YesNoAnyFilter.ANY) {
			match = markedImportant.matches(message.markedImportant());
			if (logLogic) {
				LOG.debug(String.format("Marked important match: %b", match));
			}
		}

		// A match-all body term is skipped without reading the body. Otherwise plain text is
		// tested first, then HTML, and an empty string when the message has neither.
		if (match && body != null && !EmailRuleExpression.RuleTerm.isMatchAll(body.getRuleTerm())) {
			if (!message.getText().isEmpty()) {
				match = body.matches(message.getText());
				if (logLogic) {
					LOG.debug(String.format("Plain text body match: %b", match));
				}
			} else if (!message.getHtml().isEmpty()) {
				match = body.matches(message.getHtml());
				if (logLogic) {
					LOG.debug(String.format("HTML body match: %b", match));
				}
			} else {
				match = body.matches("");
				if (logLogic) {
					LOG.debug(String.format("Body match: %b", match));
				}
			}
		}

		if (match && logLogic) {
			LOG.debug(String.format("Email matched rule  #%d '%s'", ruleIndex + 1, this));
		}

		return match;
	}

	/*
	 * Returns true if the body of the message needs to be checked for the rule to be evaluated
	 */
	public boolean requiresMessageBody(MailboxMessage message, LocalCopyTrigger localCopyTrigger, IFileStore localCopyFolder, MailboxFolder localCopyMailboxFolder, Mailbox currentMailbox) throws Exception  {
		// The body is only worth fetching when its term is not match-all and every other set
		// criterion already matches; any failing criterion returns false before the body is
		// touched.
		if (body != null && !EmailRuleExpression.RuleTerm.isMatchAll(body.getRuleTerm())) {
			if (from != null) {
				String[] fromAddresses = MailboxMessage.addressesToStrings(message.getFrom(), false);
				for (int i = 0; i < fromAddresses.length; i++) {
					if (!from.matches(fromAddresses[i])) {
						return false;
					}
				}
			}
			if (subject != null) {
				if (!subject.matches(message.getSubject())) {
					return false;
				}
			}
			if (hasAttachment != null) {
				if (!hasAttachment.matches(message.hasAttachments())) {
					return false;
				}
			}
			if (markedImportant != null) {
				if (!markedImportant.matches(message.markedImportant())) {
					return false;
				}
			}
			//All other criteria matched, so the body expression has to be evaluated
			if (body != null) {
				return true;
			}
			//Save body if we know we are saving it for later
			if (matchesLocalCopyTrigger(this, localCopyTrigger, localCopyFolder, localCopyMailboxFolder, currentMailbox)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A trigger is relevant only when it is set and at least one local copy destination, a file
	 * store or a mailbox folder, exists. ALL applies even with a null rule, while every other
	 * trigger needs a rule. Cases that break out of the switch fall through to false.
	 */
	public static boolean matchesLocalCopyTrigger(EmailRule rule, LocalCopyTrigger localCopyTrigger,
			IFileStore localCopyFolder, MailboxFolder localCopyMailboxFolder, Mailbox currentMailbox) throws Exception {
		if (localCopyTrigger != null && (localCopyFolder != null || localCopyMailboxFolder != null)) {
			if (localCopyTrigger == LocalCopyTrigger.ALL) {
				return true;
			} else if (rule == null) {
				return false;
			}
			
			switch (localCopyTrigger) {
			case MATCHED_RULE:
				return true;
			case MOVED:
				if (rule.getTargetFolder() != null) {
					return true;
				}
				break;
			case MOVED_TO_NEW_MAILBOX:
				// This is true only when the resolved target folder lies in a Mailbox object other
				// than currentMailbox.
				return rule.ruleMovesEmailToNewMailbox(currentMailbox);
			case DELETED:
				return rule.getDelete();
			case DELETED_OR_MOVED:
				if (rule.getDelete() || rule.getTargetFolder() != null) {
					return true;
				}
				break;
			case DELETED_OR_MOVED_TO_NEW_MAILBOX:
				if (rule.getDelete() || rule.ruleMovesEmailToNewMailbox(currentMailbox)) {
					return true;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * No resolved target means nothing is moved, so the answer is false. Otherwise the mailboxes
	 * are compared by reference, as in perform.
	 */
	private boolean ruleMovesEmailToNewMailbox(Mailbox currentMailbox) throws Exception {
		MailboxFolder targetFolder = getTargetFolder();
		if (targetFolder == null) {
			return false;
		}
		if (targetFolder.getMailbox() != currentMailbox) {
			return true;
		}
		return false;
	}
	
	/**
	 * Every label is always written, and a null value just leaves it empty, for example "ID:,
	 * Priority: 3, From:". The session name is shown only when a target folder is set.
	 */
	@Override
	public String toString() {
		StringBuilder toString = new StringBuilder();

		toString.append("ID:");
		if (ruleId != null) {
			toString.append(" ").append(ruleId);
		}
		toString.append(", Priority:");
		if (priority != null) {
			toString.append(" ").append(priority);
		}
		toString.append(", From:");
		if (from != null) {
			toString.append(" ").append(from);
		}
		toString.append(", Subject:");
		if (subject != null) {
			toString.append(" ").append(subject);
		}
		toString.append(", Body:");
		if (body != null) {
			toString.append(" ").append(body);
		}
		toString.append(", Has Attachment:");
		if (hasAttachment != null) {
			toString.append(" ").append(hasAttachment);
		}
		toString.append(", Marked Important:");
		if (markedImportant != null) {
			toString.append(" ").append(markedImportant);
		}
		toString.append(", Target Folder:");
		if (targetFolder != null) {
			toString.append(" ").append(targetFolder);
		}
		toString.append(", Target Folder Session:");
		if (targetFolder != null && targetFolderSession != null) {
			toString.append(" ").append(targetFolderSession.getDisplayName());
		}
		toString.append(", Delete:").append(" ").append(delete);
		toString.append(", Mark As:");
		if (markAs != null) {
			toString.append(" ").append(markAs);
		}

		return toString.toString();
	}
}
