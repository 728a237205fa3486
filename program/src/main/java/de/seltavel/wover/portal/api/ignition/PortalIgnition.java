/*
 * Describes how a portal is lit as a serializable value. Each variant reports its own MapCodec
 * through codec(), and CODEC looks that codec up in the ignition registry by name. Encoded data
 * therefore carries a "type" key naming the registered codec, and the remaining fields come from
 * that variant's codec. The static factories hand out shared instances for the variants without
 * settings and build new instances for the fluid and item variants.
 */
package de.seltavel.wover.portal.api.ignition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.impl.ignition.ClosedIgnition;
import de.seltavel.wover.portal.impl.ignition.FireIgnition;
import de.seltavel.wover.portal.impl.ignition.FluidIgnition;
import de.seltavel.wover.portal.impl.ignition.KeystoneIgnition;
import de.seltavel.wover.portal.impl.ignition.PortalIgnitionRegistryImpl;
import de.seltavel.wover.portal.impl.ignition.UseItemIgnition;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.HolderSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.ApiStatus;

/**
 * How a portal is lit. Shipped implementations:
 *
 * <ul>
 *   <li>{@link #fire()}</li>
 *   <li>{@link #fluid}</li>
 *   <li>{@link #closed()}</li>
 *   <li>{@link #keystone()}</li>
 *   <li>{@link #useItem}</li>
 * </ul>
 */
public interface PortalIgnition {

    /**
     * Dispatches on the "type" field: encoding asks the value for its codec and writes that
     * codec's registry name, and decoding reads the name, fetches the codec from the registry and
     * decodes the rest. Function.identity() means each registered codec yields the PortalIgnition
     * directly.
     */
    Codec<PortalIgnition> CODEC = PortalIgnitionRegistryImpl.PORTAL_IGNITIONS
                                          .byNameCodec()
                                          .dispatch(
                                                  "type",
                                                  PortalIgnition::codec,
                                                  Function.identity()
                                          );

    /**
     * The fire, closed and keystone variants take no settings, so their factories return one
     * shared instance each instead of allocating.
     */
    static PortalIgnition fire() {
        return FireIgnition.INSTANCE;
    }

    static PortalIgnition fluid(HolderSet<Fluid> fluids) {
        return new FluidIgnition(fluids);
    }

    static PortalIgnition closed() {
        return ClosedIgnition.INSTANCE;
    }

    static PortalIgnition keystone() {
        return KeystoneIgnition.INSTANCE;
    }

    static PortalIgnition useItem(HolderSet<Item> item, boolean consume) {
        return new UseItemIgnition(item, consume);
    }

    /**
     * CODEC calls this to find the registry name it writes under "type".
     */
    @ApiStatus.Internal
    MapCodec<? extends PortalIgnition> codec();

    /** Validate portal definition compatibility. Returns empty if compatible. */
    default Optional<String> validate(PortalDefinition definition) {
        // Variants that do not override this accept every portal definition.
        return Optional.empty();
    }
}
