/*
 * Classifies the relation between two vertex labels. It reads an online dictionary page for the
 * first label and looks for the second label among the linked words of the page's Synonyms,
 * Narrower or Broader table rows. computeSim stores both labels in fields, and the find methods
 * compare against element2, so computeSim must run before any of them. computeSimScore maps the
 * resulting relation name to a fixed score, and getPossibleValues lists the names.
 */
package similarity.measures;

import graphStructure.Vertex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import similarity.INetMeasure;
import similarity.SimMeasure;

public class WordnetRelationship extends SimMeasure implements INetMeasure{
	public static final String SYNONYM   		       = "SYNONYM";
	public static final String HYPONYM   		       = "HYPONYM";
	public static final String HYPERONYM 		       = "HYPERONYM";
	/**
	 * Fixed scores per relation, with synonym highest and hyperonym lowest.
	 */
	public static final double WORDNET_SYNONYM_SIM_VALUE   = 0.9;
	public static final double WORDNET_HYPONYM_SIM_VALUE   = 0.6;
	public static final double WORDNET_HYPERONYM_SIM_VALUE = 0.2;
	public static final String WORDNET_NONE = "NONE";
	/**
	 * Set by computeSim; the find methods read element2.
	 */
	private String element1, element2;


    @Override
    public double computeSimScore(Vertex ev1, Vertex ev2) {
    	String st = computeSim(ev1, ev2);
    	
		if (SYNONYM.equals(st))
			return WORDNET_SYNONYM_SIM_VALUE;
		else if (HYPONYM.equals(st))
			return WORDNET_HYPONYM_SIM_VALUE;
		else if (HYPERONYM.equals(st))
			return WORDNET_HYPERONYM_SIM_VALUE;
		else return 0d;
    	
    }

	
	@Override
	public String computeSim(Vertex ev1, Vertex ev2) {
		element1  = ev1.label;
		element2  = ev2.label;
		
		String st;
		// The page is chosen by the first label only; the second label is only searched for inside
		// that page.
		String nomUrl1 = new StringBuilder("http://www.hyperdic.net/dic/").append(element1).append(".htm").toString();
		try{
			URL url = new URL(nomUrl1);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();

			// The reader is closed whatever the result, which releases the connection.
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				while ((st = rd.readLine()) != null){
					// Only the first line starting with this prefix is examined, and its result is
					// returned without reading the remaining lines.
					if (st.startsWith("<table><caption>")){
						// Synonyms are tried before narrower terms, and narrower terms before
						// broader ones, so a word listed in several rows is reported by the first
						// match in that order.
						String tempRes = findSynonyms(st);
						if(tempRes == null){
							tempRes = findHyponyms(st);
							if(tempRes == null){
								tempRes = findHyperonyms(st);
								return tempRes;
							}
							else
								return tempRes;
						}
						else
							return tempRes;
					}
				}
			}
		}catch(Exception e){
			// Any failure, such as no network or a missing page, is printed and ends in NONE.
			System.out.println(e.toString());
		}

		// Also reached when the page has no line starting with the table prefix.
		return WORDNET_NONE;
	}
	
	/**
	 * Scans s for the Broader header and walks each such cell anchor by anchor: it skips to "<a",
	 * moves past the closing '>', takes the text up to "</a>" as a word, and stops the cell at
	 * "</td>". For example, "<th>Broader</th><td><a href=x>Vehicle</a></td>" with element2
	 * "vehicle" yields HYPERONYM, since the match ignores case.
	 */
	public String findHyperonyms(String s) {
		String header = "<th>Broader</th><td>";
		final String fin = "</td>";

		int i=0;
		String res = null;
		int deb, fin2;
		while (i < s.length()) {
			i = s.indexOf(header, i);
			// After a match the break leaves only the cell loop; the outer loop keeps searching
			// for further headers, but res stays set.
			if (i != -1) {	i = i + header.length();
			while (!s.substring(i, i + fin.length()).equals(fin)) {
				while (!s.substring(i, i + 2).equals("<a"))
					i++;
				while (s.charAt(i) != '>')
					i++;
				deb = i + 1;
				while (!s.substring(i, i + 4).equals("</a>"))
					i++;
				fin2 = i;
				i += 4;
				 
				
				if (s.substring(deb, fin2).equalsIgnoreCase(element2)) {
					res = HYPERONYM;
					break;
				}
			}
			} else
				i = s.length();
		}
		return res;
	}

	/**
	 * Uses the same anchor walk as findHyperonyms over the Narrower row, but returns HYPONYM at
	 * the first case-insensitive match instead of finishing the scan.
	 */
	public String findHyponyms(String s) {
		String header = "<th>Narrower</th><td>";
		final String fin = "</td>";
		int i=0;
		int deb, fin2;
		while (i < s.length()) {
			i = s.indexOf(header, i);
			if (i != -1) {
				i = i + header.length();
				while (!s.substring(i, i + fin.length()).equals(fin)) {
					while (!s.substring(i, i + 2).equals("<a"))
						i++;
					while (s.charAt(i) != '>')
						i++;
					deb = i + 1;
					while (!s.substring(i, i + 4).equals("</a>"))
						i++;
					fin2 = i;
					i += 4;
					
					if (s.substring(deb, fin2).equalsIgnoreCase(element2)) {
					return HYPONYM;
				}
			}
		} else
				i = s.length();
		}
		// null tells computeSim to try the next relation.
		return null;
	}
	
	/**
	 * Uses the same anchor walk over the Synonyms row, giving SYNONYM if any linked word equals
	 * element2 ignoring case, else null.
	 */
	public String findSynonyms(String s) {
		String header = "<th>Synonyms</th><td>";
		final String fin = "</td>";
		int i=0;
		String res = null;
		int deb, fin2;
		while (i < s.length()) {
			i = s.indexOf(header, i);
			
			if (i != -1) {	i = i + header.length();
			while (!s.substring(i, i + fin.length()).equals(fin)) {
				while (!s.substring(i, i + 2).equals("<a")) 
					i++;
				while (s.charAt(i) != '>')
					i++;
				deb = i + 1;
				while (!s.substring(i, i + 4).equals("</a>"))
					i++;
				fin2 = i;
				i += 4;
				if (s.substring(deb, fin2).equalsIgnoreCase(element2)) {
					res = SYNONYM;
					break;
				}

			}
		} else
			i = s.length();
		}
		return res;
	}
	
	@Override
	public String getPossibleValues() {
		// The result reads {SYNONYM,HYPONYM,HYPERONYM,NONE}.
		return "{" + SYNONYM +","+ HYPONYM+","+ HYPERONYM+","+WORDNET_NONE+"}" ;
	}
	


}
