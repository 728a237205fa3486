// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): a region file store of
// chunk data (SimpleRegionStorage).
package net.minecraft;

public class class_9172 {
}
