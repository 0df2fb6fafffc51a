/*
 * Base for email actions. The inherited execute reuses the session this thread last used, or
 * starts one from the email preferences when there is none, reconnecting the mailbox or outgoing
 * side as the subclass's flags require. It then hands over to the three-argument execute and
 * closes single-use sessions afterwards. Static helpers turn a folder argument (a MailboxFolder,
 * an EmailFolder or a path) into folder handles, pick out the ones not yet open, and close folders
 * without letting errors escape.
 */
package org.nordador.orqa.email;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.core.execution.IExecutor;
import org.nordador.orqa.core.execution.TypeCoercion;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.exceptions.InvalidSessionException;
import org.nordador.orqa.email.mailbox.MailboxFolder;

public abstract class EmailExecutor implements IExecutor
{
	private static final Logger LOG = Logger.getLogger(EmailExecutor.class);

	/**
	 * The finally block releases a single-use session even when the subclass throws, while a
	 * session reused from the thread stays open for later actions.
	 */
	@Override
	public Object execute(ExecutionContext context, Map<String, Object> arguments) throws Exception
	{
		EmailSession session = getEmailSession(context, arguments);

		try
		{
			return execute(context, arguments, session);
		}
		finally
		{
			if (session.isSingleUse())
			{
				EmailSessionManager.INSTANCE.closeSession(session);
			}
		}
	}

	/**
	 * A closed session is reported as an error rather than silently replaced by a new one.
	 */
	private EmailSession getEmailSession(ExecutionContext context, Map<String, Object> arguments) throws Exception
	{
		EmailSession session = EmailSessionManager.INSTANCE.getLastSessionUsedByThisThread();

		if (session == null)
		{
			EmailConfig sessionConfig = EmailPreferences.getEmailSettings(context);
			return EmailSessionManager.INSTANCE.startSession(null, sessionConfig, true, usesMailbox(), usesOutgoingMail(), context);
		}

		else if (session.isClosed())
		{
			throw new InvalidSessionException("The specified Email session has been closed.");
		}

		else
		{
			// A subclass returning false gets the session back with no liveness check or
			// reconnect.
			if (reconnectSessionIfDisconnected())
			{
				if (usesMailbox() && !session.isMailboxAlive(false))
				{
					session.connectMailbox();
				}

				if (usesOutgoingMail() && !session.isOutgoingMailAlive(false))
				{
					session.connectOutgoingMailServer();
				}
			}

			return session;
		}
	}

	/**
	 * Null gives an empty array and a MailboxFolder or EmailFolder gives one element; anything
	 * else is looked up by its toString as a path, which may match several folders.
	 */
	protected static MailboxFolder[] resolveFolders(Object folder, EmailSession session, FolderAccessMode accessMode, boolean refresh) throws Exception
	{
		if (folder == null)
		{
			return new MailboxFolder[0];
		}

		MailboxFolder existingFolderHandle = null;

		if (folder instanceof MailboxFolder)
		{
			existingFolderHandle = (MailboxFolder) folder;

			if (refresh)
			{
				existingFolderHandle.refresh();
			}
		}

		if (folder instanceof EmailFolder)
		{
			existingFolderHandle = ((EmailFolder) folder).getMailboxFolder(session, refresh);
		}

		if (existingFolderHandle != null)
		{
			return new MailboxFolder[] { existingFolderHandle };
		}

		else
		{
			return session.getMailbox().getMailboxFolders(folder.toString(), accessMode);
		}
	}

	/**
	 * Unlike resolveFolders, a MailboxFolder argument is returned without a refresh even when
	 * refresh is true.
	 */
	protected static MailboxFolder resolveFolder(Object folder, EmailSession session, FolderAccessMode accessMode, boolean refresh) throws Exception
	{
		if (folder == null)
		{
			return null;
		}

		else if (folder instanceof MailboxFolder)
		{
			return (MailboxFolder) folder;
		}

		else if (folder instanceof EmailFolder)
		{
			return ((EmailFolder) folder).getMailboxFolder(session, refresh);
		}

		else
		{
			return session.getMailbox().getMailboxFolder(folder.toString(), accessMode);
		}
	}

	/**
	 * A folder whose isOpen throws counts as unopened, so callers still try to close it.
	 */
	protected static MailboxFolder[] getUnopenedFolders(MailboxFolder[] folders)
	{
		List<MailboxFolder> result = new ArrayList<>();

		for (MailboxFolder folder : folders)
		{
			boolean open;

			try
			{
				open = folder.isOpen();
			}

			catch (Exception e)
			{
				open = false;
			}

			if (!open)
			{
				result.add(folder);
			}
		}

		return result.toArray(new MailboxFolder[0]);
	}

	/**
	 * Each failure is logged at debug level and the loop goes on, so one bad folder does not stop
	 * the others closing.
	 */
	protected static void safeCloseFolders(MailboxFolder... mailboxFolders)
	{
		for (MailboxFolder folder : mailboxFolders)
		{
			try
			{
				folder.close();
			}

			catch (Exception e)
			{
				LOG.debug(e.getLocalizedMessage(), e);
			}
		}
	}

	public abstract Object execute(ExecutionContext context, Map<String, Object> arguments,  EmailSession session) throws Exception;

	/**
	 * Accepts a single IFileStore or an Iterable of values coerced to IFileStore; null or any
	 * other type gives an empty list.
	 */
	public List<IFileStore> coerceAttachments(Object attachments)
	{
		List<IFileStore> result = new ArrayList<>();

		if (attachments != null)
		{
			if (attachments instanceof IFileStore)
			{
				result.add((IFileStore) attachments);
			}

			else if (attachments instanceof Iterable)
			{
				for (Object entry : (Iterable<?>) attachments)
				{
					result.add((IFileStore) TypeCoercion.coerce(entry, IFileStore.class));
				}
			}
		}

		return result;
	}

	public abstract boolean usesOutgoingMail();
	public abstract boolean usesMailbox();
	public boolean reconnectSessionIfDisconnected()
	{
		return true;
	}
}
