/*
 * Lists the three-way filter used to test a boolean message property: must be true, must be false,
 * or either. toString returns the display label. matches applies the filter to a nullable Boolean.
 */
package org.nordador.orqa.email.enums;

/**
 * Represents available Yes, No and Any values for properties of mail messages
 *
 */
public enum YesNoAnyFilter {

	YES("Yes"), NO("No"), ANY("Any");

	private String displayName;

	private YesNoAnyFilter(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}
	
	/**
	 * ANY matches everything, null included. YES and NO reject null, then compare against the
	 * value. For example, NO.matches(false) sets expectedValue to false and returns true, while
	 * YES.matches(null) returns false.
	 */
	public boolean matches(Boolean value) {
		if (this == ANY) {
			return true;
		}
		if (value == null) {
			return false;
		}
		boolean expectedValue = (this == YES);
		if (value.booleanValue() == expectedValue) {
			return true;
		}
		return false;
	}
}
