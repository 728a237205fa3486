/*
 * Audits the structure templates shipped under one namespace and reports each problem as a
 * readable message instead of throwing. shippedTemplates lists the template ids from the server's
 * resource manager, and readRaw loads one of them as compressed NBT. The data-version audit reads
 * that raw tag, while the air and block-entity audits first pass it through the structure
 * datafixer in fixed. loadsLikeVanilla takes a different route: it loads the template through both
 * vanilla's template manager and StructureNBT, then compares Snapshot records read by reflection.
 * The class holds no state, so the audits can run in any order against a ServerLevel.
 */
package de.seltavel.wover.test.api.gametest;

import de.seltavel.wover.structure.api.StructureNBT;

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
 * Checks, for every shipped {@code .nbt} template, that what the game sees
 * is the artwork: the right data version, no block loading as air, block
 * entities matching their blocks, and our reader agreeing with vanilla's.
 */
public final class StructureTemplateAudit {
    /**
     * Private so the class, which only has static helpers, cannot be instantiated.
     */
    private StructureTemplateAudit() {
    }

    /** Every template shipped for {@code namespace}, as template ids without the {@code structure/} prefix and {@code .nbt} suffix. */
    public static List<Identifier> shippedTemplates(ServerLevel level, String namespace) {
        List<Identifier> out = new ArrayList<>();
        // listResources returns every namespace, so the namespace filter below is needed.
        Map<Identifier, ?> found = level.getServer().getResourceManager().listResources(
                "structure", loc -> loc.getPath().endsWith(".nbt")
        );
        // Sorting keeps the order the same from run to run, and the substring trims the prefix and
        // suffix, for example "structure/house/small.nbt" becomes "house/small".
        found.keySet().stream()
             .filter(loc -> loc.getNamespace().equals(namespace))
             .sorted()
             .forEach(loc -> out.add(loc.withPath(p ->
                     p.substring("structure/".length(), p.length() - ".nbt".length())
             )));
        return out;
    }

    /** The data version the game writes today. */
    public static int currentDataVersion() {
        // Stamps an empty tag with the current version and reads it back, so the default 0 only
        // matters if nothing was written.
        return NbtUtils.getDataVersion(
                NbtUtils.addCurrentDataVersion(new CompoundTag()), 0
        );
    }

    /** The template's raw {@code .nbt}, before any datafixer has touched it. */
    public static CompoundTag readRaw(ServerLevel level, Identifier template) throws IOException {
        // Reverses the trimming done in shippedTemplates, turning "house/small" back into
        // "structure/house/small.nbt".
        Identifier file = template.withPath(p -> "structure/" + p + ".nbt");
        // A missing file becomes an IOException, so the audits report it through their usual
        // cannot-read failure.
        Resource resource = level.getServer().getResourceManager()
                                 .getResource(file)
                                 .orElseThrow(() -> new IOException("missing resource " + file));
        try (InputStream in = resource.open()) {
            // The unlimited accounter puts no size cap on the decompressed tag.
            return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        }
    }

    // === Audits -------------------------------------------------------

    /** Templates whose raw data version is not the one the game writes. */
    public static List<String> outdatedDataVersions(ServerLevel level, List<Identifier> templates) {
        List<String> failures = new ArrayList<>();
        // Computed once, outside the loop, because it is the same for every template.
        int current = currentDataVersion();
        for (Identifier id : templates) {
            try {
                // A tag without a DataVersion reads as 500, so an unversioned template is reported
                // with that number.
                int version = NbtUtils.getDataVersion(readRaw(level, id), 500);
                if (version != current) {
                    failures.add(id + " is at data version " + version + ", not " + current);
                }
            } catch (IOException e) {
                // A read error becomes a failure entry, so one unreadable template does not stop
                // the rest from being checked.
                failures.add(id + ": cannot read (" + e.getMessage() + ")");
            }
        }
        return failures;
    }

