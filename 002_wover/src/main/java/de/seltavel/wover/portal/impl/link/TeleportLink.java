/*
 * Resolves a portal exit directly above or below the approximate position, keeping its x and z and
 * never searching for an existing portal. In MOTION_BLOCKING mode it first tries the heightmap
 * top, then scans the column outward from the approximate height through LinkSupport. As a last
 * resort it builds a platform, if one is configured and the context allows creation.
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

public record TeleportLink(Surface surface, Optional<PortalPlatform> platform) implements LinkStrategy {
    /**
     * Serialized as motion_blocking or scan; SCAN skips the heightmap and goes straight to the
     * column scan.
     */
    public enum Surface implements StringRepresentable {
        MOTION_BLOCKING("motion_blocking"),
        SCAN("scan");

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

    /**
     * Both fields are optional: surface defaults to MOTION_BLOCKING, and a missing platform
     * disables building.
     */
    public static final MapCodec<TeleportLink> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Surface.CODEC.optionalFieldOf("surface", Surface.MOTION_BLOCKING).forGetter(TeleportLink::surface),
            PortalPlatform.CODEC.optionalFieldOf("platform").forGetter(TeleportLink::platform)
    ).apply(i, TeleportLink::new));

    @Override
    public MapCodec<? extends LinkStrategy> codec() {
        return CODEC;
    }

    @Override
    public Optional<ExitTarget> resolve(LinkContext ctx) {
        ServerLevel level = ctx.target();
        int x = ctx.approx().getX();
        int z = ctx.approx().getZ();
        // Loads the column's chunk before any heightmap or block reads; the shift turns block x
        // into chunk x, so x = -17 gives chunk -2.
        level.getChunk(x >> 4, z >> 4);

        OptionalInt y = OptionalInt.empty();
        if (surface == Surface.MOTION_BLOCKING) {
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            if (LinkSupport.standable(level, x, top, z)) y = OptionalInt.of(top);
        }
        // Reached in SCAN mode and whenever the heightmap top lacks a sturdy dry floor or two free
        // blocks above it.
        if (y.isEmpty()) y = LinkSupport.scan(level, x, z, ctx.approx().getY());

        BlockPos feet;
        if (y.isPresent()) {
            feet = new BlockPos(x, y.getAsInt(), z);
        } else if (platform.isEmpty() || !ctx.canCreate()) {
            return Optional.empty();
        } else {
            // no standable spot found, so build a platform near the approximate height
            feet = new BlockPos(
                    x,
                    Mth.clamp(ctx.approx().getY(), level.getMinY() + 2, LinkSupport.maxPlaceableY(level) - 3),
                    z
            );
            // Clamp example: with min Y -64 and max placeable Y 319, feet stay within -62..316, so
            // an approximate Y of 400 becomes 316.
            LinkSupport.buildPlatform(level, feet, platform.get());
        }
        return Optional.of(ExitTarget.at(Vec3.atBottomCenterOf(feet)));
    }
}
