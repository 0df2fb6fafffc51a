/*
 * Stands in for the automation platform's credential store configuration: a named store file and
 * the key file that encrypts it.
 */
package org.nordador.orqa.credential.store;

import java.io.File;

public class CredentialStoreConfig {

    private final String name;
    private final String storeFile;
    private final String keyFile;

    public CredentialStoreConfig(String name, String storeFile, String keyFile) {
        this.name = name;
        this.storeFile = storeFile;
        this.keyFile = keyFile;
    }

    public String getName() {
        return name;
    }

    public String getStoreFilePath() {
        return storeFile;
    }

    public String getKeyFilePath() {
        return keyFile;
    }

    public File getStoreFile() {
        return new File(CredentialStorePreferences.expandVariables(storeFile));
    }

    public File getKeyFile() {
        return new File(CredentialStorePreferences.expandVariables(keyFile));
    }
}
