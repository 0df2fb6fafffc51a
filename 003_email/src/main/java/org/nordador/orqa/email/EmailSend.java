/*
 * Sends one message through the session's outgoing mail server, taking recipients, subject, body
 * and attachments from the step arguments. It rejects the call unless at least one of to, cc or
 * bcc is non-empty. The two flags report that only outgoing mail is needed.
 */
package org.nordador.orqa.email;

import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.core.execution.ExecutionContext;

public class EmailSend extends EmailExecutor {

	@Override
	public Object execute(ExecutionContext context, Map<String, Object> arguments, EmailSession session) throws Exception {
		String to = (String)arguments.get("to");
		String cc = (String)arguments.get("cc");
		String bcc = (String)arguments.get("bcc");
		String subject = (String)arguments.get("subject");
		Object body = arguments.get("body");
		@SuppressWarnings("unchecked")
		List<IFileStore> attachments = 
			coerceAttachments(arguments.get("attachment"));
		
		// Empty strings count as missing here. Subject and body are not checked.
		if ((to == null || to.isEmpty()) && (cc == null || cc.isEmpty()) && (bcc == null || bcc.isEmpty()))
			throw new Exception("At least one recipient address must be specified.");
		
		// Throws if the session was built without an outgoing mail server.
		session.getOutgoingMailServer().sendMessage(to, cc, bcc, subject, attachments, body);
		return null;
	}
	@Override
	public boolean usesOutgoingMail() {
		return true;
	}
	@Override
	public boolean usesMailbox() {
		return false;
	}
}
