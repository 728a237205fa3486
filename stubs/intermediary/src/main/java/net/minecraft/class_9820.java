// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): where chunk storage reports its errors (ChunkIOErrorReporter).
package net.minecraft;

public interface class_9820 {
}
