/*
 * Builds a registry that maps ids to the MapCodecs of StoryEffect types and fills it with the
 * thirty-one built-in codecs. onBootstrap is the one routine that fills it, and it is reached
 * three ways: as the bootstrap callback given to createRegistry, from the static initializer, and
 * from initialize. Because it first checks for the last id it registers, any call after a
 * completed run returns at once. register is a thin wrapper over Registry.register that
 * onBootstrap and outside code share.
 */
package de.seltavel.wover.story.impl;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.impl.effect.AdvanceQuestEffect;
import de.seltavel.wover.story.impl.effect.AllowHurtEffect;
import de.seltavel.wover.story.impl.effect.DisentangleEffect;
import de.seltavel.wover.story.impl.effect.EndHomeQuestEffect;
import de.seltavel.wover.story.impl.effect.EntangleEffect;
import de.seltavel.wover.story.impl.effect.FailQuestEffect;
import de.seltavel.wover.story.impl.effect.ForbidHurtEffect;
import de.seltavel.wover.story.impl.effect.ForgetEffect;
import de.seltavel.wover.story.impl.effect.FunctionEffect;
import de.seltavel.wover.story.impl.effect.GiveEffect;
import de.seltavel.wover.story.impl.effect.GiveHomeItemEffect;
import de.seltavel.wover.story.impl.effect.GivePointerEffect;
import de.seltavel.wover.story.impl.effect.GiveXpEffect;
import de.seltavel.wover.story.impl.effect.GrantAdvancementEffect;
import de.seltavel.wover.story.impl.effect.IfEffect;
import de.seltavel.wover.story.impl.effect.MoveHomeEffect;
import de.seltavel.wover.story.impl.effect.OfferGiftEffect;
import de.seltavel.wover.story.impl.effect.OpenScreenEffect;
import de.seltavel.wover.story.impl.effect.OpenTradesEffect;
import de.seltavel.wover.story.impl.effect.RelationshipEffect;
import de.seltavel.wover.story.impl.effect.RememberEffect;
import de.seltavel.wover.story.impl.effect.RememberTimeEffect;
import de.seltavel.wover.story.impl.effect.SayEffect;
import de.seltavel.wover.story.impl.effect.SetHomeMovableEffect;
import de.seltavel.wover.story.impl.effect.SetNpcVisibilityEffect;
import de.seltavel.wover.story.impl.effect.ShowItemEffect;
import de.seltavel.wover.story.impl.effect.SpawnNpcEffect;
import de.seltavel.wover.story.impl.effect.StartQuestEffect;
import de.seltavel.wover.story.impl.effect.TakeEffect;
import de.seltavel.wover.story.impl.effect.TeleportNpcEffect;
import de.seltavel.wover.story.impl.effect.VisitEffect;
import de.seltavel.wunderlib.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * The registry of every {@link StoryEffect} type, holding the {@link MapCodec}s that make
 * them readable from datapacks.
 * <p>
 * The registry holds the *codecs*, not instances - an effect's fields decide how it behaves.
 * Every built-in effect codec is registered here under a fixed id; {@link #register} adds more.
 */
public class StoryEffectRegistryImpl {
    /**
     * The same key names the registry passed to createRegistry below, under the mod's own
     * "story_effect" id.
     */
    public static final ResourceKey<Registry<MapCodec<? extends StoryEffect>>> STORY_EFFECT_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("story_effect"));

    /**
     * onBootstrap is handed over as the fill callback; it can safely be run more than once because
     * of its guard.
     */
    public static final Registry<MapCodec<? extends StoryEffect>> STORY_EFFECTS = BuiltInRegistryManager.createRegistry(
            STORY_EFFECT_REGISTRY,
            StoryEffectRegistryImpl::onBootstrap
    );

    /**
     * Make sure the built-in effects are registered as soon as the class is loaded.
     */
    static {
        // Static initializers run in textual order, so STORY_EFFECTS is already assigned here. If
        // the callback has already filled the registry, this call stops at the guard.
        onBootstrap(STORY_EFFECTS);
    }

    /**
     * Register an additional effect type under the given id.
     */
    public static MapCodec<? extends StoryEffect> register(
            Registry<MapCodec<? extends StoryEffect>> registry,
            Identifier location,
            MapCodec<? extends StoryEffect> handler
    ) {
        // Registry.register hands back the value it registered, so callers get the codec they
        // passed in. The vanilla registry rejects a second entry under an id it already has, which
        // is why onBootstrap checks before registering.
        return Registry.register(registry, location, handler);
    }

    /// Registers the built-in effects if they aren't yet.
    @ApiStatus.Internal
    public static void initialize() {
        // Calling any static method first initializes the class, so the static block has already
        // run by the time this body executes; this call then returns at the guard, and its real
        // effect is forcing that initialization.
        onBootstrap(STORY_EFFECTS);
    }

    /// `spawn_npc` is registered last, so its presence means all built-ins are there.
    private static MapCodec<? extends StoryEffect> onBootstrap(Registry<MapCodec<? extends StoryEffect>> registry) {
        // New built-ins must be registered before the final line so that spawn_npc keeps marking a
        // finished run. A run that stops partway leaves spawn_npc absent, so the next call starts
        // again from the first id.
        final Identifier last = LibWoverStory.C.id("spawn_npc");

        if (registry.containsKey(last)) {
            // containsKey has just held, so orElseThrow does not fire; the early path returns the
            // same codec the full run returns.
            return registry.get(last).orElseThrow().value();
        }

        // These ids are the names under which data selects an effect codec, so renaming one
        // changes what existing data refers to.
        register(registry, LibWoverStory.C.id("remember"), RememberEffect.CODEC);
        register(registry, LibWoverStory.C.id("forget"), ForgetEffect.CODEC);
        register(registry, LibWoverStory.C.id("remember_time"), RememberTimeEffect.CODEC);
        register(registry, LibWoverStory.C.id("relationship"), RelationshipEffect.CODEC);
        register(registry, LibWoverStory.C.id("open_screen"), OpenScreenEffect.CODEC);
        register(registry, LibWoverStory.C.id("function"), FunctionEffect.CODEC);
        register(registry, LibWoverStory.C.id("say"), SayEffect.CODEC);
        register(registry, LibWoverStory.C.id("grant_advancement"), GrantAdvancementEffect.CODEC);
        register(registry, LibWoverStory.C.id("give_xp"), GiveXpEffect.CODEC);
        register(registry, LibWoverStory.C.id("give"), GiveEffect.CODEC);
        register(registry, LibWoverStory.C.id("show_item"), ShowItemEffect.CODEC);
        register(registry, LibWoverStory.C.id("start_quest"), StartQuestEffect.CODEC);
        register(registry, LibWoverStory.C.id("advance_quest"), AdvanceQuestEffect.CODEC);
        register(registry, LibWoverStory.C.id("fail_quest"), FailQuestEffect.CODEC);
        register(registry, LibWoverStory.C.id("move_home"), MoveHomeEffect.CODEC);
        register(registry, LibWoverStory.C.id("allow_hurt"), AllowHurtEffect.CODEC);
        register(registry, LibWoverStory.C.id("forbid_hurt"), ForbidHurtEffect.CODEC);
        register(registry, LibWoverStory.C.id("teleport_npc"), TeleportNpcEffect.CODEC);
        register(registry, LibWoverStory.C.id("visit"), VisitEffect.CODEC);
        register(registry, LibWoverStory.C.id("set_npc_visibility"), SetNpcVisibilityEffect.CODEC);
        register(registry, LibWoverStory.C.id("set_home_movable"), SetHomeMovableEffect.CODEC);
        register(registry, LibWoverStory.C.id("open_trades"), OpenTradesEffect.CODEC);
        register(registry, LibWoverStory.C.id("give_pointer"), GivePointerEffect.CODEC);
        register(registry, LibWoverStory.C.id("take"), TakeEffect.CODEC);
        register(registry, LibWoverStory.C.id("offer_gift"), OfferGiftEffect.CODEC);
        register(registry, LibWoverStory.C.id("give_home_item"), GiveHomeItemEffect.CODEC);
        register(registry, LibWoverStory.C.id("end_home_quest"), EndHomeQuestEffect.CODEC);
        register(registry, LibWoverStory.C.id("if"), IfEffect.CODEC);
        register(registry, LibWoverStory.C.id("entangle"), EntangleEffect.CODEC);
        register(registry, LibWoverStory.C.id("disentangle"), DisentangleEffect.CODEC);
        // Registered last on purpose, and its return value becomes the result of the whole
        // bootstrap.
        return register(registry, last, SpawnNpcEffect.CODEC);
    }

}
