package utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

// Classe permettant d'écrire dans un fichier texte
public class TextWriter{

	// Buffer d'écriture
	private BufferedWriter fW;
	// Fichier utilisé
	private File file;
	
	public TextWriter(File f){
		// Initialisation des attributs
		try{
			file = f;
			// Each writer has its own file; if opening fails the construction fails too.
			fW = new BufferedWriter(new FileWriter(f));
		}catch(IOException e){
			System.out.println("Erreur :" + e.toString());
			throw new UncheckedIOException(e);
		}
	}

	// Fonction d'écriture d'une chaine dans le buffer (avec un retour à la
	// ligne ou non, à la demande)
	public void writeString(String s, boolean ligne) throws IOException{
		// A null string is ignored without writing a line break.
		if(s != null){
			fW.write(s);
			if(ligne)
				fW.newLine();
		}
	}

	// Fonction de fermeture du fichier avec vidage du buffier au préalable
	void closeFile() throws IOException{
		fW.close();
	}

}
