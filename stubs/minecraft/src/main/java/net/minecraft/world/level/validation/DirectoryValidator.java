// Stand-in for Minecraft (not served from Maven Central): checks the symbolic links in a pack folder against an allow list.
package net.minecraft.world.level.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

public class DirectoryValidator {
    private final PathMatcher symlinkTargetAllowList;

    public DirectoryValidator(PathMatcher symlinkTargetAllowList) {
        this.symlinkTargetAllowList = symlinkTargetAllowList;
    }

    /** Whether the path is no symbolic link, or one whose target the allow list accepts. */
    public boolean isAllowed(Path path) throws IOException {
        return !Files.isSymbolicLink(path) || symlinkTargetAllowList.matches(Files.readSymbolicLink(path));
    }
}
