package de.seltavel.wover.portal;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The biomes of a portal's source ("wover:biomes"): the test pack's two gates, each lit by flint and steel, in the overworld's plains. */
class PortalSourceBiomesTest {
    @Test
    void aPortalLightsOnlyInTheBiomesOfItsSource() {
        ServerLevel level = PortalStart.server().overworld();
        BlockPos plainsGate = new BlockPos(0, 64, 200);
        PortalStart.frame(level, plainsGate, 2, 3, Blocks.RED_SANDSTONE);
        var result = PortalJobsTest.useFlintOn(PortalStart.player(level, 1.5, 65, 202.5), plainsGate.offset(1, 0, 0));
        assertInstanceOf(InteractionResult.Success.class, result);
        assertSame(PortalStart.gate, level.getBlockState(plainsGate.offset(1, 1, 0)).getBlock());

        // the dune gate's source is the pack's dunes, not the plains
        BlockPos duneGate = new BlockPos(0, 64, 220);
        PortalStart.frame(level, duneGate, 2, 3, Blocks.SANDSTONE);
        PortalJobsTest.useFlintOn(PortalStart.player(level, 1.5, 65, 222.5), duneGate.offset(1, 0, 0));
        assertSame(Blocks.FIRE, level.getBlockState(duneGate.offset(1, 1, 0)).getBlock(), "flint and steel only sets fire");
    }
}
