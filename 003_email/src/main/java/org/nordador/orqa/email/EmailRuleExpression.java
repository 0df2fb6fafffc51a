package org.nordador.orqa.email;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.StringUtils;

/*
 * Syntax Examples
 * 
 * StringTerm:
 * 
 * "some words" -- one or more words
 * "*some words*" -- same, except wildcards are allowed
 * "*" -- match anything
 * 
 * EmailRuleExpression:
 * 
 * "some words"
 * "*some words*"
 * NOT "*some words*"
 * NOT ("*some words*" OR "*other*")
 * "*some words*" AND ("*first*" OR "*second*")
 * NOT ("*some words*" AND *)
 * 
 * Condensing happens such that it makes no difference if an expression
 * is enclosed in parens, like:
 * 
 * NOT ("*some words*")
 * NOT "*some words*"
 * "*some words*" AND (("*first*" OR "*second*"))
 * "*some words*" AND ("*first*" OR "*second*")
 */


public class EmailRuleExpression {
	private final static Logger LOG = BufferedLogger.getLogger(EmailRuleExpression.class);

	private final RuleTerm ruleTerm;
	private final String expression;
	private final String displayName;
	
	public EmailRuleExpression(String expression, String displayName) throws Exception {
		this.expression = expression;
		this.displayName = displayName;
		
		StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(expression));
		tokenizer.resetSyntax();
		tokenizer.whitespaceChars('\u0000', ' ');
		tokenizer.wordChars('!','\u00ff');
		tokenizer.quoteChar('"');
		tokenizer.quoteChar('\'');
		tokenizer.ordinaryChar(RuleTerm.OPEN_GROUP);
		tokenizer.ordinaryChar(RuleTerm.CLOSE_GROUP);
		
		// Build the terms list...
		List<Object> terms = new ArrayList<>();
		while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
			boolean quoted = tokenizer.ttype == '\'' || tokenizer.ttype == '"';
			String value = tokenizer.sval;
			if (tokenizer.ttype == RuleTerm.OPEN_GROUP || tokenizer.ttype == RuleTerm.CLOSE_GROUP)
				value = Character.toString((char)tokenizer.ttype);
			
