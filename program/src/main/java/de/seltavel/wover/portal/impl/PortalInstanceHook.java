package de.seltavel.wover.portal.impl;

import de.seltavel.wover.portal.api.PortalLight;
import de.seltavel.wover.portal.api.shape.PortalVariant;
import de.seltavel.wover.portal.impl.data.PortalInstanceData;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.ApiStatus;

/**
 * Records every lit portal in the level's {@link PortalInstanceData}.
 */
@ApiStatus.Internal
public final class PortalInstanceHook {
    private PortalInstanceHook() {
    }

    /** Stores the lit portal: its definition, axis, the bounds of its blocks and its variant. */
    public static void onLit(PortalLight light) {
        if (light.cells().isEmpty()) return;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < light.cells().size(); i++) {
            long p = light.cells().getLong(i);
            minX = Math.min(minX, BlockPos.getX(p));
            minY = Math.min(minY, BlockPos.getY(p));
            minZ = Math.min(minZ, BlockPos.getZ(p));
            maxX = Math.max(maxX, BlockPos.getX(p));
            maxY = Math.max(maxY, BlockPos.getY(p));
            maxZ = Math.max(maxZ, BlockPos.getZ(p));
        }
        // The variant is stored by its index among the definition's variants, -1 without one.
        int variant = -1;
        PortalVariant v = light.variant();
        if (v != null) variant = light.definition().variants().map(vs -> vs.all().indexOf(v)).orElse(-1);
        PortalInstanceData.of(light.level()).add(light.key(), light.axis(),
                new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ), variant);
    }
}
