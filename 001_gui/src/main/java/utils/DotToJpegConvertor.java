package utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

// Classe utilitaire pour générer une image à partir d'un graphe dot.
public class DotToJpegConvertor {

	// Commande pour générer des images PNG avec GraphViz
	private static final String COMMANDE_DOT = "dot -Tpng -o ";

	/**
	 * Writes the DOT text to the shared temp file and waits for dot, so the PNG exists when this
	 * returns.
	 */
	public static void createImage(String dotString, String jpegPath) throws IOException {
		String dotPath = Parameters.dotTmpFile;
		BufferedWriter writer = new BufferedWriter(new FileWriter(dotPath));
		writer.write(dotString);
		writer.close();
		try {
			Runtime.getRuntime().exec(COMMANDE_DOT + jpegPath + " " + dotPath).waitFor();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
