/*
 * Runs the email actions through Launcher.runAction against an in-process GreenMail server
 * offering SMTP, POP3 and IMAP on its test ports, and checks the results either in GreenMail's own
 * store or by running further counting actions. user.home and the preferences location are pointed
 * at a temporary folder before the registry is created, so the preferences written here go to that
 * folder. Before each test all mail is purged, the two users are set, the folders that moves and
 * rules need are created, and IMAP is selected; after each test the session this thread used last
 * is closed. GreenMail folder names use dots, while the actions take slash paths and wildcards.
 */
package org.nordador.orqa.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nordador.orqa.email.enums.MailboxProtocol;
import org.nordador.orqa.launcher.Launcher;
import org.nordador.orqa.recordset.Recordset;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The email actions as the platform stand-in's launcher runs them, against GreenMail.
 */
public class MailJobsTest {

	/**
	 * Temporary folder holding the user.home, the preferences and the attachment files for this
	 * class.
	 */
	private static File home;
	/**
	 * One GreenMail server for the whole class, started in platform and stopped in stop.
	 */
	private static GreenMail greenMail;
	/**
	 * The mailbox owner's account, set again before each test and needed to create its folders.
	 */
	private GreenMailUser alice;

	@BeforeClass
	public static void platform() throws Exception {
		home = Files.createTempDirectory("email-home").toFile();
		// Set before the registry is created and before the preference store is first used in a
		// test.
		System.setProperty("user.home", home.getPath());
		System.setProperty("orqa.preferences", new File(home, "preferences").getPath());
		Launcher.createRegistry();
		// ServerSetupTest runs SMTP on 3025, POP3 on 3110 and IMAP on 3143, the ports the settings
		// below point to.
		greenMail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
		greenMail.start();
	}

	@AfterClass
	public static void stop() {
		greenMail.stop();
	}

	@Before
	public void mailbox() throws Exception {
		// The server lives for the whole class, so mail left by earlier tests has to be cleared
		// first.
		greenMail.purgeEmailFromAllMailboxes();
		alice = greenMail.setUser("alice@example.com", "alice", "secret");
		greenMail.setUser("bob@example.com", "bob", "secret");
		ImapHostManager folders = greenMail.getManagers().getImapHostManager();
		for (String folder : new String[] { "Archive", "Invoices", "Projects", "Projects.Alpha", "Projects.Beta" }) {
			// The server runs for the whole class, so folders made for an earlier test may already
			// be there and are created only when missing.
			if (folders.getFolder(alice, folder) == null)
				folders.createMailbox(alice, folder);
		}
		// Every test starts on IMAP; the POP3 tests switch themselves to port 3110.
		settings(MailboxProtocol.IMAP, 3143);
	}

	@After
	public void noSessionLeft() throws Exception {
		// Without this, a session opened by one test could still be used by the next test's
		// actions on the same thread.
		EmailSessionManager.INSTANCE.closeSession(EmailSessionManager.INSTANCE.getLastSessionUsedByThisThread());
	}

	/** The email preferences as a user sets them: GreenMail's plain ports, security left at Auto. */
	private static void settings(MailboxProtocol protocol, int port) throws Exception {
		// Values written here are read by the next action that runs, which is how a test switches
		// protocol part way through.
		IPreferenceStore store = EmailPreferences.getStore();
		store.setValue(EmailPreferences.MAILBOX_PROTOCOL, protocol.getPreferenceString());
		store.setValue(EmailPreferences.MAILBOX_HOST, "127.0.0.1");
		store.setValue(EmailPreferences.MAILBOX_PORT, port);
		store.setValue(EmailPreferences.MAILBOX_USERNAME, "alice");
		store.setValue(EmailPreferences.MAILBOX_PASSWORD, "secret");
		store.setValue(EmailPreferences.SMTP_HOST, "127.0.0.1");
		store.setValue(EmailPreferences.SMTP_PORT, 3025);
		store.setValue(EmailPreferences.SMTP_USERNAME, "alice");
		store.setValue(EmailPreferences.SMTP_PASSWORD, "secret");
		store.setValue(EmailPreferences.SMTP_FROM_ADDRESS, "alice@example.com");
		store.setValue(EmailPreferences.SMTP_FROM_NAME, "Alice");
	}

