/*
 * Obtains and refreshes OAuth tokens for Google mail through the Google OAuth client library. A
 * new credential comes from a sign-in in the browser: the authorisation code is posted back to a
 * listener on this machine, then exchanged for tokens. A cached credential is used while its
 * access token lasts, and renewed with its refresh token shortly before it expires; a refresh token
 * that the server refuses makes the credential invalid, so a new sign-in follows.
 */
package org.nordador.orqa.oauth.authenticator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.sun.net.httpserver.HttpServer;

import org.nordador.orqa.core.Logger;
import org.nordador.orqa.oauth.OAuthCredential;
import org.nordador.orqa.oauth.OAuthCredentialStore;
import org.nordador.orqa.oauth.OAuthScope;
import org.nordador.orqa.oauth.browser.IOAuthBrowser;

/**
 * TokenResponse is the raw token type that each OAuthResult here carries, either a fresh server
 * reply or one rebuilt from a cached credential.
 */
public class GoogleOAuthAuthenticator extends OAuthAuthenticator<TokenResponse> {

    private static final Logger LOG = Logger.getLogger(GoogleOAuthAuthenticator.class);

    /**
     * Client registered in the Google cloud console for OAuth 2 (an installed application).
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static final String AUTHORIZATION_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";

    /**
     * A cached access token is renewed when it expires within this time.
     */
    private static final long EXPIRY_MARGIN = 5L * 60L * 1000L;

    /**
     * Every accepted scope, whether IMAP, POP3 or SMTP, maps to this single mail scope.
     */
    private static final String MAIL_SCOPE = "https://mail.google.com/";

    /**
     * One transport and one JSON factory are shared by every refresh and code-exchange request
     * this class sends.
     */
    private static final HttpTransport TRANSPORT = new NetHttpTransport();
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    @Override
    public OAuthResult<TokenResponse> validateCachedCredential(OAuthCredential existingCredential, OAuthCredentialStore credentialStore,
            String username, String domain, List<OAuthScope> selectedScopes) throws Exception {
        // A missing credential, a missing scope, a missing refresh token and a refused refresh all
        // give this same result: no credential, no token and both flags false.
        if (existingCredential == null) {
            return new OAuthResult<TokenResponse>(null, null, false, false);
        }
        // getScopes throws for any scope other than IMAP, POP3 or SMTP. An empty list gives an
        // empty set, and containsAll on an empty set is always true.
        Set<String> scopes = getScopes(selectedScopes, domain);
        // A credential lacking a scope asked for needs a new sign-in.
        if (!existingCredential.getAuthorisedScopes().containsAll(scopes)) {
            return new OAuthResult<TokenResponse>(null, null, false, false);
        }
        // Example: a token expiring 10 min from now gives 10 - 5 = 5 min ahead, so it is reused.
        // One expiring in 3 min falls through to a refresh. An expirationTime of -1, stored when
        // the server gave no expires_in, always fails this test.
        if (existingCredential.getExpirationTime() - EXPIRY_MARGIN > System.currentTimeMillis()) {
            // The rebuilt response holds only the two tokens: no expiry and no scope.
            TokenResponse cached = new TokenResponse().setAccessToken(existingCredential.getAccessToken())
                    .setRefreshToken(existingCredential.getRefreshToken());
            return new OAuthResult<TokenResponse>(existingCredential, cached, false, true);
        }
        // Without a refresh token the access token cannot be renewed, so only a new sign-in can
        // help.
        if (existingCredential.getRefreshToken() == null) {
            return new OAuthResult<TokenResponse>(null, null, false, false);
        }
        try {
            // ClientParametersAuthentication sends client_id and client_secret as form parameters
            // in the request body.
            TokenResponse response = new RefreshTokenRequest(TRANSPORT, JSON_FACTORY, new GenericUrl(TOKEN_URL), existingCredential.getRefreshToken())
                    .setClientAuthentication(new ClientParametersAuthentication(CLIENT_ID, CLIENT_SECRET)).execute();
            // Passing the existing credential carries over its refresh token, scopes and domain
            // wherever the reply lacks them. The third flag is true only on this refresh path.
            return new OAuthResult<TokenResponse>(getCredential(response, username, existingCredential), response, true, true);
        } catch (TokenResponseException e) {
            // For example invalid_grant for a revoked refresh token: a new sign-in is needed.
            LOG.debug(e.getLocalizedMessage(), e);
            // Only a token error from the server is absorbed here; I/O and other failures
            // propagate to the caller.
            return new OAuthResult<TokenResponse>(null, null, false, false);
        }
    }

