/*
 * Runs remote mail operations with retries, a time limit on each attempt and optional mutual
 * exclusion. resilientAction loops over attempts; attemptAction runs each one on a fresh worker
 * thread and waits up to the timeout. attemptOnCurrentThread then takes the optional lock,
 * reconnects or pauses as needed, and calls the action. Recoverable failures (I/O, closed folder
 * or store, listed protocol errors, temporary SMTP replies) are retried, and anything else is
 * rethrown at once. An inheritable thread-local marks worker threads, so nested resilient actions
 * run inline instead of starting another thread.
 */
package org.nordador.orqa.email;

import com.sun.mail.iap.BadCommandException;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPSendFailedException;

import jakarta.mail.FolderClosedException;
import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;
import jakarta.mail.StoreClosedException;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.execution.results.ExceptionMessages;
import org.nordador.orqa.email.exceptions.PersistentMailboxOperationFailure;
import org.nordador.orqa.email.mailbox.Mailbox;

public class ResilientActionTools {
	/**
	 * Logs under the Mailbox class's name.
	 */
	private static final Logger LOG = BufferedLogger.getLogger(Mailbox.class);
	/**
	 * Default number of retries
	 */
	public static final int DEFAULT_RETRIES = 3;
	/**
	 * Extra milliseconds a timed-out worker gets after being interrupted before closeOnTimeout is
	 * closed.
	 */
	private static final int SELF_TERMINATE_TIMEOUT = 2000;
	/**
	 * Milliseconds to pause before a retry when there is no reconnectable instance.
	 */
	private static final int NON_RECONNECTABLE_FALLBACK_DELAY = 500;
	/**
	 * Inheritable, so threads the action itself starts are also marked and run nested actions
	 * inline.
	 */
	private static final InheritableThreadLocal<Boolean> isResilientActionThread = new InheritableThreadLocal<Boolean>();

	/**
	 * Performs the action, retrying up to the given number of times on recoverable
	 * failures and re-establishing connections before each retry.
	 *
	 * @param <T> the type parameter
	 * @param action action name, for log info
	 * @param actionMethod method to call
	 * @param instance instance to reconnect
	 * @param closeOnTimeout closed if the action does not stop after a timeout
	 * @param retries retries
	 * @param selfTerminateTimeout number of milliseconds to wait for each attempt before it is interrupted
	 * @return T result
	 * @throws Exception exception
	 */
	public static <T> T resilientAction(String action, Callable<T> actionMethod, IReconnectable instance, Closeable closeOnTimeout, int retries, long selfTerminateTimeout) throws Exception {
		return resilientAction(action, actionMethod, instance, closeOnTimeout, null, retries, selfTerminateTimeout);
	}

	/**
	 * Performs the action, retrying up to the given number of times on recoverable
	 * failures and re-establishing connections before each retry.
	 *
	 * @param <T> the type parameter
	 * @param action action name, for log info
	 * @param actionMethod method to call
	 * @param instance instance to reconnect
	 * @param closeOnTimeout closed if the action does not stop after a timeout
	 * @param remoteActionLock remote action lock, this manages all operations
	 * 	based on the same object, so only one shall perform the action at once
	 * @param retries retries
	 * @param selfTerminateTimeout number of milliseconds to wait for each attempt before it is interrupted
	 * @return T result
	 * @throws Exception exception
	 */
	public static <T> T resilientAction(String action, Callable<T> actionMethod, IReconnectable instance, Closeable closeOnTimeout, Object remoteActionLock, int retries, long selfTerminateTimeout) throws Exception {
		// Holds the last recoverable failure, which becomes the cause once all attempts are used.
		Exception storedException = null;

		// retries counts extra attempts: retries 3 gives up to four attempts, i = 0 to 3, logged
		// as "attempt 1/4" and so on; retries 0 gives exactly one.
		for (int i = 0; i <= retries; i++) {
			try {
				return attemptAction(actionMethod, i, instance, closeOnTimeout, remoteActionLock, selfTerminateTimeout);
			} catch (final Exception ex) {
				// A nested action that already used up its attempts passes straight through, so
				// nested retries do not multiply.
				if (ex instanceof PersistentMailboxOperationFailure) {
					throw ex;
				}

				if (isRecoverableException(ex)) {
					storedException = ex;

					if (i < retries) {
						LOG.debug(String.format("[%s] attempt %d/%d failed: %s; retrying", action, i + 1, retries + 1, ex.getLocalizedMessage()), ex);
					}
				} else {
					throw ex;
				}
			}
		}
		throw new PersistentMailboxOperationFailure(storedException);
	}

	private static boolean isRecoverableException(final Exception ex) {
		if (ExceptionMessages.getCauseByTypes(ex, new Class<?>[] {IOException.class, SocketException.class, FolderClosedException.class, StoreClosedException.class, BadCommandException.class, IllegalStateException.class}) != null) {
			return true;
		}
		// Otherwise an SMTP send failure is retried only when it reports a temporary status.
		if (isTemporarySmtpStatus((SendFailedException) ExceptionMessages.getCauseByType(SendFailedException.class, ex))) {
			return true;
		}			
		return false;
	}

