// Stand-in for the Fabric loader (not served from Maven Central): a version range such as
// ">=1.21.4 <1.21.5", "1.2.x", "^2.0" or "*".
package net.fabricmc.loader.api.metadata.version;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

/**
 * Fabric Loader declares VersionPredicate as an interface with static parse methods, while here it
 * is a final class with only parse(String).
 */
public final class VersionPredicate implements Predicate<Version> {
    private final List<Predicate<String>> terms;

    private VersionPredicate(List<Predicate<String>> terms) {
        this.terms = terms;
    }

    /** Space-separated terms that must all hold; each is an operator and a version. */
    public static VersionPredicate parse(String text) throws VersionParsingException {
        List<Predicate<String>> terms = new ArrayList<>();
        for (String term : text.trim().split("\\s+")) {
            if (term.isEmpty() || term.equals("*")) continue;
            String op = term.startsWith(">=") || term.startsWith("<=") ? term.substring(0, 2)
                    : ">=<~^".indexOf(term.charAt(0)) >= 0 ? term.substring(0, 1) : "";
            String v = term.substring(op.length());
            if (v.isEmpty() || !Character.isDigit(v.charAt(0))) throw new VersionParsingException("invalid version: " + term);
            int[] bound = numbers(v);
            if (op.isEmpty() && (v.endsWith(".x") || v.endsWith(".X") || v.endsWith(".*"))) {
                String prefix = v.substring(0, v.length() - 1);
                terms.add(s -> s.startsWith(prefix));
                continue;
            }
            terms.add(switch (op) {
                case ">=" -> s -> compare(s, bound) >= 0;
                case "<=" -> s -> compare(s, bound) <= 0;
                case ">" -> s -> compare(s, bound) > 0;
                case "<" -> s -> compare(s, bound) < 0;
                case "~" -> s -> compare(s, bound) >= 0 && compare(s, next(bound, Math.min(1, bound.length - 1))) < 0;
                case "^" -> s -> compare(s, bound) >= 0 && compare(s, next(bound, 0)) < 0;
                default -> s -> compare(s, bound) == 0;
            });
        }
        return new VersionPredicate(terms);
    }

    @Override
    public boolean test(Version version) {
        String s = version.getFriendlyString();
        for (Predicate<String> term : terms) if (!term.test(s)) return false;
        return true;
    }

    private static int[] numbers(String version) {
        String core = version.split("[-+]", 2)[0];
        String[] parts = core.split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                out[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                out[i] = 0;
            }
        }
        return out;
    }

    private static int[] next(int[] bound, int index) {
        int[] out = new int[index + 1];
        System.arraycopy(bound, 0, out, 0, index + 1);
        out[index]++;
        return out;
    }

    private static int compare(String version, int[] bound) {
        int[] v = numbers(version);
        for (int i = 0; i < Math.max(v.length, bound.length); i++) {
            int a = i < v.length ? v[i] : 0;
            int b = i < bound.length ? bound[i] : 0;
            if (a != b) return Integer.compare(a, b);
        }
        // Prerelease tags are not ordered here. When the numbers are equal, any version with a '-'
        // before its '+' counts as just below the bound, even if the bound has the same tag. For
        // example, ">=1.0.0-beta" tested against "1.0.0-beta" gives -1, so the term fails. The
        // loader compares prerelease identifiers as semantic versioning does, so that version
        // would match.
        boolean pre = version.split("\\+", 2)[0].contains("-");
        return pre ? -1 : 0;
    }
}
