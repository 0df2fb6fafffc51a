/*
 * Sends email over SMTP through a single Jakarta Mail transport that the constructor opens and
 * reconnect reopens. The constructor stores the settings, picks a port and then connects.
 * createSmtpSession turns the settings into session properties and credentials, and for XOAUTH2 it
 * fetches an OAuth access token. The transport, session and connected fields are shared state,
 * guarded by connectionLock in reconnect and close, and sendMessage uses whichever session and
 * transport are current. Because the class implements IReconnectable, withRetry passes it on as
 * the reconnect callback.
 */
package org.nordador.orqa.email.outgoing;

import jakarta.mail.Authenticator;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.SocketUtils;
import org.nordador.orqa.email.MimeUtils;
import org.nordador.orqa.email.ResilientActionTools;
import org.nordador.orqa.email.enums.AuthenticationMechanism;
import org.nordador.orqa.email.enums.ConnectionSecurityProtocol;
import org.nordador.orqa.oauth.OAuthScope;
import org.nordador.orqa.oauth.OAuthToken;
import org.nordador.orqa.oauth.OAuthUtils;

/**
 * Sends emails via SMTP/s.
 * <p>
 * Auto-discovers if connection should use SSL/TLS and SMTPS version of port.
 */
public class SMTPOutgoingMailServer extends OutgoingMailServer implements ResilientActionTools.IReconnectable {

	private static final Logger LOG = Logger.getLogger(SMTPOutgoingMailServer.class);

	private static final int SMTP_DEFAULT_CLEAR_PORT = 25;

	private static final int SMTPS_IMPLICIT_TLS_PORT = 465;
	private static final int SMTPS_START_TLS_PORT = 587;

	/**
	 * Probe order when no port is given: implicit TLS first, then STARTTLS.
	 */
	private static final List<Integer> SMTPS_DEFAULT_SECURE_PORTS = Arrays.asList(SMTPS_IMPLICIT_TLS_PORT, SMTPS_START_TLS_PORT);

	private final String host;
	private final int port;
	private final String username;
	private final String fromAddress;
	private final String fromName;
	private final String password;
	private final String oAuthStore;
	private final String oAuthSecretId;
	private final ConnectionSecurityProtocol securityProtocol;
	private final AuthenticationMechanism authMechanism;

	/**
	 * Replaced together with session only after a connect succeeds, and read without the lock by
	 * isConnected and sendMessage.
	 */
	private Transport transport;
	private Session session;

	/**
	 * Set to true after a successful connect and to false by close; a passive isConnected check
	 * relies on it alone.
	 */
	private boolean connected;

	private final Object connectionLock = new Object();

	/**
	 * Instantiates a connection to a Simple Mail Transfer Protocol (SMTP) server.
	 * 
	 * @param host               The SMTP host address to connect to.
	 * @param port               The port to connect to. Will be resolved automatically if set to null.
	 * @param username           The username for authentication.
	 * @param fromAddress        The email address to place in the 'From' field.
	 * @param fromName           A nickname to show as email sender.
	 * @param password           The password associated with the username.
	 * @param oAuthStore         The OAuth store location.
	 * @param oAuthSecretId      The secret ID used for OAuth authentication.
	 * @param securityProtocol   The type of security protocol to use for the connection.
	 * @param authMechanism      The authentication mechanism to be used.
	 * 
	 * @throws Exception If there is an error connecting to the SMTP server.
	 */
	public SMTPOutgoingMailServer(String host, Integer port, String username, String fromAddress, String fromName, String password, String oAuthStore, String oAuthSecretId, ConnectionSecurityProtocol securityProtocol, AuthenticationMechanism authMechanism) throws Exception {
		this.host = host;
		this.username = username;
		this.fromAddress = fromAddress;
		this.fromName = fromName;
		this.password = password;
		this.oAuthStore = oAuthStore;
		this.oAuthSecretId = oAuthSecretId;
		this.securityProtocol = securityProtocol;
		this.authMechanism = authMechanism;
		
		// Must follow the field assignments because port resolution reads host and
		// securityProtocol. It must also come before reconnect because the session properties read
		// port.
		this.port = resolveSmtpPort(port);

		// Instantiate SMTP connection
		reconnect();
	}