	private static Object run(String... args) throws Exception {
		return Launcher.runAction(args);
	}

	private void deliver(String subject, String body) throws Exception {
		// Delivers over plain SMTP straight to GreenMail, not through the actions, so these
		// messages have a different sender from the ones EmailSend writes.
		GreenMailUtil.sendTextEmail("alice@example.com", "carol@example.com", subject, body, ServerSetupTest.SMTP);
	}

	@Test
	public void sendWritesRecipientsHtmlWithInlineImageAndAttachments() throws Exception {
		File attachment = new File(home, "notes.txt");
		Files.writeString(attachment.toPath(), "attached text");
		File image = new File(home, "logo.png");
		Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		// The to, cc and bcc addresses give three recipients, one of them only in bcc.
		run("EmailSend", "to=alice@example.com", "cc=bob@example.com", "bcc=dave@example.com", "subject=Report",
				"body=<html><body><p>See <b>this</b></p><img src=\"cid:logo.png\"/></body></html>",
				"attachment=" + attachment + "," + image);

		MimeMessage[] received = greenMail.getReceivedMessages();
		// GreenMail keeps one received copy per recipient, so to, cc and bcc give three.
		assertEquals(3, received.length);
		MimeMessage message = received[0];
		assertEquals("Report", message.getSubject());
		// The From header joins SMTP_FROM_NAME and SMTP_FROM_ADDRESS from the settings.
		assertEquals("Alice <alice@example.com>", message.getFrom()[0].toString());
		assertEquals("bob@example.com", message.getRecipients(Message.RecipientType.CC)[0].toString());
		String mime = GreenMailUtil.getWholeMessage(message);
		assertTrue(mime, mime.contains("<b>this</b>"));
		assertTrue(mime, mime.contains("Content-ID: <logo.png>"));
		assertTrue(mime, mime.contains("filename=notes.txt"));
		// Besides the HTML, the message holds the same text with the tags removed, "See this".
		assertTrue(mime, mime.contains("See this"));
	}

	@Test
	public void receiveFindsByTermsMarksAndSavesAttachments() throws Exception {
		deliver("invoice 1", "first");
		deliver("other", "second");
		// Files.writeString returns the path it wrote, which goes straight into the attachment
		// argument.
		run("EmailSend", "to=alice@example.com", "subject=invoice 2", "body=third", "attachment=" + Files.writeString(new File(home, "a.txt").toPath(), "A"));
		File attachments = new File(home, "received");
		attachments.mkdirs();

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> messages = (List<Map<String, Object>>) run("EmailReceive", "mailboxFolder=INBOX", "subject=invoice",
				"seenFlag=Unread", "markAs=Seen", "localExpressionMatching=false", "attachmentFolder=" + attachments);
		assertEquals(2, messages.size());
		// The two matches come back in delivery order, so index 1 is the one sent by EmailSend.
		assertEquals("third", messages.get(1).get("Text").toString().trim());
		// Attachments holds the paths of the saved files, here the one file from the sent message.
		assertEquals(Arrays.asList(new File(attachments, "a.txt").toString()), ((List<?>) messages.get(1).get("Attachments")).stream().map(Object::toString).toList());
		assertEquals("A", Files.readString(new File(attachments, "a.txt").toPath()));
		// Only "other" is still unread after both invoices were marked Seen.
		assertEquals(1, run("EmailGetCount", "mailboxFolder=INBOX", "seenFlag=Unread"));

		// With maxMessages=1 a single map comes back; From is the sender address as plain text.
		Map<?, ?> one = (Map<?, ?>) run("EmailReceive", "mailboxFolder=INBOX", "seenFlag=Any", "maxMessages=1", "localExpressionMatching=false");
		assertEquals("carol@example.com", one.get("From"));
		// When nothing matches with maxMessages=1, the result is null rather than an empty map.
		assertNull(run("EmailReceive", "mailboxFolder=INBOX", "subject=nothing like it", "seenFlag=Any", "maxMessages=1", "localExpressionMatching=false"));
	}

