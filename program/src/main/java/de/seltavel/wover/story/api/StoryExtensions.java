package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.ExtensionViews;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The story content with the add-on packs merged in (npc speech, gifts, trades, relationships and
 * companions, trade offers, home beauty rules), as one registry snapshot sees it.
 */
public final class StoryExtensions {
    /** A leader that an npc follows, and how far it may stray from him. */
    public record Leader(ResourceKey<NpcDefinition> npc, int maxDistance) {
    }

    private StoryExtensions() {
    }

    /** Every npc definition with its add-on entries merged in, in registry order. */
    public static Map<ResourceKey<NpcDefinition>, NpcDefinition> npcs(RegistryAccess access) {
        return ExtensionViews.of(access).npcs();
    }

    /** The merged beauty rule set, empty when no set has this key. */
    public static Optional<BeautyRuleSet> beautyRuleSet(RegistryAccess access, ResourceKey<BeautyRuleSet> key) {
        return Optional.ofNullable(ExtensionViews.of(access).sets().get(key));
    }

    /** The add-on entry that declared a merged trade rule, empty for the npc's own rules. */
    public static Optional<Identifier> entryOf(RegistryAccess access, NpcDefinition.TradeRule rule) {
        return ExtensionViews.of(access).ruleEntry(rule);
    }

    /** The leaders this npc follows; empty when it follows nobody. */
    public static List<Leader> leadersOf(RegistryAccess access, ResourceKey<NpcDefinition> follower) {
        return ExtensionViews.of(access).leadersOf(follower).stream()
                .map(link -> new Leader(link.leader(), link.maxDistance()))
                .toList();
    }

    /** The npcs that follow this one. */
    public static List<ResourceKey<NpcDefinition>> followersOf(RegistryAccess access, ResourceKey<NpcDefinition> leader) {
        return ExtensionViews.of(access).followersOf(leader);
    }
}
