/*
 * Runs the email actions through Launcher.runAction against an in-process EwsServer backed by a
 * MailStore, with EWS chosen as the mailbox protocol in the email preferences, then looks inside
 * the store to see what the actions did. Each test gets a new store and a server on a free port;
 * afterwards the session this thread used last is closed and the server stopped. Arguments are
 * name=value strings: "+" starts another action in the same run, "--" adds a child rule step to
 * the action before it, and later actions take message=$1 to act on the message an earlier
 * EmailReceive returned.
 */
package org.nordador.orqa.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nordador.orqa.email.enums.MailboxProtocol;
import org.nordador.orqa.email.enums.ReadFlag;
import org.nordador.orqa.email.mailbox.MailboxMessage;
import org.nordador.orqa.launcher.Launcher;
import org.nordador.orqa.recordset.Recordset;

import stub.exchange.EwsServer;
import stub.exchange.MailStore;

/**
 * The email actions over Exchange Web Services, as the launcher runs them, against the EWS
 * stand-in.
 */
public class EwsJobsTest {

	/**
	 * A temporary folder shared by all tests in the class, used for the files that are sent as
	 * attachments and for saved attachments.
	 */
	private static File home;
	private MailStore store;
	private EwsServer server;

	@BeforeClass
	public static void platform() throws Exception {
		// Created once for the class, so files written by one test stay there for the next.
		home = Files.createTempDirectory("ews-home").toFile();
		// The action registry is created once, before any test runs an action.
		Launcher.createRegistry();
	}

	@Before
	public void exchange() throws Exception {
		// A fresh mailbox holding the folders Archive and Invoices plus a nested Projects/Alpha
		// that the folder wildcard lookup finds.
		store = new MailStore("alice@example.com", "Archive", "Invoices", "Projects/Alpha");
		// Port 0 lets the server take any free port, which start returns for the settings below.
		server = new EwsServer(store, 0);
		int port = server.start();
		IPreferenceStore settings = EmailPreferences.getStore();
		settings.setValue(EmailPreferences.MAILBOX_PROTOCOL, MailboxProtocol.EWS.getPreferenceString());
		// The EWS endpoint goes in as a full URL in the host setting, which is why the port
		// setting is reset to its default.
		settings.setValue(EmailPreferences.MAILBOX_HOST, "http://127.0.0.1:" + port);
		settings.setToDefault(EmailPreferences.MAILBOX_PORT);
		settings.setValue(EmailPreferences.MAILBOX_USERNAME, "alice");
		settings.setValue(EmailPreferences.MAILBOX_PASSWORD, "secret");
		// With the SMTP host reset, sending also goes through EWS, as the tests that read sent
		// mail from the store's inbox show.
		settings.setToDefault(EmailPreferences.SMTP_HOST);
	}

	@After
	public void stop() {
		// Closes whatever session the last action on this thread used, so a named session left
		// open by a test is not reused by the next one.
		EmailSessionManager.INSTANCE.closeSession(EmailSessionManager.INSTANCE.getLastSessionUsedByThisThread());
		server.stop();
	}

	private static Object run(String... args) throws Exception {
		return Launcher.runAction(args);
	}

	/**
	 * The items of the store's well-known inbox folder, looked up by that folder's id.
	 */
	private List<MailStore.Item> inbox() {
		return store.itemsIn(store.wellKnown("inbox").id);
	}

