// Stand-in for Minecraft (not served from Maven Central): an advancement criterion: a trigger type and its conditions, written
// as {"trigger": id, "conditions": {...}}.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.core.registries.BuiltInRegistries;

public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {
    public static final Codec<Criterion<?>> CODEC = BuiltInRegistries.TRIGGER_TYPES.byNameCodec()
            .dispatch("trigger", Criterion::trigger, Criterion::criterionCodec);

    private static <T extends CriterionTriggerInstance> MapCodec<Criterion<T>> criterionCodec(CriterionTrigger<T> trigger) {
        return RecordCodecBuilder.mapCodec(i -> i.group(
                trigger.codec().fieldOf("conditions").forGetter(Criterion::triggerInstance)
        ).apply(i, instance -> new Criterion<>(trigger, instance)));
    }
}
