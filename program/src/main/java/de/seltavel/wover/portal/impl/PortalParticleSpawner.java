/*
 * Spawns decorative particles for one portal block on each call. With a one-in-four chance, a
 * surface particle appears at a random point inside the block, with a velocity chosen by the
 * block's motion setting. For each given plane direction whose neighbour is not this same block, a
 * frame particle may appear at the centre of that face, with a one-in-eight chance. The caller
 * supplies the resolved particles, and a null skips that kind.
 */
package de.seltavel.wover.portal.impl;

import de.seltavel.wover.portal.api.PortalMotion;
import de.seltavel.wover.portal.api.WoverPortalBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The client-side particles of a portal block: its surface particle moving as its
 * {@link PortalMotion} says, and its frame particle where the portal meets its frame.
 */
public final class PortalParticleSpawner {
    private PortalParticleSpawner() {
    }

    public static void animate(WoverPortalBlock block, BlockState state, Level level, BlockPos pos, RandomSource random,
                               Direction[] plane, @Nullable ParticleOptions ambient, @Nullable ParticleOptions frame) {
        if (ambient != null && random.nextInt(4) == 0) {
            double x = pos.getX() + random.nextDouble();
            double y = pos.getY() + random.nextDouble();
            double z = pos.getZ() + random.nextDouble();
            // (cx, cy, cz) points from the spawn point to the block centre. INWARD scales it by
            // 0.05 and OUTWARD negates it, so a point 0.4 below the centre moves up at 0.02 when
            // inward.
            double cx = pos.getX() + 0.5 - x, cy = pos.getY() + 0.5 - y, cz = pos.getZ() + 0.5 - z;
            double speed = 0.05;
            switch (block.particles().motion()) {
                case RISE -> level.addParticle(ambient, x, y, z, 0, speed, 0);
                case INWARD -> level.addParticle(ambient, x, y, z, cx * speed, cy * speed, cz * speed);
                case OUTWARD -> level.addParticle(ambient, x, y, z, -cx * speed, -cy * speed, -cz * speed);
                // Each velocity component lies in [-0.025, 0.025).
                case RANDOM -> level.addParticle(ambient, x, y, z, (random.nextDouble() - 0.5) * speed,
                        (random.nextDouble() - 0.5) * speed, (random.nextDouble() - 0.5) * speed);
                case NONE -> level.addParticle(ambient, x, y, z, 0, 0, 0);
            }
        }
        if (frame != null) {
            // One frame particle on each side of the plane where the neighbour is no portal block.
            for (Direction d : plane) {
                if (level.getBlockState(pos.relative(d)).is(block) || random.nextInt(8) != 0) continue;
                // Half a step along d from the centre lands on the shared face; for example, UP
                // gives (x+0.5, y+1, z+0.5).
                level.addParticle(frame, pos.getX() + 0.5 + d.getStepX() * 0.5, pos.getY() + 0.5 + d.getStepY() * 0.5,
                        pos.getZ() + 0.5 + d.getStepZ() * 0.5, 0, 0, 0);
            }
        }
    }
}
