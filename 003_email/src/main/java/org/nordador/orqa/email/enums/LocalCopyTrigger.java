/*
 * Lists the events that can cause a local copy of a message to be kept. Each constant holds only a
 * display label, which toString returns.
 */
package org.nordador.orqa.email.enums;

public enum LocalCopyTrigger {
    /**
     * The combined constants, such as DELETED_OR_MOVED, are distinct values; nothing here joins
     * DELETED and MOVED automatically.
     */
    ALL("All"),
    MATCHED_RULE("Matched Rule"),
    MOVED("Moved"),
    MOVED_TO_NEW_MAILBOX("Moved to new mailbox"),
    DELETED("Deleted"),
    DELETED_OR_MOVED("Deleted or moved"),
    DELETED_OR_MOVED_TO_NEW_MAILBOX("Deleted or moved to new mailbox");

    private String displayName;

    LocalCopyTrigger(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
