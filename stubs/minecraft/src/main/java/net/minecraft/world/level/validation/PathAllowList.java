// Stand-in for Minecraft (not served from Maven Central): an allow list of paths, one "glob:", "regex:" or "prefix:" rule a line
// ("#" starts a comment; a rule without a kind is a prefix).
package net.minecraft.world.level.validation;

import java.io.BufferedReader;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;

public record PathAllowList(List<PathMatcher> rules) implements PathMatcher {
    public static PathAllowList readPlain(BufferedReader reader) {
        return new PathAllowList(reader.lines().map(String::strip).filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .map(PathAllowList::rule).toList());
    }

    private static PathMatcher rule(String line) {
        if (line.startsWith("glob:") || line.startsWith("regex:")) return FileSystems.getDefault().getPathMatcher(line);
        String prefix = line.startsWith("prefix:") ? line.substring("prefix:".length()) : line;
        return path -> path.toString().startsWith(prefix);
    }

    @Override
    public boolean matches(Path path) {
        return rules.stream().anyMatch(rule -> rule.matches(path));
    }
}
