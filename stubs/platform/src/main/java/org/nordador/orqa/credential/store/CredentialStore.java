/*
 * Stands in for the automation platform's credential store: credentials kept by key in an
 * encrypted file. Every read or change runs as a CredentialStoreOperation that loads the file,
 * works on its map and saves it; the subclass reads and writes the file, and the key file is
 * created with a new random key on the first save.
 */
package org.nordador.orqa.credential.store;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CredentialStore<C> {

    private final File storeFile;
    private final File keyFile;

    public CredentialStore(CredentialStoreConfig config) throws Exception {
        this(config.getStoreFile(), config.getKeyFile());
    }

    /**
     * keyFile may be null for a store that a subclass encrypts by other means.
     */
    public CredentialStore(File storeFile, File keyFile) throws Exception {
        this.storeFile = storeFile;
        this.keyFile = keyFile;
    }

    public File getStoreFile() {
        return storeFile;
    }

    protected void initKeyFile(boolean create) throws Exception {
        if (keyFile == null) {
            throw new IllegalStateException("No key file for credential store " + storeFile);
        }
        if (!keyFile.exists()) {
            if (!create) {
                throw new FileNotFoundException("Key file " + keyFile + " of credential store " + storeFile + " is missing");
            }
            keyFile.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(keyFile.toPath(), EncryptionUtils.generateKey());
        }
    }

    protected byte[] loadKeyFile() throws Exception {
        return Files.readAllBytes(keyFile.toPath());
    }

    protected abstract Map<String, C> loadCredentialStore(File storeFile) throws Exception;

    protected abstract void saveCredentialStore(Map<String, C> credentials, File storeFile) throws Exception;

    @SuppressWarnings("unchecked")
    public Collection<C> values() {
        return (Collection<C>) new CredentialStoreOperation(this) {
            @Override
            public Object withCredentialStore(Map<String, C> credentialStore) {
                return new ArrayList<>(credentialStore.values());
            }
        }.run(true, false);
    }

    @SuppressWarnings("unchecked")
    public Map<String, C> getMap() {
        return (Map<String, C>) new CredentialStoreOperation(this) {
            @Override
            public Object withCredentialStore(Map<String, C> credentialStore) {
                return new LinkedHashMap<>(credentialStore);
            }
        }.run(true, false);
    }

    @SuppressWarnings("unchecked")
    public C get(String key) {
        return (C) new CredentialStoreOperation(this) {
            @Override
            public Object withCredentialStore(Map<String, C> credentialStore) {
                return credentialStore.get(key);
            }
        }.run(true, false);
    }

    public void put(String key, C credential) {
        new CredentialStoreOperation(this) {
            @Override
            public Object withCredentialStore(Map<String, C> credentialStore) {
                return credentialStore.put(key, credential);
            }
        }.run(true, true);
    }

    public void remove(String key) {
        new CredentialStoreOperation(this) {
            @Override
            public Object withCredentialStore(Map<String, C> credentialStore) {
                return credentialStore.remove(key);
            }
        }.run(true, true);
    }

    /**
     * One read or change of a store: run loads its map (or starts from an empty one), hands it to
     * withCredentialStore and saves it when asked. Operations on the same file do not overlap.
     */
    public abstract class CredentialStoreOperation {

        private final CredentialStore<C> store;

        public CredentialStoreOperation(CredentialStore<C> store) {
            this.store = store;
        }

        public abstract Object withCredentialStore(Map<String, C> credentialStore);

        public Object run(boolean load, boolean save) {
            synchronized (store.storeFile.getAbsolutePath().intern()) {
                try {
                    Map<String, C> credentials = load ? store.loadCredentialStore(store.storeFile) : new LinkedHashMap<>();
                    Object result = withCredentialStore(credentials);
                    if (save) {
                        store.saveCredentialStore(credentials, store.storeFile);
                    }
                    return result;
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
    }
}
