package de.seltavel.wover.test.api.gametest;

import de.seltavel.wover.structure.api.StructureNBT;
import de.seltavel.wover.test.mixin.StructureTemplateAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Checks shipped structure templates: raw data-version tags, block states that
 * load as air, block entities whose id does not match their block, and templates
 * whose load through vanilla's template manager does not match a direct
 * {@link StructureNBT} read.
 *
 * <p>Every report starts with the template id.
 */
public final class StructureTemplateAudit {
    private StructureTemplateAudit() {
    }

    /** Every shipped {@code .nbt} template of {@code namespace}, as template ids. */
    public static List<Identifier> shippedTemplates(ServerLevel level, String namespace) {
        List<Identifier> templates = new ArrayList<>();
        // Sorting keeps the report order stable between runs. A path such as structure/foo/bar.nbt
        // becomes the template id foo/bar in the same namespace.
        level.getServer()
             .getResourceManager()
             .listResources("structure", location -> location.getPath().endsWith(".nbt"))
             .keySet()
             .stream()
             .filter(location -> location.getNamespace().equals(namespace))
             .sorted()
             .forEach(location -> templates.add(location.withPath(path ->
                     path.substring("structure/".length(), path.length() - ".nbt".length()))));
        return templates;
    }

    /** The data version this game writes. */
    public static int currentDataVersion() {
        // Stamps an empty tag with the current version and reads it back, so the default of 0 is
        // never returned.
        return NbtUtils.getDataVersion(NbtUtils.addCurrentDataVersion(new CompoundTag()), 0);
    }

    /** The raw, unfixed NBT of the shipped template file. */
    public static CompoundTag readRaw(ServerLevel level, Identifier template) throws IOException {
        Identifier file = template.withPath(path -> "structure/" + path + ".nbt");
        Resource resource = level.getServer()
                                 .getResourceManager()
                                 .getResource(file)
                                 .orElseThrow(() -> new IOException("missing resource " + file));
        try (InputStream stream = resource.open()) {
            return NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
        }
    }

    // Detector 1 — raw data-version tag. Shipped files are expected to be at the
    // current version. Returns one failure line per outdated or unreadable
    // template, empty when clean.
    public static List<String> outdatedDataVersions(ServerLevel level, List<Identifier> templates) {
        List<String> failures = new ArrayList<>();
        int current = currentDataVersion();
        for (Identifier template : templates) {
            try {
                // A file with no data-version tag reads as 500, so it is reported as outdated.
                // This uses the same default as fixed().
                int version = NbtUtils.getDataVersion(readRaw(level, template), 500);
                if (version != current) {
                    failures.add(template + " is at data version " + version + ", not " + current);
                }
            } catch (IOException e) {
                failures.add(template + ": cannot read (" + e.getMessage() + ")");
            }
        }
        return failures;
    }

