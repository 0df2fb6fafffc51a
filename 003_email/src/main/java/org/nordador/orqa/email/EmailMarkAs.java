/*
 * Sets or clears the seen flag on a message, first reconnecting it or finding it again through the
 * current session if its handle is no longer connected.
 */
package org.nordador.orqa.email;

import java.util.Map;

import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.email.mailbox.MailboxMessage;

public class EmailMarkAs extends EmailExecutor
{
	@Override
	public Object execute(ExecutionContext context, Map<String, Object> arguments, EmailSession session) throws Exception
	{
		boolean seen = (Boolean) arguments.get("seen");
		EmailMessage message = (EmailMessage) arguments.get("message");

		// Fetched on every call since the stored handle may be stale.
		MailboxMessage mailboxMessage = message.getMailboxMessage(session);
		mailboxMessage.setSeen(seen);

		return null;
	}

	@Override
	public boolean usesOutgoingMail()
	{
		return false;
	}

	@Override
	public boolean usesMailbox()
	{
		return true;
	}
}
