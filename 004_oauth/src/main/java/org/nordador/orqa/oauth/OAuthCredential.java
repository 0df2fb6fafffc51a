/*
 * Immutable, serializable value holding one OAuth grant: the domain and user it belongs to, its
 * tokens, expiry, granted scopes, free-form metadata and refresh-token issue time. The scope list
 * is copied on the way in and on the way out, so changes to a caller's list never reach the stored
 * one. Equality can optionally ignore the metadata.
 */
package org.nordador.orqa.oauth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class OAuthCredential implements Serializable {

    private static final long serialVersionUID = 1413347582501869257L;

    private final String domain;
    private final String user;
    private final String refreshToken;
    private final String accessToken;
    private final long expirationTime;
    private final List<String> authorisedScopes;
    private final String metaData;
    /**
     * Boxed although the constructor takes a primitive long, so it is never null when set through
     * the constructor.
     */
    private final Long refreshTokenIssueTime;

    public OAuthCredential(String domain, String user, String refreshToken,
            String accessToken, long expirationTime, Collection<String> authorisedScopes,
            String metaData, long refreshTokenIssueTime) {
        this.domain = domain;
        this.user = user;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.expirationTime = expirationTime;
        // A fresh list is always made, so a null scope collection becomes an empty list rather
        // than null.
        this.authorisedScopes = new ArrayList<>();
        this.metaData = metaData;
        this.refreshTokenIssueTime = refreshTokenIssueTime;

        if (authorisedScopes != null) {
            this.authorisedScopes.addAll(authorisedScopes);
        }
    }

    public String getDomain() {
        return domain;
    }

    public String getUser() {
        return user;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public List<String> getAuthorisedScopes() {
        // Returns a copy; edits to it do not alter this credential.
        return new ArrayList<>(authorisedScopes);
    }

    public String getMetaData() {
        return metaData;
    }
    
    public Long getRefreshTokenIssueTime() {
        return refreshTokenIssueTime;
    }

    /**
     * Compares each field with null-safe equality and gives false for null or any other type.
     * metaData takes part only when compareMetaData is true, so two credentials that differ only
     * in metadata are equal under equals(other, false).
     */
    public boolean equals(Object other, boolean compareMetaData) {
        if (!(other instanceof OAuthCredential)) {
            return false;
        }

        OAuthCredential otherCredential = (OAuthCredential)other;
        
        boolean result = Objects.equals(domain, otherCredential.domain)
                && Objects.equals(user, otherCredential.user)
                && Objects.equals(refreshToken, otherCredential.refreshToken)
                && Objects.equals(accessToken, otherCredential.accessToken)
                && Objects.equals(expirationTime, otherCredential.expirationTime)
                && Objects.equals(authorisedScopes, otherCredential.authorisedScopes)
                && Objects.equals(refreshTokenIssueTime, otherCredential.refreshTokenIssueTime)
                && Objects.equals(authorisedScopes, otherCredential.authorisedScopes);
        
        if (compareMetaData) {
            result = result && Objects.equals(metaData, otherCredential.metaData);
        }
        
        return result;
    }
    
    /**
     * Plain equals includes the metadata.
     */
    @Override
    public boolean equals(Object other) {
        return equals(other, true);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, user, refreshToken, accessToken, expirationTime, authorisedScopes, refreshTokenIssueTime, metaData);
    }

    /**
     * Builds a new instance through the constructor instead of Object.clone; the scopes pass
     * through the copying getter and the copying constructor, so the two objects share no list.
     */
    @Override
    public OAuthCredential clone() {
        return new OAuthCredential(domain, user, refreshToken, accessToken,
                expirationTime, getAuthorisedScopes(), metaData, refreshTokenIssueTime);
    }
}
