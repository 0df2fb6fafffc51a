/*
 * Lets enums be saved as preference keys and turned back into constants. It also builds label and
 * key rows for selection widgets. Both static helpers walk the constants in declaration order.
 * They depend on each constant's toString giving its label and getPreferenceString giving its
 * stored key.
 */
package org.nordador.orqa.email.enums;

/**
 * Interface for enums that can be converted to a preference string and able to generate
 * the option list from an Enum list.
 */
public interface PreferencesEnum {
        
    /**
     * @return String representation of the enum type
     */
    public String getPreferenceString(); 
    
    /**
     * @param preferencesEnum enum class to search
     * @param preferenceString preference string to look up
     * @return the matching constant, or null if none matches
     */
    public static <T extends PreferencesEnum> T fromPreferenceString(Class<T> preferencesEnum, String preferenceString) {
        // Linear scan that returns the first constant whose key equals the argument. A null
        // preferenceString throws NullPointerException because equals is called on it.
        // preferencesEnum must be an enum class, since getEnumConstants returns null otherwise and
        // the loop would fail.
        for (T value : preferencesEnum.getEnumConstants()) {
            if (preferenceString.equals(value.getPreferenceString())) {
               return value; 
            }
        }
        // An unknown or stale stored key yields null rather than an exception, so callers must
        // handle null.
        return null;
    }
    
    /**
     * @param preferencesEnum enum class to list
     * @return pairs of display name and preference string, one per constant
     */
    public static <T extends PreferencesEnum> String[][] getComboOptions(Class<T> preferencesEnum) {
        // Builds one two-element row per constant, label first and key second. For
        // AuthenticationMechanism this gives {"Password", "authentication.password"} then
        // {"XOAUTH2", "authentication.xoauth2"}.
        T[] constants = preferencesEnum.getEnumConstants();
        String[][] result = new String[constants.length][];
        for (int i = 0; i < constants.length; i++) {
            T value = constants[i];
            result[i] = new String[] {value.toString(), value.getPreferenceString()};
        }
        return result;
    }
    
}