	@Override
	public void reconnect() throws Exception {
		synchronized (connectionLock) {
			// Uses the active check, so a transport the server has dropped is replaced even while
			// the flag still says connected.
			if (this.isConnected(true)) {
				return;
			}
			// Closing the old transport first clears connected, so a failed reconnect does not
			// leave the flag describing a stale link.
			if (transport != null) {
				close();
			}

			// Local variables keep the fields unchanged until a transport has actually connected.
			Session session = createSmtpSession(true);
			Transport transport = null;
			try {
				transport = session.getTransport();
				transport.connect();
			} catch (MessagingException e) {
				// With AUTO the first attempt uses implicit SSL. If that fails, the session is
				// rebuilt without it but with STARTTLS still enabled, and a second failure
				// propagates. Any other protocol rethrows at once.
				if (securityProtocol == ConnectionSecurityProtocol.AUTO) {
					if (session.getProperty("mail.smtp.ssl.enable").equalsIgnoreCase("true")) {
						// Implicit SSL connection failed, retry without it
						session = createSmtpSession(false);
						transport = session.getTransport();
						transport.connect();
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}

			this.transport = transport;
			this.session = session;
			this.connected = true;
		}
	}

	private int resolveSmtpPort(Integer nominatedPort) {
		// An explicit port is used as given, with no probing.
		if (nominatedPort != null) {
			return nominatedPort.intValue();
		}
		
		if (securityProtocol == ConnectionSecurityProtocol.NONE) {
			return SMTP_DEFAULT_CLEAR_PORT;
		}
		
		// LinkedHashSet keeps insertion order and drops duplicates. For START_TLS the order is 587
		// then 465; for AUTO or SSL_TLS it is 465 then 587.
		Set<Integer> smtpsPortsToTest = new LinkedHashSet<>();
		
		if (securityProtocol == ConnectionSecurityProtocol.START_TLS) {
			smtpsPortsToTest.add(SMTPS_START_TLS_PORT);
		}
		smtpsPortsToTest.addAll(SMTPS_DEFAULT_SECURE_PORTS);
		
		for (int securePort : smtpsPortsToTest) {
			// The first candidate port that accepts a socket connection is chosen.
			if (SocketUtils.isPortOpen(host, securePort)) {
				return securePort;
			}
		}
		// If no candidate answers, the first one is used, for example 587 for START_TLS.
		return smtpsPortsToTest.iterator().next();
	}
	
	private Session createSmtpSession(boolean allowSsl) throws Exception {
		if (host == null) {
			throw new Exception("The SMTP server is not specified in the email preferences page.");
		}
		
		// At least one of the username, sender address or sender name must identify the sender
		// before any session is built.
		if (username.trim().isEmpty() && fromAddress == null && fromName == null) {
			throw new Exception("No SMTP Username, 'From Address' or 'From Name' is specified in the email preferences page, at least one of these must be provided to identify the mail sender.");
		}

		Properties sessionProperties = new Properties();
		sessionProperties.setProperty("mail.transport.protocol", "smtp");
		sessionProperties.setProperty("mail.smtp.host", host);
		sessionProperties.setProperty("mail.smtp.port", Integer.toString(port));
		sessionProperties.setProperty("mail.smtp.auth", "true");

		// AUTO enables STARTTLS without requiring it, while START_TLS also marks it as required.
		if (securityProtocol == ConnectionSecurityProtocol.AUTO || securityProtocol == ConnectionSecurityProtocol.START_TLS) {
			sessionProperties.setProperty("mail.smtp.starttls.enable", "true");
			sessionProperties.put("mail.pop3.starttls.enable", "true");
		}
		if (securityProtocol == ConnectionSecurityProtocol.START_TLS) {
			sessionProperties.setProperty("mail.smtp.starttls.required", "true");
		}

		// Authentication
		String password = this.password;
		String username = this.username;
		// For XOAUTH2 the access token replaces the password and the token's target user replaces
		// the username. Each session build calls authorise again.
		if (authMechanism == AuthenticationMechanism.XOAUTH2) {
			sessionProperties.put("mail.smtp.auth.mechanisms", "XOAUTH2");
			OAuthToken token = OAuthUtils.authorise(username, password, host, Arrays.asList(OAuthScope.SMTP), oAuthStore, oAuthSecretId);
			password = token.getAccessToken();
			username = token.getTargetUser();
		}

		// SSL trust
		sessionProperties.setProperty("mail.smtp.ssl.checkserveridentity", "true");
		// allowSsl lets the AUTO fallback rebuild the same session without implicit SSL.
		if (allowSsl && (securityProtocol == ConnectionSecurityProtocol.AUTO || securityProtocol == ConnectionSecurityProtocol.SSL_TLS)) {
			sessionProperties.setProperty("mail.smtp.ssl.enable", "true");
		}

		String from = fromAddress != null ? fromAddress : this.username;
		if (this.fromName != null) {
			from = String.format("%s (%s)", from, this.fromName);
		}
		sessionProperties.setProperty("mail.from", from);
		// The credentials are fixed when the session is built, and the authenticator returns the
		// same pair every time it is asked.
		final PasswordAuthentication passwordAuthentication = new PasswordAuthentication(username, password);
		return Session.getInstance(sessionProperties, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return passwordAuthentication;
			}
		});
	}

	@Override
	public boolean isConnected(boolean activeTest) {
		try {
			if (!connected) {
				return false;
			}
			if (!activeTest) {
				// Assumed connected as not already closed
				return true;
			}
			return transport.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void close() {
		synchronized (connectionLock) {
			try {
				// A failure while closing is only logged at debug level, so connected is always
				// cleared afterwards.
				transport.close();
			} catch (Exception e) {
				LOG.debug(e.getLocalizedMessage(), e);
			}
			this.connected = false;
		}
	}

	@Override
	public void sendMessage(String to, String cc, String bcc, String subject, List<IFileStore> attachments, Object contents) throws Exception {
		withRetry("Send email via SMTP", new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The current session and transport are read on each attempt, so an attempt made
				// after reconnect uses the new connection, and the message is rebuilt every time.
				MimeMessage message = MimeUtils.createMimeMessage(session, null, to, cc, bcc, subject, attachments, contents);
				transport.sendMessage(message, message.getAllRecipients());
				return null;
			}
		});
	}
}
