/*
 * Keeps OAuth credentials in an encrypted file on top of the generic CredentialStore, keyed by a
 * lower-case user@domain string. The store is either the local one described by preferences or a
 * standalone file; a password, when set, encrypts and decrypts the file, and otherwise a key file
 * does. Bulk and domain-wide changes run inside CredentialStoreOperation callbacks that receive
 * the map of stored credentials, while single lookups and writes use inherited get, put and
 * remove. Loading decrypts and then deserializes through a class filter that admits only the
 * credential type and core Java language and collection classes.
 */
package org.nordador.orqa.oauth;

import com.google.api.client.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.PBEKeySpec;

import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.execution.results.ExceptionMessages;
import org.nordador.orqa.credential.store.CredentialStore;
import org.nordador.orqa.credential.store.CredentialStoreConfig;
import org.nordador.orqa.credential.store.EncryptionUtils;

public class OAuthCredentialStore extends CredentialStore<OAuthCredential> {

    private static final Logger LOG = Logger.getLogger(OAuthCredentialStore.class);
    /**
     * Null selects key-file encryption; only the file-and-password constructor sets it.
     */
    private final PBEKeySpec password;

    public static OAuthCredentialStore getLocalOAuthStore() throws Exception {
        // Builds a new instance on each call from the local store config taken from the
        // preferences singleton.
        return new OAuthCredentialStore(OAuthPreferences.INSTANCE.getLocalStoreConfig(true));
    }

    public OAuthCredentialStore(CredentialStoreConfig storeConfig) throws Exception {
        super(storeConfig);
        password = null;
    }

    public OAuthCredentialStore(File storeFile, File keyFile, String password) throws Exception {
        super(storeFile, keyFile);
        // A null password keeps key-file encryption; any non-null string switches both loading and
        // saving to password encryption.
        this.password = password != null ? new PBEKeySpec(password.toCharArray()) : null;
    }

    public void addAll(Collection<OAuthCredential> credentials) {
        addAll(credentials, false);
    }

    public void overwrite(Collection<OAuthCredential> credentials) {
        addAll(credentials, true);
    }

    /**
     * Each credential is keyed by user and domain, so a later credential with the same key
     * replaces an earlier one. With overwrite the map is cleared first, leaving only the given
     * credentials.
     */
    private void addAll(Collection<OAuthCredential> credentials, boolean overwrite) {
        new CredentialStoreOperation(this) {
            @Override
            public Object withCredentialStore(Map<String, OAuthCredential> credentialStore) {

                if (overwrite) {
                    credentialStore.clear();
                }

                for (OAuthCredential credential : credentials) {
                    String id = getCredentialKey(credential.getUser(), credential.getDomain());
                    credentialStore.put(id, credential);
                }

                return null;
            }
        }.run(!overwrite, true);
    }

    public List<OAuthCredential> getAll() {
        return new ArrayList<>(values());
    }

    public OAuthCredential getCredential(String username, String domain) {
        return get(getCredentialKey(username, domain));
    }

    public void storeCredential(OAuthCredential credential) {
        put(getCredentialKey(credential.getUser(), credential.getDomain()), credential);
    }

    public void removeCredential(OAuthCredential credential) {
        removeCredential(credential.getUser(), credential.getDomain());
    }

    public void removeCredential(String username, String domain) {
        remove(getCredentialKey(username, domain));
    }

    @SuppressWarnings("unchecked")
    public Collection<OAuthCredential> getCredentialsForDomain(final String domain) {
        return (Collection<OAuthCredential>) new CredentialStoreOperation(this) {

            @Override
            public Collection<OAuthCredential> withCredentialStore(Map<String, OAuthCredential> credentialStore) {
                List<OAuthCredential> result = new ArrayList<>();

                for (OAuthCredential credential : credentialStore.values()) {
                    if (credential.getDomain().equals(domain)) {
                        result.add(credential);
                    }
                }

                return result;
            }
        }.run(true, false);
    }

    /**
     * Removes through the values iterator, so entries leave the underlying map without a
     * concurrent-modification failure; matching is exact and case-sensitive, as in
     * getCredentialsForDomain.
     */
    public void removeCredentialsForDomain(final String domain) throws IOException {
        new CredentialStoreOperation(this) {

            @Override
            public Object withCredentialStore(Map<String, OAuthCredential> credentialStore) {
                Iterator<OAuthCredential> iterator = credentialStore.values().iterator();

                while (iterator.hasNext()) {
                    OAuthCredential next = iterator.next();
                    if (next.getDomain().equals(domain)) {
                        iterator.remove();
                    }
                }

                return null;
            }
        }.run(true, true);
    }

