// Stand-in for Minecraft (not served from Maven Central): a registry with a default entry.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends WritableRegistry<T> {
}
