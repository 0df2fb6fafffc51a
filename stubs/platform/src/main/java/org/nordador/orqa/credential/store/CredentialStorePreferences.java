/*
 * Stands in for the automation platform's credential store preferences. The local store's file and
 * key file are local preferences (<prefix>.storefile, <prefix>.keyfile; the key file defaults to
 * the store file with ".key"); the other named stores are model preferences
 * (<prefix>.stores.count and <prefix>.stores.<i>.name / .file / .keyfile). Paths may start with
 * @user.home.
 */
package org.nordador.orqa.credential.store;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.nordador.orqa.core.execution.preferences.ModelPreferenceTools;

public abstract class CredentialStorePreferences {

    public static final String LOCAL_STORE_NAME = "LOCAL";
    private static final String USER_HOME = "@user.home";

    private final String localStoreId;
    private final String modelStoreId;
    private final String displayName;
    private final String collectionDisplayName;
    private final String prefix;
    private final String defaultLocalStorePath;
    private IPersistentPreferenceStore localPreferencesStore;
    private IPersistentPreferenceStore modelPreferencesStore;

    /**
     * The two stores, when not null, are used in place of the platform's stores of those ids.
     */
    public CredentialStorePreferences(String localStoreId, String modelStoreId, String displayName, String collectionDisplayName,
            String prefix, String defaultLocalStorePath, IPersistentPreferenceStore localPreferencesStore,
            IPersistentPreferenceStore modelPreferencesStore) {
        this.localStoreId = localStoreId;
        this.modelStoreId = modelStoreId;
        this.displayName = displayName;
        this.collectionDisplayName = collectionDisplayName;
        this.prefix = prefix;
        this.defaultLocalStorePath = defaultLocalStorePath;
        this.localPreferencesStore = localPreferencesStore;
        this.modelPreferencesStore = modelPreferencesStore;
    }

    public static String getLocalPreferenceName(String prefix, String name) {
        return prefix + "." + name;
    }

    public static String expandVariables(String path) {
        return path.startsWith(USER_HOME) ? System.getProperty("user.home") + path.substring(USER_HOME.length()) : path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCollectionDisplayName() {
        return collectionDisplayName;
    }

    /**
     * Hook for the defaults of the model store, called once when the store is first used.
     */
    protected void initModelPreferenceStore(IPersistentPreferenceStore modelPreferenceStore) {
    }

    public synchronized IPersistentPreferenceStore getLocalPreferencesStore() {
        if (localPreferencesStore == null) {
            localPreferencesStore = ModelPreferenceTools.getModelPreferenceStore(localStoreId);
        }
        localPreferencesStore.setDefault(getLocalPreferenceName(prefix, "storefile"), defaultLocalStorePath);
        localPreferencesStore.setDefault(getLocalPreferenceName(prefix, "keyfile"), defaultLocalStorePath + ".key");
        return localPreferencesStore;
    }

    public synchronized IPersistentPreferenceStore getModelPreferencesStore() {
        if (modelPreferencesStore == null) {
            modelPreferencesStore = ModelPreferenceTools.getModelPreferenceStore(modelStoreId);
            initModelPreferenceStore(modelPreferencesStore);
        }
        return modelPreferencesStore;
    }

    /**
     * The local store; with expand, its paths have their variables replaced.
     */
    public CredentialStoreConfig getLocalStoreConfig(boolean expand) {
        IPersistentPreferenceStore store = getLocalPreferencesStore();
        String storeFile = store.getString(getLocalPreferenceName(prefix, "storefile"));
        String keyFile = store.getString(getLocalPreferenceName(prefix, "keyfile"));
        return expand ? new CredentialStoreConfig(LOCAL_STORE_NAME, expandVariables(storeFile), expandVariables(keyFile))
                : new CredentialStoreConfig(LOCAL_STORE_NAME, storeFile, keyFile);
    }

    public void setLocalStoreConfig(String storeFile, String keyFile) throws Exception {
        IPersistentPreferenceStore store = getLocalPreferencesStore();
        store.setValue(getLocalPreferenceName(prefix, "storefile"), storeFile);
        store.setValue(getLocalPreferenceName(prefix, "keyfile"), keyFile);
        store.save();
    }

    public List<CredentialStoreConfig> getModelCredentialStoreConfigurations() {
        IPersistentPreferenceStore store = getModelPreferencesStore();
        List<CredentialStoreConfig> result = new ArrayList<>();
        int count = store.getInt(getLocalPreferenceName(prefix, "stores.count"));
        for (int i = 0; i < count; i++) {
            result.add(new CredentialStoreConfig(store.getString(storeKey(i, "name")), store.getString(storeKey(i, "file")),
                    store.getString(storeKey(i, "keyfile"))));
        }
        return result;
    }

    public void setModelCredentialStoreConfigurations(List<CredentialStoreConfig> configs) throws Exception {
        IPersistentPreferenceStore store = getModelPreferencesStore();
        int old = store.getInt(getLocalPreferenceName(prefix, "stores.count"));
        for (int i = configs.size(); i < old; i++) {
            store.setToDefault(storeKey(i, "name"));
            store.setToDefault(storeKey(i, "file"));
            store.setToDefault(storeKey(i, "keyfile"));
        }
        store.setValue(getLocalPreferenceName(prefix, "stores.count"), configs.size());
        for (int i = 0; i < configs.size(); i++) {
            store.setValue(storeKey(i, "name"), configs.get(i).getName());
            store.setValue(storeKey(i, "file"), configs.get(i).getStoreFilePath());
            store.setValue(storeKey(i, "keyfile"), configs.get(i).getKeyFilePath());
        }
        store.save();
    }

    private String storeKey(int index, String name) {
        return getLocalPreferenceName(prefix, "stores." + index + "." + name);
    }
}
