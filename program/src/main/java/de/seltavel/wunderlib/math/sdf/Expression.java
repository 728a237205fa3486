/*
 * Parses the source string once, by recursive descent, into a tree of lambdas; eval then only runs
 * those closures against an Env. The parser moves one cursor, pos, through the string. Each level
 * calls the next tighter one for its operands: sum for + and -, product for * / %, unary for
 * signs, and atom for numbers, parentheses, names, parameters and calls. Both loops fold to the
 * left, so a chain of operators of one level associates left to right. The codec writes the
 * expression back as its source string.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

/**
 * An arithmetic expression over numbers, parameters ({@code $name}) and named variables such as
 * {@code index} and {@code count}: {@code + - * / %}, unary minus, parentheses and the functions
 * {@code min max abs floor ceil round sqrt}. It is parsed once and evaluated against an {@link Env}.
 */
public final class Expression {
    /** An expression written as its source string; a string that does not parse is refused. */
    public static final Codec<Expression> CODEC = Codec.STRING.comapFlatMap(s -> {
        // parse reports every fault by throwing IllegalArgumentException; catching it here turns
        // an unparsable string into a decode error carrying the message with the position.
        try {
            return DataResult.success(parse(s));
        } catch (IllegalArgumentException e) {
            return DataResult.error(e::getMessage);
        }
    }, Expression::source);

    /** Where the names of an expression get their values. */
    public interface Env {
        /** The value of a name; {@code param} is true for a {@code $name}. */
        double variable(String name, boolean param);
    }

    private interface Node {
        double eval(Env env);
    }

    /**
     * The source is kept as written, so the codec and toString give back exactly the string that
     * was parsed.
     */
    private final String source;
    private final Node node;

    private Expression(String source, Node node) {
        this.source = source;
        this.node = node;
    }

    public String source() {
        return source;
    }

    public double eval(Env env) {
        return node.eval(env);
    }

    /** Parses the source; throws {@link IllegalArgumentException} with the position of a fault. */
    public static Expression parse(String source) {
        Parser p = new Parser(source);
        Node n = p.sum();
        p.skip();
        // sum stops at the first character it cannot use. For "1 2" it stops at pos 2, and the
        // remaining '2' makes the whole string be refused.
        if (p.pos < source.length()) throw p.fault("unexpected '" + source.charAt(p.pos) + "'");
        return new Expression(source, n);
    }

    @Override
    public String toString() {
        return source;
    }

    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        IllegalArgumentException fault(String what) {
            return new IllegalArgumentException("Expression '" + s + "' at " + pos + ": " + what);
        }

        /**
         * eat and atom call this before each token, so whitespace may stand between tokens but
         * never inside a number or a name.
         */
        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        boolean eat(char c) {
            skip();
            if (pos < s.length() && s.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        /**
         * Each pass wraps the tree built so far: "8-2-1" becomes (8-2)-1 = 5, not 8-(2-1) = 7.
         */
        Node sum() {
            Node left = product();
            while (true) {
                if (eat('+')) {
                    Node a = left, b = product();
                    left = e -> a.eval(e) + b.eval(e);
                } else if (eat('-')) {
                    Node a = left, b = product();
                    left = e -> a.eval(e) - b.eval(e);
                } else return left;
            }
        }

        Node product() {
            Node left = unary();
            while (true) {
                if (eat('*')) {
                    Node a = left, b = unary();
                    left = e -> a.eval(e) * b.eval(e);
                } else if (eat('/')) {
                    Node a = left, b = unary();
                    left = e -> a.eval(e) / b.eval(e);
                } else if (eat('%')) {
                    Node a = left, b = unary();
                    left = e -> a.eval(e) % b.eval(e);
                } else return left;
            }
        }

        /**
         * A sign applies to the next unary only, so "-2*3" parses as (-2)*3, and "--3" gives 3.
         */
        Node unary() {
            if (eat('-')) {
                Node a = unary();
                return e -> -a.eval(e);
            }
            if (eat('+')) return unary();
            return atom();
        }

        Node atom() {
            skip();
            // Reached when the string ends where a value is due, as in "1+" or "2*".
            if (pos >= s.length()) throw fault("a value is missing");
            if (eat('(')) {
                Node n = sum();
                if (!eat(')')) throw fault("')' expected");
                return n;
            }
            char c = s.charAt(pos);
            // Digits and dots are taken greedily, so "1.2.3" is read as one token and
            // Double.parseDouble rejects it. No sign or exponent is read here; a sign comes from
            // unary.
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
                try {
                    double v = Double.parseDouble(s.substring(start, pos));
                    return e -> v;
                } catch (NumberFormatException ex) {
                    throw fault("bad number '" + s.substring(start, pos) + "'");
                }
            }
            // After a '$' the name is always a parameter. A plain name becomes a function call
            // only when '(' follows it, and a variable otherwise.
            boolean param = eat('$');
            String name = name();
            if (param) return e -> e.variable(name, true);
            if (!eat('(')) return e -> e.variable(name, false);
            List<Node> args = new ArrayList<>();
            // "f()" yields no arguments, and function then refuses them because every known
            // function needs at least one.
            if (!eat(')')) {
                do args.add(sum()); while (eat(','));
                if (!eat(')')) throw fault("')' expected");
            }
            return function(name, args);
        }

        String name() {
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) pos++;
            if (start == pos) throw fault("a name is missing");
            return s.substring(start, pos);
        }

        Node function(String name, List<Node> a) {
            // Arity is checked while parsing, so the lambdas below can read a.get(1) without a
            // bounds check at eval time.
            int n = switch (name) {
                case "min", "max" -> 2;
                case "abs", "floor", "ceil", "round", "sqrt" -> 1;
                default -> throw fault("unknown function '" + name + "'");
            };
            if (a.size() != n) throw fault(name + " takes " + n + " values");
            Node x = a.getFirst();
            return switch (name) {
                case "min" -> e -> Math.min(x.eval(e), a.get(1).eval(e));
                case "max" -> e -> Math.max(x.eval(e), a.get(1).eval(e));
                case "abs" -> e -> Math.abs(x.eval(e));
                case "floor" -> e -> Math.floor(x.eval(e));
                case "ceil" -> e -> Math.ceil(x.eval(e));
                // Halves round upward: 2.5 gives 3, and -2.5 gives floor(-2.0) = -2.
                case "round" -> e -> Math.floor(x.eval(e) + 0.5);
                default -> e -> Math.sqrt(x.eval(e));
            };
        }
    }
}
