/*
 * Common base for the outgoing mail transports. Subclasses report connectivity and send messages,
 * and they wrap each send in withRetry.
 */
package org.nordador.orqa.email.outgoing;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.email.ResilientActionTools;

/**
 * Sends emails via standardised protocols like SMTP or Microsoft Graph.
 */
public abstract class OutgoingMailServer implements Closeable {

	private static final long DEFAULT_OUTGOING_MAIL_TIMEOUT = 180000; // 3 minutes (milliseconds)

	public abstract boolean isConnected(boolean test);

	public abstract void sendMessage(String to, String cc, String bcc, String subject, List<IFileStore> attachments, Object contents) throws Exception;

	/**
	 * Passes the subclass as the reconnect callback only when it implements IReconnectable,
	 * otherwise null. The call also passes the default retry count and the outgoing mail timeout.
	 */
	protected <T> T withRetry(String description, Callable<T> body) throws Exception {
		return ResilientActionTools.resilientAction(description, body, this instanceof ResilientActionTools.IReconnectable ? (ResilientActionTools.IReconnectable) this : null, this, ResilientActionTools.DEFAULT_RETRIES, DEFAULT_OUTGOING_MAIL_TIMEOUT);
	}
}
