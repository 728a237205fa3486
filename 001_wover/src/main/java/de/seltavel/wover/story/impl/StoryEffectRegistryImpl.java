/*
 * Fills a registry of story effect codecs, keyed by ids in the library's namespace, with every
 * effect type the library ships. The registry is created when the class loads. onBootstrap can be
 * reached from the registry's creation callback, the static initializer and initialize. The
 * spawn_npc entry is registered last and serves as a done marker, so later calls find it and add
 * nothing.
 */
package de.seltavel.wover.story.impl;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.impl.effect.AdvanceQuestEffect;
import de.seltavel.wover.story.impl.effect.AllowHurtEffect;
import de.seltavel.wover.story.impl.effect.EndHomeQuestEffect;
import de.seltavel.wover.story.impl.effect.FailQuestEffect;
import de.seltavel.wover.story.impl.effect.ForbidHurtEffect;
import de.seltavel.wover.story.impl.effect.ForgetEffect;
import de.seltavel.wover.story.impl.effect.FunctionEffect;
import de.seltavel.wover.story.impl.effect.GiveEffect;
import de.seltavel.wover.story.impl.effect.GiveHomeItemEffect;
import de.seltavel.wover.story.impl.effect.GivePointerEffect;
import de.seltavel.wover.story.impl.effect.GiveXpEffect;
import de.seltavel.wover.story.impl.effect.GrantAdvancementEffect;
import de.seltavel.wover.story.impl.effect.MoveHomeEffect;
import de.seltavel.wover.story.impl.effect.OfferGiftEffect;
import de.seltavel.wover.story.impl.effect.OpenDialogEffect;
import de.seltavel.wover.story.impl.effect.OpenTradesEffect;
import de.seltavel.wover.story.impl.effect.RelationshipEffect;
import de.seltavel.wover.story.impl.effect.RememberEffect;
import de.seltavel.wover.story.impl.effect.RememberTimeEffect;
import de.seltavel.wover.story.impl.effect.SayEffect;
import de.seltavel.wover.story.impl.effect.SetNpcVisibilityEffect;
import de.seltavel.wover.story.impl.effect.SpawnNpcEffect;
import de.seltavel.wover.story.impl.effect.StartQuestEffect;
import de.seltavel.wover.story.impl.effect.TakeEffect;
import de.seltavel.wover.story.impl.effect.TeleportNpcEffect;
import de.seltavel.wover.story.impl.effect.VisitEffect;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class StoryEffectRegistryImpl {
    /**
     * The key comes from DatapackRegistryBuilder, while the registry itself is created by
     * BuiltInRegistryManager.
     */
    public static final ResourceKey<Registry<MapCodec<? extends StoryEffect>>> STORY_EFFECT_REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverStory.C.id("story_effect")
    );

    /**
     * onBootstrap is passed as the creation callback; when that callback runs is up to
     * BuiltInRegistryManager.
     */
    public static final Registry<MapCodec<? extends StoryEffect>> STORY_EFFECTS = BuiltInRegistryManager.createRegistry(
            STORY_EFFECT_REGISTRY,
            StoryEffectRegistryImpl::onBootstrap
    );

    static {
        // Force the static initialization
        onBootstrap(STORY_EFFECTS);
    }

    /**
     * A thin wrapper around Registry.register that returns the codec it registered.
     */
    public static MapCodec<? extends StoryEffect> register(
            Registry<MapCodec<? extends StoryEffect>> registry,
            Identifier location,
            MapCodec<? extends StoryEffect> effectCodec
    ) {
        return Registry.register(registry, location, effectCodec);
    }

    @ApiStatus.Internal
    public static void initialize() {
        onBootstrap(STORY_EFFECTS);
    }

    /**
     * Returns the spawn_npc codec on both paths, the value the creation callback receives. A new
     * effect type has to be registered before the final spawn_npc line so the marker still comes
     * last.
     */
    private static MapCodec<? extends StoryEffect> onBootstrap(Registry<MapCodec<? extends StoryEffect>> registry) {
        Identifier last = LibWoverStory.C.id("spawn_npc");
        // The marker is registered after every other entry, so its presence is taken to mean that
        // all of them are present.
        if (registry.containsKey(last)) {
            // Hands back the codec already stored under the marker id, matching the value a full
            // bootstrap returns.
            return registry.get(last).orElseThrow().value();
        }

        // Memories, relationships, dialogs and functions.
        register(registry, LibWoverStory.C.id("remember"), RememberEffect.CODEC);
        register(registry, LibWoverStory.C.id("forget"), ForgetEffect.CODEC);
        register(registry, LibWoverStory.C.id("remember_time"), RememberTimeEffect.CODEC);
        register(registry, LibWoverStory.C.id("relationship"), RelationshipEffect.CODEC);
        register(registry, LibWoverStory.C.id("open_dialog"), OpenDialogEffect.CODEC);
        register(registry, LibWoverStory.C.id("function"), FunctionEffect.CODEC);

        // Presentation and rewards.
        register(registry, LibWoverStory.C.id("say"), SayEffect.CODEC);
        register(registry, LibWoverStory.C.id("grant_advancement"), GrantAdvancementEffect.CODEC);
        register(registry, LibWoverStory.C.id("give_xp"), GiveXpEffect.CODEC);
        register(registry, LibWoverStory.C.id("give"), GiveEffect.CODEC);

        // Quests.
        register(registry, LibWoverStory.C.id("start_quest"), StartQuestEffect.CODEC);
        register(registry, LibWoverStory.C.id("advance_quest"), AdvanceQuestEffect.CODEC);
        register(registry, LibWoverStory.C.id("fail_quest"), FailQuestEffect.CODEC);

        // The hurt gate and the home.
        register(registry, LibWoverStory.C.id("move_home"), MoveHomeEffect.CODEC);
        register(registry, LibWoverStory.C.id("allow_hurt"), AllowHurtEffect.CODEC);
        register(registry, LibWoverStory.C.id("forbid_hurt"), ForbidHurtEffect.CODEC);

        // NPC teleporting.
        register(registry, LibWoverStory.C.id("teleport_npc"), TeleportNpcEffect.CODEC);

        // Visits.
        register(registry, LibWoverStory.C.id("visit"), VisitEffect.CODEC);

        // NPC visibility.
        register(registry, LibWoverStory.C.id("set_npc_visibility"), SetNpcVisibilityEffect.CODEC);

        // The trade screen of an NPC.
        register(registry, LibWoverStory.C.id("open_trades"), OpenTradesEffect.CODEC);

        // The Pointer.
        register(registry, LibWoverStory.C.id("give_pointer"), GivePointerEffect.CODEC);

        // Taking items away.
        register(registry, LibWoverStory.C.id("take"), TakeEffect.CODEC);

        // Gifts.
        register(registry, LibWoverStory.C.id("offer_gift"), OfferGiftEffect.CODEC);

        // Home building.
        register(registry, LibWoverStory.C.id("give_home_item"), GiveHomeItemEffect.CODEC);
        register(registry, LibWoverStory.C.id("end_home_quest"), EndHomeQuestEffect.CODEC);

        // Must be last: its presence marks the bootstrap as done
        return register(registry, last, SpawnNpcEffect.CODEC);
    }
}
