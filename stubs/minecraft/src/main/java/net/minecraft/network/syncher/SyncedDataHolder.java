// Stand-in for Minecraft (not served from Maven Central): who is told when a synced value changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
