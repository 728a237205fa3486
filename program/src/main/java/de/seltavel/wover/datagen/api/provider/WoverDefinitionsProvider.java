/*
 * Generates the mod's definition files as JSON once the registry lookup is ready. It walks six
 * sources in turn: wood types, the block registry, classified items, villager types, villager
 * professions and creative tabs. It keeps entries in the mod's namespace, skips those a
 * hand-written file already covers, and queues one save per remaining definition. Every kind
 * except creative tabs goes through `encode`, which collects failures in a list shared by the
 * whole run. If that list is not empty at the end, the returned future fails with every message,
 * and the queued saves are not part of its result.
 */
package de.seltavel.wover.datagen.api.provider;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.block.api.classify.BlockClassification;
import de.seltavel.wover.block.impl.classify.BlockDefinitionFile;
import de.seltavel.wover.block.impl.classify.ClassifiedBlocks;
import de.seltavel.wover.block.impl.classify.CreativeTabDefinitions;
import de.seltavel.wover.block.impl.classify.WoodTypeDefinitionFile;
import de.seltavel.wover.block.impl.classify.WoodTypes;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverDataProvider;
import de.seltavel.wover.item.impl.classify.ClassifiedItems;
import de.seltavel.wover.item.impl.classify.ItemDefinitionFile;
import de.seltavel.wover.tabs.api.CreativeTabKey;
import de.seltavel.wover.villager.impl.VillagerProfessionDefinitionFile;
import de.seltavel.wover.villager.impl.VillagerProfessions;
import de.seltavel.wover.villager.impl.VillagerTypeDefinitionFile;
import de.seltavel.wover.villager.impl.VillagerTypes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the file-backed definitions of a mod: wood types, blocks without a role, items, villager types, villager
 * professions and creative tabs. Definitions that already exist hand-written in the project's resources are skipped.
 * <p>
 * Every file except the creative tabs is encoded with its own codec first, decoded again, compared against the
 * intended value and only written if it reads back exactly the same.
 */
public class WoverDefinitionsProvider implements WoverDataProvider<DataProvider> {
    /**
     * Supplies the namespace used to filter every source, the logger and the provider name.
     */
    protected final ModCore modCore;

    public WoverDefinitionsProvider(ModCore modCore) {
        this.modCore = modCore;
    }

    /**
     * Nothing is computed here; the work happens when the generator calls `run` on the returned
     * provider.
     */
    @Override
    public DataProvider getProvider(
            FabricPackOutput output,
            CompletableFuture<HolderLookup.Provider> registriesFuture
    ) {
        return new Provider(output, registriesFuture);
    }

    /**
     * Non-static so it can read `modCore` of the enclosing instance.
     */
    private class Provider implements DataProvider {
        private final FabricPackOutput output;
        private final CompletableFuture<HolderLookup.Provider> registriesFuture;

        private Provider(
                FabricPackOutput output,
                CompletableFuture<HolderLookup.Provider> registriesFuture
        ) {
            this.output = output;
            this.registriesFuture = registriesFuture;
        }

        @Override
        public @NotNull CompletableFuture<?> run(@NotNull CachedOutput writer) {
            // Writing waits for the registries because `write` builds registry-aware ops from
            // them.
            return registriesFuture.thenCompose(registries -> write(writer, registries));
        }