	@Test
	public void countAndFoldersFollowPathWildcards() throws Exception {
		deliver("a", "a");
		run("EmailSend", "to=alice@example.com", "subject=b", "body=b");
		assertEquals(2, run("EmailGetCount", "mailboxFolder=INBOX", "seenFlag=Any"));
		// The folder lookup's string form is the pattern it was given.
		assertEquals("Projects/*", run("EmailGetFolder", "folder=Projects/*").toString());
		assertEquals(0, run("EmailGetCount", "mailboxFolder=**/Beta", "seenFlag=Any"));
		// "**" counts across every folder; only INBOX holds mail, so the result is the 2 messages
		// there.
		assertEquals(2, run("EmailGetCount", "mailboxFolder=**", "seenFlag=Any"));
	}

	@Test
	public void markAndMoveAReceivedMessage() throws Exception {
		deliver("move me", "x");
		// The move runs before the mark, yet the mark still reaches the message, now in Archive,
		// as the Read count of 1 shows.
		run("EmailReceive", "mailboxFolder=INBOX", "seenFlag=Any", "maxMessages=1", "localExpressionMatching=false",
				"+", "EmailMove", "message=$1", "targetFolder=Archive",
				"+", "EmailMarkAs", "message=$1", "seen=true");
		assertEquals(0, run("EmailGetCount", "mailboxFolder=INBOX", "seenFlag=Any"));
		assertEquals(1, run("EmailGetCount", "mailboxFolder=Archive", "seenFlag=Read"));
	}

	@Test
	public void rulesMoveDeleteMarkAndCopyLocally() throws Exception {
		deliver("invoice 42", "pay");
		deliver("spam offer", "buy");
		deliver("hello", "hi");
		deliver("unmatched", "-");
		File copies = new File(home, "copies");
		// With localCopyTrigger=Matched Rule, a local copy is saved only for the messages that
		// matched a rule; the three "--" rules are numbered from 1 in the order given.
		Recordset result = (Recordset) run("EmailProcessRules", "mailboxFolder=INBOX", "seenFlag=Any", "stopOnError=false",
				"localCopyFolder=" + copies, "localCopyTrigger=Matched Rule",
				"--", "EmailRule", "subject=*invoice*", "targetFolder=Invoices",
				"--", "EmailRule", "subject=*spam*", "delete=true",
				"--", "EmailRule", "subject=hello", "markAs=Seen");
		// One row per message in delivery order: Matched Rule holds the rule number as text, and
		// the unmatched message has null.
		assertEquals(4, result.getRows().size());
		assertEquals("1", result.getValue(0, "Matched Rule"));
		assertEquals("true", String.valueOf(result.getValue(1, "Deleted")));
		assertEquals("Seen", result.getValue(2, "Marked As"));
		assertNull(result.getValue(3, "Matched Rule"));
		// Three copies, one per matched message; the unmatched message gets none.
		assertEquals(3, copies.list().length);
		assertEquals(1, run("EmailGetCount", "mailboxFolder=Invoices", "seenFlag=Any"));
		// INBOX keeps "hello" and "unmatched", and only "hello" was marked Seen, so 2 in all and 1
		// read.
		assertEquals(2, run("EmailGetCount", "mailboxFolder=INBOX", "seenFlag=Any"));
		assertEquals(1, run("EmailGetCount", "mailboxFolder=INBOX", "seenFlag=Read"));
	}

	@Test
	public void namedSessionServesActionsUntilClosed() throws Exception {
		deliver("one", "1");
		// Starting the session in its own run leaves it open for the runs that follow on this
		// thread.
		run("EmailSessionStart", "session=work");
		EmailSession session = EmailSessionManager.INSTANCE.getSession("work");
		assertEquals(1, run("EmailGetCount", "mailboxFolder=INBOX", "seenFlag=Any"));
		assertFalse(session.isClosed());
		run("EmailSessionClose", "session=work");
		assertTrue(session.isClosed());
		assertNull(EmailSessionManager.INSTANCE.getSession("work"));
		// Closing the named session also clears this thread's last-used session, so @After has
		// nothing left to close.
		assertNull(EmailSessionManager.INSTANCE.getLastSessionUsedByThisThread());
	}

