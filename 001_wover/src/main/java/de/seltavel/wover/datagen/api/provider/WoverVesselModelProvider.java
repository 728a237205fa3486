package de.seltavel.wover.datagen.api.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.seltavel.wover.block.api.classify.BlockKey;
import de.seltavel.wover.block.impl.ModelProviderExclusions;
import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverDataProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/**
 * Generates item definitions and flat frame models for vessel items.
 * <p>
 * With more than one frame, the frame is chosen by the compass direction towards the
 * tracked lodestone; without a lodestone tracker the first frame is shown.
 */
public class WoverVesselModelProvider implements WoverDataProvider<DataProvider> {
    protected final ModCore modCore;
    /**
     * Insertion order is kept, so files are generated in registration order. Registering the same
     * vessel again replaces its frames.
     */
    private final Map<Identifier, List<Identifier>> vessels = new LinkedHashMap<>();

    public WoverVesselModelProvider(ModCore modCore) {
        this.modCore = modCore;
    }

    /** Registers the frame textures of a vessel item; at least one is required. */
    public WoverVesselModelProvider compass(BlockKey<?> vessel, Identifier... frames) {
        return compass(vessel.id, List.of(frames));
    }

    /** The same, when the item is given by its id. */
    public WoverVesselModelProvider compass(Identifier vessel, List<Identifier> frames) {
        if (frames.isEmpty()) {
            throw new IllegalArgumentException(vessel + ": a vessel model needs at least one texture");
        }
        // The list is copied, so later edits to the caller's list do not change what is written.
        // List.copyOf also rejects null frames.
        vessels.put(vessel, List.copyOf(frames));
        // the models are written here, so the item is skipped by the item model validation
        BuiltInRegistries.ITEM.getOptional(vessel).ifPresent(ModelProviderExclusions::excludeFromItemModelValidation);
        return this;
    }

    /**
     * The model id of one frame.
     * <p>
     * A single frame uses the plain item model path without a suffix.
     */
    public static Identifier frameModel(Identifier vessel, int frame, int frames) {
        // With vessel mod:jar and 3 frames, this gives mod:item/jar_00, _01 and _02. With 1 frame
        // it gives mod:item/jar. Frame 100 and up gets three digits.
        return frames == 1
                ? vessel.withPath(p -> "item/" + p)
                : vessel.withPath(p -> "item/" + p + String.format("_%02d", frame));
    }

    public static JsonObject flatModel(Identifier sheet) {
        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:item/generated");

        JsonObject textures = new JsonObject();
        textures.addProperty("layer0", sheet.toString());
        model.add("textures", textures);

        return model;
    }

    /**
     * The item definition of a vessel.
     * <p>
     * A single frame is used directly. Otherwise the frames are spread over the compass
     * direction to the tracked lodestone, and the first frame is shown when no
     * {@code lodestone_tracker} component is present.
     */
    public static JsonObject itemDefinition(Identifier vessel, int frames) {
        JsonObject definition = new JsonObject();
        // A single frame needs no compass dispatch and uses the suffix-less model written for
        // index 0.
        if (frames == 1) {
            definition.add("model", plain(frameModel(vessel, 0, 1)));
            return definition;
        }

        var dispatch = new JsonObject();
        dispatch.addProperty("type", "minecraft:range_dispatch");
        dispatch.addProperty("property", "minecraft:compass");
        dispatch.addProperty("target", "lodestone");
        // The compass value runs from 0 to 1. Scaling by the frame count lets the thresholds be
        // given in frame units.
        dispatch.addProperty("scale", (double) frames);

        var entries = new JsonArray();
        // With 4 frames the thresholds are 0, 0.5, 1.5, 2.5 and 3.5. Frame i covers i±0.5, and
        // frame 0 appears at both ends so it spans the wrap-around.
        entries.add(entry(0.0, plain(frameModel(vessel, 0, frames))));
        for (int i = 1; i < frames; i++) {
            entries.add(entry(i - 0.5, plain(frameModel(vessel, i, frames))));
        }
        // This entry returns to frame 0. Without it, the last frame would also cover the top
        // half-window.
        entries.add(entry(frames - 0.5, plain(frameModel(vessel, 0, frames))));
        dispatch.add("entries", entries);

        var linked = new JsonObject();
        linked.addProperty("type", "minecraft:condition");
        linked.addProperty("property", "minecraft:has_component");
        linked.addProperty("component", "minecraft:lodestone_tracker");
        linked.add("on_true", dispatch);
        // Items without a lodestone tracker always show frame 0.
        linked.add("on_false", plain(frameModel(vessel, 0, frames)));

        definition.add("model", linked);

        return definition;
    }

    private static JsonObject entry(double threshold, JsonObject frame) {
        var entry = new JsonObject();
        entry.addProperty("threshold", threshold);
        entry.add("model", frame);
        return entry;
    }

    private static JsonObject plain(Identifier frame) {
        var part = new JsonObject();
        part.addProperty("type", "minecraft:model");
        part.addProperty("model", frame.toString());
        return part;
    }

    @Override
    public DataProvider getProvider(
            FabricPackOutput output,
            CompletableFuture<HolderLookup.Provider> registriesFuture
    ) {
        return new Provider(output);
    }

    private class Provider implements DataProvider {
        private final FabricPackOutput output;

        private Provider(FabricPackOutput output) {
            this.output = output;
        }

        @Override @NotNull
        public CompletableFuture<?> run(@NotNull CachedOutput writer) {
            var items = output.createPathProvider(PackOutput.Target.RESOURCE_PACK, "items");
            var models = output.createPathProvider(PackOutput.Target.RESOURCE_PACK, "models");

            List<CompletableFuture<?>> written = new ArrayList<>();
            vessels.forEach((vessel, frames) -> {
                // Each frame is saved under the id frameModel returns for it. That id must match
                // the ids the item definition references.
                written.add(DataProvider.saveStable(writer, itemDefinition(vessel, frames.size()), items.json(vessel)));
                for (int i = 0; i < frames.size(); i++) {
                    written.add(DataProvider.saveStable(
                            writer,
                            flatModel(frames.get(i)),
                            models.json(frameModel(vessel, i, frames.size()))
                    ));
                }
            });
            // This completes once every file is written. If any write fails, the returned future
            // fails too.
            return CompletableFuture.allOf(written.toArray(CompletableFuture[]::new));
        }

        @Override @NotNull
        public String getName() {
            return "Vessel models of " + modCore.namespace;
        }
    }
}
