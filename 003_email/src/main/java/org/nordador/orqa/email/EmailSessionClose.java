/*
 * Closes an email session through the session manager: the named one, or, when no name is given,
 * the one this thread used last.
 */
package org.nordador.orqa.email;

import java.util.Map;

import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.core.execution.IExecutor;

public class EmailSessionClose implements IExecutor {

	@Override
	public Object execute(ExecutionContext context, Map<String, Object> arguments) throws Exception {
		String sessionName = (String)arguments.get("session");
		EmailSession session = 
			sessionName != null ? EmailSessionManager.INSTANCE.getSession(sessionName) : 
				EmailSessionManager.INSTANCE.getLastSessionUsedByThisThread();
			
		// The error is raised only when no name was given. A named lookup result goes to
		// closeSession as is.
		if (sessionName == null && session == null)
			throw new Exception("Could not determine which email session to close; no I.D. was provided and none are currently in use.");
		
		EmailSessionManager.INSTANCE.closeSession(session);			
			
		return null;
	}
}
