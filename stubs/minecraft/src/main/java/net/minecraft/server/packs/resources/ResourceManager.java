// Stand-in for Minecraft (not served from Maven Central): the files of all selected packs; a later pack's file hides an earlier one's.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    Set<String> getNamespaces();

    Optional<Resource> getResource(Identifier id);

    /** The file from every pack that has it, lowest pack first. */
    List<Resource> getResourceStack(Identifier id);

    /** The top file for every id under the folder that passes the filter. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter);

    Stream<PackResources> listPacks();
}
