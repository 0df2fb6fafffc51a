/*
 * Singleton preference definition for the OAuth credential store; it passes its store ids, display
 * names, the oauth prefix and the default local store path to CredentialStorePreferences. It also
 * exposes preference names for the browser used in automated and interactive OAuth flows and for
 * their timeouts. It seeds model-store defaults for those four names.
 */
package org.nordador.orqa.oauth;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.nordador.orqa.credential.store.CredentialStorePreferences;

public class OAuthPreferences extends CredentialStorePreferences {

    private static final String OAUTH_PREFERENCE_PREFIX = "oauth";

    private static final String DEFAULT_LOCAL_STORE_PATH = "@user.home/ORQA/.oauth_storage";
    private static final String DISPLAY_NAME = "OAuth";
    private static final String COLLECTION_DISPLAY_NAME = "OAuth Credentials";

    /**
     * Derived from the shared oauth prefix through getLocalPreferenceName, so each name is scoped
     * to OAuth in the parent's naming scheme.
     */
    public static final String OAUTH_LOCAL_STORE_FILE = getLocalPreferenceName(OAUTH_PREFERENCE_PREFIX, "storefile");
    public static final String OAUTH_LOCAL_STORE_KEYFILE = getLocalPreferenceName(OAUTH_PREFERENCE_PREFIX, "keyfile");

    private static final String LOCAL_PREFERENCE_STORE_ID = "org.nordador.orqa.oauth";
    private static final String MODEL_PREFERENCE_STORE_ID = "org.nordador.orqa.oauth.model";

    public static final String AUTOMATED_OAUTH_BROWSER = getLocalPreferenceName(OAUTH_PREFERENCE_PREFIX, "browser.automated");
    public static final String INTERACTIVE_OAUTH_BROWSER = getLocalPreferenceName(OAUTH_PREFERENCE_PREFIX, "browser.interactive");
    public static final String AUTOMATED_OAUTH_TIMEOUT = getLocalPreferenceName(OAUTH_PREFERENCE_PREFIX, "browser.automated.timeout");
    public static final String INTERACTIVE_OAUTH_TIMEOUT = getLocalPreferenceName(OAUTH_PREFERENCE_PREFIX, "browser.interactive.timeout");

    /**
     * Stored values for the browser preferences, each paired with a label to show; automatic is
     * the default for both flows.
     */
    public static final String OAUTH_BROWSER_SYSTEM_DEFAULT = "osDefault";
    public static final String OAUTH_BROWSER_SYSTEM_DEFAULT_LABEL = "OS Default";
    public static final String OAUTH_BROWSER_AUTOMATIC = "automatic";
    public static final String OAUTH_BROWSER_AUTOMATIC_LABEL = "Automatic";

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance,
     * and getLocalOAuthStore reads its config from it.
     */
    public static final OAuthPreferences INSTANCE = new OAuthPreferences();

    private OAuthPreferences() {
        super(LOCAL_PREFERENCE_STORE_ID, MODEL_PREFERENCE_STORE_ID, DISPLAY_NAME, COLLECTION_DISPLAY_NAME, OAUTH_PREFERENCE_PREFIX, DEFAULT_LOCAL_STORE_PATH, null, null);
    }

    @Override
    protected void initModelPreferenceStore(IPersistentPreferenceStore modelPreferenceStore) {
        // Defaults are set on the model store only. Interactive flows get twice the automated
        // timeout, 600 against 300, in whatever unit the readers of these preferences use.
        modelPreferenceStore.setDefault(AUTOMATED_OAUTH_BROWSER, OAUTH_BROWSER_AUTOMATIC);
        modelPreferenceStore.setDefault(INTERACTIVE_OAUTH_BROWSER, OAUTH_BROWSER_AUTOMATIC);

        modelPreferenceStore.setDefault(AUTOMATED_OAUTH_TIMEOUT, 300);
        modelPreferenceStore.setDefault(INTERACTIVE_OAUTH_TIMEOUT, 600);
    }
}
