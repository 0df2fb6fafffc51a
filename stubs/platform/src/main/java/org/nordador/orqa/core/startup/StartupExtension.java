/*
 * Stands in for the automation platform's startup command contract: the launcher runs a command
 * with its command-line arguments, args[0] being the command's own switch.
 */
package org.nordador.orqa.core.startup;

public interface StartupExtension {

    StartupResult startup(String[] args);

    StartupResult autoStartup();

    String getUsage();

    String getShortDescription();
}
