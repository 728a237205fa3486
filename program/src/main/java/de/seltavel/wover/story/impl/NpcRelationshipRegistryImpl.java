/*
 * Makes NPC relationship definitions datapack-driven: initialize registers the registry key and
 * NpcRelationshipDefinition.CODEC with onBootstrap as the bootstrap hook, and that hook passes its
 * BootstrapContext on to listeners of BOOTSTRAP_NPC_RELATIONSHIPS. createKey names entries in the
 * same registry.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcRelationshipDefinition;
import de.seltavel.wover.story.api.NpcRelationshipRegistry;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class NpcRelationshipRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<NpcRelationshipDefinition>> BOOTSTRAP_NPC_RELATIONSHIPS = new EventImpl<>(
            "BOOTSTRAP_NPC_RELATIONSHIPS"
    );

    private static void onBootstrap(BootstrapContext<NpcRelationshipDefinition> ctx) {
        // Listeners add relationships through the context handed in here; this class registers
        // none itself.
        BOOTSTRAP_NPC_RELATIONSHIPS.emit((c) -> c.bootstrap(ctx));
    }

    /**
     * Guards initialize; once true, no second registration of the relationship registry is
     * attempted.
     */
    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(
                NpcRelationshipRegistry.NPC_RELATIONSHIP_REGISTRY,
                NpcRelationshipDefinition.CODEC,
                NpcRelationshipRegistryImpl::onBootstrap
        );
    }

    public static ResourceKey<NpcRelationshipDefinition> createKey(Identifier id) {
        return ResourceKey.create(NpcRelationshipRegistry.NPC_RELATIONSHIP_REGISTRY, id);
    }
}
