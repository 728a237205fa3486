package de.seltavel.wover.portal.api;

import de.seltavel.wover.entrypoint.LibWoverPortal;

import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;

/**
 * The built-in {@link PortalLook}s.
 */
public final class PortalLooks {
    /** The look of the nether portal: its texture and its drifting portal particles. */
    public static final PortalLook NETHER = PortalLook.builder(LibWoverPortal.C, "nether")
            .texture(Identifier.withDefaultNamespace("block/nether_portal"))
            .particles(new PortalParticles(Optional.of(ParticleTypes.PORTAL), PortalMotion.RANDOM))
            .register();

    private PortalLooks() {
    }

    /** Forces this class, and with it the built-in looks, to be initialized. */
    public static void ensureLoaded() {
    }
}