    // Detector 2 — block-missing. A palette entry naming a real block (not an air)
    // that resolves to air after data fixing is a state that no longer exists
    // under that name.
    public static List<String> blocksLoadingAsAir(ServerLevel level, Identifier template) {
        List<String> failures = new ArrayList<>();
        CompoundTag tag;
        try {
            // The data fixer runs before lookup, so only states that stay unknown after upgrading
            // are reported.
            tag = fixed(readRaw(level, template));
        } catch (IOException e) {
            return List.of(template + ": cannot read (" + e.getMessage() + ")");
        }
        Set<String> seen = new TreeSet<>();
        for (CompoundTag entry : paletteEntries(tag)) {
            // Reads "id" first and falls back to "Name". Entries with neither are skipped.
            String id = entry.getStringOr("id", entry.getStringOr("Name", ""));
            // The suffix test skips every air variant. The seen set means only the first entry
            // with a given id is resolved, even across several palettes.
            if (id.isEmpty() || id.substring(id.indexOf(':') + 1).equals("air") || id.endsWith("_air")
                    || !seen.add(id)) {
                continue;
            }
            BlockState loaded = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, entry);
            if (loaded.isAir()) {
                failures.add(template + ": palette entry " + id + " loads as air");
            }
        }
        return failures;
    }

    // Detector 3 — block-entity type vs block. A block entity whose id differs from
    // the one its block creates, or a block entity on a block that has none.
    public static List<String> mismatchedBlockEntityIds(ServerLevel level, Identifier template) {
        CompoundTag tag;
        try {
            tag = fixed(readRaw(level, template));
        } catch (IOException e) {
            return List.of(template + ": cannot read (" + e.getMessage() + ")");
        }
        List<BlockState> palette = new ArrayList<>();
        List<CompoundTag> entries = new ArrayList<>();
        // Block "state" values index into a single palette. When there are several palettes only
        // the first is used, because concatenating them as paletteEntries() does would shift the
        // indices.
        tag.getListOrEmpty("palette").compoundStream().forEach(entries::add);
        if (entries.isEmpty()) {
            // Each element is cast to ListTag, so an element that is not a list throws
            // ClassCastException.
            tag.getListOrEmpty("palettes").stream().findFirst().ifPresent(list ->
                    ((ListTag) list).compoundStream().forEach(entries::add));
        }
        for (CompoundTag entry : entries) {
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, entry));
        }
        // a sorted set reports each distinct problem once, however often it repeats
        Set<String> problems = new TreeSet<>();
        tag.getListOrEmpty("blocks").compoundStream().forEach(block -> {
            CompoundTag nbt = block.getCompound("nbt").orElse(null);
            // only block-entity tags carrying an id are checked
            if (nbt == null || !nbt.contains("id")) {
                return;
            }
            String entityId = nbt.getStringOr("id", "");
            int index = block.getIntOr("state", -1);
            // An out-of-range or missing state index is skipped rather than reported.
            if (index < 0 || index >= palette.size()) {
                return;
            }
            BlockState state = palette.get(index);
            if (state.isAir()) {
                return;
            }
            // Null covers both a block that is not an EntityBlock and one whose factory returns no
            // entity.
            String expected = expectedBlockEntity(state);
            if (expected == null) {
                problems.add(entityId + " on " + BuiltInRegistries.BLOCK.getKey(state.getBlock())
                        + ", which has no block entity");
            } else if (!expected.equals(entityId)) {
                problems.add(entityId + " should be " + expected + " (block "
                        + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + ")");
            }
        });
        List<String> failures = new ArrayList<>();
        // Every line carries the template id, as the class promises.
        problems.forEach(problem -> failures.add(template + ": block entity " + problem));
        return failures;
    }

    // Detector 4 — vanilla vs StructureNBT. A shipped template must load identically
    // through vanilla's template manager and through a direct StructureNBT read.
    /** Returns null when the loads agree, otherwise the first diff or the load error. */
    public static String loadsLikeVanilla(ServerLevel level, Identifier template) {
        // Vanilla is checked first, so when both loaders fail the report names vanilla.
        StructureTemplate reference = level.getStructureTemplateManager().get(template).orElse(null);
        if (reference == null) {
            return template + ": vanilla's template manager cannot load it";
        }
        StructureTemplate loaded;
        try {
            // Only runtime exceptions are caught here. A null result is reported separately below.
            loaded = StructureNBT.readTemplate(template);
        } catch (RuntimeException e) {
            return template + ": StructureNBT threw " + e;
        }
        if (loaded == null) {
            return template + ": StructureNBT could not read it";
        }
        // The vanilla load is the expected side, and the StructureNBT load is compared against it.
        String diff = Snapshot.of(reference).diff(Snapshot.of(loaded));
        return diff == null ? null : template + ": " + diff;
    }

    /** Runs vanilla's data fixer over a raw tag. */
    private static CompoundTag fixed(CompoundTag raw) {
        int version = NbtUtils.getDataVersion(raw, 500);
        return DataFixTypes.STRUCTURE.updateToCurrentVersion(DataFixers.getDataFixer(), raw, version);
    }

    /** Every palette entry, whether the file stores one palette or several. */
    private static List<CompoundTag> paletteEntries(CompoundTag tag) {
        List<CompoundTag> entries = new ArrayList<>();
        tag.getListOrEmpty("palette").compoundStream().forEach(entries::add);
        // All palettes are merged here, unlike in mismatchedBlockEntityIds.
        tag.getListOrEmpty("palettes").stream().forEach(list ->
                ((ListTag) list).compoundStream().forEach(entries::add));
        return entries;
    }

    private static String expectedBlockEntity(BlockState state) {
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            // The entity is built only to read its type. The position is never used for placement.
            BlockEntity entity = entityBlock.newBlockEntity(BlockPos.ZERO, state);
            if (entity == null) {
                return null;
            }
            // An unregistered type becomes the string "null" instead of a null return.
            return Objects.toString(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()));
        }
        return null;
    }

    /**
     * Blocks are keyed by position, so repeated positions collapse to the last state. Entities are
     * compared by id only, in order.
     */
    private record Snapshot(List<Map<BlockPos, BlockState>> palettes, List<String> entities) {
        static Snapshot of(StructureTemplate template) {
            List<Map<BlockPos, BlockState>> palettes = new ArrayList<>();
            for (StructureTemplate.Palette palette : ((StructureTemplateAccessor) template).wover_palettes()) {
                Map<BlockPos, BlockState> blocks = new HashMap<>();
                for (StructureTemplate.StructureBlockInfo block : palette.blocks()) {
                    blocks.put(block.pos(), block.state());
                }
                palettes.add(blocks);
            }
            List<String> entities = new ArrayList<>();
            for (StructureTemplate.StructureEntityInfo entity :
                    ((StructureTemplateAccessor) template).wover_entityInfoList()) {
                entities.add(entity.nbt.getStringOr("id", "?"));
            }
            return new Snapshot(palettes, entities);
        }

        String diff(Snapshot other) {
            // any count mismatch is an immediate failure
            if (palettes.size() != other.palettes.size()) {
                return palettes.size() + " palettes expected, got " + other.palettes.size();
            }
            for (int p = 0; p < palettes.size(); p++) {
                Map<BlockPos, BlockState> want = palettes.get(p);
                Map<BlockPos, BlockState> got = other.palettes.get(p);
                int differing = 0;
                String first = null;
                for (Map.Entry<BlockPos, BlockState> entry : want.entrySet()) {
                    // A position absent from the loaded map gives null, which counts as differing.
                    BlockState state = got.get(entry.getKey());
                    if (!Objects.equals(entry.getValue(), state)) {
                        if (first == null) {
                            first = entry.getKey().toShortString() + " should be " + entry.getValue()
                                    + ", is " + state;
                        }
                        differing++;
                    }
                }
                // The loop only walks the expected positions, so extra loaded blocks show up only
                // through the size check. For example, 10 expected and 11 loaded with all matching
                // reports "0 of 10 blocks differ (11 loaded)".
                if (got.size() != want.size() || differing > 0) {
                    return differing + " of " + want.size() + " blocks differ ("
                            + got.size() + " loaded) in palette " + p
                            + (first == null ? "" : ", e.g. " + first);
                }
            }
            // List equality is order-sensitive, so the same entities in another order count as a
            // mismatch.
            if (!entities.equals(other.entities)) {
                return "entities " + entities + " expected, got " + other.entities;
            }
            return null;
        }
    }
}
