// Stand-in for Minecraft (not served from Maven Central): an advancement: its criteria, what completes it and its rewards.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, Optional<?> display, AdvancementRewards rewards,
                          Map<String, Criterion<?>> criteria, AdvancementRequirements requirements,
                          boolean sendsTelemetryEvent, Optional<Component> name) {
}
