/*
 * Tests OAuth sign-in through a SignInServer on port 443, to which the JVM resolves the sign-in
 * host names, and the mail actions that authenticate with the tokens it issues.
 * OAuthUtils.authorise takes the user, password, mail host, scopes, the "LOCAL" store and a secret
 * id; the stored credential is then found by user and mail domain, office365.com or gmail.com. The
 * XOAUTH2 test starts GreenMail as a separate process whose user passwords are the tokens just
 * issued, and the Graph test checks the MailStore the sign-in server keeps for the user. Each test
 * writes the email preferences it needs before running actions.
 */
package org.nordador.orqa.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nordador.orqa.email.enums.AuthenticationMechanism;
import org.nordador.orqa.email.enums.MailboxProtocol;
import org.nordador.orqa.launcher.Launcher;
import org.nordador.orqa.oauth.OAuthCredential;
import org.nordador.orqa.oauth.OAuthCredentialStore;
import org.nordador.orqa.oauth.OAuthScope;
import org.nordador.orqa.oauth.OAuthToken;
import org.nordador.orqa.oauth.OAuthUtils;
import org.nordador.orqa.recordset.Recordset;

import stub.exchange.MailStore;
import stub.exchange.SignInServer;

/**
 * Sign-in through the sign-in stand-in with the headless browser, and the mail jobs that use the
 * tokens: XOAUTH2 against GreenMail and Microsoft Graph. Its JVM maps the code's host names to the
 * stand-in (see the pom).
 */
public class OAuthJobsTest {

	private static SignInServer signIn;

	@BeforeClass
	public static void platform() throws Exception {
		// user.home and the preferences location point into a fresh temporary folder for this
		// class.
		File home = Files.createTempDirectory("oauth-jobs").toFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("orqa.preferences", new File(home, "preferences").getPath());
		// The two accounts the sign-in server accepts, both with the password that authorise
		// passes.
		Map<String, String> users = Map.of("alice", "secret", "svc", "secret");
		// The signin.folder system property names the folder the server is built from; 443 is the
		// standard HTTPS port.
		signIn = new SignInServer(new File(System.getProperty("signin.folder")), 443, users);
		signIn.start();
		Launcher.createRegistry();
	}

	@AfterClass
	public static void stop() {
		signIn.stop();
	}

	/**
	 * Every call asks only for the IMAP scope with the fixed password; an empty secret id is used
	 * to show that no new sign-in takes place.
	 */
	private static OAuthToken authorise(String user, String domain, String secretId) throws Exception {
		return OAuthUtils.authorise(user, "secret", domain, Arrays.asList(OAuthScope.IMAP), "LOCAL", secretId);
	}

	private static OAuthCredential stored(String user, String domain) throws Exception {
		// The credential is keyed by mail domain, not by the host name given to authorise.
		return OAuthCredentialStore.getLocalOAuthStore().getCredential(user, domain);
	}

	@Test
	public void microsoftCredentialLifecycle() throws Exception {
		// A new credential by automated sign-in, kept in the local store; its token lasts a minute.
		signIn.setTokenLifetime(60);
		String first = authorise("alice", "outlook.office365.com", "sid").getAccessToken();
		assertEquals(first, stored("alice", "office365.com").getAccessToken());

		// The token about to expire is refreshed and written back, without a sign-in: with no
		// secret id a sign-in would be refused.
		String refreshed = authorise("alice", "outlook.office365.com", "").getAccessToken();
		assertNotEquals(first, refreshed);
		assertEquals(refreshed, stored("alice", "office365.com").getAccessToken());

		// A revoked refresh token leads to a new sign-in, which needs the secret id.
		signIn.revoke("alice");
		try {
			authorise("alice", "outlook.office365.com", "");
			fail("revoked refresh token used");
		} catch (Exception e) {
			// With the refresh token revoked and no secret id, authorise fails with an error
			// saying no OAuth credentials are available.
			assertTrue(e.getMessage(), e.getMessage().contains("No OAuth credentials"));
		}
		// Supplying the secret id again signs in anew and yields a third, different token.
		String again = authorise("alice", "outlook.office365.com", "sid").getAccessToken();
		assertNotEquals(refreshed, again);

		// A token that lasts is served from the cached credential.
		signIn.setTokenLifetime(3600);
		// This call still refreshes the one-minute token, now issued for an hour, so the
		// comparison is between the results of two calls made after that refresh.
		String lasting = authorise("alice", "outlook.office365.com", "").getAccessToken();
		assertEquals(lasting, authorise("alice", "outlook.office365.com", "").getAccessToken());
	}

