/*
 * Obtains OAuth access tokens for a user: it reuses a cached credential when one is still valid,
 * and otherwise runs a new browser-based login. A concrete authenticator supplies the
 * library-specific work through three hooks: validating a cached credential, acquiring a new one,
 * and naming its domains. The base class looks up the store, picks the browser and the deadline,
 * and runs the acquisition on a listener thread. For automated logins it also drives the browser
 * on a second thread. The calling thread polls until a credential arrives, the browser closes or
 * the deadline passes. It then shuts down every helper and either stores the credential or throws
 * the most relevant error.
 */
package org.nordador.orqa.oauth.authenticator;

import java.awt.Desktop;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.ui.PlatformUI;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.RegexUtils;
import org.nordador.orqa.core.StringUtils;
import org.nordador.orqa.core.execution.results.ExceptionMessages;
import org.nordador.orqa.oauth.OAuthCredential;
import org.nordador.orqa.oauth.OAuthCredentialStore;
import org.nordador.orqa.oauth.OAuthPreferences;
import org.nordador.orqa.oauth.OAuthScope;
import org.nordador.orqa.oauth.OAuthStoreManager;
import org.nordador.orqa.oauth.OAuthToken;
import org.nordador.orqa.oauth.browser.IOAuthBrowser;
import org.nordador.orqa.oauth.browser.OAuthBrowserManager;

public abstract class OAuthAuthenticator<T> {

    private static final Logger LOG = Logger.getLogger(OAuthAuthenticator.class);
    /**
     * A fixed, ordered registry scanned by fromDomain, where the first authenticator whose domains
     * match wins.
     */
    private static final List<OAuthAuthenticator<?>> ALL_AUTHENTICATORS = Arrays.asList(
            new GoogleOAuthAuthenticator(), new MsalOAuthAuthenticator());
    
    protected static final String LOG_MESSAGE_ATTEMPTING_AUTHENTICATION = "Attempting OAuth token acquisition for User: %s, Domain: %s";
    protected static final String LOG_MESSAGE_ATTEMPTING_AUTHENTICATION_WITH_TARGET_USER = "Attempting OAuth token acquisition, Authentication user: %s, Domain: %s, (Target user: %s)";
    protected static final String LOG_MESSAGE_CACHED_TOKEN_FOUND = "Cached token found for user: %s, Expiration time: %s";
    protected static final String LOG_MESSAGE_VALIDATING_CACHED_TOKEN = "Validating cached OAuth token for: %s";
    protected static final String LOG_MESSAGE_VALIDATED_CACHED_TOKEN = "Successfully validated cached OAuth token for: %s";
    protected static final String LOG_MESSAGE_REFRESHED_CACHED_TOKEN = "Successfully refreshed cached OAuth token for: %s";
    protected static final String LOG_MESSAGE_ATTEMPTING_INTERACTIVE_AUTH = "Attempting interactive authentication to acquire OAuth token for %s";
    protected static final String LOG_MESSAGE_ATTEMPTING_INTERACTIVE_AUTH_SYSTEM_BROWSER = "Attempting interactive authentication with system browser to acquire OAuth token for %s";
    protected static final String LOG_MESSAGE_ATTEMPTING_AUTOMATED_AUTH = "Attempting automated authentication to acquire OAuth token for %s";
    protected static final String LOG_MESSAGE_TOKEN_ACQUISITION_SUCCESS = "OAuth token successfully acquired for %s";
    protected static final String LOG_MESSAGE_CACHING_TOKEN = "Caching updated OAuth token for: %s";
    protected static final String ERROR_MESSAGE_AUTH_FAILED = "Failed to acquire OAuth token for %s";
    protected static final String ERROR_MESSAGE_SCOPE_UNDEFINED = "Scope '%s' undefined for '%s'";
    public static final String ERROR_MESSAGE_UNKNOWN_ENDPOINT = "OAuth endpoint unknwown for '%s'";
    protected static final String ERROR_MESSAGE_NO_CREDENTIALS_DEFINED = "No OAuth credentials for username: %s";
    protected static final String ERROR_MESSAGE_NO_OAUTH_BROWSER_AVAILABLE = "OAuth browser automation is unavailable";
    protected static final String ERROR_MESSAGE_OAUTH_BROWSER_UNAVAILABLE = "Unable to use browser '%s' for OAuth";
    protected static final String ERROR_MESSAGE_UNSPECIFIED_OAUTH_ERROR = "Error performing OAuth";
    protected static final String ERROR_MESSAGE_BROWSER_CLOSED_UNEXPECTEDLY = "OAuth browser was closed before token could be acquired";

