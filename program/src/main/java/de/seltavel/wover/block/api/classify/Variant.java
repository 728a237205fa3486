/*
 * Keeps a registry of named variants, each pairing an Identifier with a Kind. register builds the
 * id from the mod core and path and stores the new instance; get, all and CODEC read from that
 * same registry.
 */
package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.impl.classify.IdRegistry;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A named variant carrying a {@link #kind}. Register new ones with {@link #register}.
 */
public final class Variant {
    /**
     * The key function v -> v.id makes each variant's own id its registry key, and CODEC is
     * derived from this registry.
     */
    private static final IdRegistry<Variant> REGISTRY = new IdRegistry<>("variant", v -> v.id);
    public static final Codec<Variant> CODEC = REGISTRY.byNameCodec();

    public final Identifier id;
    public final Kind kind;

    /**
     * Private, so instances only come into being through register.
     */
    private Variant(Identifier id, Kind kind) {
        this.id = id;
        this.kind = kind;
    }

    /**
     * Registers a variant under {@code core:path}.
     */
    public static Variant register(ModCore core, String path, Kind kind) {
        return REGISTRY.register(new Variant(core.id(path), kind));
    }

    public static Optional<Variant> get(Identifier id) {
        return REGISTRY.get(id);
    }

    public static Collection<Variant> all() {
        return REGISTRY.all();
    }

    @Override
    public String toString() {
        return "Variant[" + id + "]";
    }
}