	@Test
	public void googleCredentialIsSignedInAndCached() throws Exception {
		// Signs in with the secret id, and the token is stored under the domain gmail.com.
		OAuthToken token = authorise("alice", "imap.gmail.com", "sid");
		assertEquals(token.getAccessToken(), stored("alice", "gmail.com").getAccessToken());
		// The second call has no secret id, so it can only succeed from the cached credential,
		// which returns the same token.
		assertEquals(token.getAccessToken(), authorise("alice", "imap.gmail.com", "").getAccessToken());
	}

	/**
	 * A null host or port is written as an empty string or zero; both mailbox and SMTP use XOAUTH2
	 * with the secret id "sid".
	 */
	private static void settings(MailboxProtocol protocol, String user, String mailboxHost, Integer mailboxPort, String smtpHost, Integer smtpPort) {
		IPreferenceStore store = EmailPreferences.getStore();
		store.setValue(EmailPreferences.MAILBOX_PROTOCOL, protocol.getPreferenceString());
		store.setValue(EmailPreferences.MAILBOX_AUTHENTICATION_MECHANISM, AuthenticationMechanism.XOAUTH2.getPreferenceString());
		store.setValue(EmailPreferences.MAILBOX_HOST, mailboxHost == null ? "" : mailboxHost);
		store.setValue(EmailPreferences.MAILBOX_PORT, mailboxPort == null ? 0 : mailboxPort);
		store.setValue(EmailPreferences.MAILBOX_USERNAME, user);
		store.setValue(EmailPreferences.MAILBOX_PASSWORD, "secret");
		store.setValue(EmailPreferences.MAILBOX_OAUTH_SECRET_ID, "sid");
		store.setValue(EmailPreferences.SMTP_AUTHENTICATION_MECHANISM, AuthenticationMechanism.XOAUTH2.getPreferenceString());
		store.setValue(EmailPreferences.SMTP_HOST, smtpHost == null ? "" : smtpHost);
		store.setValue(EmailPreferences.SMTP_PORT, smtpPort == null ? 0 : smtpPort);
		store.setValue(EmailPreferences.SMTP_USERNAME, user);
		store.setValue(EmailPreferences.SMTP_PASSWORD, "secret");
		store.setValue(EmailPreferences.SMTP_OAUTH_SECRET_ID, "sid");
		store.setValue(EmailPreferences.SMTP_FROM_ADDRESS, "alice@example.com");
	}

