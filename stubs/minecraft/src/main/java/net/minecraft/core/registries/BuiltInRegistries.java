// Stand-in for Minecraft (not served from Maven Central): the registries filled in code (not from data packs), held by the registry of registries.
package net.minecraft.core.registries;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.resources.ResourceKey;

public final class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> WRITABLE_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Registry.ROOT_REGISTRY_NAME));
    public static final Registry<? extends Registry<?>> REGISTRY = WRITABLE_REGISTRY;
    // The registries of the world core (blocks, items, entities and what they use).
    public static final DefaultedMappedRegistry<Block> BLOCK = defaulted(Registries.BLOCK, "air");
    /**
     * A plain defaulted registry, unlike Minecraft's item registry, which uses intrusive holders
     * that hand each item its holder as the item is constructed.
     */
    public static final DefaultedMappedRegistry<Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final DefaultedMappedRegistry<Fluid> FLUID = defaulted(Registries.FLUID, "empty");
    /**
     * A plain registry with no default entry, unlike Minecraft's entity type registry, which falls
     * back to pig.
     */
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = simple(Registries.ENTITY_TYPE);
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = simple(Registries.BLOCK_ENTITY_TYPE);
    public static final MappedRegistry<DataComponentType<?>> DATA_COMPONENT_TYPE = simple(Registries.DATA_COMPONENT_TYPE);
    public static final MappedRegistry<Attribute> ATTRIBUTE = simple(Registries.ATTRIBUTE);
    public static final MappedRegistry<GameEvent> GAME_EVENT = simple(Registries.GAME_EVENT);
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = simple(Registries.SOUND_EVENT);
    public static final MappedRegistry<ParticleType<?>> PARTICLE_TYPE = simple(Registries.PARTICLE_TYPE);
    public static final MappedRegistry<MobEffect> MOB_EFFECT = simple(Registries.MOB_EFFECT);
    public static final MappedRegistry<PoiType> POINT_OF_INTEREST_TYPE = simple(Registries.POINT_OF_INTEREST_TYPE);
    public static final MappedRegistry<net.minecraft.core.component.predicates.DataComponentPredicate.Type<?>> DATA_COMPONENT_PREDICATE_TYPE =
            simple(Registries.DATA_COMPONENT_PREDICATE_TYPE);
    /**
     * Plain here; Minecraft's villager type registry is defaulted to plains.
     */
    public static final MappedRegistry<net.minecraft.world.entity.npc.villager.VillagerType> VILLAGER_TYPE = simple(Registries.VILLAGER_TYPE);
    /**
     * Plain here; Minecraft's villager profession registry is defaulted to none.
     */
    public static final MappedRegistry<net.minecraft.world.entity.npc.villager.VillagerProfession> VILLAGER_PROFESSION = simple(Registries.VILLAGER_PROFESSION);
    public static final MappedRegistry<net.minecraft.world.level.saveddata.maps.MapDecorationType> MAP_DECORATION_TYPE = simple(Registries.MAP_DECORATION_TYPE);
    public static final MappedRegistry<CreativeModeTab> CREATIVE_MODE_TAB = simple(Registries.CREATIVE_MODE_TAB);
    public static final MappedRegistry<net.minecraft.core.component.BlockTransformer> BLOCK_TRANSFORMER = simple(Registries.BLOCK_TRANSFORMER);
    public static final MappedRegistry<net.minecraft.world.level.levelgen.blockpredicates.BlockPredicateType<?>> BLOCK_PREDICATE_TYPE = simple(Registries.BLOCK_PREDICATE_TYPE);

    // The registries of structures: processor, structure, piece and pool element types.
    public static final MappedRegistry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor>> STRUCTURE_PROCESSOR
            = simple(Registries.STRUCTURE_PROCESSOR);
    public static final MappedRegistry<net.minecraft.world.level.levelgen.structure.StructureType<?>> STRUCTURE_TYPE = simple(Registries.STRUCTURE_TYPE);
    public static final MappedRegistry<net.minecraft.world.level.levelgen.structure.StructurePieceType> STRUCTURE_PIECE = simple(Registries.STRUCTURE_PIECE);
    public static final MappedRegistry<net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType<?>> STRUCTURE_POOL_ELEMENT
            = simple(Registries.STRUCTURE_POOL_ELEMENT);

    public static final MappedRegistry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.storage.loot.predicates.LootItemCondition>> LOOT_CONDITION_TYPE =
            simple(Registries.LOOT_CONDITION_TYPE);
    public static final MappedRegistry<net.minecraft.advancements.triggers.CriterionTrigger<?>> TRIGGER_TYPES = simple(Registries.TRIGGER_TYPE);

    private BuiltInRegistries() {
    }

    /** Creates a built-in registry and adds it to the registry of registries. */
    @SuppressWarnings("unchecked")
    public static <T, R extends WritableRegistry<T>> R registerSimple(ResourceKey<? extends Registry<T>> key, R registry) {
        WRITABLE_REGISTRY.register((ResourceKey<Registry<?>>) (ResourceKey<?>) key, registry);
        return registry;
    }

    static <T> MappedRegistry<T> simple(ResourceKey<? extends Registry<T>> key) {
        return registerSimple(key, new MappedRegistry<>(key));
    }

    static <T> DefaultedMappedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key, String defaultKey) {
        return registerSimple(key, new DefaultedMappedRegistry<>(defaultKey, key));
    }

    /** Called by the client once its mods have started and by the server before it starts, after the mods registered their entries. */
    public static void freeze() {
        // Only runs the listeners in Hooks.ITEMS_REGISTERED; nothing here freezes a registry,
        // unlike Minecraft, whose freeze locks every built-in registry against further
        // registration.
        for (Runnable listener : net.minecraft.standin.Hooks.ITEMS_REGISTERED) listener.run();
    }

    // The vanilla registries follow; each is typed by its entries.

    // The registries of world generation types, each with the game's own types.
    @SuppressWarnings("rawtypes")
    public static final MappedRegistry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.feature.Feature>> FEATURE_TYPE
            = simple(Registries.FEATURE_TYPE);
    /**
     * Holds bare codecs here, while Minecraft's placement modifier type registry holds
     * PlacementModifierType entries that each supply a codec.
     */
    public static final MappedRegistry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.placement.PlacementModifier>> PLACEMENT_MODIFIER_TYPE
            = simple(Registries.PLACEMENT_MODIFIER_TYPE);
    public static final MappedRegistry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider>> BLOCK_STATE_PROVIDER_TYPE
            = simple(Registries.BLOCK_STATE_PROVIDER_TYPE);
    public static final MappedRegistry<net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType<?>> TREE_DECORATOR_TYPE
            = simple(Registries.TREE_DECORATOR_TYPE);
    public static final MappedRegistry<net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacerType<?>> FOLIAGE_PLACER_TYPE
            = simple(Registries.FOLIAGE_PLACER_TYPE);
    public static final MappedRegistry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.biome.BiomeSource>> BIOME_SOURCE
            = simple(Registries.BIOME_SOURCE);
    public static final MappedRegistry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.chunk.ChunkGenerator>> CHUNK_GENERATOR
            = simple(Registries.CHUNK_GENERATOR);
    public static final MappedRegistry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.material.rule.MaterialRule>> MATERIAL_RULE
            = simple(Registries.MATERIAL_RULE);

    /**
     * Adds the game's own world generation and structure types; called by the bootstrap, once every class they name is ready
     * (a static block here would run while Blocks may still be initialising).
     */
    public static void bootstrapWorldgenTypes() {
        // Registers only these eleven entries, while Minecraft fills these registries with every
        // vanilla processor, structure, placement, state provider, feature, foliage placer, biome
        // source and chunk generator type.
        Registry.register(STRUCTURE_PROCESSOR, net.minecraft.resources.Identifier.withDefaultNamespace("block_ignore"),
                net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor.CODEC);
        Registry.register(STRUCTURE_PROCESSOR, net.minecraft.resources.Identifier.withDefaultNamespace("jigsaw_replacement"),
                net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor.CODEC);
        Registry.register(STRUCTURE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("jigsaw"),
                net.minecraft.world.level.levelgen.structure.StructureType.JIGSAW);
        Registry.register(PLACEMENT_MODIFIER_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("biome"),
                net.minecraft.world.level.levelgen.placement.BiomeFilter.CODEC);
        Registry.register(BLOCK_STATE_PROVIDER_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("simple_state_provider"),
                net.minecraft.world.level.levelgen.feature.stateproviders.SimpleStateProvider.CODEC);
        Registry.register(FEATURE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("tree"),
                net.minecraft.world.level.levelgen.feature.TreeFeature.CODEC);
        Registry.register(FOLIAGE_PLACER_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("cherry_foliage_placer"),
                net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacerType.CHERRY_FOLIAGE_PLACER);
        Registry.register(BIOME_SOURCE, net.minecraft.resources.Identifier.withDefaultNamespace("fixed"),
                net.minecraft.world.level.biome.FixedBiomeSource.CODEC);
        Registry.register(CHUNK_GENERATOR, net.minecraft.resources.Identifier.withDefaultNamespace("flat"),
                net.minecraft.world.level.chunk.ChunkGenerator.FLAT_CODEC);
        Registry.register(MATERIAL_RULE, net.minecraft.resources.Identifier.withDefaultNamespace("block"),
                net.minecraft.world.level.levelgen.material.rule.MaterialRule.BlockRule.CODEC);
        Registry.register(MATERIAL_RULE, net.minecraft.resources.Identifier.withDefaultNamespace("sequence"),
                net.minecraft.world.level.levelgen.material.rule.MaterialRule.SequenceRule.CODEC);
    }
}
