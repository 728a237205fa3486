// Stand-in for Minecraft (not served from Maven Central): what a command source may do.
package net.minecraft.server.permissions;

public interface PermissionSet {
    /** The operator level (0 none … 4 owner). */
    int level();
}
