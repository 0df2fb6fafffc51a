/*
 * Wraps a mailbox folder as a map that can outlive its connection. It keeps the folder's id and
 * path, and once it has been closed or its mailbox is no longer connected, getMailboxFolder
 * rebuilds the folder from that id against the current session's mailbox with the original access
 * mode. isOpen and close track the local closed flag as well as the source folder.
 */
package org.nordador.orqa.email;

import java.util.LinkedHashMap;

import org.nordador.orqa.core.Logger;
import org.nordador.orqa.email.mailbox.EWSMailboxFolder;
import org.nordador.orqa.email.mailbox.GraphMailboxFolder;
import org.nordador.orqa.email.mailbox.MailboxFolder;
import org.nordador.orqa.email.mailbox.StandardMailboxFolder;

public class EmailFolder extends LinkedHashMap<String, Object>
{
	private static final long serialVersionUID = -460593770953589698L;

	private static final Logger LOG = Logger.getLogger(EmailFolder.class);

	private MailboxFolder sourceFolder;
	private String folderId;
	private String folderPath;
	private boolean closed = false;

	public EmailFolder(MailboxFolder sourceFolder, String folderPath) throws Exception
	{
		this.sourceFolder = sourceFolder;
		this.folderId = sourceFolder.getFolderId();
		this.folderPath = folderPath;
	}

	/**
	 * Synchronized so concurrent callers cannot both rebuild and replace sourceFolder. Only the
	 * three listed folder kinds can be rebuilt, and any other kind throws; a rebuilt folder is
	 * returned without the refresh step.
	 */
	synchronized MailboxFolder getMailboxFolder(EmailSession currentSession, boolean refresh) throws Exception
	{
		if (closed || !sourceFolder.getMailbox().isConnected(false))
		{
			MailboxFolder newFolder = null;

			if (sourceFolder instanceof StandardMailboxFolder)
			{
				newFolder = StandardMailboxFolder.fromId(folderId, currentSession.getMailbox(), sourceFolder.getAccessMode());
			}
			else if (sourceFolder instanceof EWSMailboxFolder)
			{
				newFolder = EWSMailboxFolder.fromId(folderId, currentSession.getMailbox(), sourceFolder.getAccessMode());
			}
			else if (sourceFolder instanceof GraphMailboxFolder)
			{
				newFolder = GraphMailboxFolder.fromId(folderId, currentSession.getMailbox(), sourceFolder.getAccessMode());
			}


			if (newFolder != null)
			{
				// Clearing closed lets later calls reuse the new handle until it is closed or
				// disconnected again.
				closed = false;
				return (sourceFolder = newFolder);
			}

			else
			{
				throw new UnsupportedOperationException();
			}
		}

		if (refresh)
		{
			sourceFolder.refresh();
		}

		return sourceFolder;
	}

	/**
	 * False when closed, when disconnected, or when the source's isOpen throws.
	 */
	public boolean isOpen()
	{
		if (closed)
		{
			return false;
		}

		else if (!sourceFolder.getMailbox().isConnected(false))
		{
			return false;
		}

		try
		{
			return sourceFolder.isOpen();
		}

		catch (Exception e)
		{
			return false;
		}
	}

	public void close()
	{
		// Closed is set before the source closes, so even if close fails the next getMailboxFolder
		// call rebuilds the folder.
		closed = true;

		try
		{
			sourceFolder.close();
		}

		catch (Exception e)
		{
			LOG.debug(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public String toString()
	{
		return folderPath;
	}
}
