/*
 * Obtains and refreshes OAuth tokens for Microsoft mail services through MSAL public client
 * applications, storing the MSAL token cache as a JSON string inside each OAuthCredential. New
 * credentials come from an interactive system-browser sign-in; cached ones are revalidated by
 * silent acquisition against a cache rebuilt from the credential's metadata. Both paths build a
 * CredentialCacheAspect, run an MSAL call that loads and saves the cache through it, and then read
 * the updated cache back in getCredential to build the stored credential. A refresh token's expiry
 * is estimated from the time it was first seen plus a fixed lifespan.
 */
package org.nordador.orqa.oauth.authenticator;

import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.ITokenCacheAccessAspect;
import com.microsoft.aad.msal4j.ITokenCacheAccessContext;
import com.microsoft.aad.msal4j.InteractiveRequestParameters;
import com.microsoft.aad.msal4j.MsalException;
import com.microsoft.aad.msal4j.OpenBrowserAction;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.SilentParameters;
import com.microsoft.aad.msal4j.SystemBrowserOptions;
import com.microsoft.aad.msal4j.TokenSource;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.nordador.orqa.core.JSONUtils;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.StringUtils;
import org.nordador.orqa.core.execution.results.ExceptionMessages;
import org.nordador.orqa.oauth.OAuthCredential;
import org.nordador.orqa.oauth.OAuthCredentialStore;
import org.nordador.orqa.oauth.OAuthScope;
import org.nordador.orqa.oauth.browser.IOAuthBrowser;

public class MsalOAuthAuthenticator extends OAuthAuthenticator<IAuthenticationResult> {

    private static final Logger LOG = Logger.getLogger(MsalOAuthAuthenticator.class);

    /**
     * Client ID registered in Office 365 azure ad for OAuth 2.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    /**
     * Authority (common) allows users from different tenants to login.
     */
    private static final String AUTHORITY = "https://login.microsoftonline.com/common/";

    /**
     * Scope required to avoid the users to sign in each time.
     */
    private static final String OFFLINE_ACCESS_SCOPE = "offline_access";

    /**
     * Refresh token lifespan is 90 days.
     */
    private static final long REFRESH_TOKEN_LIFESPAN = 90L * 24L * 60L * 60L * 1000L;

    /**
     * Returns null for a scope type that has no entry in SCOPE_MAP.
     */
    public static List<String> getScopes(OAuthScope scopeType) {
        return SCOPE_MAP.get(scopeType);
    }

    private static final Map<OAuthScope, List<String>> SCOPE_MAP = new HashMap<>();
    static {
        SCOPE_MAP.put(OAuthScope.IMAP, Arrays.asList("https://outlook.office.com/IMAP.AccessAsUser.All"));
        SCOPE_MAP.put(OAuthScope.POP3, Arrays.asList("https://outlook.office.com/POP.AccessAsUser.All"));
        SCOPE_MAP.put(OAuthScope.SMTP, Arrays.asList("https://outlook.office.com/SMTP.Send"));
        SCOPE_MAP.put(OAuthScope.EWS, Arrays.asList("https://outlook.office.com/EWS.AccessAsUser.All"));
        SCOPE_MAP.put(OAuthScope.GRAPH, Arrays.asList("https://graph.microsoft.com/Mail.ReadWrite", "https://graph.microsoft.com/Mail.Send"));
    }