    /**
     * Milliseconds that the monitor loop waits per join, so a closed browser is noticed within
     * about two seconds.
     */
    protected static final long MONITOR_POLL_INTERVAL = 2000;

    /**
     * The result of validation or acquisition: valid false means the cached credential cannot be
     * used, and refreshed true means the credential changed and must be written back to the store.
     * As a non-static inner class, each instance belongs to an authenticator instance.
     */
    public class OAuthResult<C> {

        private final OAuthCredential credential;
        private final C libraryTypedCredential;
        private final boolean refreshed;
        private final boolean valid;
        
        public OAuthResult(OAuthCredential credential, C libraryTypedCredential, boolean refreshed, boolean valid) {
            this.credential = credential;
            this.libraryTypedCredential = libraryTypedCredential;
            this.refreshed = refreshed;
            this.valid = valid;
        }

        public OAuthCredential getCredential() {
            return credential;
        }

        public C getLibraryTypedCredential() {
            return libraryTypedCredential;
        }

        public boolean isRefreshed() {
            return refreshed;
        }

        public boolean isValid() {
            return valid;
        }
    }

    /**
     * Drives the login form in an automation-capable browser on its own thread, so that the
     * calling thread stays free to monitor for timeout and browser closure.
     */
    private class LoginAutomation extends Thread {

        private final IOAuthBrowser oauthBrowser;
        private final String username;
        private final String password;
        private final String secretId;
        /**
         * Written only by the automation thread and read after the monitor loop ends; it stays
         * null on success or when the failure came from an interrupt.
         */
        private Throwable error;

        public LoginAutomation(IOAuthBrowser oauthBrowser, String username, String password, String secretId) {
            this.oauthBrowser = oauthBrowser;
            this.username = username;
            this.password = password;
            this.secretId = secretId;
            // The thread starts as soon as it is constructed, so it begins filling in the login
            // form right after the browser opens.
            this.start();
        }
        
        @Override
        public void run() {
            try {
                oauthBrowser.automateLogin(secretId, username, password);
            } catch (Throwable e) {
                // Interrupts are the normal shutdown path from the cleanup in
                // getOAuthCredentialResult, so failures caused by them are not recorded as errors.
                if(ExceptionMessages.getCauseByType(InterruptedException.class, e) == null) {
                    error = e;
                }
            }
        }

        public Throwable getError() {
            return error;
        }
    }

    /**
     * Splits the username at its first slash or backslash. For "svc\alice" the credential is
     * fetched for "svc", and the token records "alice" as the target user. Without a separator,
     * both names are the whole username.
     */
    public OAuthToken authorise(String username, String password, String domain, List<OAuthScope> scopeTypes,
            String store, String secretId) throws Exception {
        String authUser;
        String targetUser;
        // The character class matches either separator, and find stops at the first one, so
        // "a/b/c" gives auth user "a" and target user "b/c".
        RegexUtils.Matcher splitMatcher = RegexUtils.compile("[\\\\/]").matcher(username);
        if(splitMatcher.find()) {
            int splitIndex = splitMatcher.start();
            authUser = username.substring(0, splitIndex);
            targetUser = username.substring(splitIndex + 1);
            LOG.debug(String.format(LOG_MESSAGE_ATTEMPTING_AUTHENTICATION_WITH_TARGET_USER, authUser, domain, targetUser));
        } else {
            targetUser = authUser = username;
            LOG.debug(String.format(LOG_MESSAGE_ATTEMPTING_AUTHENTICATION, authUser, domain));
        }
        
        OAuthCredential credential = getOAuthCredential(authUser, password, domain, scopeTypes, store, secretId);
        
        return new OAuthToken(authUser, targetUser, credential.getAccessToken());
    }

    public OAuthCredential getOAuthCredential(String username, String password, String domain,
            List<OAuthScope> scopeTypes, String store, String secretId) throws Exception {
        // Runs the full cache-or-authenticate flow and keeps only the generic credential, so every
        // call may open a browser if the cache is unusable.
        return getOAuthCredentialResult(username, password, domain, scopeTypes, store, secretId).getCredential();
    }

    public T getLibraryTypedOAuthCredential(String username, String password, String domain,
            List<OAuthScope> scopeTypes, String store, String secretId) throws Exception {
        return getOAuthCredentialResult(username, password, domain, scopeTypes, store, secretId).getLibraryTypedCredential();
    }
    
