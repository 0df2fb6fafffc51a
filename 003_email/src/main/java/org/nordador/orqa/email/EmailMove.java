/*
 * Moves a message into a target folder given as a folder handle, an EmailFolder or a path, then
 * points the EmailMessage at the moved copy so later actions can find it.
 */
package org.nordador.orqa.email;

import java.util.Map;

import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.email.mailbox.MailboxFolder;
import org.nordador.orqa.email.mailbox.MailboxMessage;

public class EmailMove extends EmailExecutor
{
	@Override
	public Object execute(ExecutionContext context, Map<String, Object> arguments, EmailSession session) throws Exception
	{
		Object targetFolder = arguments.get("targetFolder");
		EmailMessage message = (EmailMessage) arguments.get("message");

		MailboxMessage oldMessageObj = message.getMailboxMessage(session);
		// A null access mode and no refresh are passed when resolving the target folder.
		MailboxFolder targetMailboxFolder = resolveFolder(targetFolder, session, null, false);
		MailboxMessage newMessageObj = oldMessageObj.moveAndGetNewHandle(targetMailboxFolder);

		// When the move returns no new handle, the EmailMessage keeps its old identifiers.
		if (newMessageObj != null)
		{
			message.setMessageIdentifiers(newMessageObj);
		}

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
