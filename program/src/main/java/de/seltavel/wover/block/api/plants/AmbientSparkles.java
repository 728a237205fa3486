/*
 * Immutable particle settings that blocks call from their client animation ticks. animate scatters
 * a particle around the block centre within radius, and animateOnFaces floats one just past a
 * random face. Both first roll chance, then skip when the light exceeds maxLight. They then ask
 * options for either a randomly coloured dust particle or the registered type named by particle.
 */
package de.seltavel.wover.block.api.plants;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public record AmbientSparkles(Identifier particle, float chance, float radius, int maxLight, List<Integer> colors) {
    /**
     * Scale used for multi-colored sparkles.
     */
    public static final float DUST_SCALE = 0.6f;

    public static final AmbientSparkles NONE = new AmbientSparkles(
            Identifier.withDefaultNamespace("end_rod"),
            0.0f,
            0.0f,
            15,
            List.of()
    );

    public AmbientSparkles {
        // A null list becomes empty and any other list is copied into an unmodifiable one, so
        // later edits to the caller's list never reach the record; List.copyOf throws on null
        // elements.
        colors = colors == null ? List.of() : List.copyOf(colors);
    }

    public AmbientSparkles(Identifier particle, float chance, float radius, int maxLight) {
        this(particle, chance, radius, maxLight, List.of());
    }

    public boolean emits() { return chance > 0.0f; }

    public void animate(
            final Level level,
            final BlockPos blockPos,
            final RandomSource r
    ) {
        // Chance is a per-call probability: 0.1 lets roughly one tick in ten through. With
        // maxLight 15 the brightness test never rejects, since raw brightness tops out at 15.
        if (chance <= 0.0f || r.nextFloat() >= chance) return;
        if (level.getMaxLocalRawBrightness(blockPos) > maxLight) return;

        ParticleOptions particleOptions = options(r);
        if (particleOptions == null) return;

        // With radius 0.5 the x and z offsets span the block's own footprint from edge to edge,
        // while y always stays inside the block's height.
        level.addParticle(
                particleOptions,
                blockPos.getX() + 0.5 + (r.nextDouble() * 2.0 - 1.0) * radius,
                blockPos.getY() + r.nextDouble(),
                blockPos.getZ() + 0.5 + (r.nextDouble() * 2.0 - 1.0) * radius,
                0.0,
                0.0,
                0.0
        );
    }

    /**
     * Spawn a sparkle floating just outside a random face of the block. Faces
     * covered by a solid-rendering block are skipped.
     */
    public void animateOnFaces(
            final Level level,
            final BlockPos blockPos,
            final RandomSource r
    ) {
        if (chance <= 0.0f || r.nextFloat() >= chance) return;

        Direction direction = Direction.getRandom(r);
        BlockPos faceBlock = blockPos.relative(direction);

        BlockState against = level.getBlockState(faceBlock);
        if (against.isSolidRender()) return;
        if (level.getMaxLocalRawBrightness(faceBlock) > maxLight) return;

        ParticleOptions particleOptions = options(r);
        if (particleOptions == null) return;

        Direction.Axis axis = direction.getAxis();
        // Float a bit past the face along the outward axis, and jitter on the
        // other two axes.
        double out = 0.5625 + r.nextDouble() * Math.max(0.0f, radius);
        double ax = axis == Direction.Axis.X ? 0.5 + out * direction.getStepX() : r.nextDouble();
        double ay = axis == Direction.Axis.Y ? 0.5 + out * direction.getStepY() : r.nextDouble();
        double az = axis == Direction.Axis.Z ? 0.5 + out * direction.getStepZ() : r.nextDouble();

        level.addParticle(
                particleOptions,
                blockPos.getX() + ax,
                blockPos.getY() + ay,
                blockPos.getZ() + az,
                0.0,
                0.0,
                0.0
        );
    }

    private ParticleOptions options(RandomSource r) {
        if (!colors.isEmpty()) {
            int rgb = colors.get(r.nextInt(colors.size()));
            return new DustParticleOptions(rgb, DUST_SCALE);
        }
        // Without colours, a type that is missing or needs parameters is not a ParticleOptions, so
        // null comes back and the callers spawn nothing.
        return BuiltInRegistries.PARTICLE_TYPE.getValue(particle) instanceof ParticleOptions opts ? opts : null;
    }
}
