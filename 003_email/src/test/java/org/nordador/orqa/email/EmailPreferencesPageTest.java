/*
 * Drives the email preference page through its SWT widgets and checks that the values typed there
 * reach the EmailConfig that EmailPreferences.getEmailSettings returns. Each widget is found by
 * walking the control tree depth first and taking the control that comes right after a label with
 * exactly that text, mnemonic ampersand included. The lookups therefore rely on each label coming
 * just before its field in child order.
 */
package org.nordador.orqa.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Assume;
import org.junit.Test;
import org.nordador.orqa.email.enums.MailboxProtocol;

public class EmailPreferencesPageTest {

	/**
	 * Adds the control and then each descendant, depth first, in getChildren order, so a parent
	 * always comes before its children; returns the same list it was given.
	 */
	private static List<Control> controls(Control control, List<Control> found) {
		found.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				controls(child, found);
			}
		}
		return found;
	}

	/** The field that follows the label. */
	private static Control field(Control page, String label) {
		List<Control> all = controls(page, new ArrayList<>());
		// Stops one short of the end because a label in the last place has no following field;
		// only the first matching label counts.
		for (int i = 0; i < all.size() - 1; i++) {
			if (all.get(i) instanceof Label && label.equals(((Label) all.get(i)).getText())) {
				return all.get(i + 1);
			}
		}
		throw new AssertionError("no field " + label);
	}

	@Test
	public void valuesSetOnThePageReachTheSettings() throws Exception {
		// Skips rather than fails when no DISPLAY variable is set, because SWT cannot open a
		// Display without one.
		Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			EmailPreferences page = new EmailPreferences();
			page.init(null);
			page.createControl(shell);

			Combo protocol = (Combo) field(page.getControl(), "Mailbox Protoco&l:");
			// The combo lists the protocols in this order, so selecting index 1 below picks IMAP.
			assertEquals(Arrays.asList("POP3", "IMAP", "Exchange Web Services", "Microsoft Graph"), Arrays.asList(protocol.getItems()));
			protocol.select(1);
			((Text) field(page.getControl(), "&Mailbox Server:")).setText("mail.example.com");
			((Text) field(page.getControl(), "Mailbox P&ort:")).setText("");
			((Text) field(page.getControl(), "&SMTP Server:")).setText("smtp.example.com");
			// The settings are read back only after performOk returns true, so a page that refused
			// the values fails here and not on the field checks.
			assertTrue(page.performOk());

			EmailConfig config = EmailPreferences.getEmailSettings(null);
			assertEquals(MailboxProtocol.IMAP, config.getMailboxProtocol());
			assertEquals("mail.example.com", config.getMailboxHost());
			assertNull(config.getMailboxPort());
			assertEquals("smtp.example.com", config.getSmtpHost());
		} finally {
			// Disposing the shell in finally also disposes the page's widgets built on it, even
			// when an assertion fails.
			shell.dispose();
		}
	}
}
