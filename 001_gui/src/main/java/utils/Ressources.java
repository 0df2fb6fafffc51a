/*
 * Tells whether a file or directory exists at the given path.
 */
package utils;

import java.io.File;

public class Ressources {
	public static boolean exists(String path) {
		return new File(path).exists();
	}
}
