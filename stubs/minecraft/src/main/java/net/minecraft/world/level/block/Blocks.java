// Stand-in for Minecraft (not served from Maven Central): the vanilla blocks the code names, registered under their ids.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Registers the vanilla blocks under their ids, but several blocks that Minecraft builds from a
 * class of their own are a plain Block here, so they lack that class's behaviour.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, p().replaceable().noCollision().noLootTable().air());
    public static final Block STONE = register("stone", Block::new, p().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, p().mapColor(MapColor.GRASS).randomTicks().strength(0.6F).sound(SoundType.GRASS));
    public static final Block DIRT = register("dirt", Block::new, p().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block SAND = register("sand", FallingBlock::new, p().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND));
    public static final Block RED_SAND = register("red_sand", FallingBlock::new, p().mapColor(MapColor.COLOR_ORANGE).strength(0.5F).sound(SoundType.SAND));
    public static final Block SANDSTONE = register("sandstone", Block::new, p().mapColor(MapColor.SAND).requiresCorrectToolForDrops().strength(0.8F));
    public static final Block RED_SANDSTONE = register("red_sandstone", Block::new, p().mapColor(MapColor.COLOR_ORANGE).requiresCorrectToolForDrops().strength(0.8F));
    public static final Block OBSIDIAN = register("obsidian", Block::new, p().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0F, 1200.0F));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            p().mapColor(MapColor.WATER).replaceable().noCollision().strength(100.0F).pushReaction(PushReaction.POPPED).noLootTable().liquid());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p),
            p().mapColor(MapColor.FIRE).replaceable().noCollision().randomTicks().strength(100.0F).lightLevel(s -> 15).pushReaction(PushReaction.POPPED).noLootTable().liquid());
    /**
     * A plain Block here, so it does not slow entities inside it as Minecraft's cobweb does.
     */
    public static final Block COBWEB = register("cobweb", Block::new, p().mapColor(MapColor.WOOL).sound(SoundType.COBWEB).forceSolidOn().noCollision().requiresCorrectToolForDrops().strength(4.0F).pushReaction(PushReaction.POPPED));
    public static final Block WITHER_ROSE = register("wither_rose", Block::new, p().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.POPPED));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", Block::new, p().mapColor(MapColor.PLANT).randomTicks().noCollision().sound(SoundType.SWEET_BERRY_BUSH).pushReaction(PushReaction.POPPED));
    /**
     * A plain Block here: it neither hurts entities on touch nor grows as Minecraft's cactus does.
     */
    public static final Block CACTUS = register("cactus", Block::new, p().mapColor(MapColor.PLANT).randomTicks().strength(0.4F).sound(SoundType.WOOL).pushReaction(PushReaction.POPPED));
    public static final Block SNOW = register("snow", SnowLayerBlock::new, p().mapColor(MapColor.SNOW).replaceable().forceSolidOff().randomTicks().strength(0.1F).requiresCorrectToolForDrops().sound(SoundType.SNOW).pushReaction(PushReaction.POPPED));
    /**
     * A plain Block here, so entities neither sink into it nor freeze as in Minecraft's powder
     * snow.
     */
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, p().mapColor(MapColor.SNOW).strength(0.25F).sound(SoundType.POWDER_SNOW).dynamicShape().noOcclusion());
    /**
     * A plain Block here, so it deals no damage to entities standing on it, unlike Minecraft's
     * magma block.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, p().mapColor(MapColor.NETHER).requiresCorrectToolForDrops().lightLevel(s -> 3).randomTicks().strength(0.5F));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", Block::new, p().mapColor(MapColor.TERRACOTTA_BROWN).sound(SoundType.DRIPSTONE_BLOCK).requiresCorrectToolForDrops().strength(1.5F, 1.0F));
    public static final Block CRAFTING_TABLE = register("crafting_table", CraftingTableBlock::new, p().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava());
    /**
     * Minecraft's chest is a ChestBlock with a block entity; here it is a plain Block, so it holds
     * no items.
     */
    public static final Block CHEST = register("chest", Block::new, p().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block BARREL = register("barrel", BarrelBlock::new, p().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block BLAST_FURNACE = register("blast_furnace", Block::new, p().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5F));
    public static final Block CAULDRON = register("cauldron", Block::new, p().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F).noOcclusion());
    /**
     * A plain Block here, with no lit or facing state and no cooking, unlike Minecraft's campfire.
     */
    public static final Block CAMPFIRE = register("campfire", Block::new, p().mapColor(MapColor.PODZOL).strength(2.0F).sound(SoundType.WOOD).lightLevel(s -> 15).noOcclusion().ignitedByLava());
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", Block::new, p().mapColor(MapColor.PODZOL).strength(2.0F).sound(SoundType.WOOD).lightLevel(s -> 10).noOcclusion().ignitedByLava());
    public static final Block LANTERN = register("lantern", Block::new, p().mapColor(MapColor.METAL).forceSolidOn().strength(3.5F).sound(SoundType.LANTERN).lightLevel(s -> 15).noOcclusion().pushReaction(PushReaction.POPPED));
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", Block::new, p().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0F, 1200.0F));
    public static final Block JIGSAW = register("jigsaw", JigsawBlock::new, p().mapColor(MapColor.COLOR_LIGHT_GRAY).requiresCorrectToolForDrops().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block STRUCTURE_VOID = register("structure_void", Block::new, p().replaceable().noCollision().noLootTable().noTerrainParticles().pushReaction(PushReaction.POPPED));
    public static final Block LIGHT = register("light", Block::new, p().replaceable().strength(-1.0F, 3600000.8F).mapColor(MapColor.NONE).noLootTable().noOcclusion().noCollision().lightLevel(s -> 15));
    public static final Block KELP = register("kelp", KelpBlock::new, p().mapColor(MapColor.WATER).noCollision().randomTicks().instabreak().sound(SoundType.WET_GRASS).pushReaction(PushReaction.POPPED));
    public static final Block KELP_PLANT = register("kelp_plant", KelpPlantBlock::new, p().mapColor(MapColor.WATER).noCollision().instabreak().sound(SoundType.WET_GRASS).pushReaction(PushReaction.POPPED));
    public static final Block FIRE = register("fire", FireBlock::new, p().replaceable().noCollision().instabreak().noLootTable());
    public static final Block BARRIER = register("barrier", Block::new, p().strength(-1.0F, 3600000.8F).mapColor(MapColor.NONE).noLootTable().noOcclusion().noTerrainParticles().pushReaction(PushReaction.IMMOVEABLE));

    // Concrete and its powder, which falls and hardens in water.
    public static final Block WHITE_CONCRETE = register("white_concrete", Block::new, p().mapColor(MapColor.SNOW).requiresCorrectToolForDrops().strength(1.8F));
    public static final Block WHITE_CONCRETE_POWDER = register("white_concrete_powder", pr -> new ConcretePowderBlock(WHITE_CONCRETE, pr),
            p().mapColor(MapColor.SNOW).strength(0.5F).sound(SoundType.SAND));
    // Wood, leaves and a sign, which the structure processors are applied to.
    public static final Block OAK_LOG = register("oak_log", RotatedPillarBlock::new, p().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block OAK_LEAVES = register("oak_leaves", pr -> new TintedParticleLeavesBlock(0.01F, pr), p().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava());
    public static final Block OAK_SIGN = register("oak_sign", pr -> new StandingSignBlock(net.minecraft.world.level.block.state.properties.WoodType.OAK, pr), p().mapColor(MapColor.WOOD).forceSolidOn().noCollision().strength(1.0F).ignitedByLava());
    // The target a challenge's ball hits.
    public static final Block TARGET = register("target", TargetBlock::new, p().mapColor(MapColor.QUARTZ).strength(0.5F).sound(SoundType.GRASS));
    // A bed that story NPCs claim and players sleep in.
    public static final Block RED_BED = register("red_bed", pr -> new BedBlock(net.minecraft.world.item.DyeColor.RED, pr), p().mapColor(MapColor.COLOR_RED).strength(0.2F).sound(SoundType.WOOD));
    // A power source for the disco controller.
    public static final Block REDSTONE_BLOCK = register("redstone_block", PoweredBlock::new, p().mapColor(MapColor.FIRE).requiresCorrectToolForDrops().strength(5.0F, 6.0F));

    private Blocks() {
    }

    private static BlockBehaviour.Properties p() {
        return BlockBehaviour.Properties.of();
    }

    public static Block register(String id, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(id));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }

    public static Boolean never(BlockState state, BlockGetter level, BlockPos pos, EntityType<?> type) {
        return false;
    }

    public static Boolean ocelotOrParrot(BlockState state, BlockGetter level, BlockPos pos, EntityType<?> type) {
        return type == EntityTypes.OCELOT || type == EntityTypes.PARROT;
    }
}
