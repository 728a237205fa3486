// Stand-in for Minecraft (not served from Maven Central): a pack's files with its overlays over them: a file of a later overlay
// wins over the same path in earlier ones and in the pack itself; the root files (pack.mcmeta) are the pack's.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public class CompositePackResources implements PackResources {
    private final PackResources primary;
    /** The pack, then its overlays in the order of its metadata. */
    private final List<PackResources> layers = new ArrayList<>();

    public CompositePackResources(PackResources primary, List<PackResources> overlays) {
        this.primary = primary;
        layers.add(primary);
        layers.addAll(overlays);
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> found = layers.get(i).getResource(type, id);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        return primary.getRootResource(path);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Map<Identifier, IoSupplier<InputStream>> files = new TreeMap<>();
        for (PackResources layer : layers) layer.listResources(type, namespace, path, files::put);
        files.forEach(output);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        for (PackResources layer : layers) namespaces.addAll(layer.getNamespaces(type));
        return namespaces;
    }

    @Override
    public String packId() {
        return primary.packId();
    }

    @Override
    public void close() {
        layers.forEach(PackResources::close);
    }
}