			// Operators become tokens; consecutive unquoted/quoted words are merged into one string term
			Object operatorToken = null;
			if (!quoted && (operatorToken = RuleTerm.getOperator(value)) != null) 
				terms.add(operatorToken);
			else {
				Object previousToken = terms.isEmpty() ? null : terms.get(terms.size() - 1);
				if (previousToken instanceof StringTerm)
					((StringTerm)previousToken).append(value);
				else
					terms.add(new StringTerm(value));
			}
		}
			
		// Build-up the tree!
		ruleTerm = RuleTerm.condenseTerms(terms, expression);
	}
	
	public boolean matches(String input) {
		LOG.debug(String.format(
			"Attempting to match '%s' rule '%s' against input '%s'", 
			displayName, ruleTerm, input));
		
		return ruleTerm.matches(input);
	}
	
	public RuleTerm getRuleTerm() {
		return ruleTerm;
	}
	
	@Override
	public String toString() {
		return expression.toString();
	}

	// === Static Objects/Methods/Classes === //
	
	public static abstract class RuleTerm {
		// Syntax Elements...
		private final static Character OPEN_GROUP = '(';
		private final static Character CLOSE_GROUP = ')';
		private final static String NOT = "NOT";
		private final static String AND = "AND";
		private final static String OR = "OR";

		private final static Object[] LOGIC_OPERATORS = {NOT, AND, OR};
		private final static Object[] ALL_OPERATORS = {NOT, AND, OR, OPEN_GROUP, CLOSE_GROUP};
		
		public static boolean isMatchAll(RuleTerm term) {
			if (!(term instanceof StringTerm))
				return false;
			else {
				StringTerm stringTerm = (StringTerm)term;
				return stringTerm.getTermString().equals("*");
			}
		}
		
		public boolean matches(String input) {
			return matches(input, 0);
		}

		protected abstract boolean matches(String input, int termDepth); 
		
		public static Object getOperator(String s) {
			for (Object token : ALL_OPERATORS)
				if (token.toString().equalsIgnoreCase(s))
					return token;
			return null;
		}
		
		protected void logMatchResult(boolean match, int depth) {
			if (LOG.isEnabledFor(Logger.Level.DEBUG)) {
				StringBuilder prefix = new StringBuilder();
				for (int i = 0; i < depth; i++)
					prefix.append("-");
				LOG.debug(String.format(
					"%s%s on rule term '%s'", 
					prefix, match ? "Match" : "Mismatch", this));
			}
		}

		/**
		 * Convert a list of terms into a condensed list in order to build
		 * the rule's "parse tree".
		 * 
		 * 1) If there are parentheses, we send inner groups of parens
		 * through this same process and then incorporate the results
		 * into the groups within which they were found.
		 * 
		 * 2) We process all NOTs, ANDs, and ORs between terms and condense
		 * them into single entries.  NOTs are processed first, then ANDs,
		 * then ORs.
		 *  
		 * @throws IllegalArgumentException if the parse tree is not valid.
		 */
		public static RuleTerm condenseTerms(List<Object> terms, String originalExpression) {
			if (terms.isEmpty())
				throw new IllegalArgumentException(originalExpression);
			
			Map.Entry<Integer, Integer> nextGroup;
			while ((nextGroup = getNextGroup(terms, originalExpression)) != null) {
				int groupStart = nextGroup.getKey();  // zero-based
				int groupEnd = nextGroup.getValue();
				
				List<Object> groupContents = terms.subList(groupStart + 1, groupEnd);
				RuleTerm condensedGroup = condenseTerms(groupContents, originalExpression);
				
				List<Object> condensedTerms = new LinkedList<>();
				condensedTerms.addAll(terms.subList(0, groupStart));
				condensedTerms.add(condensedGroup);
				condensedTerms.addAll(terms.subList(groupEnd + 1, terms.size()));
				terms = condensedTerms;
			}
			
			return condenseLogicTerms(terms, originalExpression);
		}
		
		/**
		 * Find the first outermost group and return its indices as an entry of this form:
		 *   [groupOpenIndex, groupCloseIndex]
		 * or null if there is no group.
		 */
		private static Map.Entry<Integer, Integer> getNextGroup(List<Object> terms, String originalExpression) throws IllegalArgumentException {
			int firstOpenGroupIndex = -1;
			int openGroupCount = 0;
			
			for (int i = 0; i < terms.size(); i++) {
				Object currentTerm = terms.get(i);
				if (currentTerm == OPEN_GROUP) {
					if (openGroupCount == 0)
						firstOpenGroupIndex = i;
					openGroupCount++;
				} else if (currentTerm == CLOSE_GROUP) {
					openGroupCount--;
					if (openGroupCount == 0)
						return new AbstractMap.SimpleEntry<Integer,Integer>(firstOpenGroupIndex, i);
					else if (openGroupCount < 0)
						throw new IllegalArgumentException(originalExpression);
				}
			}
			
			if (openGroupCount > 0)
				throw new IllegalArgumentException(originalExpression);
			
			return null;
		}
		
		/**
		 * Non-recursive processing of logical expressions to build a 'parse tree'
		 * @throws IllegalArgumentException if the expression is invalid.
		 */
		private static RuleTerm condenseLogicTerms(List<Object> terms, String originalExpression) {
			for (Object operator : LOGIC_OPERATORS) {
				List<Object> condensedTerms = new LinkedList<>();
				List<Object> uncondensedTerms = new LinkedList<>(terms);
				
				while (!uncondensedTerms.isEmpty()) {
					Object currentToken = uncondensedTerms.remove(0);
					if (currentToken == operator) {
						Object nextToken = 
							uncondensedTerms.isEmpty() ? null : uncondensedTerms.remove(0);
						
						if (!(nextToken instanceof RuleTerm))
							throw new IllegalArgumentException(originalExpression);
						
						if (operator == NOT)
							 condensedTerms.add(new NotTerm((RuleTerm)nextToken));
						
						if (operator == AND || operator == OR) {
							Object previousToken = 
								condensedTerms.isEmpty() ? null : condensedTerms.remove(condensedTerms.size() - 1);
							
							// Big fail.
							if (!(previousToken instanceof RuleTerm))
								throw new IllegalArgumentException(originalExpression);
							
							if (operator == AND)
								condensedTerms.add(
									new AndTerm((RuleTerm)previousToken, (RuleTerm)nextToken));
							
							if (operator == OR)
								condensedTerms.add(
									new OrTerm((RuleTerm)previousToken, (RuleTerm)nextToken));
						}
					} else
						condensedTerms.add(currentToken);
				}
				
				terms = condensedTerms;
			}
			
			// Verify conversion was successful...
			if (!(terms.size() == 1 && (terms.get(0) instanceof RuleTerm)))
				throw new IllegalArgumentException(originalExpression);
			else
				return (RuleTerm)terms.get(0);
		}
	}
	
	public static class AndTerm extends RuleTerm {
		private final RuleTerm termA;
		private final RuleTerm termB;
		
		public AndTerm(RuleTerm termA, RuleTerm termB) {
			this.termA = termA;
			this.termB = termB;
		}
		@Override
		public boolean matches(String input, int termDepth) {
			boolean match = 
				termA.matches(input, termDepth + 1) && termB.matches(input, termDepth + 1);
			
			logMatchResult(match, termDepth);
			return match;
		}
		public RuleTerm getRuleTermA() {
			return termA;
		}
		public RuleTerm getRuleTermB() {
			return termB;
		}
		@Override
		public String toString() {
			return "( " + termA.toString() + " AND " + termB.toString() + " )";
		}
	}
	
	public static class OrTerm extends RuleTerm {
		private final RuleTerm termA;
		private final RuleTerm termB;
		
		public OrTerm(RuleTerm termA, RuleTerm termB) {
			this.termA = termA;
			this.termB = termB;
		}
		@Override
		public boolean matches(String input, int termDepth) {
			boolean match = 
				termA.matches(input, termDepth + 1) || termB.matches(input, termDepth + 1);
			
			logMatchResult(match, termDepth);
			return match;
		}
		public RuleTerm getRuleTermA() {
			return termA;
		}
		public RuleTerm getRuleTermB() {
			return termB;
		}
		@Override
		public String toString() {
			return "( " + termA.toString() + " OR " + termB.toString() + " )";
		}
	}
	
	public static class NotTerm extends RuleTerm {
		private final RuleTerm term;
		
		public NotTerm(RuleTerm term) {
			this.term = term;
		}
		@Override
		public boolean matches(String input, int termDepth) {
			boolean match = !term.matches(input, termDepth + 1);
			logMatchResult(match, termDepth);
			return match;
		}
		public RuleTerm getRuleTerm() {
			return term;
		}
		@Override
		public String toString() {
			return "( NOT " + term.toString() + " )";
		}
	}
	
	public static class StringTerm extends RuleTerm {
		private StringBuilder term;
		private Pattern pattern;
		
		public StringTerm(String term) {
			this.term = new StringBuilder(term);
		}
		public void append(String term) {
			if (term.isEmpty())
				return;
			if (this.term.length() > 0)this.term.append(" ");
			this.term.append(term);
		}
		@Override
		public boolean matches(String input, int termDepth) {
			if (input == null)
				input = "";
			
			if (pattern == null)
				pattern = 
					Pattern.compile(StringUtils.createWildcardRegex(term.toString()), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			boolean match = pattern.matcher(input).matches();
			logMatchResult(match, termDepth);
			return match;
		}
		public String getTermString() {
			return term.toString();
		}
		@Override
		public String toString() {
			String quote = term.toString().contains("\"") ? "'" : "\"";
			return quote + term.toString() + quote;
		}
	}
}