    @Override
    public OAuthResult<IAuthenticationResult> validateCachedCredential(OAuthCredential existingCredential, OAuthCredentialStore credentialStore,
            String username, String domain, List<OAuthScope> scopeTypes) throws Exception {

        if (existingCredential == null) {
            return new OAuthResult<IAuthenticationResult>(existingCredential, null, false, false);
        }

        /* Get a cached credential from cache store an instantiate a public client application from a cached credential */
        CredentialCacheAspect credentialCacheAspect = new CredentialCacheAspect(existingCredential.getMetaData());
        PublicClientApplication cachedTokenApplication = getPublicClientApplication(credentialCacheAspect);

        /* Get account from cache */
        Set<IAccount> accountCache = cachedTokenApplication.getAccounts().join();
        // Only the first cached account is used; an empty cache leaves account null and skips
        // silent acquisition.
        IAccount account = accountCache.isEmpty() ? null : accountCache.iterator().next();

        IAuthenticationResult authResult = null;
        OAuthCredential credentialResult = null;
        boolean refreshed = false;
        if (account != null) {
            /* Build silent auth parameter */
            SilentParameters silentParameters = SilentParameters.builder(getScopes(scopeTypes, domain, false), account).build();

            try {
                authResult = cachedTokenApplication.acquireTokenSilently(silentParameters).join();
                credentialResult = getCredential(authResult, credentialCacheAspect, username, existingCredential);
                // The credential counts as refreshed when MSAL did not serve the token from its
                // cache, or when the rebuilt credential differs from the stored one under
                // equals(..., false).
                refreshed = (authResult.metadata().tokenSource() != TokenSource.CACHE) || (!credentialResult.equals(existingCredential, false));
            } catch (Exception e) {
                // ignore java.util.concurrent.CompletionException: com.microsoft.aad.msal4j.MsalInteractionRequiredException
                MsalException msalException = (MsalException) ExceptionMessages.getCauseByType(MsalException.class, e);
                if (msalException == null) {
                    throw e;
                } else {
                    LOG.debug(e.getLocalizedMessage(), msalException);
                }
            }
        }

        // Without an account, or when silent acquisition failed, the cached credential is not
        // usable and a new sign-in follows.
        return new OAuthResult<IAuthenticationResult>(credentialResult, authResult, refreshed, credentialResult != null);
    }

    @Override
    public OAuthResult<IAuthenticationResult> authenticateNewCredential(String username, String domain, List<OAuthScope> scopeTypes, long timeout,
            Function<URL, IOAuthBrowser> openOAuthBrowser) throws Exception {

        // Offline access is requested here but not on the silent path, so that the interactive
        // sign-in yields a refresh token for later silent calls.
        InteractiveRequestParameters.InteractiveRequestParametersBuilder interactiveRequestParameters =
                InteractiveRequestParameters.builder(new URI("http://localhost")).scopes(getScopes(scopeTypes, domain, true));
        interactiveRequestParameters
                .systemBrowserOptions(SystemBrowserOptions.builder().openBrowserAction(new OpenBrowserAction() {

                    @Override
                    public void openBrowser(URL url) {
                        // The value returned by the supplied browser function is discarded; only
                        // its side effect of showing the URL matters.
                        openOAuthBrowser.apply(url);
                    }

                }).build());

        /* Instantiate a new public client application with a new credential cache */
        CredentialCacheAspect credentialCacheAspect = new CredentialCacheAspect(null);
        // The aspect starts from an empty cache; get throws TimeoutException if the sign-in does
        // not finish within the given number of milliseconds.
        IAuthenticationResult authResult = getPublicClientApplication(credentialCacheAspect)
                .acquireToken(interactiveRequestParameters.build()).get(timeout, TimeUnit.MILLISECONDS);

        OAuthCredential oauthCredential = getCredential(authResult, credentialCacheAspect, username, null);

        return new OAuthResult<IAuthenticationResult>(oauthCredential, authResult, false, true);
    }

    /**
     * Builds the stored credential from an MSAL result and the cache the aspect holds after the
     * call. Granted scopes are split on whitespace, falling back to the existing credential's
     * scopes when MSAL reports none. A missing expiry becomes -1. The refresh-token issue time is
     * reset to now when there is no existing credential, the refresh token differs or the existing
     * credential has no issue time recorded, otherwise it is carried over, which keeps
     * getRefreshTokenExpiry anchored to the first sighting of that token.
     */
    private OAuthCredential getCredential(IAuthenticationResult authResult, CredentialCacheAspect credentialCacheAspect, String username,
            OAuthCredential existingCredential) {

        List<String> authorisedScopes = new ArrayList<>();
        if (!StringUtils.isEmptyOrNull(authResult.scopes())) {
            authorisedScopes.addAll(Arrays.asList(authResult.scopes().split("\\s")));
        } else if (existingCredential != null) {
            authorisedScopes.addAll(existingCredential.getAuthorisedScopes());
        }

        long expirationTime = authResult.expiresOnDate() != null ? authResult.expiresOnDate().getTime() : -1L;
        String refreshToken = credentialCacheAspect.getRefreshToken();
        boolean refreshTokenChanged = existingCredential == null || !Objects.equals(existingCredential.getRefreshToken(), refreshToken);
        long refreshTokenIssueTime = refreshTokenChanged || existingCredential.getRefreshTokenIssueTime() == null ? new Date().getTime()
                : existingCredential.getRefreshTokenIssueTime();

        // Existing credentials keep their domain; new ones take the first entry of getDomains.
        String credentialDomain = existingCredential != null ? existingCredential.getDomain() : getPrimaryDomain();

        return new OAuthCredential(credentialDomain, username, refreshToken, authResult.accessToken(), expirationTime, authorisedScopes,
                credentialCacheAspect.getCredentialData(), refreshTokenIssueTime);
    }

