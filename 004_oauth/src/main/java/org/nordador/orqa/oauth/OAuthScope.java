/*
 * Lists, as enum constants, the OAuth scopes the code recognises.
 */
package org.nordador.orqa.oauth;

/**
 * An enum of known OAuth scopes
 *
 */
public enum OAuthScope {
    IMAP, POP3, SMTP, EWS, GRAPH;
}