    /**
     * A palette entry loading as air when it is not the air it names is how a
     * real block silently turns into a hole. Checked after the datafixer has
     * run, like the game does it.
     */
    public static List<String> blocksLoadingAsAir(ServerLevel level, Identifier id) {
        List<String> failures = new ArrayList<>();
        CompoundTag tag;
        try {
            // Runs the datafixer first, because an old name that the fixer renames would otherwise
            // count as unresolved.
            tag = fixed(readRaw(level, id));
        } catch (IOException e) {
            return List.of(id + ": cannot read (" + e.getMessage() + ")");
        }

        Set<String> seen = new TreeSet<>();
        for (CompoundTag entry : paletteEntries(tag)) {
            // Uses "id" if present, otherwise "Name", and gives an empty string when neither
            // exists.
            String name = entry.getStringOr("id", entry.getStringOr("Name", ""));
            // Skips empty names and names that really are air, such as "minecraft:air" (path
            // "air") or "minecraft:cave_air" (ends in "_air"). A failed seen.add skips duplicates,
            // so each name is reported at most once.
            if (name.isEmpty() || name.substring(name.indexOf(':') + 1).equals("air") || name.endsWith("_air")
                    || !seen.add(name)) {
                continue;
            }
            // A name that is not air but still reads as an air state did not resolve to a
            // registered block.
            if (NbtUtils.readBlockState(BuiltInRegistries.BLOCK, entry).isAir()) {
                failures.add(id + ": palette entry " + name + " loads as air");
            }
        }
        return failures;
    }