	private static boolean isTemporarySmtpStatus(SendFailedException ex) {
		// Once any address has been accepted, the failure is never retried, so those recipients do
		// not receive a second copy.
		if (ex == null || (ex.getValidSentAddresses() != null && ex.getValidSentAddresses().length > 0)) {
			return false;
		}

		// Walks the getNextException chain; the set stops the walk at the first repeated
		// exception, so a cyclic chain cannot loop forever.
		Set<Exception> recursionTracker = new HashSet<>();
		for (Exception cause = ex; cause != null; cause = cause instanceof MessagingException ? ((MessagingException)cause).getNextException() : null) {
			boolean isUnique = recursionTracker.add(cause);
			Integer returnCode = null;

			// Only the two SMTP failure types carry a return code; for example, 451 leads to a
			// retry, while 550 does not.
			if (cause instanceof SMTPSendFailedException) {
				returnCode = ((SMTPSendFailedException)cause).getReturnCode();
			}
			if (cause instanceof SMTPAddressFailedException) {
				returnCode = ((SMTPAddressFailedException)cause).getReturnCode();
			}
			//Status codes 4xx are temporary problems, might be worth a retry
			if (returnCode != null && returnCode >= 400 && returnCode < 500) {
				return true;
			}

			if (!isUnique) {
				break;
			}
		}
		return false;
	}

	private static <T> T attemptAction(Callable<T> actionMethod, int attemptNo, IReconnectable instance, Closeable closeOnTimeout, Object remoteActionLock, long selfTerminateTimeout) throws Exception {
		// Already on a worker thread: runs inline, with no new thread and no timeout of its own.
		if (Objects.equals(Boolean.TRUE, isResilientActionThread.get())) {
			return attemptOnCurrentThread(actionMethod, attemptNo, instance, closeOnTimeout, remoteActionLock);
		}

		// The worker hands its result or failure back through these references.
		AtomicReference<T> actionMethodResult = new AtomicReference<>();
		AtomicReference<Exception> actionMethodException = new AtomicReference<>();
		Thread executor = new Thread() {
			@Override
			public void run() {
				try {
					isResilientActionThread.set(true);
					actionMethodResult.set(attemptOnCurrentThread(actionMethod, attemptNo, instance, closeOnTimeout, remoteActionLock));
					actionMethodException.set(null);
				} catch (Exception ex) {
					actionMethodException.set(ex);
				}
			}
		};
		executor.start();
		InterruptedException interruptedException = null;
		
		try {
			// Waits at most the timeout; a timeout of 0 makes join wait until the worker ends.
			executor.join(selfTerminateTimeout);
		} catch (InterruptedException ex) {
			interruptedException = ex;
		}

		// For a finished worker, its exception wins, then an interruption of the caller, then the
		// result.
		if (!executor.isAlive()) {
			if (actionMethodException.get() != null) {
				throw actionMethodException.get();
			} else if (interruptedException != null) {
				throw interruptedException;
			} else {
				return actionMethodResult.get();
			}
		} else {
			// A still-running worker is interrupted, and a watcher thread waits
			// SELF_TERMINATE_TIMEOUT more before closing closeOnTimeout if the worker is still alive;
			// the caller does not wait for that.
			executor.interrupt();

			new Thread() {
				@Override
				public void run() {
					try {
						executor.join(SELF_TERMINATE_TIMEOUT);
						if (executor.isAlive() && closeOnTimeout != null) {
							closeOnTimeout.close();
						}
					} catch (Exception ex) {
						//The thread might not take the hint.
						//Will either end up hung, or will end up terminating itself.
					}
				}
			}.start();

			// The caller then throws at once: its own interruption first, else any failure the
			// worker recorded, else TimeoutException.
			if (interruptedException != null) {
				throw interruptedException;
			} else if (actionMethodException.get() != null) {
				throw actionMethodException.get();
			} else {
				throw new TimeoutException();
			}
		}
	}

	private static <T> T attemptOnCurrentThread(Callable<T> actionMethod, int attemptNo, IReconnectable instance, Closeable closeOnTimeout, Object remoteActionLock) throws Exception {
		// Without a lock, attempts on the same target from different callers may overlap.
		if (remoteActionLock == null) {
			return attemptOnCurrentThread(actionMethod, attemptNo, instance, closeOnTimeout);
		}

		// The lock covers both reconnecting and the action; because it is taken on the worker
		// thread, time spent waiting for it counts against the attempt's timeout.
		synchronized(remoteActionLock) {
			return attemptOnCurrentThread(actionMethod, attemptNo, instance, closeOnTimeout);
		}
	}

	private static <T> T attemptOnCurrentThread(Callable<T> actionMethod, int attemptNo, IReconnectable instance, Closeable closeOnTimeout) throws Exception {
		// The first attempt reconnects only when isConnected(false) reports no connection, while
		// every retry reconnects unconditionally; without an instance, retries just pause
		// NON_RECONNECTABLE_FALLBACK_DELAY.
		if (instance != null && (attemptNo > 0 || !instance.isConnected(false))) {
			instance.reconnect();
		} else if (attemptNo > 0){
			Thread.sleep(NON_RECONNECTABLE_FALLBACK_DELAY);
		}
		return actionMethod.call();
	}

	/**
	 * Interface for objects that can be reconnected
	 */
	public interface IReconnectable {
		/**
		 * @return true if connected, false otherwise
		 */
		boolean isConnected(boolean verifyConnection);

		/**
		 * Reconnect
		 *
		 * @throws Exception exception
		 */
		void reconnect() throws Exception;
	}
}
