package de.seltavel.wover.portal.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * The registered {@link PortalLook}s by id; {@link PortalLook#CODEC} reads looks from here.
 */
public final class PortalLookRegistry {
    private static final Map<Identifier, PortalLook> LOOKS = new ConcurrentHashMap<>();

    private PortalLookRegistry() {
    }

    /** Registers a look; an id can be registered once. */
    public static PortalLook register(PortalLook look) {
        if (LOOKS.putIfAbsent(look.id, look) != null) {
            throw new IllegalStateException("The portal look " + look.id + " is registered already");
        }
        return look;
    }

    public static Optional<PortalLook> get(Identifier id) {
        return Optional.ofNullable(LOOKS.get(id));
    }

    public static Collection<PortalLook> all() {
        return List.copyOf(LOOKS.values());
    }
}
