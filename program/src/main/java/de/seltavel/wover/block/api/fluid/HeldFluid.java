/*
 * Wraps a fluid id and resolves it from the fluid registry on first use, caching the result, so
 * blocks can name a fluid before it is registered. Water is one shared instance that isWater
 * checks by identity. Fluid-logged blocks use it to match fluid states, get the source state and
 * its block, and hand out a filled bucket.
 */
package de.seltavel.wover.block.api.fluid;

import de.seltavel.wover.core.api.codec.MissingReferences;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A fluid, referenced by id and looked up in the registry on first use.
 */
public final class HeldFluid {

    /**
     * The id of vanilla water.
     */
    public static final Identifier WATER_ID = Identifier.withDefaultNamespace("water");

    /**
     * of returns this instance for the water id, which keeps the identity check in isWater true
     * for every water HeldFluid.
     */
    public static final HeldFluid WATER = new HeldFluid(WATER_ID);

    private final Identifier id;
    /**
     * Null until fluid() first succeeds; after that the registry is not asked again.
     */
    private Fluid fluid;

    private HeldFluid(Identifier id) {
        this.id = id;
    }

    public static HeldFluid of(Identifier id) {
        return WATER_ID.equals(id) ? WATER : new HeldFluid(id);
    }

    /**
     * {@link #of(Identifier)}, but fails at once, and records the missing
     * reference, when a fluid other than water is not registered yet.
     */
    public static HeldFluid forNewBlock(Identifier id) {
        HeldFluid held = of(id);
        // As in fluid(), Fluids.EMPTY counts as missing; water skips the check.
        if (!held.isWater() && BuiltInRegistries.FLUID.getOptional(id).filter(f -> f != Fluids.EMPTY).isEmpty()) {
            MissingReferences.block(id);
            throw new IllegalStateException("No fluid " + id + " (yet)");
        }
        return held;
    }

    public Identifier id() {
        return id;
    }

    public Fluid fluid() {
        if (fluid == null) {
            // Throws IllegalStateException for an unknown id or the empty fluid and leaves the
            // cache null, so a later call looks it up again.
            fluid = BuiltInRegistries.FLUID.getOptional(id)
                    .filter(f -> f != Fluids.EMPTY)
                    .orElseThrow(() -> new IllegalStateException("No fluid " + id));
        }
        return fluid;
    }

    public boolean isWater() {
        return this == WATER;
    }

    public FluidState source() {
        // A FlowingFluid yields its full, non-falling source state; any other fluid its default
        // state.
        return fluid() instanceof FlowingFluid flo
                ? flo.getSource(false)
                : fluid().defaultFluidState();
    }

    public boolean is(FluidState state) {
        // isSame makes both the source and the flowing state of the held fluid match.
        return state.getType().isSame(fluid());
    }

    public boolean isBlock(BlockState state) {
        // Compares with the block of the source state; for a WoverFluid with no bound block,
        // createLegacyBlock throws here.
        Block block = source().createLegacyBlock().getBlock();
        return state.is(block);
    }

    public ItemStack bucket() {
        return new ItemStack(fluid().getBucket());
    }
}
