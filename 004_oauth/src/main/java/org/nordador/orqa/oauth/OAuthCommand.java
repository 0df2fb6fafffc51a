/*
 * Implements a command-line startup extension that imports OAuth credentials from a
 * password-protected file into the local store, or exports the local store into such a file.
 * startup parses the arguments into a map and checks that exactly one of import or export is
 * given. It then takes the file password from an argument, from stdin or an empty default, and
 * runs the chosen transfer. Success or failure is reported through a StartupResult, and any
 * exception during the transfer is printed to stderr, logged and turned into ERRORED.
 */
package org.nordador.orqa.oauth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.execution.results.ExceptionMessages;
import org.nordador.orqa.core.startup.StartupExtension;
import org.nordador.orqa.core.startup.StartupResult;

public class OAuthCommand implements StartupExtension {

    private static final Logger LOG = Logger.getLogger(OAuthCommand.class);

    private static final String EXPORT_SWITCH = "--export";
    private static final String IMPORT_SWITCH = "--import";
    private static final String OVERWRITE_SWITCH = "--overwrite";
    private static final String FILE_PASSWORD_FROM_STDIN_ARGUMENT = "--passwordFromStdin";
    private static final String FILE_ARGUMENT = "file";
    private static final String FILE_PASSWORD_ARGUMENT = "filepassword";

    @Override
    public StartupResult startup(String[] args) {
        // Switches become keys with null values, so presence checks use containsKey rather than
        // get.
        Map<String, String> argumentMap = getArgMap(args);

        if (!validateArgs(argumentMap)) {
            return StartupResult.INVALID_ARGUMENT;
        }

        try {
            File file = new File(argumentMap.get(FILE_ARGUMENT));
            String filePassword = argumentMap.get(FILE_PASSWORD_ARGUMENT);

            // An explicit filepassword argument wins over stdin; stdin is read only when no value
            // was given and the switch is present.
            if (filePassword == null && argumentMap.containsKey(FILE_PASSWORD_FROM_STDIN_ARGUMENT)) {
                filePassword = getPasswordFromStdin();
            }
            // Defaulting to a non-null value means the file store is always built with a password,
            // never on the key-file path.
            if (filePassword == null) {
                filePassword = "";
            }
            if (argumentMap.containsKey(IMPORT_SWITCH)) {

                if (!file.exists()){
                    throw new FileNotFoundException();
                }

                boolean overwrite = argumentMap.containsKey(OVERWRITE_SWITCH);

                // The imported credentials are read before the local store is opened, so a failure
                // here leaves local credentials unchanged.
                Collection<OAuthCredential> importedCredentials = new OAuthCredentialStore(file, null, filePassword).values();

                // With --overwrite the local store is cleared first; otherwise imported entries
                // are merged, replacing any with the same user@domain key.
                if (overwrite) {
                    OAuthCredentialStore.getLocalOAuthStore().overwrite(importedCredentials);
                } else {
                    OAuthCredentialStore.getLocalOAuthStore().addAll(importedCredentials);
                }
                System.out.println("OAuth Credential Import Successful");
            } else if (argumentMap.containsKey(EXPORT_SWITCH)) {
                Collection<OAuthCredential> credentials = OAuthCredentialStore.getLocalOAuthStore().getAll();

                // Deleting any existing file makes the export write a fresh store instead of
                // merging into credentials already held in that file.
                if (file.exists()) {
                    file.delete();
                }

                new OAuthCredentialStore(file, null, filePassword).addAll(credentials);
                System.out.println("OAuth Credential Successful");
            }

        } catch (Exception e) {
            String message = ExceptionMessages.getExceptionMessage(e);
            System.err.println(message);
            LOG.error(message, e);
            return StartupResult.ERRORED;
        }

        // Both a successful import and a successful export ask startup to shut down afterwards.
        return StartupResult.SUCCESS_AND_SHUTDOWN;
    }

    /**
     * Reads stdin byte by byte up to and including the first newline or the end of the stream,
     * then strips one trailing newline and an optional carriage return before it. For input
     * "secret\r\n" the result is "secret". Returns null when nothing at all was read, so startup
     * falls back to the empty password.
     */
    private static String getPasswordFromStdin() throws IOException {
        System.out.print("Enter the password for the OAuth credential store file: ");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while (true) {
            int b = System.in.read();

            if (b == -1) {
                break;
            }

            buffer.write(b);

            // The whole buffer is decoded after every byte, with the platform charset, and that is
            // how the loop notices the newline.
            if (new String(buffer.toByteArray()).endsWith("\n")) {
                break;
            }
        }
        System.out.println();

        if (buffer.size() == 0) {
            return null;
        } else {
            return new String(buffer.toByteArray()).replaceAll("\r?\n$", "");
        }
    }

    private static Map<String, String> getArgMap(String[] args) {
        //The first argument is skipped; the rest are "name=value" pairs or bare switches
        LinkedHashMap<String, String> result = new LinkedHashMap<>();

        for (int i = 1; i < args.length; i++) {

            int separatorIndex = args[i].indexOf('=');
            // Splits at the first '=', so "file=a=b" gives key file and value a=b. A leading '='
            // (index 0) keeps the whole argument as a switch. A repeated name keeps its last
            // value.
            if (separatorIndex > 0) {
                result.put(args[i].substring(0, separatorIndex), args[i].substring(separatorIndex + 1));
            } else {
                result.put(args[i], null);
            }
        }

        return result;
    }

    /**
     * Rejects both or neither of import and export, overwrite combined with export, and a missing
     * or blank file; unknown arguments are ignored.
     */
    private boolean validateArgs(Map<String, String> argumentMap) {
        if (argumentMap.containsKey(EXPORT_SWITCH)
                && argumentMap.containsKey(IMPORT_SWITCH)) {
            return false;
        }

        if (!argumentMap.containsKey(EXPORT_SWITCH)
                && !argumentMap.containsKey(IMPORT_SWITCH)) {
            return false;
        }

        if (argumentMap.containsKey(EXPORT_SWITCH)
                && argumentMap.containsKey(OVERWRITE_SWITCH)) {
            return false;
        }

        String file = argumentMap.get(FILE_ARGUMENT);
        if (file == null || file.trim().isEmpty()) {
            return false;
        }

        return true;
    }

    @Override
    public String getUsage() {
        return getShortDescription()
                + "\nUsage: " + "\n\torqac -oauth <params>"
                + "\n\tParameters: "
                + "\n\t\t" + FILE_ARGUMENT + " - Path to the file to export to or import from"
                + "\n\t\t" + FILE_PASSWORD_ARGUMENT + " - Password for the imported or exported file (optional)"
                + "\n\tOptions:"
                + "\n\t\t" + FILE_PASSWORD_FROM_STDIN_ARGUMENT + " - Read the password for the import or exported file from stdin"
                + "\n\t\t" + EXPORT_SWITCH + " - Export OAuth credentials from orqa to a file"
                + "\n\t\t" + IMPORT_SWITCH + " - Import OAuth credentials from a file to orqa"
                + "\n\t\t" + OVERWRITE_SWITCH + " - Overwrite the current OAuth credential store with the imported store. (Deletes all current OAuth credentials in the orqa store)";
    }

    @Override
    public String getShortDescription() {
        return "Allows import and export of OAuth credentials managed by orqa.";
    }

    /**
     * The command never runs unless it is invoked with explicit arguments.
     */
    @Override
    public StartupResult autoStartup() {
        return StartupResult.NOT_EXECUTED;
    }

}
