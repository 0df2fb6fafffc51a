/*
 * Counts the messages in the folders given by mailboxFolder that match the from, subject, body and
 * read-state filters.
 */
package org.nordador.orqa.email;

import java.util.Map;

import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.email.enums.ReadFlag;
import org.nordador.orqa.email.mailbox.Mailbox;
import org.nordador.orqa.email.mailbox.MailboxFolder;

public class EmailGetCount extends EmailExecutor
{
	@Override
	public Object execute(ExecutionContext context, Map<String, Object> arguments, EmailSession session) throws Exception
	{
		String fromTerm = (String) arguments.get("from");
		String subjectTerm = (String) arguments.get("subject");
		String bodyTerm = (String) arguments.get("body");
		ReadFlag seenFlag = (ReadFlag) arguments.get("seenFlag");
		// Refresh is true so that folder handles passed in show their current state before
		// counting.
		MailboxFolder[] folders = resolveFolders(arguments.get("mailboxFolder"), session, null, true);

		// Taken before counting so that only folders that were not open beforehand are closed
		// afterwards.
		MailboxFolder[] foldersToClose = getUnopenedFolders(folders);

		try
		{
			return Mailbox.getCount(folders, fromTerm, subjectTerm, bodyTerm, seenFlag);
		}
		finally
		{
			safeCloseFolders(foldersToClose);
		}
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