    @Override
    public OAuthResult<TokenResponse> authenticateNewCredential(String username, String domain, List<OAuthScope> scopeTypes, long timeout,
            Function<URL, IOAuthBrowser> openOAuthBrowser) throws Exception {
        // Scopes are checked before the listener opens, so an unsupported scope fails without
        // starting a server or a browser.
        Set<String> scopes = getScopes(scopeTypes, domain);
        // This future is completed on the listener's thread and awaited on this one.
        CompletableFuture<String> code = new CompletableFuture<>();
        // The sign-in page sends the browser back here with the code (or an error) in the query.
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/", exchange -> {
            // The raw query is used so that parseQuery splits on & and = before decoding. Encoded
            // separators inside a value therefore stay in that value.
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] page = "<html><body>Authentication complete. You can close this window.</body></html>".getBytes(StandardCharsets.UTF_8);
            // The page is written before the future completes, so the waiting thread cannot stop
            // the listener before the browser has its answer.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            // The first request to complete the future decides the outcome; later requests cannot
            // change it. A reply with neither code nor error gives the message "OAuth sign-in
            // failed: null".
            if (query.containsKey("code")) {
                code.complete(query.get("code"));
            } else {
                code.completeExceptionally(new Exception("OAuth sign-in failed: " + query.get("error")));
            }
        });
        listener.start();
        try {
            String redirectUri = "http://localhost:" + listener.getAddress().getPort() + "/";
            // access_type=offline asks Google for a refresh token, and prompt=consent makes it
            // issue one again on each sign-in. login_hint prefills the account.
            String url = new AuthorizationCodeRequestUrl(AUTHORIZATION_URL, CLIENT_ID).setRedirectUri(redirectUri).setScopes(scopes)
                    .set("access_type", "offline").set("prompt", "consent").set("login_hint", username).build();
            openOAuthBrowser.apply(new URL(url));
            // code.get throws TimeoutException when no redirect arrives in time, and
            // ExecutionException for an error redirect. The same redirectUri must be sent again
            // here for the exchange to be accepted. Either way the finally block stops the
            // listener.
            TokenResponse response = new AuthorizationCodeTokenRequest(TRANSPORT, JSON_FACTORY, new GenericUrl(TOKEN_URL),
                    code.get(timeout, TimeUnit.MILLISECONDS)).setRedirectUri(redirectUri)
                    .setClientAuthentication(new ClientParametersAuthentication(CLIENT_ID, CLIENT_SECRET)).execute();
            // With no existing credential the new one is stored under getDomains().get(0).
            return new OAuthResult<TokenResponse>(getCredential(response, username, null), response, false, true);
        } finally {
            listener.stop(0);
        }
    }

    /**
     * Pairs without '=' or with an empty name are skipped, and a repeated name keeps its last
     * value. Example: "code=4%2F0A&x" gives {code=4/0A}.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    /**
     * A refresh response may carry no refresh token; the existing one is then kept.
     */
    private OAuthCredential getCredential(TokenResponse response, String username, OAuthCredential existingCredential) {
        String refreshToken = response.getRefreshToken() != null ? response.getRefreshToken()
                : existingCredential != null ? existingCredential.getRefreshToken() : null;
        List<String> scopes = response.getScope() != null ? Arrays.asList(response.getScope().split("\\s+"))
                : existingCredential != null ? existingCredential.getAuthorisedScopes() : new ArrayList<>();
        // Example: expires_in 3599 gives now + 3,599,000 ms. A missing value gives -1, which
        // validateCachedCredential treats as expired.
        long expirationTime = response.getExpiresInSeconds() != null ? System.currentTimeMillis() + response.getExpiresInSeconds() * 1000L : -1L;
        // When this gives null, the current time becomes the issue time.
        Long issueTime = getRefreshTokenIssueDate(existingCredential, refreshToken);
        String domain = existingCredential != null ? existingCredential.getDomain() : getDomains().get(0);
        return new OAuthCredential(domain, username, refreshToken, response.getAccessToken(), expirationTime, scopes, null,
                issueTime != null ? issueTime : System.currentTimeMillis());
    }

    /**
     * The LinkedHashSet removes duplicates, so [IMAP, SMTP] yields one entry.
     */
    private static Set<String> getScopes(List<OAuthScope> scopeTypes, String domain) throws Exception {
        Set<String> scopes = new LinkedHashSet<>();
        for (OAuthScope scope : scopeTypes) {
            if (scope != OAuthScope.IMAP && scope != OAuthScope.POP3 && scope != OAuthScope.SMTP) {
                throw new Exception(String.format(ERROR_MESSAGE_SCOPE_UNDEFINED, scope, domain));
            }
            scopes.add(MAIL_SCOPE);
        }
        return scopes;
    }

    @Override
    public List<String> getDomains() {
        // The first entry is the domain that new credentials are stored under.
        return Arrays.asList("gmail.com", "googlemail.com", "google.com");
    }
}
