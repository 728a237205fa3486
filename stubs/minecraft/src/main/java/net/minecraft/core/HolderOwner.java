// Stand-in for Minecraft (not served from Maven Central): what owns holders (a registry or lookup); decides where a holder may be encoded.
package net.minecraft.core;

public interface HolderOwner<T> {
    default boolean canSerialize(HolderOwner<T> owner) {
        return owner == this;
    }
}
