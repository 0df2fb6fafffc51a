/*
 * Looks up the folder at a path with the requested access mode and wraps it in an EmailFolder, so
 * later actions can rebuild it by id after a disconnect.
 */
package org.nordador.orqa.email;

import java.util.Map;

import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.email.enums.FolderAccessMode;

public class EmailGetFolder extends EmailExecutor
{
	@Override
	public Object execute(ExecutionContext context, Map<String, Object> arguments,  EmailSession session) throws Exception
	{
		String folderPath = (String) arguments.get("folder");
		FolderAccessMode accessMode = (FolderAccessMode) arguments.get("accessMode");

		// The path string becomes the wrapper's toString value.
		return new EmailFolder(session.getMailbox().getMailboxFolder(folderPath, accessMode), folderPath);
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
