/*
 * Reads entries of the preset, preset info, flat preset, surface rule, biome data and biome
 * registries back from the server that StructureRun loads from the data pack. It also feeds broken
 * JSON to the codecs through refusal, which parses with the server's registries so ids resolve,
 * and checks that each error message names the part at fault.
 */
package de.seltavel.wover.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.biome.impl.data.BiomeDataRegistryImpl;
import de.seltavel.wover.preset.api.WorldPresetInfo;
import de.seltavel.wover.preset.impl.WorldPresetInfoRegistryImpl;
import de.seltavel.wover.surface.impl.SurfaceRuleRegistryImpl;
import de.seltavel.wover.structure.StructureRun;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.junit.jupiter.api.Test;

/** The registries the biome, preset and surface entry points create, filled from the start's data pack, and the codecs' refusals. */
class WorldgenRegistriesTest {
    @Test
    void presetsWithTheirInfoAndFlatPresetsLoad() {
        WorldPreset preset = StructureRun.get(Registries.WORLD_PRESET, "example:flat_plains");
        var overworld = preset.dimensions().get(LevelStem.OVERWORLD).generator();
        // The overworld of example:flat_plains gives plains at noise position (0, 0, 0).
        assertTrue(overworld.getBiomeSource().getNoiseBiome(0, 0, 0).is(Biomes.PLAINS));
        // Its preset info record must hold 10.
        assertEquals(new WorldPresetInfo(10), StructureRun.get(WorldPresetInfoRegistryImpl.WORLD_PRESET_INFO_REGISTRY, "example:flat_plains"));
        FlatLevelGeneratorPreset flat = StructureRun.get(Registries.FLAT_LEVEL_GENERATOR_PRESET, "example:sand_plains");
        // Layer index 1 of the flat preset example:sand_plains is sand.
        assertEquals(Blocks.SAND, flat.layers().get(1).getBlock());
    }

    @Test
    void surfaceRulesLoadAndTheBiomeRegistriesExist() {
        MaterialRule rule = StructureRun.get(SurfaceRuleRegistryImpl.SURFACE_RULE_REGISTRY, "example:sandy");
        // The decoded rule must be equal to a sequence holding one sand block rule.
        assertEquals(new MaterialRule.SequenceRule(List.of(new MaterialRule.BlockRule(Blocks.SAND.defaultBlockState()))), rule);
        var registries = StructureRun.server().registryAccess();
        assertTrue(registries.lookup(BiomeDataRegistryImpl.BIOME_DATA_REGISTRY).isPresent());
    }

    @Test
    void aBiomeModificationAddsItsFeaturesToTheBiomesOfItsTag() {
        PlacedFeature holdSand = StructureRun.get(Registries.PLACED_FEATURE, "example:hold_sand");
        var emberWastes = StructureRun.get(Registries.BIOME, "example:ember_wastes").getGenerationSettings();
        // Ember wastes must hold two generation steps: the first is empty and the second holds
        // only hold_sand, added by the biome modification.
        assertEquals(List.of(List.of(), List.of(holdSand)),
                emberWastes.features().stream().map(step -> step.stream().map(Holder::value).toList()).toList());
        // Cinder fields must not get hold_sand from that modification.
        assertFalse(StructureRun.get(Registries.BIOME, "example:cinder_fields").getGenerationSettings().hasFeature(holdSand));
    }

    static <T> String refusal(Codec<T> codec, String json) {
        var ops = RegistryOps.create(JsonOps.INSTANCE, StructureRun.server().registryAccess());
        // If the JSON parses, error() is empty and orElseThrow throws, so the calling test fails
        // instead of passing on an empty message.
        return codec.parse(ops, JsonParser.parseString(json)).error().orElseThrow().message();
    }

    @Test
    void theCodecsRefuseBrokenEntries() {
        // Without "to", the message must name the missing field.
        assertTrue(refusal(Feature.DIRECT_CODEC, "{\"type\": \"wover:replace_fluid\", \"from\": \"minecraft:lava\", \"biomes\": []}")
                .contains("to"));
        // A biome id the registry lacks must be named in the message.
        assertTrue(refusal(Feature.DIRECT_CODEC, "{\"type\": \"wover:replace_fluid\", \"from\": \"minecraft:lava\", \"to\": \"minecraft:water\","
                + " \"biomes\": [\"example:nowhere\"]}").contains("example:nowhere"));
        assertTrue(refusal(Feature.DIRECT_CODEC, "{\"type\": \"wover:seal_leaks\"}").contains("blocks"));
        // A string given for "harden" must be refused with some message.
        assertTrue(refusal(Feature.DIRECT_CODEC, "{\"type\": \"wover:hold_falling\", \"harden\": \"yes\"}").length() > 0);
        // The type wover:hold_sand is unknown, so the message must name it; the same goes for the
        // modifier, generator and rule types below.
        assertTrue(refusal(Feature.DIRECT_CODEC, "{\"type\": \"wover:hold_sand\"}").contains("wover:hold_sand"));
        assertTrue(refusal(PlacementModifier.CODEC, "{\"type\": \"wover:once_per_chunk\"}").contains("wover:once_per_chunk"));
        assertTrue(refusal(WorldPreset.DIRECT_CODEC, "{\"dimensions\": {\"minecraft:overworld\": {\"generator\": {\"type\": \"wover:none\"}}}}")
                .contains("wover:none"));
        assertTrue(refusal(MaterialRule.CODEC, "{\"type\": \"minecraft:sequence\", \"sequence\": [{\"type\": \"minecraft:bandlands\"}]}")
                .contains("minecraft:bandlands"));
    }
}