    /**
     * A block entity's {@code id} must match the block entity its block
     * creates, and blocks without a block entity must not carry one.
     */
    public static List<String> mismatchedBlockEntityIds(ServerLevel level, Identifier id) {
        CompoundTag tag;
        try {
            tag = fixed(readRaw(level, id));
        } catch (IOException e) {
            return List.of(id + ": cannot read (" + e.getMessage() + ")");
        }

        List<BlockState> palette = new ArrayList<>();
        List<CompoundTag> entries = new ArrayList<>();
        // Block "state" values index the palette, and when only "palettes" exists this uses just
        // its first list.
        tag.getListOrEmpty("palette").compoundStream().forEach(entries::add);
        if (entries.isEmpty()) {
            tag.getListOrEmpty("palettes").stream().findFirst()
               .ifPresent(l -> ((ListTag) l).compoundStream().forEach(entries::add));
        }
        // The palette list keeps entry order, so list position equals the state index.
        for (CompoundTag entry : entries) {
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, entry));
        }

        Set<String> problems = new TreeSet<>();
        // The TreeSet merges identical messages from many blocks and sorts them.
        tag.getListOrEmpty("blocks").compoundStream().forEach(block -> {
            var nbt = block.getCompound("nbt").orElse(null);
            // Blocks with no nbt, or nbt without an id, have nothing to compare.
            if (nbt == null || !nbt.contains("id")) {
                return;
            }
            String actual = nbt.getStringOr("id", "");
            // A missing state reads as -1, and out-of-range indices are skipped rather than
            // failed.
            int index = block.getIntOr("state", -1);
            if (index < 0 || index >= palette.size()) {
                return;
            }
            BlockState state = palette.get(index);
            if (state.isAir()) {
                // An unresolved palette entry already gets its own problem.
                return;
            }
            // A null result means the block makes no block entity, so any id on it is a mismatch.
            String expected = expectedBlockEntity(state);
            if (expected == null) {
                problems.add(actual + " on " + BuiltInRegistries.BLOCK.getKey(state.getBlock())
                                     + ", which has no block entity");
            } else if (!expected.equals(actual)) {
                problems.add(actual + " should be " + expected + " (block "
                                     + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + ")");
            }
        });

        List<String> failures = new ArrayList<>();
        problems.forEach(p -> failures.add(id + ": block entity " + p));
        return failures;
    }

    /**
     * Our reader and vanilla's must agree on which blocks and entities a
     * template places.
     */
    public static String loadsLikeVanilla(ServerLevel level, Identifier id) {
        // The vanilla template is the reference, the "want" side of the diff.
        StructureTemplate reference = level.getStructureTemplateManager().get(id).orElse(null);
        if (reference == null) {
            return id + ": vanilla's template manager cannot load it";
        }
        StructureTemplate loaded;
        try {
            // A RuntimeException is turned into a message so that the audit still returns a
            // string.
            loaded = StructureNBT.readTemplate(id);
        } catch (RuntimeException e) {
            return id + ": StructureNBT threw " + e;
        }
        if (loaded == null) {
            return id + ": StructureNBT could not read it";
        }

        // A null diff means both readers agree, and the method then returns null.
        String diff = Snapshot.of(reference).diff(Snapshot.of(loaded));
        return diff == null ? null : id + ": " + diff;
    }

    // === Helpers ------------------------------------------------------

    /** Runs the structure datafixer over raw template data. */
    private static CompoundTag fixed(CompoundTag raw) {
        // Uses the same 500 default as outdatedDataVersions for untagged data.
        int version = NbtUtils.getDataVersion(raw, 500);
        return DataFixTypes.STRUCTURE.updateToCurrentVersion(
                DataFixers.getDataFixer(), raw, version
        );
    }

    /** Entries of the single {@code palette} and of every list in {@code palettes}. */
    private static List<CompoundTag> paletteEntries(CompoundTag tag) {
        List<CompoundTag> out = new ArrayList<>();
        tag.getListOrEmpty("palette").compoundStream().forEach(out::add);
        // Unlike mismatchedBlockEntityIds, this collects the entries of every list in "palettes",
        // not just the first.
        tag.getListOrEmpty("palettes").stream()
           .forEach(l -> ((ListTag) l).compoundStream().forEach(out::add));
        return out;
    }

    /**
     * Builds a throwaway block entity at BlockPos.ZERO to learn its type key. It returns null for
     * blocks that are not EntityBlock or whose factory returns null.
     */
    private static String expectedBlockEntity(BlockState state) {
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity entity = entityBlock.newBlockEntity(BlockPos.ZERO, state);
            if (entity == null) {
                return null;
            }
            return Objects.toString(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()));
        }
        return null;
    }

    /**
     * Holds one position-to-state map per palette and the entity ids in list order, the two things
     * the readers must agree on.
     */
    private record Snapshot(List<Map<BlockPos, BlockState>> palettes, List<String> entities) {
        static Snapshot of(StructureTemplate template) {
            List<Map<BlockPos, BlockState>> palettes = new ArrayList<>();
            for (StructureTemplate.Palette palette : field(template, "palettes", StructureTemplate.Palette.class)) {
                Map<BlockPos, BlockState> blocks = new HashMap<>();
                // Keyed by position, so if a position repeats, the later state replaces the
                // earlier one.
                palette.blocks().forEach(blockInfo -> blocks.put(blockInfo.pos(), blockInfo.state()));
                palettes.add(blocks);
            }
            List<String> entities = new ArrayList<>();
            for (StructureTemplate.StructureEntityInfo info : field(template, "entityInfoList", StructureTemplate.StructureEntityInfo.class)) {
                // Entities without an id are recorded as "?" so they still count toward list
                // equality.
                entities.add(info.nbt.getStringOr("id", "?"));
            }
            return new Snapshot(palettes, entities);
        }

        String diff(Snapshot actual) {
            // The palette counts must match before the maps can be compared by index.
            if (palettes.size() != actual.palettes.size()) {
                return palettes.size() + " palettes expected, got " + actual.palettes.size();
            }
            for (int i = 0; i < palettes.size(); i++) {
                Map<BlockPos, BlockState> want = palettes.get(i);
                Map<BlockPos, BlockState> got = actual.palettes.get(i);
                int differing = 0;
                String first = null;
                // Walks only the wanted positions; a position absent from got yields null, which
                // counts as differing.
                for (Map.Entry<BlockPos, BlockState> e : want.entrySet()) {
                    BlockState other = got.get(e.getKey());
                    if (!Objects.equals(e.getValue(), other)) {
                        if (first == null) {
                            first = e.getKey().toShortString() + " should be " + e.getValue()
                                            + ", is " + other;
                        }
                        differing++;
                    }
                }
                // The size check catches extra positions the loop never visits: want 10 and got
                // 11, all matching, gives "0 of 10 blocks differ (11 loaded) in palette 0".
                if (got.size() != want.size() || differing > 0) {
                    return differing + " of " + want.size() + " blocks differ ("
                                   + got.size() + " loaded) in palette " + i
                                   + (first == null ? "" : ", e.g. " + first);
                }
            }
            // List equality is order-sensitive, so the same entities in a different order still
            // differ.
            if (!entities.equals(actual.entities)) {
                return "entities " + entities + " expected, got " + actual.entities;
            }
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> field(StructureTemplate template, String name, Class<T> type) {
        try {
            // Looks up the private field by its runtime name; if that name is absent, this throws
            // IllegalStateException.
            var f = StructureTemplate.class.getDeclaredField(name);
            f.setAccessible(true);
            // The cast is unchecked, so the type argument only fixes the static element type.
            return (List<T>) f.get(template);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("StructureTemplate." + name + " not accessible", e);
        }
    }
}
