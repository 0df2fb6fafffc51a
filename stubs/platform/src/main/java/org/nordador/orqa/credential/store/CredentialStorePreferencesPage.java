/*
 * Stands in for the automation platform's credential store preference page: the local store's file
 * and key file, the other named stores (add, edit, remove), and a table of the credentials of the
 * chosen store, with a Remove button and an Import button that copies the credentials of a
 * password-protected file into it. Subclasses add the table's columns and their own controls.
 */
package org.nordador.orqa.credential.store;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.nordador.orqa.core.ui.TableControl;

public abstract class CredentialStorePreferencesPage<C> extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * A row of the credentials table: a credential under its key.
     */
    public static class CredentialsTableEntry<C> {
        private final String key;
        private final C credential;

        public CredentialsTableEntry(String key, C credential) {
            this.key = key;
            this.credential = credential;
        }

        public String getKey() {
            return key;
        }

        public C getCredential() {
            return credential;
        }
    }

    private final CredentialStorePreferences preferences;
    private final boolean editableCredentials;
    private final List<CredentialStoreConfig> storeConfigs = new ArrayList<>();
    private Text localStoreFile;
    private Text localKeyFile;
    private Combo storeCombo;
    private TableControl<CredentialsTableEntry<C>> credentialsTable;

    /**
     * With editableCredentials the credentials' cells are edited in place, through the columns'
     * setText, and stored.
     */
    public CredentialStorePreferencesPage(CredentialStorePreferences preferences, boolean editableCredentials) {
        this.preferences = preferences;
        this.editableCredentials = editableCredentials;
        setTitle(preferences.getDisplayName());
    }

    public CredentialStorePreferences getPreferences() {
        return preferences;
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    protected abstract void addCredentialTableColumns(TableControl<CredentialsTableEntry<C>> credentialsTable);

    protected abstract CredentialStore<C> getCredentialStore(CredentialStoreConfig storeConfig) throws Exception;

    protected abstract CredentialStore<C> getCredentialStore(File storeFile, String password) throws Exception;

    protected abstract void addAdditionalPreferenceControls(Composite parent);

    protected abstract void addAdditionalStoreConfigPreferenceControls(Composite configGroup);

    protected abstract void saveAdditionalPreferences() throws Exception;

    protected abstract void updateAdditionalStoreControls(CredentialStoreConfig storeConfig);

    protected abstract void refreshAdditionalControlsFromPreferences();

    protected abstract void setAdditionalConfigControlsEnabled(boolean enabled, CredentialStoreConfig storeConfig);

    @Override
    protected Control createContents(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(1, false));

        Group localGroup = new Group(page, SWT.NONE);
        localGroup.setText("Local " + preferences.getDisplayName() + " store");
        localGroup.setLayout(new GridLayout(2, false));
        localGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        new Label(localGroup, SWT.NONE).setText("Store file:");
        localStoreFile = new Text(localGroup, SWT.BORDER);
        localStoreFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        ((GridData) localStoreFile.getLayoutData()).widthHint = 400;
        new Label(localGroup, SWT.NONE).setText("Key file:");
        localKeyFile = new Text(localGroup, SWT.BORDER);
        localKeyFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        ((GridData) localKeyFile.getLayoutData()).widthHint = 400;

        Group configGroup = new Group(page, SWT.NONE);
        configGroup.setText(preferences.getCollectionDisplayName());
        configGroup.setLayout(new GridLayout(6, false));
        configGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        new Label(configGroup, SWT.NONE).setText("Store:");
        storeCombo = new Combo(configGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        storeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        storeCombo.addListener(SWT.Selection, e -> showSelectedStore());
        button(configGroup, "Add Store...", () -> editStore(null));
        button(configGroup, "Edit Store...", () -> {
            if (selectedConfig() != null) {
                editStore(selectedConfig());
            }
        });
        button(configGroup, "Remove Store", () -> {
            storeConfigs.remove(selectedConfig());
            refreshStores(0);
        });
        addAdditionalStoreConfigPreferenceControls(configGroup);

        credentialsTable = new TableControl<>(configGroup, SWT.MULTI, editableCredentials ? entry -> {
            try {
                getCredentialStore(selectedOrLocalConfig()).put(entry.getKey(), entry.getCredential());
            } catch (Exception e) {
                setErrorMessage(e.getMessage());
            }
        } : null);
        credentialsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
        ((GridData) credentialsTable.getLayoutData()).heightHint = 150;
        // The columns' minimum widths would otherwise widen the page past the screen; the table
        // scrolls instead.
        ((GridData) credentialsTable.getLayoutData()).widthHint = 600;
        addCredentialTableColumns(credentialsTable);
        Composite credentialButtons = new Composite(configGroup, SWT.NONE);
        credentialButtons.setLayout(new GridLayout(2, false));
        credentialButtons.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 6, 1));
        button(credentialButtons, "Remove Credential", this::removeSelectedCredentials);
        button(credentialButtons, "Import...", this::importCredentials);

        addAdditionalPreferenceControls(page);
        refreshFromPreferences();
        return page;
    }

    private Button button(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> action.run());
        return button;
    }

    private void refreshFromPreferences() {
        CredentialStoreConfig local = preferences.getLocalStoreConfig(false);
        localStoreFile.setText(local.getStoreFilePath());
        localKeyFile.setText(local.getKeyFilePath());
        storeConfigs.clear();
        storeConfigs.addAll(preferences.getModelCredentialStoreConfigurations());
        refreshStores(0);
        refreshAdditionalControlsFromPreferences();
    }

    private void refreshStores(int selection) {
        storeCombo.removeAll();
        storeCombo.add(CredentialStorePreferences.LOCAL_STORE_NAME);
        for (CredentialStoreConfig config : storeConfigs) {
            storeCombo.add(config.getName());
        }
        storeCombo.select(Math.min(selection, storeConfigs.size()));
        showSelectedStore();
    }

    /**
     * Null for the local store.
     */
    private CredentialStoreConfig selectedConfig() {
        int index = storeCombo.getSelectionIndex();
        return index <= 0 ? null : storeConfigs.get(index - 1);
    }

    private CredentialStoreConfig selectedOrLocalConfig() {
        CredentialStoreConfig config = selectedConfig();
        return config != null ? config
                : new CredentialStoreConfig(CredentialStorePreferences.LOCAL_STORE_NAME,
                        CredentialStorePreferences.expandVariables(localStoreFile.getText()),
                        CredentialStorePreferences.expandVariables(localKeyFile.getText()));
    }

    private void showSelectedStore() {
        CredentialStoreConfig config = selectedOrLocalConfig();
        updateAdditionalStoreControls(config);
        setAdditionalConfigControlsEnabled(selectedConfig() != null, config);
        List<CredentialsTableEntry<C>> rows = new ArrayList<>();
        try {
            for (Map.Entry<String, C> entry : getCredentialStore(config).getMap().entrySet()) {
                rows.add(new CredentialsTableEntry<>(entry.getKey(), entry.getValue()));
            }
            setErrorMessage(null);
        } catch (Exception e) {
            setErrorMessage(e.getMessage());
        }
        credentialsTable.setRows(rows);
    }

    private void editStore(CredentialStoreConfig config) {
        String name = ask("Store name", config == null ? "" : config.getName());
        String file = name == null ? null : ask("Store file", config == null ? "" : config.getStoreFilePath());
        String keyFile = file == null ? null : ask("Key file", config == null ? file + ".key" : config.getKeyFilePath());
        if (keyFile == null) {
            return;
        }
        CredentialStoreConfig edited = new CredentialStoreConfig(name, file, keyFile);
        int index = config == null ? storeConfigs.size() : storeConfigs.indexOf(config);
        if (config == null) {
            storeConfigs.add(edited);
        } else {
            storeConfigs.set(index, edited);
        }
        refreshStores(index + 1);
    }

    private String ask(String title, String initial) {
        InputDialog dialog = new InputDialog(getShell(), title, title + ":", initial,
                text -> text.trim().isEmpty() ? title + " must not be blank" : null);
        return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
    }

    private void removeSelectedCredentials() {
        try {
            CredentialStore<C> store = getCredentialStore(selectedOrLocalConfig());
            for (CredentialsTableEntry<C> entry : credentialsTable.getSelectedRows()) {
                store.remove(entry.getKey());
            }
        } catch (Exception e) {
            MessageDialog.openError(getShell(), "Remove Credential", e.getMessage());
        }
        showSelectedStore();
    }

    private void importCredentials() {
        String file = new FileDialog(getShell(), SWT.OPEN).open();
        if (file == null) {
            return;
        }
        InputDialog passwordDialog = new InputDialog(getShell(), "Import", "File password:", "", null) {
            @Override
            protected int getInputTextStyle() {
                return SWT.SINGLE | SWT.BORDER | SWT.PASSWORD;
            }
        };
        if (passwordDialog.open() != Window.OK) {
            return;
        }
        String password = passwordDialog.getValue();
        try {
            CredentialStore<C> target = getCredentialStore(selectedOrLocalConfig());
            for (Map.Entry<String, C> entry : getCredentialStore(new File(file), password).getMap().entrySet()) {
                target.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            MessageDialog.openError(getShell(), "Import", e.getMessage());
        }
        showSelectedStore();
    }

    @Override
    protected void performApply() {
        performOk();
    }

    @Override
    public boolean performOk() {
        try {
            preferences.setLocalStoreConfig(localStoreFile.getText(), localKeyFile.getText());
            preferences.setModelCredentialStoreConfigurations(storeConfigs);
            saveAdditionalPreferences();
            setErrorMessage(null);
            return true;
        } catch (Exception e) {
            setErrorMessage(e.getMessage());
            return false;
        }
    }
}
