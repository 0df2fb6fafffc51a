/*
 * Holds one email configuration's mailbox and outgoing-mail connections behind a single named
 * session. The constructor decides once which of the two sides the session supports, then connects
 * both. The connect methods close any existing connection and build a new one. close() marks the
 * session closed for good, so later connect calls throw. The liveness checks combine those
 * connected flags with a probe of the underlying object.
 */
package org.nordador.orqa.email;

import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.email.enums.MailboxProtocol;
import org.nordador.orqa.email.mailbox.EWSMailbox;
import org.nordador.orqa.email.mailbox.GraphMailbox;
import org.nordador.orqa.email.mailbox.Mailbox;
import org.nordador.orqa.email.mailbox.StandardMailbox;
import org.nordador.orqa.email.outgoing.EWSOutgoingMailServer;
import org.nordador.orqa.email.outgoing.GraphOutgoingMailServer;
import org.nordador.orqa.email.outgoing.OutgoingMailServer;
import org.nordador.orqa.email.outgoing.SMTPOutgoingMailServer;
import org.nordador.orqa.session.Session;

public class EmailSession extends Session {

	private final String givenSessionName;
	private final String sessionName;
	private final boolean singleUse;
	
	private boolean closed = false;
	private boolean mailboxConnected = false;
	private boolean outgoingMailServerConnected = false;
	
	private EmailConfig config;
	private boolean supportsMailbox;
	private boolean supportsOutgoingMail;
	private Mailbox mailboxStore;
	private OutgoingMailServer outgoingMailServer;
	
	public EmailSession(String sessionName, String givenSessionName, EmailConfig config, 
			boolean singleUse, boolean requireMailbox, boolean requireOutgoingMail, ExecutionContext context) throws Exception {
		this.givenSessionName = givenSessionName;
		this.sessionName = sessionName;
		this.singleUse = singleUse;
		this.config = config;
		
		boolean mailboxConfigured = 
			config.getMailboxHost() != null ||
			config.getMailboxProtocol() == MailboxProtocol.GRAPH;
		
		// Sides the caller requires are always enabled. A single-use session gets only what was
		// required, while a reusable one also gets any side the config can support. For example, a
		// single-use session with an SMTP host that requires only outgoing mail gets no mailbox.
		this.supportsMailbox = requireMailbox || (!singleUse && mailboxConfigured);
		
		// Outgoing mail is available through an SMTP host, through EWS with a mailbox host, or
		// through Graph with no host at all.
		boolean outgoingMailConfigured = 
			config.getSmtpHost() != null ||
			(config.getMailboxProtocol() == MailboxProtocol.EWS && config.getMailboxHost() != null) ||
			config.getMailboxProtocol() == MailboxProtocol.GRAPH;
		
		this.supportsOutgoingMail = requireOutgoingMail || (!singleUse && outgoingMailConfigured);
			
		if (!supportsMailbox && !supportsOutgoingMail)
			throw new Exception("At least one of the Mailbox or SMTP hosts must be specified");
		
		// The mailbox connects first. If it throws, the constructor fails before the outgoing
		// server is attempted; if the outgoing server throws, the mailbox is closed again.
		connectMailbox();
		try {
			connectOutgoingMailServer();
		} catch (Exception e) {
			safeCloseMailbox();
			throw e;
		}
	}

	public Mailbox getMailbox() throws Exception {
		assertMailboxConfigured();
		return mailboxStore;
	}

	public OutgoingMailServer getOutgoingMailServer() throws Exception {
		assertOutgoingMailServerConfigured();
		return outgoingMailServer;
	}

	public String getDisplayName() {
		if (givenSessionName != null && !givenSessionName.isEmpty())
			return givenSessionName;
		else {
			// Falls back to the connection descriptor, for example "Unnamed Email Session - SMTP:
			// user@host".
			return String.format("Unnamed Email Session - %s", toString());
		}
	}
	
	@Override
	public String toString() {
		String sessionDescriptor = "";
		
		// The mailbox part needs both a protocol and a host, so a Graph-only config gives no
		// mailbox text. The result can be an empty string.
		if (config.getMailboxProtocol() != null && config.getMailboxHost() != null) {
				sessionDescriptor += config.getMailboxProtocol() + ": ";
			if (config.getMailboxUsername() != null)
				sessionDescriptor += config.getMailboxUsername() + "@";
			sessionDescriptor += config.getMailboxHost();
		}
		
		if (config.getSmtpHost() != null) {
			if (!sessionDescriptor.isEmpty()) 
				sessionDescriptor += " / ";
			sessionDescriptor += "SMTP: ";
			if (config.getSmtpUsername() != null)
				sessionDescriptor += config.getSmtpUsername() + "@";
			sessionDescriptor += config.getSmtpHost();			
		}
		
		return sessionDescriptor;
	}
	
	public EmailConfig getConfig() {
		return config;
	}
	
