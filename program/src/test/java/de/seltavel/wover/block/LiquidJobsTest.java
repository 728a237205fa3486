/*
 * Checks that the test content's brine definition registers a source fluid, a flowing fluid and a
 * bucket item under the blocktest namespace, and that the fluid and the bucket point at each
 * other. It then checks that brine takes water's place in tags and in an enter-block trigger.
 * Finally it places a source on stone, ticks a level and checks how far the liquid has flowed. The
 * block is looked up through BlockJobsTest.block, and BlockStart.server() runs first as the
 * level's argument.
 */
package de.seltavel.wover.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.block.api.fluid.WoverFluid;
import de.seltavel.wover.block.api.fluid.WoverLiquidBlock;

import java.util.Optional;

import net.minecraft.advancements.triggers.EnterBlockTrigger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FluidState;

import org.junit.jupiter.api.Test;

/** The test content's liquid {@code blocktest:brine} (kind wover:fluid/liquid, drop_off 2), as the server start registers it. */
class LiquidJobsTest {
    @Test
    void aLiquidDefinitionRegistersItsFluidAndBucketAndWorksLikeWater() {
        ServerLevel level = new ServerLevel(BlockStart.server(), Level.OVERWORLD);
        WoverLiquidBlock brine = assertInstanceOf(WoverLiquidBlock.class, BlockJobsTest.block("blocktest", "brine"));
        WoverFluid.Source fluid = brine.fluid();
        // The source fluid is registered under the block's own name, and the flowing fluid under
        // the same name with a "flowing_" prefix.
        assertEquals(fluid, BuiltInRegistries.FLUID.getValue(Identifier.fromNamespaceAndPath("blocktest", "brine")));
        assertEquals(fluid.getFlowing(), BuiltInRegistries.FLUID.getValue(Identifier.fromNamespaceAndPath("blocktest", "flowing_brine")));
        assertInstanceOf(BucketItem.class, BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("blocktest", "brine_bucket")));
        // The bucket the fluid hands out is the same instance as the registered item.
        assertEquals(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("blocktest", "brine_bucket")), fluid.getBucket());
        // water-like: both states join #minecraft:water, and inherit the tags that list water directly
        var salty = TagKey.create(Registries.FLUID, Identifier.fromNamespaceAndPath("blocktest", "salty"));
        for (var state : new FluidState[]{fluid.defaultFluidState(), fluid.getFlowing().defaultFluidState()}) {
            assertTrue(state.is(FluidTags.WATER));
            assertTrue(state.is(salty));
        }
        // an enter-block trigger for water matches the brine
        assertTrue(new EnterBlockTrigger.TriggerInstance(Optional.of(HolderSet.direct(Blocks.WATER.builtInRegistryHolder())))
                .matches(brine.defaultBlockState()));
        // a source on stone spreads sideways with its drop-off of 2 (amount 6, block level 2)
        BlockPos at = new BlockPos(0, 80, 0);
        // Flag 3 updates neighbours and notifies clients; the stone gives the source a floor, so
        // it spreads sideways instead of falling.
        level.setBlock(at.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(at, brine.defaultBlockState(), 3);
        // Scheduling the fluid's tick starts the spread that placing alone would not trigger here.
        level.scheduleTick(at, fluid, fluid.getTickDelay(level));
        // The supplier always answers true, so each call runs a full tick; six ticks give the
        // scheduled spread time to run before the check.
        for (int i = 0; i < 6; i++) level.tick(() -> true);
        // A source amount of 8 minus the drop-off of 2 gives the neighbour an amount of 6, and the
        // block LEVEL is 8 − 6 = 2.
        assertEquals(brine.defaultBlockState().setValue(LiquidBlock.LEVEL, 2), level.getBlockState(at.east()));
    }
}
