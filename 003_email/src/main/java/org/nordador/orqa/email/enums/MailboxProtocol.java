/*
 * Lists the protocols a mailbox can be reached by. Each constant carries a display name, returned
 * by toString, and a preference key that PreferencesEnum lookups use to store and restore the
 * choice.
 */
package org.nordador.orqa.email.enums;

/**
 * Represents the available protocols to connect to mailbox
 */
public enum MailboxProtocol implements PreferencesEnum {
    
    POP3("POP3", "mailbox.protocol.pop3"),
    IMAP("IMAP", "mailbox.protocol.imap"),
    /**
     * EWS uses the full service name as its label, so combo options built by
     * PreferencesEnum.getComboOptions show "Exchange Web Services".
     */
    EWS("Exchange Web Services", "mailbox.protocol.ews"),
    GRAPH("Microsoft Graph", "mailbox.protocol.graph");
    
    /**
     * Both fields are final, so a constant's key and label cannot change after class
     * initialisation.
     */
    private final String preferenceString;
    private final String displayName;

    private MailboxProtocol(String displayName, String preferenceString) {
        this.displayName = displayName;
        this.preferenceString = preferenceString;
    }

    @Override
    public String getPreferenceString() {
        return preferenceString;
    }
    
    @Override
    public String toString() {
        return displayName;
    }
}