        private CompletableFuture<?> write(
                CachedOutput writer,
                HolderLookup.Provider registries
        ) {
            // Wrapping `JsonOps` in `RegistryOps` lets codecs that refer to registry entries
            // encode and decode them against the lookup; the same ops are used for the read-back
            // in `encode`.
            final DynamicOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
            // Each provider maps an id `ns:path` to `data/ns/wover/<kind>/path.json` inside the
            // generated pack.
            final PackOutput.PathProvider blocks = output.createPathProvider(
                    PackOutput.Target.DATA_PACK,
                    "wover/block"
            );
            final PackOutput.PathProvider items = output.createPathProvider(
                    PackOutput.Target.DATA_PACK,
                    "wover/item"
            );
            final PackOutput.PathProvider villagerTypes = output.createPathProvider(
                    PackOutput.Target.DATA_PACK,
                    "wover/villager_type"
            );
            final PackOutput.PathProvider villagerProfessions = output.createPathProvider(
                    PackOutput.Target.DATA_PACK,
                    "wover/villager_profession"
            );
            final PackOutput.PathProvider woodTypes = output.createPathProvider(
                    PackOutput.Target.DATA_PACK,
                    "wover/wood_type"
            );
            // For an output folder `src/main/generated` this is `src/main/resources`, where
            // hand-written definitions live.
            final Path handWritten = output.getOutputFolder().resolveSibling("resources");
            // Problems from all kinds are gathered so one run reports every broken definition at
            // once instead of stopping at the first.
            final List<String> problems = new ArrayList<>();
            final List<CompletableFuture<?>> writes = new ArrayList<>();
            // Only counted for the debug message; a skip is not an error.
            int skipped = 0;


            //wood types
            for (final WoodTypes.Entry entry : WoodTypes.all()) {
                // The sources are global, so entries of other mods are dropped by namespace here
                // and in every loop below.
                final Identifier id = entry.key().id;
                if (!id.getNamespace().equals(modCore.namespace)) continue;
                if (!entry.fileBacked()) continue;
                if (exists(handWritten, "wood_type", id)) {
                    skipped++;
                    continue;
                }

                final WoodTypeDefinitionFile file = WoodTypeDefinitionFile.of(entry);
                final JsonElement json = encode(
                        id,
                        WoodTypeDefinitionFile.CODEC,
                        file,
                        WoodTypeDefinitionFile::differences,
                        ops,
                        problems
                );
                // A null result means `encode` already recorded the reason in `problems`, so
                // nothing is saved for this id.
                if (json != null) writes.add(DataProvider.saveStable(writer, json, woodTypes.json(id)));
            }


            //blocks
            for (final Block block : BuiltInRegistries.BLOCK) {
                // The registry is iterated directly, so any block of the namespace is considered,
                // not only classified ones.
                final Identifier id = BuiltInRegistries.BLOCK.getKey(block);
                if (!id.getNamespace().equals(modCore.namespace)) continue;

                final BlockClassification authored = ClassifiedBlocks.authored(block).orElse(null);
                final ClassifiedBlocks.Definition definition = ClassifiedBlocks.definition(block).orElse(null);
                // Blocks without both an authored classification and a definition have nothing to
                // write.
                if (authored == null || definition == null) continue;
                //blocks with a role are not written on their own
                if (definition.roleOf() != null) continue;
                if (!definition.fileBacked()) continue;

                // Checked after the role and file-backed filters, so only blocks that would be
                // written count as skipped.
                if (exists(handWritten, "block", id)) {
                    skipped++;
                    continue;
                }

                final BlockDefinitionFile file = BlockDefinitionFile.of(authored, definition);
                final JsonElement json = encode(
                        id,
                        BlockDefinitionFile.CODEC,
                        file,
                        BlockDefinitionFile::differences,
                        ops,
                        problems
                );
                if (json != null) writes.add(DataProvider.saveStable(writer, json, blocks.json(id)));
            }


            //items
            for (final ClassifiedItems.Entry entry : ClassifiedItems.all()) {
                // Items carry their id on the entry itself rather than through a key.
                final Identifier id = entry.id();
                if (!id.getNamespace().equals(modCore.namespace)) continue;
                if (!entry.fileBacked()) continue;

                if (exists(handWritten, "item", id)) {
                    skipped++;
                    continue;
                }

                final ItemDefinitionFile file = ItemDefinitionFile.of(entry);
                final JsonElement json = encode(
                        id,
                        ItemDefinitionFile.CODEC,
                        file,
                        ItemDefinitionFile::differences,
                        ops,
                        problems
                );
                if (json != null) writes.add(DataProvider.saveStable(writer, json, items.json(id)));
            }


            //villager types
            for (final VillagerTypes.Entry entry : VillagerTypes.all()) {
                // Same filter, skip and round-trip steps as wood types, with the villager type
                // folder and codec.
                final Identifier id = entry.key().id;
                if (!id.getNamespace().equals(modCore.namespace)) continue;
                if (!entry.fileBacked()) continue;

                if (exists(handWritten, "villager_type", id)) {
                    skipped++;
                    continue;
                }

                final VillagerTypeDefinitionFile file = VillagerTypeDefinitionFile.of(entry);
                final JsonElement json = encode(
                        id,
                        VillagerTypeDefinitionFile.CODEC,
                        file,
                        VillagerTypeDefinitionFile::differences,
                        ops,
                        problems
                );
                if (json != null) writes.add(DataProvider.saveStable(writer, json, villagerTypes.json(id)));
            }

            //villager professions
            for (final VillagerProfessions.Entry entry : VillagerProfessions.all()) {
                // Same steps again for professions; the hand-written check uses the
                // `villager_profession` folder.
                final Identifier id = entry.key().id;
                if (!id.getNamespace().equals(modCore.namespace)) continue;
                if (!entry.fileBacked()) continue;

                if (exists(handWritten, "villager_profession", id)) {
                    skipped++;
                    continue;
                }

                final VillagerProfessionDefinitionFile file = VillagerProfessionDefinitionFile.of(entry);
                final JsonElement json = encode(
                        id,
                        VillagerProfessionDefinitionFile.CODEC,
                        file,
                        VillagerProfessionDefinitionFile::differences,
                        ops,
                        problems
                );
                if (json != null) writes.add(DataProvider.saveStable(writer, json, villagerProfessions.json(id)));
            }

            //creative tabs that have members or show every item of the namespace
            final PackOutput.PathProvider creativeTabs = output.createPathProvider(
                    PackOutput.Target.DATA_PACK,
                    "wover/creative_tab"
            );
            for (final CreativeTabKey tab : CreativeTabKey.all()) {
                if (!tab.id.getNamespace().equals(modCore.namespace)) continue;
                // A tab with no members that does not show every item of the namespace would
                // produce an empty file, so it is left out.
                if (tab.members().isEmpty() && !tab.showsEveryItemOfNamespace()) continue;

                if (exists(handWritten, "creative_tab", tab.id)) {
                    skipped++;
                    continue;
                }

                //these files are not read back; they are written as soon as they encode
                final CreativeTabDefinitions.File file = CreativeTabDefinitions.File.of(tab);
                // Encoded with plain `JsonOps`, not the registry ops. `getOrThrow` throws on an
                // encoding error, and thrown inside `thenCompose` that makes the future from `run`
                // complete exceptionally.
                final JsonElement json = CreativeTabDefinitions.File.CODEC
                        .encodeStart(JsonOps.INSTANCE, file)
                        .getOrThrow();
                writes.add(DataProvider.saveStable(writer, json, creativeTabs.json(tab.id)));
            }

            // Logged at debug level only when at least one definition was skipped.
            if (skipped > 0) {
                modCore.LOG.debug("Skipped " + skipped + " hand-written definitions of " + modCore.namespace);
            }
            if (!problems.isEmpty()) {
                // For two problems the message reads `Cannot write 2 definition(s) of ns:`
                // followed by each problem on its own indented line.
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "Cannot write " + problems.size() + " definition(s) of " + modCore.namespace + ":\n  " +
                                String.join("\n  ", problems)
                ));
            }

