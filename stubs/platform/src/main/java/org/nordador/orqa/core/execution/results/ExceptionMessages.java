/*
 * Stands in for the automation platform's exception helpers.
 */
package org.nordador.orqa.core.execution.results;

import java.util.IdentityHashMap;
import java.util.Map;

public class ExceptionMessages {

    /**
     * The first throwable of the cause chain (the throwable itself included) that is of the type,
     * or null.
     */
    public static Throwable getCauseByType(Class<?> type, Throwable error) {
        return getCauseByTypes(error, new Class<?>[] {type});
    }

    public static Throwable getCauseByTypes(Throwable error, Class<?>[] types) {
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        for (Throwable t = error; t != null && seen.put(t, true) == null; t = t.getCause()) {
            for (Class<?> type : types) {
                if (type.isInstance(t)) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * The messages of the cause chain, joined; a throwable without message gives its class name.
     */
    public static String getExceptionMessage(Throwable error) {
        StringBuilder message = new StringBuilder();
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        for (Throwable t = error; t != null && seen.put(t, true) == null; t = t.getCause()) {
            String text = t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.getClass().getName();
            if (message.indexOf(text) < 0) {
                message.append(message.length() > 0 ? ": " : "").append(text);
            }
        }
        return message.toString();
    }
}
