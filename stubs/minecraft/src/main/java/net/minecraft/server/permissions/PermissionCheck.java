// Stand-in for Minecraft (not served from Maven Central): a test of a permission set.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionCheck {
    boolean check(PermissionSet permissions);

    /** At least the given operator level. */
    static PermissionCheck level(int level) {
        return permissions -> permissions.level() >= level;
    }
}
