/*
 * Declares the datapack registry that holds challenge definitions and looks definitions up by id.
 * initialize registers the registry with its codec once; get reads from a level's registry access.
 */
package de.seltavel.wover.challenge.api;

import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Datapack registry of timed point challenge definitions.
 */
public final class ChallengeRegistry {
    /**
     * Key of the registry, under the id wover/challenge in this library's namespace.
     */
    public static final ResourceKey<Registry<ChallengeDefinition>> CHALLENGE_REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverSets.C.id("wover/challenge")
    );

    private ChallengeRegistry() {
    }

    /**
     * Wraps a challenge id into a key scoped to this registry.
     */
    public static ResourceKey<ChallengeDefinition> key(Identifier id) {
        return ResourceKey.create(CHALLENGE_REGISTRY, id);
    }

    /**
     * Empty when the level's registry access has no such registry or the id is not defined.
     */
    public static Optional<ChallengeDefinition> get(Level level, Identifier id) {
        return level.registryAccess()
                .lookup(CHALLENGE_REGISTRY)
                .flatMap(r -> r.getOptional(key(id)));
    }

    /**
     * Guards initialize so a repeated call does not register the registry twice.
     */
    private static boolean didInit = false;

    public static void initialize() {
        if (didInit) return;
        didInit = true;
        // The third argument is a lambda that does nothing.
        DatapackRegistryBuilder.register(CHALLENGE_REGISTRY, ChallengeDefinition.CODEC, ctx -> {
        });
    }
}
