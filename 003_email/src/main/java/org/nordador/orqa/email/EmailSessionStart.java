/*
 * Starts a named, reusable email session from the email preferences. The actions that follow on
 * this thread run on it until EmailSessionClose closes it.
 */
package org.nordador.orqa.email;

import java.util.Map;

import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.core.execution.IExecutor;

public class EmailSessionStart implements IExecutor {

	@Override
	public Object execute(ExecutionContext context, Map<String, Object> arguments) throws Exception {
		String sessionName = (String)arguments.get("session");
		if (sessionName == null || sessionName.trim().isEmpty())
			throw new Exception("An email session needs a name.");

		EmailSession session = EmailSessionManager.INSTANCE.startSession(sessionName.trim(), EmailPreferences.getEmailSettings(context),
				false, false, false, context);
		return session.getDisplayName();
	}
}
