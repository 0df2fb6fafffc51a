/*
 * Builds the OAuth preferences page on top of the shared credential-store page. It fills the
 * inherited credentials table with read-only columns that describe each stored OAuthCredential. It
 * also adds a group where the user picks a browser and a timeout for interactive and for automated
 * OAuth. The overrides split into three jobs: building the widgets, loading stored values into
 * them, and writing them back to the model preferences store. Loading relies on the widgets and
 * combo inputs already existing. The browser combos hold (id, display name) entries, and a list
 * index links each combo selection to the id that is stored.
 */
package org.nordador.orqa.oauth;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.nordador.orqa.core.ui.TableControl;
import org.nordador.orqa.credential.store.CredentialStore;
import org.nordador.orqa.credential.store.CredentialStoreConfig;
import org.nordador.orqa.credential.store.CredentialStorePreferencesPage;
import org.nordador.orqa.oauth.authenticator.OAuthAuthenticator;
import org.nordador.orqa.oauth.browser.OAuthBrowserManager;

public class OAuthPreferencesPage extends CredentialStorePreferencesPage<OAuthCredential> {
    /**
     * Shared by every date column; it renders values in the default time zone with a 24-hour
     * clock.
     */
    final static SimpleDateFormat DATE_DISPLAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set only in addAdditionalPreferenceControls, so these fields are null until the controls are
     * built; the load and save overrides read them.
     */
    private ComboViewer interactiveOAuthBrowserCombo;
    private ComboViewer automatedOAuthBrowserCombo;
    /**
     * Timeout fields accept only digits, because of the verify listener, and their text is parsed
     * as an int on save.
     */
    private Text interactiveOAuthTimeout;
    private Text automatedOAuthTimeout;

    /**
     * Creates an OAuthPreferencesPage.
     */
    public OAuthPreferencesPage() {
        super(OAuthPreferences.INSTANCE, false);
    }

    /**
     * Every column's setText does nothing, so the table only displays credential fields; each
     * getText receives the entry wrapping one row's credential.
     */
    @Override
    protected void addCredentialTableColumns(TableControl<CredentialsTableEntry<OAuthCredential>> credentialsTable) {

        credentialsTable.new Column("Username", SWT.LEFT, 1, 150) {
            @Override
            protected String getText(CredentialsTableEntry<OAuthCredential> tableEntry) {
                return tableEntry.getCredential().getUser();
            }
            
            @Override
            protected void setText(CredentialsTableEntry<OAuthCredential> tableEntry, String value) {
                // Read-only column
            }
        };
        credentialsTable.new Column("Domain", SWT.LEFT, 1, 150) {
            @Override
            protected String getText(CredentialsTableEntry<OAuthCredential> tableEntry) {
                return tableEntry.getCredential().getDomain();
            }
            
            @Override
            protected void setText(CredentialsTableEntry<OAuthCredential> tableEntry, String value) {
                // Read-only column
            }
        };
        credentialsTable.new Column("Expiration", SWT.LEFT, 1, 150) {
            @Override
            protected String getText(CredentialsTableEntry<OAuthCredential> tableEntry) {
                long expirationTime = tableEntry.getCredential().getExpirationTime();
                // An expiration time of -1 shows as a blank cell instead of being formatted; any
                // other value is treated as epoch milliseconds.
                if(expirationTime==-1) {
                    return "";
                } else {
                    return DATE_DISPLAY_FORMAT.format(new Date(expirationTime));
                }
            }
            
            @Override
            protected void setText(CredentialsTableEntry<OAuthCredential> tableEntry, String value) {
                // Read-only column
            }
        };
        credentialsTable.new Column("Authorised Scopes", SWT.LEFT, 1, 150) {
            @Override
            protected String getText(CredentialsTableEntry<OAuthCredential> tableEntry) {
                // The separator is added only once something is already written, so scopes [IMAP,
                // SMTP] give "IMAP, SMTP" and an empty scope collection gives an empty cell.
                StringBuilder displayString = new StringBuilder();
                for(String authorisedScope : tableEntry.getCredential().getAuthorisedScopes()) {
                    if(displayString.length() > 0) {
                        displayString.append(", ");
                    }
                    displayString.append(authorisedScope);
                }
                return displayString.toString();
            }
            
            @Override
            protected void setText(CredentialsTableEntry<OAuthCredential> tableEntry, String value) {
                // Read-only column
            }
        };
        credentialsTable.new Column("Access Token", SWT.LEFT, 1, 150) {
            @Override
            protected String getText(CredentialsTableEntry<OAuthCredential> tableEntry) {
                return tableEntry.getCredential().getAccessToken();
            }
            
            @Override
            protected void setText(CredentialsTableEntry<OAuthCredential> tableEntry, String value) {
                // Read-only column
            }
        };
        credentialsTable.new Column("Refresh Token", SWT.LEFT, 1, 150) {
            @Override
            protected String getText(CredentialsTableEntry<OAuthCredential> tableEntry) {
                return tableEntry.getCredential().getRefreshToken();
            }
            
            @Override
            protected void setText(CredentialsTableEntry<OAuthCredential> tableEntry, String value) {
                // Read-only column
            }
        };
        credentialsTable.new Column("Refresh Token Issued", SWT.LEFT, 1, 150) {
            @Override
            protected String getText(CredentialsTableEntry<OAuthCredential> tableEntry) {
                Long refreshTokenIssueTime = tableEntry.getCredential().getRefreshTokenIssueTime();
                // A null issue time means none was recorded, and it is shown blank rather than
                // formatted.
                if(refreshTokenIssueTime==null) {
                    return "";
                } else {
                    return DATE_DISPLAY_FORMAT.format(new Date(refreshTokenIssueTime));
                }
            }
            
            @Override
            protected void setText(CredentialsTableEntry<OAuthCredential> tableEntry, String value) {
                // Read-only column
            }
        };
        credentialsTable.new Column("Refresh Token Expires", SWT.LEFT, 1, 150) {
            @Override
            protected String getText(CredentialsTableEntry<OAuthCredential> tableEntry) {
                // The refresh token expiry is not read from the credential; it is computed by the
                // authenticator found for the credential's domain. A domain with no authenticator,
                // or an authenticator that returns no expiry, yields a blank cell.
                OAuthAuthenticator<?> authenticator = OAuthAuthenticator.fromDomain(tableEntry.getCredential().getDomain());
                Date refreshTokenExpiration = authenticator!=null?authenticator.getRefreshTokenExpiry(tableEntry.getCredential()):null; 
                if(refreshTokenExpiration == null) {
                    return "";
                } else {
                    return DATE_DISPLAY_FORMAT.format(refreshTokenExpiration);
                }
            }
            
            @Override
            protected void setText(CredentialsTableEntry<OAuthCredential> tableEntry, String value) {
                // Read-only column
            }
        };
    }

