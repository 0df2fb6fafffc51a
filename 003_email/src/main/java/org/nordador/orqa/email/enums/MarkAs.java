/*
 * Lists the read states a message can be set to, plus UNCHANGED to leave it as it is. toString
 * returns the display label.
 */
package org.nordador.orqa.email.enums;

/**
 * Represents available 'read' status values for mail messages
 *
 */
public enum MarkAs {

    UNSEEN("Unseen"),
    SEEN("Seen"),
    /**
     * UNCHANGED means no change, so it is not a state to write to the message.
     */
    UNCHANGED("Unchanged");

    private String displayName;

    private MarkAs(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
