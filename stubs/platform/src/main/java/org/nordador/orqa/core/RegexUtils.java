/*
 * Stands in for the automation platform's regular expression helpers, over java.util.regex.
 */
package org.nordador.orqa.core;

public class RegexUtils {

    public static Pattern compile(String regex) {
        return new Pattern(java.util.regex.Pattern.compile(regex));
    }

    public static class Pattern {
        private final java.util.regex.Pattern pattern;

        Pattern(java.util.regex.Pattern pattern) {
            this.pattern = pattern;
        }

        public Matcher matcher(CharSequence input) {
            return new Matcher(pattern.matcher(input));
        }
    }

    public static class Matcher {
        private final java.util.regex.Matcher matcher;

        Matcher(java.util.regex.Matcher matcher) {
            this.matcher = matcher;
        }

        public boolean find() {
            return matcher.find();
        }

        public int start() {
            return matcher.start();
        }
    }
}
