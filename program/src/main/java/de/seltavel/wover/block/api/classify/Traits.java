package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.impl.classify.IdRegistry;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/**
 * Creates and registers {@link TraitType}s.
 */
public final class Traits {
    /**
     * Keyed by id. Every factory below registers its type at once, and CODEC knows only registered
     * types.
     */
    private static final IdRegistry<TraitType<?>> REGISTRY = new IdRegistry<>("trait type", t -> t.id);

    /** Encodes a registered trait type by its id. */
    public static final Codec<TraitType<?>> CODEC = REGISTRY.byNameCodec();

    private Traits() {}

    /**
     * A trait type with a codec that is present at runtime.
     */
    public static <T extends BlockTrait> TraitType<T> runtime(ModCore core, String path, MapCodec<T> codec) {
        // A runtime type has a codec and no factory.
        TraitType<T> type = new TraitType<>(core.id(path), Optional.of(codec), true, Optional.empty());
        REGISTRY.register(type);
        return type;
    }

    /** A datagen-only trait type without a codec, built by {@code factory}. */
    public static <T extends BlockTrait> TraitType<T> datagenOnly(ModCore core, String path, Supplier<T> factory) {
        // A datagen-only type built here has a factory but no codec.
        TraitType<T> type = new TraitType<>(core.id(path), Optional.empty(), false, Optional.of(factory));
        REGISTRY.register(type);
        return type;
    }

    /**
     * A datagen-only trait type that also carries a codec.
     */
    public static <T extends BlockTrait> TraitType<T> datagenOnly(
            ModCore core, String path, MapCodec<T> codec, Supplier<T> factory
    ) {
        // A datagen-only type built here has both a codec and a factory.
        TraitType<T> type = new TraitType<>(core.id(path), Optional.of(codec), false, Optional.of(factory));
        REGISTRY.register(type);
        return type;
    }

    /**
     * Empty when no type with that id has been registered.
     */
    public static Optional<TraitType<?>> get(Identifier id) {
        return REGISTRY.get(id);
    }

    public static Collection<TraitType<?>> all() {
        return REGISTRY.all();
    }
}
