/*
 * Stands in for the automation platform's logger: a facade over java.util.logging, where debug
 * is FINE, warn WARNING and error SEVERE.
 */
package org.nordador.orqa.core;

public class Logger {

    public enum Level {
        DEBUG, INFO, WARN, ERROR
    }

    private final java.util.logging.Logger logger;

    protected Logger(Class<?> type) {
        logger = java.util.logging.Logger.getLogger(type.getName());
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type);
    }

    public boolean isEnabledFor(Level level) {
        return logger.isLoggable(toJul(level));
    }

    public void debug(String message) {
        logger.log(java.util.logging.Level.FINE, message);
    }

    public void debug(String message, Throwable error) {
        logger.log(java.util.logging.Level.FINE, message, error);
    }

    public void warn(String message) {
        logger.log(java.util.logging.Level.WARNING, message);
    }

    public void error(String message) {
        logger.log(java.util.logging.Level.SEVERE, message);
    }

    public void error(String message, Throwable error) {
        logger.log(java.util.logging.Level.SEVERE, message, error);
    }

    private static java.util.logging.Level toJul(Level level) {
        switch (level) {
        case DEBUG:
            return java.util.logging.Level.FINE;
        case INFO:
            return java.util.logging.Level.INFO;
        case WARN:
            return java.util.logging.Level.WARNING;
        default:
            return java.util.logging.Level.SEVERE;
        }
    }
}
