// Stand-in for Minecraft (not served from Maven Central): opens something that may fail with an IOException.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