	public String getGivenName() {
		return givenSessionName;
	}
	
	public String getName() {
		return sessionName;
	}
	
	public boolean isSingleUse() {
		return singleUse;
	}

	/**
	 * Replaces the current outgoing connection: the old one is closed quietly first, then a new
	 * one is built only if this session supports outgoing mail.
	 */
	public void connectOutgoingMailServer() throws Exception {
		if (closed)
			throw new Exception("Session is closed");
		
		safeCloseOutgoingMailServer();
		outgoingMailServerConnected = false;
		if (supportsOutgoingMail)
			connectToOutgoingMailServer();
	}
	
	public void connectMailbox() throws Exception {
		if (closed)
			throw new Exception("Session is closed");
		
		safeCloseMailbox();
		mailboxConnected = false;
		if (supportsMailbox)
			connectToMailbox();
	}
	
	/**
	 * Returns the cached flag, cleared if the probe reports a disconnect or throws. Once false it
	 * stays false until connectMailbox runs again. activeTest is passed straight to the mailbox's
	 * own check.
	 */
	public boolean isMailboxAlive(boolean activeTest) {
		if (!supportsMailbox || closed || !mailboxConnected)
			return false;
		
		try {
			if (mailboxStore != null)
				if (!mailboxStore.isConnected(activeTest))
					mailboxConnected = false;
		} 
		catch (Exception e) {
			mailboxConnected = false;
		}
		return mailboxConnected;
	}
	
	public boolean isOutgoingMailAlive(boolean activeTest) {
		if (!supportsOutgoingMail || closed || !outgoingMailServerConnected)
			return false;
		
		try {
			if (outgoingMailServer != null)
				if (!outgoingMailServer.isConnected(activeTest))
					outgoingMailServerConnected = false;
		} 
		catch (Exception e) {
			outgoingMailServerConnected = false;
		}
		return outgoingMailServerConnected;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * Exceptions are swallowed so that reconnecting or closing carries on when the old connection
	 * is already broken.
	 */
	private void safeCloseMailbox() {
		try {
			if (mailboxStore != null)
				mailboxStore.close();
		} catch (Exception e) { } // swallow...
	}
	private void safeCloseOutgoingMailServer() {
		try {
			if (outgoingMailServer != null)
				outgoingMailServer.close();
		} catch (Exception e) { } // swallow...
	}
	/**
	 * Setting closed makes both connect methods throw from now on, and the cleared flags make both
	 * liveness checks return false.
	 */
	public void close() {
		safeCloseMailbox();
		safeCloseOutgoingMailServer();
		closed = true;
		mailboxConnected = false;
		outgoingMailServerConnected = false;
	}
	
	/**
	 * Picks the implementation by protocol. Any other protocol, including null, gets
	 * StandardMailbox. The connected flag is set only if the constructor returns normally.
	 */
	private void connectToMailbox() throws Exception {
		MailboxProtocol mailboxProtocol = config.getMailboxProtocol();
		if (mailboxProtocol == MailboxProtocol.EWS)
			mailboxStore = new EWSMailbox(this, config);
		else if (mailboxProtocol == MailboxProtocol.GRAPH)
			mailboxStore = new GraphMailbox(this, config);
		else
			mailboxStore = new StandardMailbox(this, config);
		
		mailboxConnected = true;
	}
	/**
	 * A non-blank SMTP host takes precedence, then EWS with a mailbox host, then Graph.
	 */
	private void connectToOutgoingMailServer() throws Exception {
		if (config.getSmtpHost() != null && !config.getSmtpHost().trim().isEmpty())
			outgoingMailServer = 
				new SMTPOutgoingMailServer(
					config.getSmtpHost(), 
					config.getSmtpPort(), 
					config.getSmtpUsername(), 
					config.getSmtpFromAddress(), 
					config.getSmtpFromName(),
					config.getSmtpPassword(),
					config.getSmtpOAuthStore(),
					config.getSmtpOAuthSecretId(),
					config.getSmtpSecurity(), 
					config.getSmtpAuthMechanism());
		else if (config.getMailboxHost() != null && config.getMailboxProtocol() == MailboxProtocol.EWS)
			outgoingMailServer = new EWSOutgoingMailServer(config);
		else if (config.getMailboxProtocol() == MailboxProtocol.GRAPH)
			outgoingMailServer = new GraphOutgoingMailServer(config);
		
		outgoingMailServerConnected = outgoingMailServer != null;
	}
	/**
	 * The getters depend on these null checks, since the fields stay null when a side was not
	 * connected.
	 */
	private void assertOutgoingMailServerConfigured() throws Exception {
		if (outgoingMailServer == null)
			throw new Exception("SMTP settings not configured for this session.");
	}
	private void assertMailboxConfigured() throws Exception {
		if (mailboxStore == null)
			throw new Exception("Mailbox settings not configured for this session.");
	}
}