    private static String getCredentialKey(String username, String domain) {
        return new StringBuilder()
                .append(username)
                .append("@")
                .append(domain)
                .toString()
                //Keys are case-insensitive
                .toLowerCase();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, OAuthCredential> loadCredentialStore(File storeFile) throws Exception {
        // LinkedHashMap keeps the order in which entries are read; a missing file yields an empty
        // map rather than an error.
        Map<String, OAuthCredential> result = new LinkedHashMap<>();

        if (storeFile.exists()) {

            byte[] encryptedBytes = Files.readAllBytes(storeFile.toPath());

            try {
                byte[] unencryptedBytes;

                if (password != null) {
                    unencryptedBytes = EncryptionUtils.decryptData(encryptedBytes, new String(password.getPassword()));
                } else {
                    initKeyFile(false);
                    unencryptedBytes = EncryptionUtils.decryptData(encryptedBytes, loadKeyFile());
                }

                // Keys are rebuilt from each credential instead of taken from the file, so the
                // keys stored in the file need not match the form getCredentialKey produces.
                for (OAuthCredential credential : ((Map<String, OAuthCredential>) deserializeStore(unencryptedBytes)).values()) {
                    result.put(getCredentialKey(credential.getUser(), credential.getDomain()), credential);
                }
                return result;

            } catch (Exception e) {
                LOG.error(e.getLocalizedMessage(), e);
                // Any failure in decrypting or deserializing is logged with its stack trace and
                // rethrown as a plain Exception that carries only the message.
                throw new Exception("Error decrypting password store: " + ExceptionMessages.getExceptionMessage(e));
            }
        }

        return result;
    }

    private static Object deserializeStore(byte[] bytes) throws IOException, ClassNotFoundException {
        // Each class in the stream is checked before it is resolved, and proxy classes are refused
        // outright, so only classes passing isPermittedClass are resolved.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isPermittedClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in OAuth credential store");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in OAuth credential store");
            }
        }) {
            return in.readObject();
        }
    }

    /**
     * Array names lose their leading '[' characters first: a one-letter remainder is a primitive
     * array and is allowed, and [Ljava.lang.String; reduces to java.lang.String. After that only
     * the credential class, or a class directly in java.lang, java.util, java.util.concurrent or
     * java.util.concurrent.locks, passes. Subpackages such as java.util.function and names with no
     * dot are rejected.
     */
    private static boolean isPermittedClass(String name) {
        String className = name;
        if (className.startsWith("[")) {
            className = className.replaceFirst("^\\[+", "");
            if (className.length() == 1) {
                return true;
            }
            className = className.replaceFirst("^L", "").replaceFirst(";$", "");
        }
        if (className.equals(OAuthCredential.class.getName())) {
            return true;
        }
        int lastDot = className.lastIndexOf('.');
        String packageName = lastDot > 0 ? className.substring(0, lastDot) : "";
        return packageName.equals("java.lang")
                || packageName.equals("java.util")
                || packageName.equals("java.util.concurrent")
                || packageName.equals("java.util.concurrent.locks");
    }

    @Override
    protected void saveCredentialStore(Map<String, OAuthCredential> credentials, File storeFile) throws Exception {

        // Parent directories are created so the write can reach a path that does not exist yet.
        File directory = storeFile.getAbsoluteFile().getParentFile();
        directory.mkdirs();

        // Uses Java serialization of the whole map, the same format that deserializeStore reads
        // back.
        byte[] unencryptedBytes = IOUtils.serialize(credentials);
        byte[] encryptedBytes;

        if (password != null) {
            encryptedBytes = EncryptionUtils.encryptData(unencryptedBytes, new String(password.getPassword()));
        } else {
            initKeyFile(true);
            byte[] keyBytes = loadKeyFile();

            encryptedBytes = EncryptionUtils.encryptData(unencryptedBytes, keyBytes);
        }

        // Files.write replaces any content already in the file.
        Files.write(storeFile.toPath(), encryptedBytes);
    }
}
