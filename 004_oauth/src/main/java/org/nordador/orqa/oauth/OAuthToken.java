/*
 * Immutable holder that pairs an access token with the user who authenticated and the user it is
 * associated with. All three values are fixed at construction and exposed only through getters.
 */
package org.nordador.orqa.oauth;

/**
 * An OAuth token with origin (auth user) and target (target user) associations.
 */
public class OAuthToken {
    private final String authUser;
    private final String targetUser;
    private final String accessToken;

    /**
     * Creates a token.
     * @param authUser The user that authenticated.
     * @param targetUser The associated user. May differ from the auth user.
     * @param accessToken The OAuth access token.
     */
    public OAuthToken(String authUser, String targetUser, String accessToken) {
        super();
        this.authUser = authUser;
        this.targetUser = targetUser;
        this.accessToken = accessToken;
    }
    public String getAuthUser() {
        return authUser;
    }
    public String getTargetUser() {
        return targetUser;
    }
    public String getAccessToken() {
        return accessToken;
    }

}