	@Test
	public void sendWithAttachmentAndInlineImage() throws Exception {
		File attachment = Files.writeString(new File(home, "notes.txt").toPath(), "attached text").toFile();
		File image = Files.write(new File(home, "logo.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' }).toFile();
		// The HTML refers to cid:logo.png, so the image becomes an inline part with that content
		// id, while the text file, the first of the two comma-separated paths, stays a normal
		// attachment.
		run("EmailSend", "to=bob@example.com", "cc=carol@example.com", "subject=Report",
				"body=<html><body><p>See</p><img src=\"cid:logo.png\"/></body></html>", "attachment=" + attachment + "," + image);
		MailStore.Item sent = inbox().get(0);
		assertEquals("Report", sent.subject);
		assertEquals("bob@example.com", sent.to.get(0).getAddress());
		assertEquals("carol@example.com", sent.cc.get(0).getAddress());
		assertTrue(sent.html);
		assertEquals(2, sent.attachments.size());
		assertEquals("attached text", new String(sent.attachments.get(0).content));
		assertFalse(sent.attachments.get(0).inline);
		assertTrue(sent.attachments.get(1).inline);
		assertEquals("logo.png", sent.attachments.get(1).contentId);
	}

	@Test
	public void receiveCountAndReadOnDemand() throws Exception {
		File attachment = Files.writeString(new File(home, "a.txt").toPath(), "A").toFile();
		// Three sends in one run: only the first carries an attachment, and only the third has an
		// HTML body.
		run("EmailSend", "to=alice@example.com", "subject=invoice 1", "body=first", "attachment=" + attachment,
				"+", "EmailSend", "to=alice@example.com", "subject=other", "body=second",
				"+", "EmailSend", "to=alice@example.com", "subject=invoice 2", "body=<html><body><b>third</b></body></html>");
		File folder = new File(home, "received");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> messages = (List<Map<String, Object>>) run("EmailReceive", "mailboxFolder=INBOX", "subject=invoice",
				"seenFlag=Unread", "maxMessages=5", "markAs=Seen", "localExpressionMatching=false", "attachmentFolder=" + folder);
		assertEquals(2, messages.size());
		assertEquals("A", Files.readString(new File(folder, "a.txt").toPath()));
		// Read after the action's session closed.
		assertEquals("first", messages.get(0).get("Text"));
		// The second invoice had an HTML body, so its content is found under HTML rather than
		// Text.
		assertTrue(messages.get(1).get("HTML").toString().contains("<b>third</b>"));
		// Both invoices are now marked seen, so only "other" is still unread, while counting with
		// Any still finds both invoices.
		assertEquals(1, run("EmailGetCount", "mailboxFolder=INBOX", "seenFlag=Unread"));
		assertEquals(2, run("EmailGetCount", "mailboxFolder=INBOX", "subject=invoice", "seenFlag=Any"));
		// With maxMessages=1 the action returns a single map instead of a list, here the one
		// message still unread.
		assertEquals("other", ((Map<?, ?>) run("EmailReceive", "mailboxFolder=INBOX", "seenFlag=Unread", "maxMessages=1",
				"localExpressionMatching=false")).get("Subject"));
	}

	@Test
	public void folderMarkAndMove() throws Exception {
		run("EmailSend", "to=alice@example.com", "subject=move me", "body=x");
		// The folder lookup's string form is the pattern it was given.
		assertEquals("Projects/*", run("EmailGetFolder", "folder=Projects/*").toString());
		// Receive, mark and move run in a single launch so the later two can act on the message
		// the receive returned.
		run("EmailReceive", "mailboxFolder=INBOX", "seenFlag=Any", "maxMessages=1", "localExpressionMatching=false",
				"+", "EmailMarkAs", "message=$1", "seen=true",
				"+", "EmailMove", "message=$1", "targetFolder=Archive");
		assertTrue(inbox().isEmpty());
		// Archive is a direct child of the store's root folder.
		MailStore.Item moved = store.itemsIn(store.child(store.root, "Archive").id).get(0);
		assertTrue(moved.read);
		assertEquals(1, run("EmailGetCount", "mailboxFolder=Archive", "seenFlag=Read"));
	}

	@Test
	public void rulesMoveAndDeleteOnANamedSession() throws Exception {
		// The named session is started first; the later actions in this run use it, and it is
		// still open after the run ends.
		Recordset result = (Recordset) run("EmailSessionStart", "session=ews",
				"+", "EmailSend", "to=alice@example.com", "subject=invoice 7", "body=pay",
				"+", "EmailSend", "to=alice@example.com", "subject=spam deal", "body=buy",
				"+", "EmailProcessRules", "mailboxFolder=INBOX", "seenFlag=Any", "stopOnError=false",
				"--", "EmailRule", "subject=*invoice*", "targetFolder=Invoices",
				"--", "EmailRule", "subject=*spam*", "delete=true");
		EmailSession session = EmailSessionManager.INSTANCE.getSession("ews");
		assertFalse(session.isClosed());
		// One row for each of the two messages processed, and the second row is the spam message,
		// shown as deleted.
		assertEquals(2, result.getRows().size());
		assertEquals("true", String.valueOf(result.getValue(1, "Deleted")));
		// The inbox is empty because one rule moved the invoice and the other deleted the spam
		// message.
		assertTrue(inbox().isEmpty());
		assertEquals(1, store.itemsIn(store.child(store.root, "Invoices").id).size());
		// Closing by name also closes the session object fetched earlier, which the next line
		// checks.
		run("EmailSessionClose", "session=ews");
		assertTrue(session.isClosed());
	}

	@Test
	public void batchFetchSkipsAMessageDeletedMeanwhile() throws Exception {
		run("EmailSend", "to=alice@example.com", "subject=kept", "body=kept body",
				"+", "EmailSend", "to=alice@example.com", "subject=gone", "body=x", "+", "EmailSessionStart", "session=batch");
		// Lists both inbox messages on the named session with ReadFlag.ANY and no further filters.
		MailboxMessage[] messages = EmailReceive.getMailboxMessages("INBOX", EmailSessionManager.INSTANCE.getSession("batch"),
				null, null, null, ReadFlag.ANY, false, null, null, null);
		assertEquals(2, messages.length);
		MailboxMessage kept = messages[0].getSubject().equals("kept") ? messages[0] : messages[1];
		// Removes the "gone" item from the store after the message list was fetched but before any
		// content has been loaded.
		inbox().stream().filter(item -> item.subject.equals("gone")).forEach(item -> store.items.remove(item.id));
		// The batch fetch gets both messages, one of which no longer exists on the server, and
		// must still fill in the kept message's body.
		kept.getFolder().batchFetchMessageContent(Arrays.asList(messages));
		// Trimmed because the fetched text may end in a line break.
		assertEquals("kept body", kept.getText().trim());
		// Closes the named session here, so the last session that @After closes is this same
		// session.
		run("EmailSessionClose", "session=batch");
	}
}
