package similarity;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class Tokenizer {
	
	
	public List<String> tokens;
	public String chaine;
	/**
	 * Tried in this order; the first separator that splits the string into more than one token
	 * wins.
	 */
	public String[] separators = {" ", "_", ".", "-"};
	
	public Tokenizer(String ch) {
		chaine=ch;
	}
	
	public List<String> tokenize() {
		for (int i=0; i<separators.length; i++) {
			// separators are literal characters, not regular expressions
			tokens = Arrays.asList(chaine.split(Pattern.quote(separators[i])));
			// tokens is set by every pass, so after this loop it holds the last unsplit attempt.
			if (tokens.size()>1) return tokens;
		}
		// With no separator, splits on capital letters.
		tokens = capitalLetters();
		return tokens;
	}
	
	public List<String> capitalLetters() {
		List<String> toks = new LinkedList<String>();
		String currentTok = "";
		for (int i=0; i<chaine.length(); i++) {
			char c = chaine.charAt(i);
			// A capital starts the next token: "fooBar" gives "foo" and "Bar".
			if (Character.isUpperCase(c)) {
				if (!currentTok.equals("")) {
					toks.add(currentTok);
					currentTok="";
					}
			}
			currentTok+=c;
			
		}
		if (!currentTok.equals("")) toks.add(currentTok);
		return toks;
		
	}
	
}
