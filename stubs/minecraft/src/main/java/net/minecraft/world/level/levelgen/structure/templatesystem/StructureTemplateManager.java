// Stand-in for Minecraft (not served from Maven Central): the templates by id: made in code, or read from
// data/<namespace>/structure/<path>.nbt of the server's packs on first use.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

public class StructureTemplateManager {
    private final Map<Identifier, Optional<StructureTemplate>> structureRepository = new ConcurrentHashMap<>();
    private final ResourceManager resourceManager;
    private final HolderGetter<Block> blockLookup;

    public StructureTemplateManager(ResourceManager resourceManager, HolderGetter<Block> blockLookup) {
        this.resourceManager = resourceManager;
        this.blockLookup = blockLookup;
    }

    /** The template of an id, empty when there is none. */
    public Optional<StructureTemplate> get(Identifier id) {
        return structureRepository.computeIfAbsent(id, this::loadFromResource);
    }

    private StructureTemplate readStructure(CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        template.load(blockLookup, tag);
        return template;
    }

    private Optional<StructureTemplate> loadFromResource(Identifier id) {
        if (resourceManager == null) return Optional.empty();
        // Only the packs' files are searched, unlike Minecraft, which also looks in the world's
        // generated structures folder.
        Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt");
        return resourceManager.getResource(file).flatMap(resource -> {
            try (InputStream in = resource.open()) {
                // The tag is read as stored, with no upgrade, unlike Minecraft, which passes it
                // through the data fixer using its DataVersion; any read failure also gives an
                // empty result, and that empty result stays cached for the id.
                return Optional.of(readStructure(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap())));
            } catch (Exception e) {
                return Optional.empty();
            }
        });
    }
}
