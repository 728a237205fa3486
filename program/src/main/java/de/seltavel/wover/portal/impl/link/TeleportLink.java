/*
 * Finds an exit in the column at the approximate X and Z from the context. After loading the
 * chunk, the Y comes from the motion-blocking heightmap when that mode is chosen and the spot is
 * standable, and otherwise from LinkSupport.scan starting at the approximate Y. When no Y is
 * found, a configured platform is built at a clamped height, but only if the context allows
 * creation. The exit is the bottom centre of the chosen block.
 */
package de.seltavel.wover.portal.impl.link;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.portal.api.link.ExitTarget;
import de.seltavel.wover.portal.api.link.LinkContext;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wover.portal.api.link.PortalPlatform;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * An exit on the surface of the approximate landing column, found through the
 * motion-blocking heightmap or a scan. If no surface is found, a
 * {@link PortalPlatform} is built when one is configured and creation is
 * allowed; otherwise there is no exit.
 */
public record TeleportLink(Surface surface, Optional<PortalPlatform> platform) implements LinkStrategy {
    /**
     * A missing surface field decodes as MOTION_BLOCKING, and platform stays empty when absent.
     */
    public static final MapCodec<TeleportLink> CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(
                            Surface.CODEC.optionalFieldOf("surface", Surface.MOTION_BLOCKING)
                                    .forGetter(TeleportLink::surface),
                            PortalPlatform.CODEC.optionalFieldOf("platform").forGetter(TeleportLink::platform))
                    .apply(i, TeleportLink::new)
    );

    @Override
    public MapCodec<? extends LinkStrategy> codec() {
        return CODEC;
    }

    @Override
    public Optional<ExitTarget> resolve(LinkContext ctx) {
        ServerLevel level = ctx.target();
        int x = ctx.approx().getX();
        int z = ctx.approx().getZ();
        level.getChunk(x >> 4, z >> 4);

        OptionalInt y = OptionalInt.empty();
        if (surface == Surface.MOTION_BLOCKING) {
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // If the heightmap top fails the standable check, y stays empty and the scan below
            // still runs, so MOTION_BLOCKING mode falls back to scanning.
            if (LinkSupport.standable(level, x, top, z)) y = OptionalInt.of(top);
        }
        if (y.isEmpty()) y = LinkSupport.scan(level, x, z, ctx.approx().getY());

        BlockPos feet;
        if (y.isPresent()) {
            feet = new BlockPos(x, y.getAsInt(), z);
        } else if (platform.isEmpty() || !ctx.canCreate()) {
            return Optional.empty(); // no surface and no platform may be built
        } else {
            // Keeps the feet at least two blocks above the bottom and three below the top
            // placeable Y. With a minimum Y of 0 and a top of 255, an approximate Y of 300 becomes
            // 252.
            int tx = Mth.clamp(ctx.approx().getY(), level.getMinY() + 2, LinkSupport.maxPlaceableY(level) - 3);
            feet = new BlockPos(x, tx, z);
            LinkSupport.buildPlatform(level, feet, platform.get());
        }
        // Block (5, 70, -2) gives the exit (5.5, 70.0, -1.5).
        return Optional.of(ExitTarget.at(Vec3.atBottomCenterOf(feet)));
    }

    public enum Surface implements StringRepresentable {
        MOTION_BLOCKING("motion_blocking"),
        SCAN("scan");

        /**
         * Maps the serialized names motion_blocking and scan to and from the constants.
         */
        public static final Codec<Surface> CODEC = StringRepresentable.fromEnum(Surface::values);

        private final String name;

        Surface(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
