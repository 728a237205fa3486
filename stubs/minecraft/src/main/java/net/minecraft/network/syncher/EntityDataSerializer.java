// Stand-in for Minecraft (not served from Maven Central): how a synced entity value travels; the stand-in keeps values in memory only.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
