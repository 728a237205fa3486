/*
 * Generates one JSON file per armor material passed to the constructor. getProvider wraps that
 * list in an inner Provider bound to the pack output, and Provider.run checks and encodes each
 * material in order. A material that passes every check gets a queued stable write. A material
 * that fails leaves a message instead, and the run keeps going. If any message exists, the
 * returned future fails with all of them joined, rather than stopping at the first problem.
 */
package de.seltavel.wover.datagen.api.provider;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverDataProvider;
import de.seltavel.wover.item.impl.armor.ArmorMaterialDefinitions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.equipment.ArmorMaterial;

import org.jetbrains.annotations.NotNull;

/**
 * Serialises armor materials into {@code data/<namespace>/wover/armor_material/<path>.json}.
 * Only materials in the mod's own namespace are written; any other material makes the run fail.
 *
 * <p>Each file is encoded with {@link ArmorMaterialDefinitions#fileCodec} and decoded again; a
 * material that does not read back as itself makes the run fail.
 */
public class WoverArmorMaterialProvider implements WoverDataProvider<DataProvider> {
    protected final ModCore modCore;
    private final List<ArmorMaterial> materials;

    public WoverArmorMaterialProvider(ModCore modCore, ArmorMaterial... materials) {
        // List.of rejects null elements, so a null material fails here instead of inside the
        // generator run.
        this(modCore, List.of(materials));
    }

    public WoverArmorMaterialProvider(ModCore modCore, List<ArmorMaterial> materials) {
        this.modCore = modCore;
        // The defensive copy fixes the material list at construction, so later changes to the
        // caller's list do not affect what run writes.
        this.materials = List.copyOf(materials);
    }

    @Override
    public DataProvider getProvider(
            FabricPackOutput output,
            CompletableFuture<HolderLookup.Provider> registriesFuture
    ) {
        return new Provider(output);
    }

    private class Provider implements DataProvider {
        private final PackOutput.PathProvider paths;

        private Provider(FabricPackOutput output) {
            // paths.json(id) later appends the id's namespace and path to this folder.
            this.paths = output.createPathProvider(PackOutput.Target.DATA_PACK, "wover/armor_material");
        }

        @Override
        public @NotNull CompletableFuture<?> run(@NotNull CachedOutput writer) {
            List<String> problems = new ArrayList<>();
            List<CompletableFuture<?>> writes = new ArrayList<>();
            for (ArmorMaterial material : materials) {
                Identifier id = ArmorMaterialDefinitions.idOf(material);
                // With namespace "foo", a material identified as "bar:plate" is recorded as a
                // problem and never encoded.
                if (!id.getNamespace().equals(modCore.namespace)) {
                    problems.add(id + ": not a material of " + modCore.namespace);
                    continue;
                }
                var codec = ArmorMaterialDefinitions.fileCodec(id);
                var encoded = codec.encodeStart(JsonOps.INSTANCE, material);
                if (encoded.error().isPresent()) {
                    problems.add(id + ": " + encoded.error().get().message());
                    continue;
                }
                // An error-free DataResult carries a result, so orElseThrow does not throw here.
                JsonElement json = encoded.result().orElseThrow();
                // The encoded file must decode back to an equal material before it is written.
                var decoded = codec.parse(JsonOps.INSTANCE, json);
                if (decoded.error().isPresent()) {
                    problems.add(id + ": the file does not read back: " + decoded.error().get().message());
                    continue;
                }
                // This comparison relies on ArmorMaterial's equals, so a field the codec drops or
                // alters makes the run fail.
                if (!decoded.result().orElseThrow().equals(material)) {
                    problems.add(id + ": the file reads back as " + decoded.result().get() + " instead of " + material);
                    continue;
                }
                writes.add(DataProvider.saveStable(writer, json, paths.json(id)));
            }
            if (!problems.isEmpty()) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "Cannot write " + problems.size() + " armor material(s) of " + modCore.namespace + ":\n  "
                                + String.join("\n  ", problems)
                ));
            }
            // The future completes once every queued write has finished, and at once when the list
            // is empty.
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        }

        @Override
        public @NotNull String getName() {
            // The namespace keeps providers for different mods distinguishable by name.
            return "Wover Armor Materials (" + modCore.namespace + ")";
        }
    }
}
