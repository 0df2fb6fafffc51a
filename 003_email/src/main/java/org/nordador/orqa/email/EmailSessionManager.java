/*
 * Starts, finds and closes email sessions. A session started with a name is kept under that name
 * until it is closed, and a later start of the same name replaces it. The session a thread started
 * last is that thread's current session (threads it starts inherit it), which the actions run on
 * until it is closed.
 */
package org.nordador.orqa.email;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.nordador.orqa.core.execution.ExecutionContext;

public class EmailSessionManager {

	public static final EmailSessionManager INSTANCE = new EmailSessionManager();

	private final Map<String, EmailSession> namedSessions = new LinkedHashMap<>();
	private final InheritableThreadLocal<EmailSession> lastSessionUsed = new InheritableThreadLocal<>();
	private final AtomicInteger sessionCount = new AtomicInteger();

	public EmailSession startSession(String givenName, EmailConfig config, boolean singleUse, boolean requireMailbox,
			boolean requireOutgoingMail, ExecutionContext context) throws Exception {
		String sessionName = givenName != null ? givenName : "email-session-" + sessionCount.incrementAndGet();
		EmailSession session = new EmailSession(sessionName, givenName, config, singleUse, requireMailbox, requireOutgoingMail, context);
		if (givenName != null) {
			EmailSession replaced;
			synchronized (namedSessions) {
				replaced = namedSessions.put(givenName, session);
			}
			if (replaced != null)
				replaced.close();
		}
		lastSessionUsed.set(session);
		return session;
	}

	public EmailSession getSession(String name) {
		synchronized (namedSessions) {
			return namedSessions.get(name);
		}
	}

	public EmailSession getLastSessionUsedByThisThread() {
		return lastSessionUsed.get();
	}

	/**
	 * Does nothing for null.
	 */
	public void closeSession(EmailSession session) {
		if (session == null)
			return;
		session.close();
		synchronized (namedSessions) {
			namedSessions.values().remove(session);
		}
		if (lastSessionUsed.get() == session)
			lastSessionUsed.remove();
	}
}