	@Test
	public void pop3ReceivesAndCountsTheInbox() throws Exception {
		// Switches the mailbox settings to POP3 on GreenMail's POP3 port; sending still uses SMTP.
		settings(MailboxProtocol.POP3, 3110);
		deliver("pop one", "via pop");
		deliver("pop two", "again");
		assertEquals(2, run("EmailGetCount", "mailboxFolder=INBOX", "seenFlag=Any"));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> messages = (List<Map<String, Object>>) run("EmailReceive", "mailboxFolder=INBOX", "subject=*two",
				"seenFlag=Any", "localExpressionMatching=true");
		assertEquals(1, messages.size());
		assertEquals("again", messages.get(0).get("Text").toString().trim());
	}

	@Test
	public void messagesReceivedOutsideASessionAreReadAfterwards() throws Exception {
		deliver("hello from Dana", "one");
		deliver("report from Bob", "two");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> messages = (List<Map<String, Object>>) run("EmailReceive", "mailboxFolder=INBOX", "subject=from",
				"seenFlag=Any", "localExpressionMatching=false");
		assertEquals("one", messages.get(0).get("Text").toString().trim());
		assertEquals("two", messages.get(1).get("Text").toString().trim());
	}

	@Test
	public void readingAReceivedMessageLeavesItUnread() throws Exception {
		run("EmailSend", "to=alice@example.com", "subject=with file", "body=text", "attachment=" + Files.writeString(new File(home, "b.txt").toPath(), "B"));
		// Reading the text and saving the attachment do not set the Seen flag when no markAs is
		// given, so the count below is still 1.
		Map<?, ?> message = (Map<?, ?>) run("EmailReceive", "mailboxFolder=INBOX", "seenFlag=Unread", "maxMessages=1",
				"localExpressionMatching=false", "attachmentFolder=" + new File(home, "unread"));
		assertEquals("text", message.get("Text").toString().trim());
		assertEquals(1, run("EmailGetCount", "mailboxFolder=INBOX", "seenFlag=Unread"));
	}

	@Test
	public void localMatchingLimitsAndMarksOnlyTheMatches() throws Exception {
		deliver("lunch", "-");
		deliver("hello from Dana", "hi");
		deliver("weekly report", "-");
		// With local matching on, only "weekly report" matches and is marked Seen, so "lunch" and
		// the hello message stay unread, giving 2.
		run("EmailReceive", "mailboxFolder=INBOX", "subject=*report*", "seenFlag=Unread", "markAs=Seen", "localExpressionMatching=true");
		assertEquals(2, run("EmailGetCount", "mailboxFolder=INBOX", "seenFlag=Unread"));
		// "*hello*" matches the one subject that contains hello.
		Map<?, ?> hello = (Map<?, ?>) run("EmailReceive", "mailboxFolder=INBOX", "subject=*hello*", "seenFlag=Any", "maxMessages=1",
				"localExpressionMatching=true");
		assertEquals("hello from Dana", hello.get("Subject"));
	}

	@Test
	public void pop3SavesAttachmentsAndReadsTheMessagesAfterwards() throws Exception {
		settings(MailboxProtocol.POP3, 3110);
		// Two sends over SMTP in one run while the mailbox side is POP3, each carrying its own
		// attachment.
		run("EmailSend", "to=alice@example.com", "subject=first", "body=one", "attachment=" + Files.writeString(new File(home, "c.txt").toPath(), "C"),
				"+", "EmailSend", "to=alice@example.com", "subject=second", "body=two", "attachment=" + Files.writeString(new File(home, "d.txt").toPath(), "D"));
		File attachments = new File(home, "pop-attachments");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> messages = (List<Map<String, Object>>) run("EmailReceive", "mailboxFolder=INBOX", "seenFlag=Any",
				"localExpressionMatching=false", "attachmentFolder=" + attachments);
		assertEquals("two", messages.get(1).get("Text").toString().trim());
		// Both attachments are saved; the names are sorted because the order of a folder listing
		// is not fixed.
		assertEquals(Arrays.asList("c.txt", "d.txt"), Arrays.stream(attachments.list()).sorted().toList());
	}
}
