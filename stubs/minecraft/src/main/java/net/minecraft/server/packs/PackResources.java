// Stand-in for Minecraft (not served from Maven Central): the files of one pack, by type, namespace and path.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** The file, or null when the pack lacks it. */
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    /** A file at the pack's root (pack.mcmeta, …), or null. */
    IoSupplier<InputStream> getRootResource(String... path);

    /** Every file under namespace/path (the id's path is the file's path below the namespace). */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    String packId();

    @Override
    default void close() {
    }

    @FunctionalInterface
    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {
    }
}
