/*
 * Defines the keys of the email preference store, fills in its defaults the first time it is used,
 * turns the stored values into an EmailConfig, and shows a workbench preference page that edits
 * the same keys. getStore is the only way in: getEmailSettings and init both call it, so the
 * defaults and the SMTP security migration are in place before anything reads the store.
 * getEmailSettings treats a port that reads as 0 as unset (null). When a POP3 mailbox has no host
 * of its own, it borrows the legacy POP3 host and port and the SMTP credentials. The page's nested
 * editors let ports be left blank and hide typed passwords.
 */
package org.nordador.orqa.email;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.core.execution.preferences.ModelPreferenceTools;
import org.nordador.orqa.email.enums.AuthenticationMechanism;
import org.nordador.orqa.email.enums.ConnectionSecurityProtocol;
import org.nordador.orqa.email.enums.FolderAccessMode;
import org.nordador.orqa.email.enums.MailboxProtocol;
import org.nordador.orqa.email.enums.PreferencesEnum;

public class EmailPreferences extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	/**
	 * The same id goes to ModelPreferenceTools for both the initialisation check and the store
	 * lookup, so the two calls refer to one store.
	 */
	private static final String PREFERENCE_STORE_ID = "org.nordador.orqa.email";

	public static final String MAILBOX_HOST = "mailbox.host";
	public static final String MAILBOX_PORT = "mailbox.port";
	public static final String MAILBOX_USERNAME = "mailbox.username";
	public static final String MAILBOX_PASSWORD = "mailbox.password";
	public static final String MAILBOX_OAUTH_STORE = "mailbox.oauth.store";
	public static final String MAILBOX_OAUTH_SECRET_ID = "mailbox.oauth.secret.id";
	public static final String MAILBOX_PROTOCOL = "mailbox.protocol";
	public static final String MAILBOX_SECURITY = "mailbox.security";
	public static final String MAILBOX_AUTHENTICATION_MECHANISM = "mailbox.authentication.mechanism";
	public static final String MAILBOX_DEFAULT_ACCESS_MODE = "mailbox.accessmode.default";

	public static final String SMTP_HOST = "smtp.host";
	public static final String SMTP_PORT = "smtp.port";
	public static final String SMTP_USERNAME = "smtp.username";
	public static final String SMTP_PASSWORD = "smtp.password";
	public static final String SMTP_OAUTH_STORE = "smtp.oauth.store";
	public static final String SMTP_OAUTH_SECRET_ID = "smtp.oauth.secret.id";
	public static final String SMTP_FROM_NAME = "smtp.from.name";
	public static final String SMTP_FROM_ADDRESS = "smtp.from.address";
	public static final String SMTP_SECURITY = "smtp.security";
	public static final String SMTP_AUTHENTICATION_MECHANISM = "smtp.authentication.mechanism";

	/**
	 * These legacy keys are read only by the fallback in getEmailSettings and have no editor on
	 * the page.
	 */
	public static final String LEGACY_POP3_HOST = "pop3.host";
	public static final String LEGACY_POP3_PORT = "pop3.port";

	/**
	 * Both are in seconds, as the page labels say; getStore gives them defaults of 600 and 300.
	 */
	public static final String MAILBOX_INACTIVE_FOLDER_CLOSE_DELAY = "mailbox.inactive.folder.close.delay";
	public static final String MAILBOX_IDLE_KEEP_ALIVE_INTERVAL = "mailbox.idle.keep.alive.interval";

	//--------------------------------------------------------------------------

	public static synchronized IPreferenceStore getStore()
	{
		// The flag is read before the store is fetched, and defaults are seeded only when it
		// reports false; because the method is synchronized, two callers of this method cannot run
		// the seeding at the same time.
		boolean initialised = ModelPreferenceTools.isStoreInitialised(PREFERENCE_STORE_ID);
		IPreferenceStore store = ModelPreferenceTools.getModelPreferenceStore(PREFERENCE_STORE_ID);

		if (!initialised)
		{
			// setDefault writes the default layer only, so any value a user has saved still wins,
			// and an unset key reads back as this default.
			store.setDefault(MAILBOX_PROTOCOL, MailboxProtocol.POP3.getPreferenceString());
			store.setDefault(MAILBOX_SECURITY, ConnectionSecurityProtocol.AUTO.getPreferenceString());
			store.setDefault(MAILBOX_AUTHENTICATION_MECHANISM, AuthenticationMechanism.PASSWORD.getPreferenceString());
			store.setDefault(MAILBOX_DEFAULT_ACCESS_MODE, FolderAccessMode.READ_WRITE.getPreferenceString());
			store.setDefault(SMTP_SECURITY, ConnectionSecurityProtocol.AUTO.getPreferenceString());
			store.setDefault(SMTP_AUTHENTICATION_MECHANISM, AuthenticationMechanism.PASSWORD.getPreferenceString());

			// Strip the "smtp." prefix from older stored security values
			String smtpSecurity = store.getString(SMTP_SECURITY);
			// A stored value of the form "smtp.X" is rewritten to "X" with setValue, so the change
			// is saved; this runs only on the initialising call, after the defaults are set, so a
			// key with nothing stored reads its default here.
			if (smtpSecurity.startsWith("smtp."))
			{
				store.setValue(SMTP_SECURITY, smtpSecurity.substring("smtp.".length()));
			}

			store.setDefault(MAILBOX_INACTIVE_FOLDER_CLOSE_DELAY, 600);
			store.setDefault(MAILBOX_IDLE_KEEP_ALIVE_INTERVAL, 5 * 60);
		}

		return store;
	}

	//--------------------------------------------------------------------------

	public static EmailConfig getEmailSettings(ExecutionContext context)
	{
		IPreferenceStore store = getStore();

		MailboxProtocol mailboxProtocol = PreferencesEnum.fromPreferenceString(MailboxProtocol.class, store.getString(MAILBOX_PROTOCOL));
		String mailboxHost = store.getString(MAILBOX_HOST);
		// getInt gives 0 when no value is stored, which is the case for a blank port field because
		// doStore resets it to default and no port default exists; 0 is then turned into null to
		// mean unset.
		Integer mailboxPort = store.getInt(MAILBOX_PORT);
		 if (mailboxPort == 0)
		 {
			 mailboxPort = null;
		 }
		String mailboxUsername = store.getString(MAILBOX_USERNAME);
		String mailboxPassword = store.getString(MAILBOX_PASSWORD);
		String mailboxOAuthStore= store.getString(MAILBOX_OAUTH_STORE);
		String mailboxOAuthSecretId = store.getString(MAILBOX_OAUTH_SECRET_ID);
		String legacyMailboxHost = store.getString(LEGACY_POP3_HOST);
		ConnectionSecurityProtocol mailboxSecurity = PreferencesEnum.fromPreferenceString(ConnectionSecurityProtocol.class, store.getString(MAILBOX_SECURITY));
		AuthenticationMechanism mailboxAuthMechanism = PreferencesEnum.fromPreferenceString(AuthenticationMechanism.class, store.getString(MAILBOX_AUTHENTICATION_MECHANISM));
		FolderAccessMode mailboxDefaultAccessMode = PreferencesEnum.fromPreferenceString(FolderAccessMode.class, store.getString(MAILBOX_DEFAULT_ACCESS_MODE));

		// Fall back to the legacy POP3 settings when no mailbox host is configured
		if (mailboxProtocol == MailboxProtocol.POP3 && mailboxHost.isEmpty() && !legacyMailboxHost.isEmpty())
		{
			// This branch runs only when the protocol is POP3, the mailbox host is empty and the
			// legacy host is not; host and port then come from the legacy keys, while username and
			// password come from the SMTP keys.
			mailboxHost = legacyMailboxHost;
			mailboxPort = store.getInt(LEGACY_POP3_PORT);
			if (mailboxPort == 0)
			{
				mailboxPort = null;
			}
			mailboxUsername = store.getString(SMTP_USERNAME);
			mailboxPassword = store.getString(SMTP_PASSWORD);

			// context may be null, for example when the settings are read outside an execution; in
			// that case the fallback happens without a warning.
			if (context != null)
			{
				context.reportWarning("Using legacy mailbox settings, please update your mailbox settings in the email preferences page.");
			}
		}

		String smtpHost = store.getString(SMTP_HOST);
		// The same rule as the mailbox port: a blank or unset SMTP port reads 0 and becomes null.
		Integer smtpPort = store.getInt(SMTP_PORT);
		 if (smtpPort == 0)
		 {
			 smtpPort = null;
		 }
		String smtpUsername = store.getString(SMTP_USERNAME);
		String smtpPassword = store.getString(SMTP_PASSWORD);
		String smtpOAuthStore = store.getString(SMTP_OAUTH_STORE);
		String smtpOAuthSecretId = store.getString(SMTP_OAUTH_SECRET_ID);

		String smtpFromName = store.getString(SMTP_FROM_NAME);
		String smtpFromAddress = store.getString(SMTP_FROM_ADDRESS);

		ConnectionSecurityProtocol smtpSecurity = PreferencesEnum.fromPreferenceString(ConnectionSecurityProtocol.class, store.getString(SMTP_SECURITY));
		AuthenticationMechanism smtpAuthMechanism = PreferencesEnum.fromPreferenceString(AuthenticationMechanism.class, store.getString(SMTP_AUTHENTICATION_MECHANISM));

		// Arguments are passed positionally, mailbox group first and then SMTP group, so their
		// order must match the EmailConfig constructor.
		EmailConfig emailConfig = new EmailConfig(
				mailboxProtocol, mailboxHost, mailboxPort, mailboxSecurity, mailboxAuthMechanism, mailboxUsername, mailboxPassword, mailboxOAuthStore, mailboxOAuthSecretId, mailboxDefaultAccessMode,
				smtpHost, smtpPort, smtpSecurity, smtpAuthMechanism, smtpUsername, smtpPassword, smtpOAuthStore, smtpOAuthSecretId, smtpFromName, smtpFromAddress, null);
		return emailConfig;
	}

	//--------------------------------------------------------------------------

	@Override
	public void init(IWorkbench workbench)
	{
		// Binding the page through getStore means the defaults and the migration are applied
		// before any editor loads its value.
		setPreferenceStore(getStore());
	}

	//--------------------------------------------------------------------------

	@Override
	protected void createFieldEditors()
	{
		Composite parent = getFieldEditorParent();

		// The '&' in each label marks the mnemonic character of that field.
		addField(new StringFieldEditor(MAILBOX_HOST, "&Mailbox Server:", parent));
		addField(new NoDefaultIntegerFieldEditor(MAILBOX_PORT, "Mailbox P&ort:", parent));
		addField(new StringFieldEditor(MAILBOX_USERNAME, "Mailbox Us&ername:", parent));
		addField(new PasswordFieldEditor(MAILBOX_PASSWORD, "Ma&ilbox Password:", parent));

		addField(new StringFieldEditor(MAILBOX_OAUTH_STORE, "Mail&box OAuth Store:", parent));
		addField(new StringFieldEditor(MAILBOX_OAUTH_SECRET_ID, "Mailbo&x OAuth Secret ID:", parent));

		// Combo options come from PreferencesEnum, so the value stored is the enum's preference
		// string, which getEmailSettings parses back with fromPreferenceString.
		addField(new ComboFieldEditor(MAILBOX_PROTOCOL, "Mailbox Protoco&l:", PreferencesEnum.getComboOptions(MailboxProtocol.class), parent));
		addField(new ComboFieldEditor(MAILBOX_SECURITY, "Mailbox Securit&y", PreferencesEnum.getComboOptions(ConnectionSecurityProtocol.class), parent));
		addField(new ComboFieldEditor(MAILBOX_AUTHENTICATION_MECHANISM, "Mailbox Auth &Type", PreferencesEnum.getComboOptions(AuthenticationMechanism.class), parent));
		addField(new ComboFieldEditor(MAILBOX_DEFAULT_ACCESS_MODE, "Mailbox Default &Access Mode", PreferencesEnum.getComboOptions(FolderAccessMode.class), parent));

		addField(new StringFieldEditor(SMTP_HOST, "&SMTP Server:", parent));
		addField(new NoDefaultIntegerFieldEditor(SMTP_PORT, "SMTP &Port:", parent));
		addField(new StringFieldEditor(SMTP_USERNAME, "SMTP &Username:", parent));
		addField(new PasswordFieldEditor(SMTP_PASSWORD, "SMTP Pass&word:", parent));

		addField(new StringFieldEditor(SMTP_OAUTH_STORE, "SMTP OAuth Sto&re:", parent));
		addField(new StringFieldEditor(SMTP_OAUTH_SECRET_ID, "SMTP OAuth Secret I&D:", parent));

		addField(new StringFieldEditor(SMTP_FROM_NAME, "From &Name:", parent));
		addField(new StringFieldEditor(SMTP_FROM_ADDRESS, "&From Address:", parent));

		addField(new ComboFieldEditor(SMTP_SECURITY, "SMTP Se&curity", PreferencesEnum.getComboOptions(ConnectionSecurityProtocol.class), parent));
		addField(new ComboFieldEditor(SMTP_AUTHENTICATION_MECHANISM, "SMTP Aut&h Type", PreferencesEnum.getComboOptions(AuthenticationMechanism.class), parent));

		// These use the plain IntegerFieldEditor, so unlike the ports they cannot be left blank,
		// and Restore Defaults shows 600 and 300.
		addField(new IntegerFieldEditor(MAILBOX_INACTIVE_FOLDER_CLOSE_DELAY, "Inacti&ve Folder Auto-Close Delay (seconds):", parent));
		addField(new IntegerFieldEditor(MAILBOX_IDLE_KEEP_ALIVE_INTERVAL, "Idle Foldeer &Keep Alive Interval (seconds):", parent));
	}

	//--------------------------------------------------------------------------

	private static class PasswordFieldEditor extends StringFieldEditor
	{
		public PasswordFieldEditor(String name, String labelText, Composite parent)
		{
			super(name, labelText, parent);

			// The echo character only masks what is shown on screen; the store receives the text
			// exactly as typed.
			getTextControl().setEchoChar('*');
		}
	}

	//--------------------------------------------------------------------------

	private static class NoDefaultIntegerFieldEditor extends IntegerFieldEditor
	{
		public NoDefaultIntegerFieldEditor(String name, String labelText, Composite parent)
		{
			super(name, labelText, parent);
		}

		/**
		 * Blank text is accepted and any earlier error is cleared; any other text gets the normal
		 * integer validation of IntegerFieldEditor.
		 */
		@Override
		protected boolean checkState()
		{
			// An empty value is allowed and means "not set"
			if (getTextControl().getText().isEmpty())
			{
				clearErrorMessage();
				return true;
			} else
			{
				return super.checkState();
			}
		}

		@Override
		protected void doLoadDefault()
		{
			// Restore Defaults blanks the field instead of showing a number, which matches the
			// missing port default.
			this.setStringValue("");
		}

		@Override
		protected void doLoad()
		{
			// The raw string is loaded rather than the value from getInt, so an unset port appears
			// blank instead of "0".
			this.setStringValue(this.getPreferenceStore().getString(getPreferenceName()));
		}

		@Override
		protected void doStore()
		{
			// Blank text resets the key to its default, which removes the saved value; getInt then
			// reads 0 and getEmailSettings turns that into null.
			String s = getTextControl().getText();
			if (s.isEmpty())
			{
				this.getPreferenceStore().setToDefault(getPreferenceName());
			} else
			{
				// Throws if the text is not a valid integer
				Integer.valueOf(s);
				// Integer.valueOf above throws on text that is not an integer, so nothing is
				// written in that case; valid text such as "587" is saved as the string "587",
				// which getInt later reads as 587.
				this.getPreferenceStore().setValue(getPreferenceName(), s);
			}
		}
	}
}
