/*
 * Exposes the private addListener and removeListener methods of PlayerAdvancements, so other code
 * can attach or detach a criterion listener for a given trigger instance key.
 */
package de.seltavel.wover.story.mixin;

import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.server.PlayerAdvancements;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokers for the listener registration methods of {@link PlayerAdvancements}. */
@Mixin(PlayerAdvancements.class)
public interface PlayerAdvancementsAccessor {
    /**
     * Adding takes the full Criterion while removing takes only its trigger, which mirrors the two
     * target method signatures.
     */
    @Invoker("addListener")
    <T extends CriterionTriggerInstance> void wover_story_addListener(
            Criterion<T> criterion,
            PlayerAdvancements.TriggerInstanceKey key
    );

    @Invoker("removeListener")
    <T extends CriterionTriggerInstance> void wover_story_removeListener(
            CriterionTrigger<T> trigger,
            PlayerAdvancements.TriggerInstanceKey key
    );
}
