// Stand-in for Minecraft (not served from Maven Central): the conditions of one advancement criterion, checked by its trigger.
package net.minecraft.advancements;

public interface CriterionTriggerInstance {
}