    /**
     * The LinkedHashSet keeps insertion order and drops duplicates, so for [IMAP, SMTP] with
     * offline access the result is offline_access, then the IMAP scope, then the SMTP scope. A
     * scope type with no mapping throws, naming the scope and domain.
     */
    private static Set<String> getScopes(List<OAuthScope> authenticationTypes, String domain, boolean includeOfflineAccess) throws Exception {

        Set<String> scopes = new LinkedHashSet<String>();

        if (includeOfflineAccess) {
            scopes.add(OFFLINE_ACCESS_SCOPE);
        }

        for (OAuthScope scope : authenticationTypes) {

            if (SCOPE_MAP.get(scope) == null) {
                throw new Exception(String.format(ERROR_MESSAGE_SCOPE_UNDEFINED, scope, domain));
            }

            scopes.addAll(SCOPE_MAP.get(scope));
        }

        return scopes;
    }

    /**
     * A fresh application is built on every call, so all token state lives in the aspect passed
     * in, not in the application.
     */
    private static PublicClientApplication getPublicClientApplication(CredentialCacheAspect credentialCacheAspect)
            throws MalformedURLException {

        return PublicClientApplication.builder(CLIENT_ID).authority(AUTHORITY).setTokenCacheAccessAspect(credentialCacheAspect).build();
    }

    /**
     * Holds the serialized MSAL token cache. MSAL calls beforeCacheAccess to load the string into
     * its cache and afterCacheAccess to write the updated cache back, so getCredentialData
     * reflects the latest state after a token call.
     */
    public class CredentialCacheAspect implements ITokenCacheAccessAspect {

        private String credentialData;

        public CredentialCacheAspect(String credentialData) {

            // Null or empty input becomes an empty JSON object so that deserialize always receives
            // valid JSON.
            this.credentialData = credentialData != null && !credentialData.isEmpty() ? credentialData : "{}";
        }

        @Override
        public void beforeCacheAccess(ITokenCacheAccessContext iTokenCacheAccessContext) {

            iTokenCacheAccessContext.tokenCache().deserialize(credentialData);
        }

        @Override
        public void afterCacheAccess(ITokenCacheAccessContext iTokenCacheAccessContext) {

            credentialData = iTokenCacheAccessContext.tokenCache().serialize();
        }

        public String getCredentialData() {
            return credentialData;
        }

        /**
         * Reads the first entry of the cache's RefreshToken section and returns its secret. An
         * empty section gives null, and any parse or cast failure is logged and also gives null.
         */
        public String getRefreshToken() {
            if (credentialData == null || credentialData.isEmpty()) {
                return null;
            }

            try {
                Map<?, ?> json = (Map<?, ?>) JSONUtils.fromJsonString(credentialData);
                Map<?, ?> tokensMap = (Map<?, ?>) json.get("RefreshToken");
                if (tokensMap.isEmpty()) {
                    return null;
                }

                Map<?, ?> tokenMap = (Map<?, ?>) tokensMap.values().iterator().next();
                Object result = tokenMap.get("secret");

                return result == null ? null : result.toString();

            } catch (Exception e) {
                LOG.error(e.getLocalizedMessage(), e);
            }

            return null;
        }

    }

    @Override
    public Date getRefreshTokenExpiry(OAuthCredential credential) {
        // A credential without an issue time has no known expiry; otherwise the expiry is the
        // issue time plus 90 days, so a token issued at time 0 expires at 7,776,000,000 ms.
        Long issueTime = credential.getRefreshTokenIssueTime();
        if (issueTime == null) {
            return null;
        }

        return new Date(issueTime + REFRESH_TOKEN_LIFESPAN);
    }

    @Override
    public List<String> getDomains() {
        // Order matters because the first entry serves as the primary domain for new credentials.
        return Arrays.asList("office365.com", "outlook.com", "office.com", "microsoft.com");
    }

    private String getPrimaryDomain() {
        return getDomains().get(0);
    }

}
