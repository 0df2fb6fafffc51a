/*
 * Lists the ways a mailbox can authenticate. Each constant pairs the text shown to users, which
 * toString returns, with a stored preference key that PreferencesEnum.fromPreferenceString maps
 * back to the constant.
 */
package org.nordador.orqa.email.enums;

/**
 * Enum representing available authentication protocols
 *
 */
public enum AuthenticationMechanism implements PreferencesEnum {

    /**
     * Because toString returns the display name, use name() or this preference key when persisting
     * a value; valueOf does not accept "Password".
     */
    PASSWORD("Password", "authentication.password"),
    XOAUTH2("XOAUTH2", "authentication.xoauth2");
    
    private String displayName;
    private String preferenceString;
    
    private AuthenticationMechanism(String displayName, String preferenceString) {
        this.displayName = displayName;
        this.preferenceString = preferenceString;
    }
    
    @Override
    public String toString() {
        return displayName;
    }
    
    @Override
    public String getPreferenceString() {
        return this.preferenceString;
    }

}