    /**
     * Tries the cached credential first and returns early when it is valid. Otherwise it falls
     * through to a new acquisition, and the result is saved into the same store the lookup
     * returned.
     */
    private OAuthResult<T> getOAuthCredentialResult(String username, String password, String domain,
            List<OAuthScope> scopeTypes, String store, String secretId) throws Exception {

        // The lookup uses this authenticator's domains. The credential side is null when nothing
        // is cached, but the store is still used later for saving.
        Map.Entry<OAuthCredentialStore, OAuthCredential> storeAndCredential = OAuthStoreManager.getStoreAndCredential(username, getDomains(), store);
        OAuthCredentialStore credentialStore = storeAndCredential.getKey();
        OAuthCredential existingCredential = storeAndCredential.getValue();

        if (existingCredential != null) {
            LOG.debug(String.format(LOG_MESSAGE_CACHED_TOKEN_FOUND, username, new Date(existingCredential.getExpirationTime())));
            LOG.debug(String.format(LOG_MESSAGE_VALIDATING_CACHED_TOKEN, username));
            OAuthResult<T> cachedCredentialValidation = validateCachedCredential(existingCredential, credentialStore,
                    username, domain, scopeTypes);

            if (cachedCredentialValidation.isValid()) {
                if (cachedCredentialValidation.isRefreshed()) {
                    LOG.debug(String.format(LOG_MESSAGE_REFRESHED_CACHED_TOKEN, username));
                    // A refresh changes the token, so it is written back to keep later calls from
                    // reusing the stale one.
                    storeCredential(cachedCredentialValidation.getCredential(), credentialStore);
                } else {
                    LOG.debug(String.format(LOG_MESSAGE_VALIDATED_CACHED_TOKEN, username));
                }
                return cachedCredentialValidation;
            }
        }

        AtomicReference<OAuthResult<T>> credential = new AtomicReference<>();

        // Automation needs both a password and a secret id; if either is empty or null, an
        // interactive login is required.
        boolean automateLogin = !StringUtils.isEmptyOrNull(password) && !StringUtils.isEmptyOrNull(secretId);
        // Without a running workbench, there is no way to show an interactive login, so only
        // automated login can proceed.
        if(!PlatformUI.isWorkbenchRunning() && !automateLogin) {
            throw new Exception(String.format(ERROR_MESSAGE_NO_CREDENTIALS_DEFINED, username));
        }
        final String browserPreference = OAuthPreferences.INSTANCE.getModelPreferencesStore().getString(automateLogin 
                ? OAuthPreferences.AUTOMATED_OAUTH_BROWSER 
                : OAuthPreferences.INTERACTIVE_OAUTH_BROWSER);
        // The preference value "automatic" picks the best available browser, "osDefault" forces
        // the system browser, and any other value is taken as a specific browser id. For example,
        // "automatic" with no OAuth browser available leaves browserId null and sets
        // useSystemBrowser.
        final boolean useBestBrowser = OAuthPreferences.OAUTH_BROWSER_AUTOMATIC.equalsIgnoreCase(browserPreference);
        final boolean systemBrowserPreference = OAuthPreferences.OAUTH_BROWSER_SYSTEM_DEFAULT.equalsIgnoreCase(browserPreference);
        final String browserId = (systemBrowserPreference || useBestBrowser) ? null : browserPreference;
        final boolean oauthBrowserAvailable = (automateLogin ? OAuthBrowserManager.isAutomaticOAuthBrowserAvailable(browserId) : OAuthBrowserManager.isInteractiveOAuthBrowserAvailable(browserId));
        final boolean useSystemBrowser = systemBrowserPreference || (useBestBrowser && !oauthBrowserAvailable);
        if(useBestBrowser && !oauthBrowserAvailable) {
            LOG.warn("No OAuth browsers are available, falling back to system default browser");
        }
        // Automation can only control a managed browser, so it fails here rather than falling back
        // to the system browser.
        if(automateLogin && !oauthBrowserAvailable) {
            throw new Exception(ERROR_MESSAGE_NO_OAUTH_BROWSER_AVAILABLE);
        }
        // The preference is in seconds and is converted to milliseconds, so 120 gives a timeout of
        // 120000 ms.
        final long timeout = OAuthPreferences.INSTANCE.getModelPreferencesStore().getLong(automateLogin
                ? OAuthPreferences.AUTOMATED_OAUTH_TIMEOUT 
                : OAuthPreferences.INTERACTIVE_OAUTH_TIMEOUT)*1000;
        
        AtomicReference<IOAuthBrowser> oauthBrowser = new AtomicReference<>();
        AtomicReference<Thread> tokenListenerThread = new AtomicReference<>();
        AtomicReference<LoginAutomation> loginAutomation = new AtomicReference<>();
        // A single deadline is shared by the browser opener and the monitor loop, so time spent
        // before the browser opens counts against it.
        final long timeoutTime = System.currentTimeMillis() + timeout;
        // Given to the subclass, which calls it with the authorisation URL. Function cannot throw
        // checked exceptions, so failures are wrapped in RuntimeException. With the system
        // browser, nothing is stored and null is returned, so the monitor loop cannot detect that
        // browser closing.
        Function<URL, IOAuthBrowser> openOAuthBrowser = (url) -> {
            try {
                // The remaining time is passed to the browser so that its own wait ends at the
                // same deadline as the monitor.
                long timeRemaining = Math.max(0, timeoutTime - System.currentTimeMillis());
                if(useSystemBrowser) {
                    Desktop.getDesktop().browse(url.toURI());
                } else {
                    if(!oauthBrowserAvailable) {
                        throw new Exception(String.format(ERROR_MESSAGE_OAUTH_BROWSER_UNAVAILABLE, browserId));
                    }
                    if(automateLogin) {
                        oauthBrowser.set(OAuthBrowserManager.getAutomatedOAuthBrowser(url.toString(), browserId, timeRemaining));
                        // The browser reference is set before automation starts, so the monitor
                        // loop can already watch it while the form is being filled.
                        loginAutomation.set(new LoginAutomation(oauthBrowser.get(), username, password, secretId));
                    } else {
                        oauthBrowser.set(OAuthBrowserManager.getInteractiveOAuthBrowser(url.toString(), browserId, timeRemaining));
                    }
                }
                return oauthBrowser.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };

        AtomicReference<Throwable> tokenListenerError = new AtomicReference<>();
        // Runs the subclass acquisition off the calling thread. Its result or error is handed back
        // through the atomic references, and interrupt-caused failures are dropped because cleanup
        // interrupts this thread on timeout.
        tokenListenerThread.set(new Thread(() -> {
            try {
                if (automateLogin) {
                    LOG.debug(String.format(LOG_MESSAGE_ATTEMPTING_AUTOMATED_AUTH, username));
                } else if (oauthBrowserAvailable) {
                    LOG.debug(String.format(LOG_MESSAGE_ATTEMPTING_INTERACTIVE_AUTH, username));
                } else {
                    LOG.debug(String.format(LOG_MESSAGE_ATTEMPTING_INTERACTIVE_AUTH_SYSTEM_BROWSER, username));
                }
                credential.set(authenticateNewCredential(username, domain, scopeTypes, timeout, openOAuthBrowser));
            } catch (Exception e) {
                if (ExceptionMessages.getCauseByType(InterruptedException.class, e) == null) {
                    tokenListenerError.set(e);
                }
            }
        }));

        Exception monitorError = null;
        Throwable browserClosedUnexpectedlyError = null;
        try {
            tokenListenerThread.get().start();
            // The loop ends when the listener finishes, the browser closes without a credential,
            // or the deadline passes.
            while (tokenListenerThread.get().isAlive()) {
                // The credential check keeps a browser that closes after a successful acquisition
                // from being reported as an error.
                if(oauthBrowser.get() != null && !oauthBrowser.get().isAlive() && (credential.get() == null || credential.get().getCredential() == null)) {
                    browserClosedUnexpectedlyError = new Exception(ERROR_MESSAGE_BROWSER_CLOSED_UNEXPECTEDLY);
                    break;
                }
                // The poll delay is capped at the interval: with 5000 ms left it waits 2000 ms,
                // and with 500 ms left it waits 500 ms. A value of zero or less must break,
                // because join(0) would wait forever.
                long pollDelay = Math.min(timeoutTime - System.currentTimeMillis(), MONITOR_POLL_INTERVAL);
                if(pollDelay <= 0) {
                    // Timeout has occurred
                    break;
                }
                tokenListenerThread.get().join(pollDelay);
            }
        } catch (Exception e) {
            if(e instanceof InterruptedException) {
                // Restores the interrupt flag so callers can still see that this thread was
                // interrupted.
                Thread.currentThread().interrupt();
            } else {
                monitorError = e;
            }
        } finally {
            // Ensure token listener thread is shut down
            if (tokenListenerThread.get().isAlive()) {
                tokenListenerThread.get().interrupt();
            }
            // Ensure login automation thread is shut down
            if (loginAutomation.get() != null) {
                loginAutomation.get().interrupt();
            }
            if (oauthBrowser.get() != null) {
                oauthBrowser.get().close();
            }
        }

        // Errors are ranked as listener failure, then automation failure, then browser closure,
        // then monitor failure. If none occurred, for example on a plain timeout, the generic
        // failure message is thrown.
        if(credential.get() == null || credential.get().getCredential() == null) {
            throwPriorityError(String.format(ERROR_MESSAGE_AUTH_FAILED, username),
                    tokenListenerError.get(), 
                    loginAutomation.get() != null ? loginAutomation.get().getError() : null,
                    browserClosedUnexpectedlyError,
                    monitorError);
        }

        LOG.debug(String.format(LOG_MESSAGE_TOKEN_ACQUISITION_SUCCESS, username));
        // A newly acquired credential is always cached before returning, so the next call can take
        // the cached path.
        storeCredential(credential.get().getCredential(), credentialStore);

        return credential.get();
    }

    /**
     * Always throws. The first non-null error in argument order is thrown, later ones are logged
     * and attached as suppressed, and a non-Exception throwable is wrapped so the method can keep
     * its throws Exception signature.
     */
    private static void throwPriorityError(String defaultError, Throwable... errorPriority) throws Exception {
        Throwable toThrow = null;
        for(Throwable error : errorPriority) {
            if(error != null) {
                if(toThrow == null) {
                    toThrow = error;
                } else {
                    LOG.error(error.getLocalizedMessage(), error);
                    // Anything already present takes precedence and should be thrown;
                    // suppress additional errors
                    toThrow.addSuppressed(error);
                }
            }
        }
        
        // Throw default error if nothing else present
        if(toThrow == null) {
            toThrow = new Exception(defaultError);
        }
        throw (toThrow instanceof Exception ? (Exception) toThrow : new Exception(toThrow));
    }
    
    private void storeCredential(OAuthCredential credential, OAuthCredentialStore credentialStore) {
        LOG.debug(String.format(LOG_MESSAGE_CACHING_TOKEN, credential.getUser()));
        credentialStore.addAll(Arrays.asList(credential));
    }
    
    /**
     * Matching ignores case and accepts the exact domain or any subdomain, so "mail.example.com"
     * matches "example.com", while "badexample.com" does not because of the required leading dot.
     * It returns null when domain is null or nothing matches.
     */
    public static OAuthAuthenticator<?> fromDomain(String domain) {
        if(domain == null) {
            return null;
        }
        for (OAuthAuthenticator<?> authenticator : ALL_AUTHENTICATORS) {
            for(String endpointDomain : authenticator.getDomains()) {
                if(endpointDomain.equalsIgnoreCase(domain) || domain.toLowerCase().endsWith("." + endpointDomain.toLowerCase())) {
                    return authenticator;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns null for a missing or blank token. An unchanged refresh token keeps its original
     * issue time, while a new one is stamped with the current time in milliseconds.
     */
    public static Long getRefreshTokenIssueDate(OAuthCredential existingCredential, String newRefreshToken) {
        if(newRefreshToken == null || newRefreshToken.trim().isEmpty()) {
            return null;
        } 
        if(existingCredential != null && Objects.equals(newRefreshToken, existingCredential.getRefreshToken())) {
            return existingCredential.getRefreshTokenIssueTime();
        } else {
            return new Date().getTime();
        }
    }

    /**
     * Null means no expiry is known for the refresh token.
     */
    public Date getRefreshTokenExpiry(OAuthCredential credential) {
        // Override if refresh token expiry applies
        return null;
    }
    
    /**
     * Must return a result whose valid flag says whether the cached credential can be used, and
     * whose refreshed flag says whether it was renewed and needs storing.
     */
    public abstract OAuthResult<T> validateCachedCredential(OAuthCredential existingCredential, OAuthCredentialStore credentialStore, String username, String domain, List<OAuthScope> selectedScopes) throws Exception;
    /**
     * Expected to open the login page through openOAuthBrowser and finish within timeout
     * milliseconds. It runs on the listener thread and may be interrupted.
     */
    public abstract OAuthResult<T> authenticateNewCredential(String username, String domain, List<OAuthScope> scopeTypes, long timeout, Function<URL, IOAuthBrowser> openOAuthBrowser) throws Exception;
    /**
     * Used both to look up cached credentials and by fromDomain to select an authenticator.
     */
    public abstract List<String> getDomains();
}
