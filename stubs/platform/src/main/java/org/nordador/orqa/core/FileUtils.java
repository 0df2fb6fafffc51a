/*
 * Stands in for the automation platform's file helpers.
 */
package org.nordador.orqa.core;

public class FileUtils {

    /**
     * The name with the characters that Windows refuses in a file name (and control characters)
     * replaced by '_', and without trailing dots or spaces.
     */
    public static String windowsSafeFileName(String name) {
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("[. ]+$", "");
        return safe.isEmpty() ? "_" : safe;
    }
}
