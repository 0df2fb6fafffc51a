/*
 * Lists the restriction levels a remote mailbox folder can be opened with. Each constant has a
 * display label, which toString returns, and a preference key. FolderWriteOperation compares a
 * folder's mode against its prohibited modes to decide whether a write may go ahead.
 */
package org.nordador.orqa.email.enums;

/**
 * Access mode for a folder on a remote mailbox
 *
 */
public enum FolderAccessMode implements PreferencesEnum {
    
    /**
     * READ_WRITE is in no operation's prohibited list, so FolderWriteOperation.assertAccess never
     * rejects an operation on a folder in this mode.
     */
    READ_WRITE("Read Write", "accessmode.readwrite"),
    NO_DELETE("No Delete", "accessmode.readonly"),
    NO_EXPUNGE("No Expunge", "accessmode.nodelete"),
    READ_ONLY("Read Only", "accessmode.noexpunge");
    
    private String displayName;
    private String preferenceString;
    
    private FolderAccessMode(String displayName, String preferenceString) {
        this.displayName = displayName;
        this.preferenceString = preferenceString;
    }
    
    @Override
    public String toString() {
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
