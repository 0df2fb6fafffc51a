package utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names ending with "." and the given extension.
 */
public class ExtensionFileFilter implements FilenameFilter {
	private String extension;

	public ExtensionFileFilter(String ext) {
		extension = "." + ext;
	}

	public boolean accept(File dir, String name) {
		return name.endsWith(extension);
	}
}
