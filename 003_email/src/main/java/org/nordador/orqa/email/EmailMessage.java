/*
 * Map view of a mail message. Sender, recipients, subject and sent date are copied in when it is
 * built, while Text, HTML and Attachments are loaded from the source message on first access. It
 * keeps the source handle and its unique identifiers, so getMailboxMessage can reuse a live
 * handle, ask a reconnectable one to reconnect, or look the message up again in the current
 * session's mailbox.
 */
package org.nordador.orqa.email;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.core.MapUtils;
import org.nordador.orqa.email.mailbox.EWSMessage;
import org.nordador.orqa.email.mailbox.GraphMessage;
import org.nordador.orqa.email.mailbox.MailboxMessage;
import org.nordador.orqa.email.mailbox.StandardMailboxMessage;

public class EmailMessage extends MapUtils.LazyLoadingMap<String, Object>
{
	static final String FROM = "From";
	static final String TO = "To";
	static final String CC = "CC";
	static final String BCC = "BCC";
	static final String SUBJECT = "Subject";
	static final String SENT_DATE = "SentDate";
	static final String TEXT = "Text";
	static final String HTML = "HTML";
	static final String ATTACHMENTS = "Attachments";

	private Map<String, Object> uniqueIdentifiers;
	private MailboxMessage sourceMessage;
	private IFileStore attachmentDirectory;

	public EmailMessage(MailboxMessage message, IFileStore attachmentDirectory) throws Exception
	{
		// Only these three keys are deferred to load; every other field is filled eagerly below.
		super(Arrays.asList(new String[] { TEXT, HTML, ATTACHMENTS }), "...");

		put(FROM, MailboxMessage.addressesToString(message.getFrom(), true));
		put(TO, MailboxMessage.addressesToString(message.getTo(), true));
		put(CC, MailboxMessage.addressesToString(message.getCc(), true));
		put(BCC, MailboxMessage.addressesToString(message.getBcc(), true));
		put(SUBJECT, message.getSubject());
		put(SENT_DATE, message.getSentDate());

		setMessageIdentifiers(message);
		this.attachmentDirectory = attachmentDirectory;
	}

	/**
	 * Passes a null session, so a lazy load can use a live or reconnectable handle but never look
	 * the message up again. Checked exceptions are wrapped in RuntimeException because load cannot
	 * throw them.
	 */
	@Override
	public Object load(String key)
	{
		try
		{
			if (TEXT.equals(key))
			{
				return getMailboxMessage(null).getText();
			}

			else if (HTML.equals(key))
			{
				return getMailboxMessage(null).getHtml();
			}

			else if (ATTACHMENTS.equals(key))
			{
				return getMailboxMessage(null).getAttachments(attachmentDirectory);
			}

			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}


	/**
	 * Also called after a move, so the handle and identifiers point at the message in its new
	 * folder.
	 */
	void setMessageIdentifiers(MailboxMessage message) throws Exception
	{
		sourceMessage = message;
		uniqueIdentifiers = message.getUniqueIdentifiers();
	}

	/**
	 * The cheap connected check runs first, then an in-place reconnect. The message is only looked
	 * up again, by its concrete kind, when a session and non-empty identifiers exist, and the
	 * result replaces sourceMessage; in every other case UnsupportedOperationException is thrown.
	 */
	MailboxMessage getMailboxMessage(EmailSession currentSession) throws Exception
	{
		if (sourceMessage.isConnected(false))
		{
			return sourceMessage;
		}

		else if (sourceMessage instanceof ResilientActionTools.IReconnectable)
		{
			((ResilientActionTools.IReconnectable) sourceMessage).reconnect();
			return sourceMessage;
		}

		else if (currentSession != null && uniqueIdentifiers != null && !uniqueIdentifiers.isEmpty())
		{
			if (sourceMessage instanceof StandardMailboxMessage)
			{
				return (
						sourceMessage = StandardMailboxMessage.fromUniqueIdentifiers(
								uniqueIdentifiers,
								currentSession.getMailbox(),
								sourceMessage.getFolder().getAccessMode()
										)
								);
			}

			else if (sourceMessage instanceof EWSMessage)
			{
				return (
						sourceMessage = EWSMessage.fromUniqueIdentifiers(
								uniqueIdentifiers,
								currentSession.getMailbox(),
								sourceMessage.getFolder().getAccessMode()
										)
								);
			}

			else if (sourceMessage instanceof GraphMessage)
			{
				return (
						sourceMessage = GraphMessage.fromUniqueIdentifiers(
								uniqueIdentifiers,
								currentSession.getMailbox(),
								sourceMessage.getFolder().getAccessMode()
										)
								);
			}

			else
			{
				throw new UnsupportedOperationException();
			}
		}

		else
		{
			throw new UnsupportedOperationException();
		}
	}
}
