/*
 * The settings of one email session: the mailbox side (protocol, server, security, sign-in and
 * default access mode) and the outgoing side (SMTP server, security, sign-in and sender), plus
 * extra mail properties for the mailbox. Blank hosts, OAuth stores and secret ids and sender
 * fields become null, since the sessions test them against null; usernames and passwords are kept
 * as given.
 */
package org.nordador.orqa.email;

import java.net.URI;
import java.util.Map;

import org.nordador.orqa.email.enums.AuthenticationMechanism;
import org.nordador.orqa.email.enums.ConnectionSecurityProtocol;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.enums.MailboxProtocol;

/**
 * Every field is final and set once by the constructor. There are no setters.
 */
public class EmailConfig {

	private final MailboxProtocol mailboxProtocol;
	/**
	 * Trimmed or null. It may be a bare host, a host with port or path, or a full URL;
	 * getMailboxDomain handles all three.
	 */
	private final String mailboxHost;
	/**
	 * Null when no port is given. Ports are not checked for range.
	 */
	private final Integer mailboxPort;
	private final ConnectionSecurityProtocol mailboxSecurity;
	private final AuthenticationMechanism mailboxAuthMechanism;
	private final String mailboxUsername;
	private final String mailboxPassword;
	/**
	 * Null unless non-blank. The sessions test these against null.
	 */
	private final String mailboxOAuthStore;
	private final String mailboxOAuthSecretId;
	/**
	 * The access mode folders use when none is requested.
	 */
	private final FolderAccessMode mailboxDefaultAccessMode;
	private final String smtpHost;
	private final Integer smtpPort;
	private final ConnectionSecurityProtocol smtpSecurity;
	private final AuthenticationMechanism smtpAuthMechanism;
	private final String smtpUsername;
	private final String smtpPassword;
	private final String smtpOAuthStore;
	private final String smtpOAuthSecretId;
	private final String smtpFromName;
	/**
	 * Null when blank, like the sender name.
	 */
	private final String smtpFromAddress;
	/**
	 * Stored as the caller's own map object, not a copy, and may be null.
	 */
	private final Map<String, Object> mailboxProperties;

	public EmailConfig(MailboxProtocol mailboxProtocol, String mailboxHost, Integer mailboxPort, ConnectionSecurityProtocol mailboxSecurity,
			AuthenticationMechanism mailboxAuthMechanism, String mailboxUsername, String mailboxPassword, String mailboxOAuthStore,
			String mailboxOAuthSecretId, FolderAccessMode mailboxDefaultAccessMode, String smtpHost, Integer smtpPort,
			ConnectionSecurityProtocol smtpSecurity, AuthenticationMechanism smtpAuthMechanism, String smtpUsername, String smtpPassword,
			String smtpOAuthStore, String smtpOAuthSecretId, String smtpFromName, String smtpFromAddress, Map<String, Object> mailboxProperties) {
		this.mailboxProtocol = mailboxProtocol;
		// Trimmed as well as null-checked, so "  host  " is stored as "host".
		this.mailboxHost = nullIfBlank(mailboxHost);
		this.mailboxPort = mailboxPort;
		this.mailboxSecurity = mailboxSecurity;
		this.mailboxAuthMechanism = mailboxAuthMechanism;
		this.mailboxUsername = mailboxUsername;
		this.mailboxPassword = mailboxPassword;
		this.mailboxOAuthStore = nullIfBlank(mailboxOAuthStore);
		this.mailboxOAuthSecretId = nullIfBlank(mailboxOAuthSecretId);
		this.mailboxDefaultAccessMode = mailboxDefaultAccessMode;
		this.smtpHost = nullIfBlank(smtpHost);
		this.smtpPort = smtpPort;
		this.smtpSecurity = smtpSecurity;
		this.smtpAuthMechanism = smtpAuthMechanism;
		this.smtpUsername = smtpUsername;
		this.smtpPassword = smtpPassword;
		this.smtpOAuthStore = nullIfBlank(smtpOAuthStore);
		this.smtpOAuthSecretId = nullIfBlank(smtpOAuthSecretId);
		this.smtpFromName = nullIfBlank(smtpFromName);
		this.smtpFromAddress = nullIfBlank(smtpFromAddress);
		// No copy is made, so later changes to the caller's map are visible through
		// getMailboxProperties.
		this.mailboxProperties = mailboxProperties;
	}

	/**
	 * Whitespace-only input counts as blank. For example "   " gives null, while " a " gives "a".
	 */
	private static String nullIfBlank(String value) {
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	/**
	 * The host name of the mailbox server, also when the host is given as a URL (as for EWS), or
	 * null.
	 */
	public String getMailboxDomain() {
		if (mailboxHost == null)
			return null;
		if (mailboxHost.contains("://"))
			return URI.create(mailboxHost).getHost();
		// Without a scheme, everything from the first ':' or '/' is removed, so "server:993" and
		// "server/inbox" both yield "server".
		return mailboxHost.replaceAll("[:/].*$", "");
	}

	public MailboxProtocol getMailboxProtocol() {
		return mailboxProtocol;
	}

	public String getMailboxHost() {
		return mailboxHost;
	}

	public Integer getMailboxPort() {
		return mailboxPort;
	}

	public ConnectionSecurityProtocol getMailboxSecurity() {
		return mailboxSecurity;
	}

	public AuthenticationMechanism getMailboxAuthMechanism() {
		return mailboxAuthMechanism;
	}

	public String getMailboxUsername() {
		return mailboxUsername;
	}

	public String getMailboxPassword() {
		return mailboxPassword;
	}

	public String getMailboxOAuthStore() {
		return mailboxOAuthStore;
	}

	public String getMailboxOAuthSecretId() {
		return mailboxOAuthSecretId;
	}

	public FolderAccessMode getMailboxDefaultAccessMode() {
		return mailboxDefaultAccessMode;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public Integer getSmtpPort() {
		return smtpPort;
	}

	public ConnectionSecurityProtocol getSmtpSecurity() {
		return smtpSecurity;
	}

	public AuthenticationMechanism getSmtpAuthMechanism() {
		return smtpAuthMechanism;
	}

	public String getSmtpUsername() {
		return smtpUsername;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	public String getSmtpOAuthStore() {
		return smtpOAuthStore;
	}

	public String getSmtpOAuthSecretId() {
		return smtpOAuthSecretId;
	}

	/**
	 * Null rather than blank when no sender name was given.
	 */
	public String getSmtpFromName() {
		return smtpFromName;
	}

	public String getSmtpFromAddress() {
		return smtpFromAddress;
	}

	public Map<String, Object> getMailboxProperties() {
		return mailboxProperties;
	}
}
