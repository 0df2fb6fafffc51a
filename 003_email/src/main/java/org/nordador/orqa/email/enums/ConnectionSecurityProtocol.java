/*
 * Lists the choices for securing a mail server connection. Each constant carries a display label,
 * which toString returns, and a preference key used to save the choice and restore it through
 * PreferencesEnum lookups.
 */
package org.nordador.orqa.email.enums;

/**
 * Enum representing available connection security protocols
 *
 */
public enum ConnectionSecurityProtocol implements PreferencesEnum {
    
    /**
     * Preference keys must stay unique across constants: fromPreferenceString returns the first
     * constant whose key matches, so a duplicated key would hide the later constant.
     */
    AUTO("Auto", "security.auto"),
    NONE("None", "security.none"),
    START_TLS("StartTLS", "security.starttls"),
    SSL_TLS("SSL/TLS", "security.ssltls");
    
    private String displayName;
    private String preferenceString;
    
    private ConnectionSecurityProtocol(String displayName, String preferenceString) {
        this.displayName = displayName;
        this.preferenceString = preferenceString;
    }
    
    @Override
    public String toString() {
        // Returning the label rather than the constant name means string conversion in logs or
        // combo boxes shows "StartTLS", not START_TLS.
        return displayName;
    }
    
    /* 
     * (non-Javadoc)
     * @see PreferencesEnum#getPreferenceString()
     */
    @Override
    public String getPreferenceString() {
        return preferenceString;
    }
    
    
}
