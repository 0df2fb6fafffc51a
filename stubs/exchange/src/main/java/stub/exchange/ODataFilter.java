/*
 * Part of the sign-in stand-in (SignInServer): the OData $filter expressions that Graph mail
 * queries use, evaluated on a message's JSON: and, or, not, parentheses, "path eq/ne literal" and
 * contains(path, 'text') (case aside), with paths such as subject or from/emailAddress/address.
 */
package stub.exchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ODataFilter {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\(|\\)|,|[A-Za-z0-9_/.@]+)");

    private final List<String> tokens = new ArrayList<>();
    private int position;
    private Map<String, Object> message;

    ODataFilter(String expression) {
        Matcher matcher = TOKEN.matcher(expression);
        while (matcher.lookingAt()) {
            tokens.add(matcher.group(1));
            matcher.region(matcher.end(), expression.length());
        }
    }

    synchronized boolean matches(Map<String, Object> message) {
        this.message = message;
        position = 0;
        return or();
    }

    private boolean or() {
        boolean result = and();
        while (accept("or")) {
            result |= and();
        }
        return result;
    }

    private boolean and() {
        boolean result = unary();
        while (accept("and")) {
            result &= unary();
        }
        return result;
    }

    private boolean unary() {
        if (accept("not")) {
            return !unary();
        }
        if (accept("(")) {
            boolean result = or();
            accept(")");
            return result;
        }
        String name = tokens.get(position++);
        if (name.equals("contains")) {
            accept("(");
            String value = value(tokens.get(position++));
            accept(",");
            String literal = literal(tokens.get(position++));
            accept(")");
            return value.toLowerCase().contains(literal.toLowerCase());
        }
        // Any operator other than eq, for instance gt or lt, acts as ne here, whereas OData
        // compares by order.
        String operator = tokens.get(position++);
        boolean equal = value(name).equalsIgnoreCase(literal(tokens.get(position++)));
        return operator.equals("eq") == equal;
    }

    private boolean accept(String token) {
        if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(token)) {
            position++;
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private String value(String path) {
        Object value = message;
        for (String part : path.split("/")) {
            value = value instanceof Map ? ((Map<String, Object>) value).get(part) : null;
        }
        return value == null ? "" : value.toString();
    }

    private static String literal(String token) {
        return token.startsWith("'") ? token.substring(1, token.length() - 1).replace("''", "'") : token;
    }
}
