/*
 * Stands in for the automation platform's startup command results, with the exit code the
 * launcher ends with.
 */
package org.nordador.orqa.core.startup;

public enum StartupResult {
    SUCCESS_AND_SHUTDOWN(0), NOT_EXECUTED(0), INVALID_ARGUMENT(2), ERRORED(1);

    private final int exitCode;

    StartupResult(int exitCode) {
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