            // Completes once every queued save has finished; with nothing queued it completes at
            // once.
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        }

        /// Whether a hand-written definition with this id already sits in the project's resources.
        private boolean exists(
                Path handWritten,
                String folder,
                Identifier id
        ) {
            // Mirrors the layout of the path providers: `mymod:oak_log` in folder `block` is
            // looked up as `resources/data/mymod/wover/block/oak_log.json`.
            return Files.exists(handWritten
                    .resolve("data")
                    .resolve(id.getNamespace())
                    .resolve("wover")
                    .resolve(folder)
                    .resolve(id.getPath() + ".json"));
        }

        /// Encodes the file and reads it back.
        /// A definition that does not decode, decodes to something else or cannot encode back to the same JSON
        /// is added to the problems and not returned.
        private <F> JsonElement encode(
                Identifier id,
                Codec<F> codec,
                F file,
                Comparer<F> comparer,
                DynamicOps<JsonElement> ops,
                List<String> problems
        ) {
            // First check: the value must encode at all; the codec's error message is kept for the
            // report.
            final DataResult<JsonElement> encoded = codec.encodeStart(ops, file);
            if (encoded.error().isPresent()) {
                problems.add(id + ": " + encoded.error().get().message());
                return null;
            }
            // Present because the error branch above returned when encoding failed.
            final JsonElement json = encoded.result().orElseThrow();

            // Second check: parsing uses the same ops, so registry references resolve the same way
            // they were written.
            final DataResult<F> decoded = codec.parse(ops, json);
            if (decoded.error().isPresent()) {
                problems.add(id + ": the file does not read back: " + decoded.error().get().message());
                return null;
            }

            // Third check: the comparer lists field-level differences between the intended value
            // and the decoded one; an empty list means they match.
            final List<String> differences = comparer.apply(file, decoded.result().orElseThrow(), ops);
            if (!differences.isEmpty()) {
                problems.add(id + ": the file reads back differently: " + String.join("; ", differences));
                return null;
            }

            // Fourth check: the decoded value must encode to JSON equal to the first encoding, so
            // the written file is stable on later runs.
            final DataResult<JsonElement> again = codec.encodeStart(ops, decoded.result().orElseThrow());
            if (again.result().isEmpty() || !again.result().get().equals(json)) {
                problems.add(id + ": the file does not encode to the same JSON after reading it back");
                return null;
            }

            // Only reached after all four checks pass; this is exactly the JSON that gets saved.
            return json;
        }

        @Override
        public @NotNull String getName() {
            // The namespace in the name keeps providers registered for different mods distinct.
            return "Wover Definitions (" + modCore.namespace + ")";
        }
    }

    @FunctionalInterface
    private interface Comparer<F> {
        /**
         * Returns readable difference messages that are joined with `; ` into the problem text; it
         * receives the same ops used for encoding and decoding.
         */
        java.util.List<String> apply(F original, F decoded, DynamicOps<JsonElement> ops);
    }
}
