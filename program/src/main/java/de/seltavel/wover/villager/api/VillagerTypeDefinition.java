package de.seltavel.wover.villager.api;

import de.seltavel.wover.core.api.condition.DefinitionCondition;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.villager.impl.VillagerTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.npc.villager.VillagerType;

/**
 * An open villager-type definition builder. The biomes a type covers are given
 * by its biome tag ({@link VillagerTypeKey#biomeTag()}), which is why no biome
 * list lives here.
 */
public final class VillagerTypeDefinition {
    private final DefinitionContext ctx;
    private final VillagerTypeKey key;
    private final List<DefinitionCondition> conditions = new ArrayList<>();

    VillagerTypeDefinition(
            DefinitionContext ctx,
            VillagerTypeKey key
    ) {
        // The context must be open when the builder is made and again at register.
        ctx.requireOpen();
        this.ctx = ctx;
        this.key = key;
    }

    /**
     * Conditions accumulate across calls and are combined with allOf.
     */
    public VillagerTypeDefinition loadCondition(DefinitionCondition... conditions) {
        this.conditions.addAll(List.of(conditions));
        return this;
    }

    /** Register the villager type. */
    public Holder.Reference<VillagerType> register() {
        this.ctx.requireOpen();
        // A type carries only its condition. The biomes come from the key's biome tag.
        return VillagerTypes.register(
                key,
                DefinitionCondition.allOf(conditions.toArray(DefinitionCondition[]::new)),
                ctx.isFileBacked()
        );
    }
}