    @Override
    protected CredentialStore<OAuthCredential> getCredentialStore(CredentialStoreConfig storeConfig) throws Exception {
        return new OAuthCredentialStore(storeConfig);
    }
    
    @Override
    protected CredentialStore<OAuthCredential> getCredentialStore(File storeFile, String password) throws Exception {
        // Variant that opens a store from a file and password rather than from a saved
        // configuration.
        return new OAuthCredentialStore(storeFile, null, password);
    }

    @Override
    protected void addAdditionalPreferenceControls(Composite parent) {
        Group oauthBrowserGroup = new Group(parent, SWT.NONE);
        oauthBrowserGroup.setText("OAuth Browser");
        // Five columns per row: label, browser combo, a stretching divider label, the "Timeout"
        // label and the timeout field. The interactive controls fill exactly five cells, so the
        // automated controls start the second row.
        oauthBrowserGroup.setLayout(new GridLayout(5, false));
        GridData nonFixedLayout = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
        oauthBrowserGroup.setLayoutData(nonFixedLayout);
        
        Label oauthBrowserComboLabel = new Label(oauthBrowserGroup, SWT.NONE);
        oauthBrowserComboLabel.setText("Interactive OAuth Browser:");

        // Read-only, so the user can only pick one of the supplied entries and never types a free
        // browser id.
        interactiveOAuthBrowserCombo = new ComboViewer(oauthBrowserGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        interactiveOAuthBrowserCombo.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        interactiveOAuthBrowserCombo.setContentProvider(new ArrayContentProvider());
        
        GridData timeoutLayout = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
        timeoutLayout.minimumWidth = 50;
        timeoutLayout.widthHint = 50;
        // The divider labels grab extra horizontal space, which pushes each row's timeout label
        // and 50-pixel-wide field to the right.
        GridData dividerLayout = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
        dividerLayout.minimumWidth = 50;
        VerifyListener timeoutLayoutVerifyListener = new VerifyListener() {
            @Override
            public void verifyText(VerifyEvent e) {
                // Rejects any edit whose inserted text holds a non-digit: typing "5" or pasting
                // "30" passes, but "3a" or "-1" is refused. Deletions insert empty text, which
                // matches \d* and so pass.
                e.doit = e.text.matches("\\d*");
            }
        };

        Label interactiveDivider = new Label(oauthBrowserGroup, SWT.NONE);
        interactiveDivider.setLayoutData(dividerLayout);

        Label interactiveOAuthTimeoutLabel = new Label(oauthBrowserGroup, SWT.NONE);
        interactiveOAuthTimeoutLabel.setText("Timeout");
        interactiveOAuthTimeout = new Text(oauthBrowserGroup, SWT.BORDER);
        interactiveOAuthTimeout.setLayoutData(timeoutLayout);
        interactiveOAuthTimeout.addVerifyListener(timeoutLayoutVerifyListener);

        Label automatedOAuthBrowserComboLabel = new Label(oauthBrowserGroup, SWT.NONE);
        automatedOAuthBrowserComboLabel.setText("Automated OAuth Browser:");

        automatedOAuthBrowserCombo = new ComboViewer(oauthBrowserGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        automatedOAuthBrowserCombo.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        automatedOAuthBrowserCombo.setContentProvider(new ArrayContentProvider());

        Label automatedDivider = new Label(oauthBrowserGroup, SWT.NONE);
        automatedDivider.setLayoutData(dividerLayout);

        Label automatedOAuthTimeoutLabel = new Label(oauthBrowserGroup, SWT.NONE);
        automatedOAuthTimeoutLabel.setText("Timeout");
        automatedOAuthTimeout = new Text(oauthBrowserGroup, SWT.BORDER);
        automatedOAuthTimeout.setLayoutData(timeoutLayout);
        automatedOAuthTimeout.addVerifyListener(timeoutLayoutVerifyListener);
        
        // Combo elements are (id, display name) entries; only the display name is shown, while the
        // id is what gets stored.
        LabelProvider oauthBrowserLabelProvider = new LabelProvider() {
            @SuppressWarnings("unchecked")
            @Override
            public String getText(Object element) {
                @SuppressWarnings("rawtypes")
                Entry<String, String> entry = (Entry)element;
                return entry.getValue();
            }
        };
        interactiveOAuthBrowserCombo.setLabelProvider(oauthBrowserLabelProvider);
        automatedOAuthBrowserCombo.setLabelProvider(oauthBrowserLabelProvider);
        // Only the interactive list gets the OS default option.
        List<Entry<String, String>> interactiveBrowserIDsAndNames = getBrowserIDsAndNames(OAuthBrowserManager.getInteractiveBrowserIDs(), true);
        List<Entry<String, String>> automatedBrowserIDsAndNames = getBrowserIDsAndNames(OAuthBrowserManager.getAutomatedBrowserIDs(), false);
        // These inputs are what setBrowserSelection and getBrowserSelection read back via
        // getInput, so they must be set before preferences are loaded or saved.
        this.interactiveOAuthBrowserCombo.setInput(interactiveBrowserIDsAndNames);
        this.automatedOAuthBrowserCombo.setInput(automatedBrowserIDsAndNames);
    }

    /**
     * Builds combo entries in display order: "automatic" always comes first, then "osDefault" when
     * requested, then one entry per browser id in the set's iteration order, labelled by its
     * display name. For the interactive list with ids {a, b}, the indices are 0 automatic, 1
     * osDefault, 2 a, 3 b. In the automated list the same ids sit at 1 and 2.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private List<Entry<String, String>> getBrowserIDsAndNames(Set<String> browserIDs, boolean includeSystemDefault) {
        List<Entry<String, String>> browserIDsAndNames = new ArrayList<>();
        browserIDsAndNames.add(new SimpleEntry(OAuthPreferences.OAUTH_BROWSER_AUTOMATIC, OAuthPreferences.OAUTH_BROWSER_AUTOMATIC_LABEL));
        if(includeSystemDefault) {
            browserIDsAndNames.add(new SimpleEntry(OAuthPreferences.OAUTH_BROWSER_SYSTEM_DEFAULT, OAuthPreferences.OAUTH_BROWSER_SYSTEM_DEFAULT_LABEL));
        }
        browserIDs.forEach(id -> browserIDsAndNames.add(new SimpleEntry(id, OAuthBrowserManager.getBrowserDisplayName(id))));
        return browserIDsAndNames;
    }

    /**
     * Adds nothing, because this page has no per-store configuration controls of its own.
     */
    @Override
    protected void addAdditionalStoreConfigPreferenceControls(Composite configGroup) {
    }

    @Override
    protected void saveAdditionalPreferences() throws Exception {
        // Writes the browser ids and timeouts to the model preferences store, and save() then
        // persists them. Timeouts go through Integer.parseInt, so a field that is not empty must
        // hold a digit string within int range.
        IPersistentPreferenceStore modelPreferencesStore = getPreferences().getModelPreferencesStore();
        // getBrowserSelection returns the selected entry's id, or null when nothing is selected; the
        // stored id is then kept. An emptied timeout goes back to its default.
        if (getBrowserSelection(interactiveOAuthBrowserCombo) != null)
            modelPreferencesStore.setValue(OAuthPreferences.INTERACTIVE_OAUTH_BROWSER, getBrowserSelection(interactiveOAuthBrowserCombo));
        if (getBrowserSelection(automatedOAuthBrowserCombo) != null)
            modelPreferencesStore.setValue(OAuthPreferences.AUTOMATED_OAUTH_BROWSER, getBrowserSelection(automatedOAuthBrowserCombo));
        if (interactiveOAuthTimeout.getText().isEmpty())
            modelPreferencesStore.setToDefault(OAuthPreferences.INTERACTIVE_OAUTH_TIMEOUT);
        else
            modelPreferencesStore.setValue(OAuthPreferences.INTERACTIVE_OAUTH_TIMEOUT, Integer.parseInt(interactiveOAuthTimeout.getText()));
        if (automatedOAuthTimeout.getText().isEmpty())
            modelPreferencesStore.setToDefault(OAuthPreferences.AUTOMATED_OAUTH_TIMEOUT);
        else
            modelPreferencesStore.setValue(OAuthPreferences.AUTOMATED_OAUTH_TIMEOUT, Integer.parseInt(automatedOAuthTimeout.getText()));
        modelPreferencesStore.save();
    }

    /**
     * No extra store controls exist, so there is nothing to update.
     */
    @Override
    protected void updateAdditionalStoreControls(CredentialStoreConfig storeConfig) {
    }
    
    /**
     * Selects the first entry whose id equals the given id, found by its position in the combo
     * input. If nothing matches, including when id is null, the current selection stays as it was;
     * a stored id that is no longer offered keeps whatever was selected before.
     */
    @SuppressWarnings("unchecked")
    private static void setBrowserSelection(ComboViewer combo, String id) {
        @SuppressWarnings("rawtypes")
        List<Entry<String, String>> options = (List)combo.getInput();
        for(int i=0; i<options.size(); i++) {
            if(options.get(i).getKey().equals(id)) {
                combo.getCombo().select(i);
                return;
            }
        }
    }
    
    /**
     * Reverse of setBrowserSelection: maps the selection index to the entry at the same position
     * in the input list and returns its id, or null when the index is -1. For example, index 2 in
     * the interactive combo returns the first browser id after automatic and osDefault.
     */
    @SuppressWarnings("unchecked")
    private String getBrowserSelection(ComboViewer combo) {
        int selectionIndex = combo.getCombo().getSelectionIndex();
        if(selectionIndex < 0) {
            return null;
        } else {
            List<Entry<String, String>> options = (List)combo.getInput();
            return options.get(selectionIndex).getKey();
        }
    }

    @Override
    protected void refreshAdditionalControlsFromPreferences() {
        // Loads stored values into the widgets, so it needs addAdditionalPreferenceControls to
        // have run first and set the combo inputs.
        setBrowserSelection(interactiveOAuthBrowserCombo, getPreferences().getModelPreferencesStore().getString(OAuthPreferences.INTERACTIVE_OAUTH_BROWSER));
        setBrowserSelection(automatedOAuthBrowserCombo, getPreferences().getModelPreferencesStore().getString(OAuthPreferences.AUTOMATED_OAUTH_BROWSER));
        // If no value or default is stored, getInt yields 0 and the field shows "0".
        interactiveOAuthTimeout.setText(Integer.toString(getPreferences().getModelPreferencesStore().getInt(OAuthPreferences.INTERACTIVE_OAUTH_TIMEOUT)));
        automatedOAuthTimeout.setText(Integer.toString(getPreferences().getModelPreferencesStore().getInt(OAuthPreferences.AUTOMATED_OAUTH_TIMEOUT)));
    }

    /**
     * No extra config controls exist, so there is nothing to enable or disable.
     */
    @Override
    protected void setAdditionalConfigControlsEnabled(boolean enabled, CredentialStoreConfig storeConfig) {
    }
}
