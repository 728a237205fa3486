// Stand-in for Minecraft (not served from Maven Central): an advancement: its criteria, what completes it and its rewards.
// CODEC reads a data pack's advancement file: its parent, criteria and requirements (all of the criteria when none are
// given); display and rewards are not read.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, Optional<?> display, AdvancementRewards rewards,
                          Map<String, Criterion<?>> criteria, AdvancementRequirements requirements,
                          boolean sendsTelemetryEvent, Optional<Component> name) {
    public static final Codec<Advancement> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.optionalFieldOf("parent").forGetter(Advancement::parent),
            Codec.unboundedMap(Codec.STRING, Criterion.CODEC).fieldOf("criteria").forGetter(Advancement::criteria),
            Codec.STRING.listOf().listOf().optionalFieldOf("requirements").forGetter(a -> Optional.of(a.requirements().requirements()))
    ).apply(i, (parent, criteria, requirements) -> new Advancement(parent, Optional.empty(), AdvancementRewards.EMPTY, criteria,
            requirements.map(AdvancementRequirements::new).orElseGet(() -> AdvancementRequirements.allOf(criteria.keySet())),
            false, Optional.empty())));
}
