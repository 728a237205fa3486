// Stand-in for Minecraft (not served from Maven Central): the values of a section (here its biomes), read-only.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;

public interface PalettedContainerRO<T> {
    /** Hands every value of the container to the consumer. */
    void getAll(Consumer<T> consumer);
}