	@Test
	public void imapAndSmtpWithXoauth2ActForTheTargetUser() throws Exception {
		// svc signs in at Microsoft for alice, and at Google for bob; GreenMail knows alice and bob
		// with those tokens as their passwords.
		List<OAuthScope> scopes = Arrays.asList(OAuthScope.IMAP, OAuthScope.SMTP);
		// The user is given as signing account, backslash, target user; the scopes cover IMAP and
		// SMTP, so one token serves both sending and counting.
		String microsoft = OAuthUtils.authorise("svc\\alice", "secret", "outlook.office365.com", scopes, "LOCAL", "sid").getAccessToken();
		String google = OAuthUtils.authorise("svc\\bob", "secret", "imap.gmail.com", scopes, "LOCAL", "sid").getAccessToken();
		// GreenMail's standalone jar is configured by system properties: SMTP on 4025 and IMAP on
		// 4143 on loopback, with users in login:password@domain form and the tokens as passwords.
		Process greenMail = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dgreenmail.smtp.hostname=127.0.0.1",
				"-Dgreenmail.smtp.port=4025", "-Dgreenmail.imap.hostname=127.0.0.1", "-Dgreenmail.imap.port=4143",
				"-Dgreenmail.users=alice:" + microsoft + "@example.com,bob:" + google + "@example.com", "-jar", System.getProperty("greenmail.jar"))
				.inheritIO().start();
		try {
			// Tries the IMAP port up to 100 times, 200 ms apart, for about 20 seconds; if it never
			// connects the loop simply ends and the test goes on.
			for (int i = 0; i < 100; i++) {
				try (Socket socket = new Socket("127.0.0.1", 4143)) {
					break;
				} catch (Exception e) {
					Thread.sleep(200);
				}
			}
			// The host names of the public services are kept, while the ports point at the
			// GreenMail child process.
			settings(MailboxProtocol.IMAP, "svc\\alice", "outlook.office365.com", 4143, "smtp.office365.com", 4025);
			run("EmailSend", "to=alice@example.com", "subject=token mail", "body=sent with XOAUTH2");
			settings(MailboxProtocol.IMAP, "svc\\bob", "imap.gmail.com", 4143, "smtp.gmail.com", 4025);
			run("EmailSend", "to=bob@example.com", "subject=google token mail", "body=sent with XOAUTH2");
			// A short pause so that GreenMail has delivered both messages before they are counted.
			Thread.sleep(500);
			// Counts with the Google settings still in place; only the second message has "google"
			// in its subject.
			assertEquals(1, run("EmailGetCount", "mailboxFolder=INBOX", "subject=google", "seenFlag=Any"));
			// Switches back to the Microsoft settings to count the first message in that user's
			// mailbox.
			settings(MailboxProtocol.IMAP, "svc\\alice", "outlook.office365.com", 4143, "smtp.office365.com", 4025);
			assertEquals(1, run("EmailGetCount", "mailboxFolder=INBOX", "subject=token", "seenFlag=Any"));
		} finally {
			// The GreenMail process is destroyed even when an assertion fails.
			greenMail.destroy();
		}
	}

	@Test
	public void graphMailJobs() throws Exception {
		// Graph needs no host or port, so only the user, mechanism, password and secret id are
		// set.
		settings(MailboxProtocol.GRAPH, "alice", null, null, null, null);
		MailStore mailbox = signIn.mailbox("alice");
		File attachment = Files.writeString(new File(System.getProperty("user.home"), "notes.txt").toPath(), "attached").toFile();
		run("EmailSend", "to=alice@example.com", "subject=invoice 9", "body=<html><body><b>pay</b></body></html>", "attachment=" + attachment,
				"+", "EmailSend", "to=alice@example.com", "subject=spam now", "body=buy",
				"+", "EmailSend", "to=alice@example.com", "subject=hello", "body=hi");
		// Mail sent to the user's own address lands in the inbox of the MailStore that the sign-in
		// server holds for that user.
		assertEquals(3, mailbox.itemsIn(mailbox.wellKnown("inbox").id).size());
		assertEquals("attached", new String(mailbox.itemsIn(mailbox.wellKnown("inbox").id).get(0).attachments.get(0).content));
		assertEquals(1, run("EmailGetCount", "mailboxFolder=Inbox", "subject=invoice", "seenFlag=Any"));
		// The folder lookup's string form is the pattern it was given.
		assertEquals("Sent*", run("EmailGetFolder", "folder=Sent*").toString());

		File saved = new File(System.getProperty("user.home"), "graph-attachments");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> received = (List<Map<String, Object>>) run("EmailReceive", "mailboxFolder=Inbox", "subject=invoice",
				"seenFlag=Unread", "markAs=Seen", "localExpressionMatching=false", "attachmentFolder=" + saved);
		assertEquals(1, received.size());
		assertTrue(received.get(0).get("HTML").toString().contains("<b>pay</b>"));
		assertEquals("attached", Files.readString(new File(saved, "notes.txt").toPath()));

		// The hello message is marked read and then moved, and the Deleted Items counts below
		// check both steps.
		run("EmailReceive", "mailboxFolder=Inbox", "subject=hello", "seenFlag=Any", "maxMessages=1", "localExpressionMatching=false",
				"+", "EmailMarkAs", "message=$1", "seen=true",
				"+", "EmailMove", "message=$1", "targetFolder=Deleted Items");
		assertEquals(1, run("EmailGetCount", "mailboxFolder=Deleted Items", "seenFlag=Any"));
		assertEquals(1, run("EmailGetCount", "mailboxFolder=Deleted Items", "seenFlag=Read"));
		assertEquals(0, run("EmailGetCount", "mailboxFolder=Inbox", "subject=hello", "seenFlag=Any"));
		// Drafts stays empty, so nothing was moved there by mistake.
		assertEquals(0, run("EmailGetCount", "mailboxFolder=Drafts", "seenFlag=Any"));

		// The invoice, marked Seen above, is marked Unseen by the second rule and the spam message
		// is deleted, giving one row each; the hello message already left the inbox.
		Recordset rules = (Recordset) run("EmailProcessRules", "mailboxFolder=Inbox", "seenFlag=Any", "stopOnError=false",
				"--", "EmailRule", "subject=*spam*", "delete=true",
				"--", "EmailRule", "subject=*invoice*", "markAs=Unseen");
		assertEquals(2, rules.getRows().size());
		// After the rules, only the invoice is left in the inbox, and it is unread again.
		assertEquals(1, run("EmailGetCount", "mailboxFolder=Inbox", "seenFlag=Any"));
		assertEquals(1, run("EmailGetCount", "mailboxFolder=Inbox", "seenFlag=Unread"));
	}

	private static Object run(String... args) throws Exception {
		return Launcher.runAction(args);
	}
}
