/*
 * Logger of the email classes: the platform's logger for the class.
 */
package org.nordador.orqa.email;

import org.nordador.orqa.core.Logger;

public class BufferedLogger {

	public static Logger getLogger(Class<?> type) {
		return Logger.getLogger(type);
	}
}
