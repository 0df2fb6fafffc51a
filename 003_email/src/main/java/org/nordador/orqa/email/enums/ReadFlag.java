/*
 * Lists the read states used to filter messages: unread, read, or any. toString returns the
 * display label. fromString also accepts the words UNSEEN and SEEN as aliases.
 */
package org.nordador.orqa.email.enums;

/**
 * Represents available 'read' status values for mail messages
 *
 */
public enum ReadFlag {

	UNREAD("Unread"), READ("Read"), ANY("Any");

	private String displayName;

	private ReadFlag(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}
	
	/**
	 * The aliases are case-insensitive: "unseen" gives UNREAD and "Seen" gives READ. Any other
	 * text goes to valueOf, which needs the exact constant name, so "READ" works but "Read" or
	 * "read" throws IllegalArgumentException. A null value throws NullPointerException.
	 */
	public static ReadFlag fromString(String value) {
		if (value.equalsIgnoreCase("UNSEEN")) {
			return UNREAD;
		} else if (value.equalsIgnoreCase("SEEN")) {
			return READ;
		} else {
			return valueOf(value);
		}
	}
}
