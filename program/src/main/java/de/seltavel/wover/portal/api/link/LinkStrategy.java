package de.seltavel.wover.portal.api.link;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.impl.link.CreatePortalLink;
import de.seltavel.wover.portal.impl.link.ExistingPortalLink;
import de.seltavel.wover.portal.impl.link.FixedLink;
import de.seltavel.wover.portal.impl.link.KnownLocationLink;
import de.seltavel.wover.portal.impl.link.LinkStrategyRegistryImpl;
import de.seltavel.wover.portal.impl.link.RespawnLink;
import de.seltavel.wover.portal.impl.link.ReturnLink;
import de.seltavel.wover.portal.impl.link.TeleportLink;
import de.seltavel.wover.portal.impl.link.WorldSpawnLink;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;

/**
 * Computes the destination of a portal link and resolves an {@link ExitTarget}.
 */
public interface LinkStrategy {

    /**
     * Same "type"-keyed dispatch as PortalIgnition.CODEC, backed by the link-strategy registry.
     */
    Codec<LinkStrategy> CODEC = LinkStrategyRegistryImpl.LINK_STRATEGIES
                                        .byNameCodec()
                                        .dispatch(
                                                "type",
                                                LinkStrategy::codec,
                                                Function.identity()
                                        );

    /**
     * Link to an existing portal in the target dimension.
     *
     * @param radius search radius
     */
    static LinkStrategy existingPortal(int radius) {
        // The radius is stored as present; the no-argument overload stores it as empty.
        return new ExistingPortalLink(OptionalInt.of(radius));
    }

    static LinkStrategy existingPortal() {
        return new ExistingPortalLink(OptionalInt.empty());
    }

    /** Create a new portal. */
    static LinkStrategy createPortal() {
        // Returns one shared default instance rather than a new object.
        return CreatePortalLink.DEFAULT;
    }

    static LinkStrategy createPortal(
            int generateRadius,
            int searchRadius,
            int fallbackWidth,
            int fallbackHeight
    ) {
        // Unlike createPortal(), this always sets an explicit search radius.
        return new CreatePortalLink(generateRadius, OptionalInt.of(searchRadius), fallbackWidth, fallbackHeight);
    }

    /** Always exit at a fixed position. */
    static LinkStrategy fixed(Vec3 pos) {
        return new FixedLink(pos, Optional.empty());
    }

    /**
     * Exit at one of a list of known positions.
     */
    static LinkStrategy knownLocation(BlockPos... positions) {
        // List.of rejects null positions with NullPointerException. No arguments gives an empty
        // list. All other options start empty.
        return new KnownLocationLink(List
                                             .of(positions),
                Optional.empty(),
                Optional.empty(),
                OptionalInt.empty(),
                Optional.empty()
        );
    }

    /**
     * Exit on the motion-blocking surface.
     */
    static LinkStrategy teleport() {
        // The surface is fixed to MOTION_BLOCKING here; other surfaces need the TeleportLink
        // constructor.
        return new TeleportLink(TeleportLink.Surface.MOTION_BLOCKING, Optional.empty());
    }

    /**
     * Exit at the respawn location.
     */
    static LinkStrategy respawn() {
        return RespawnLink.INSTANCE;
    }

    /**
     * Return to the last position.
     */
    static LinkStrategy returnToLastPosition() {
        return ReturnLink.INSTANCE;
    }

    /**
     * Always exit at the world spawn.
     */
    static LinkStrategy worldSpawn() {
        return WorldSpawnLink.INSTANCE;
    }

    /**
     * Must match the codec registered for this type so encoding round-trips.
     */
    @ApiStatus.Internal
    MapCodec<? extends LinkStrategy> codec();

    /** Resolve the exit target, or empty if there is none. */
    default Optional<ExitTarget> resolve(LinkContext ctx) {
        // A strategy that does not override this never produces an exit.
        return Optional.empty();
    }

    /** Validate portal definition compatibility. Returns empty if compatible. */
    default Optional<String> validate(PortalDefinition definition) {
        return Optional.empty();
    }
}
