package utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

// Classe permettant d'écrire dans un fichier texte
public class TextWriter{

	// Buffer d'écriture
	private static BufferedWriter fW;
	// Fichier utilisé
	private static File file;
	
	public TextWriter(File f){
		// Initialisation des attributs
		try{
			file = f;
			// If opening fails only a message is printed and fW keeps its old value, which may be
			// null.
			fW = new BufferedWriter(new FileWriter(f));
		}catch(IOException e){
			System.out.println("Erreur :" + e.toString());
		}
	}

	// Fonction d'écriture d'une chaine dans le buffer (avec un retour à la
	// ligne ou non, à la demande)
	public static void writeString(String s, boolean ligne) throws IOException{
		// A null string is ignored without writing a line break.
		if(s != null){
			fW.write(s);
			if(ligne)
				fW.newLine();
		}
	}

	// Fonction de fermeture du fichier avec vidage du buffier au préalable
	static void closeFile() throws IOException{
		fW.close();
	}

}
