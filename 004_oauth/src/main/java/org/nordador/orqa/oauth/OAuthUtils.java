/*
 * Entry point for callers that need an OAuth token for a mail server: it picks the authenticator
 * whose domains cover the given domain or host, and lets it authorise the user.
 */
package org.nordador.orqa.oauth;

import java.util.List;

import org.nordador.orqa.oauth.authenticator.OAuthAuthenticator;

public class OAuthUtils {

    /**
     * A username written "auth\target" signs in as auth and targets the mailbox of target.
     */
    public static OAuthToken authorise(String username, String password, String domain, List<OAuthScope> scopeTypes,
            String store, String secretId) throws Exception {
        OAuthAuthenticator<?> authenticator = OAuthAuthenticator.fromDomain(domain);
        if (authenticator == null) {
            throw new Exception(String.format(OAuthAuthenticator.ERROR_MESSAGE_UNKNOWN_ENDPOINT, domain));
        }
        return authenticator.authorise(username, password, domain, scopeTypes, store, secretId);
    }
}
