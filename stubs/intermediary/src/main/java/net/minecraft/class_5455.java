// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): the registries of a world (RegistryAccess).
package net.minecraft;

public interface class_5455 {
}
