package de.seltavel.wover.story.api;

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

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;

import org.jetbrains.annotations.Nullable;

/**
 * Factory for {@link StoryEffect} values.
 *
 * <p>Keys are taken as the typed {@link NpcKey}, {@link QuestKey} and
 * {@link DialogKey}, never as raw identifiers.
 */
@SuppressWarnings("unused")
public final class StoryEffects {
    private StoryEffects() {
    }

    /**
     * Defaults the scope to MemoryScope.PLAYER. The bool, int and String overloads below wrap
     * their value with MemoryValue.of and end up here.
     */
    public static StoryEffect remember(NpcKey npc, String key, MemoryValue value) {
        return remember(npc, key, value, MemoryScope.PLAYER);
    }

    public static StoryEffect remember(NpcKey npc, String key, boolean value) {
        return remember(npc, key, MemoryValue.of(value));
    }

    public static StoryEffect remember(NpcKey npc, String key, int value) {
        return remember(npc, key, MemoryValue.of(value));
    }

    public static StoryEffect remember(NpcKey npc, String key, String value) {
        return remember(npc, key, MemoryValue.of(value));
    }

    public static StoryEffect remember(NpcKey npc, String key, MemoryValue value, MemoryScope scope) {
        return new RememberEffect(npc.key(), key, value, scope);
    }

    public static StoryEffect remember(
            NpcKey npc, String key, MemoryValue value, MemoryScope scope, MemoryOperation operation
    ) {
        // The final false marks the memory as not shared. rememberShared passes true and is
        // otherwise identical.
        return new RememberEffect(npc.key(), key, value, scope, operation, false);
    }

    /**
     * Applies delta with MemoryOperation.ADD in player scope, so repeated calls build on the
     * stored number rather than overwrite it.
     */
    public static StoryEffect rememberAdd(NpcKey npc, String key, int delta) {
        return remember(npc, key, MemoryValue.of(delta), MemoryScope.PLAYER, MemoryOperation.ADD);
    }

    /**
     * Like {@link #remember(NpcKey, String, MemoryValue, MemoryScope, MemoryOperation)},
     * but marks the memory as shared.
     */
    public static StoryEffect rememberShared(
            NpcKey npc, String key, MemoryValue value, MemoryScope scope, MemoryOperation operation
    ) {
        return new RememberEffect(npc.key(), key, value, scope, operation, true);
    }

    /** Record the current time under {@code key}. */
    public static StoryEffect rememberTime(NpcKey npc, String key) {
        // Defaults the scope to MemoryScope.PLAYER, as remember does.
        return rememberTime(npc, key, MemoryScope.PLAYER);
    }

    public static StoryEffect rememberTime(NpcKey npc, String key, MemoryScope scope) {
        return new RememberTimeEffect(npc.key(), key, scope);
    }

    /** Drop a remembered fact again. */
    public static StoryEffect forget(NpcKey npc, String key) {
        // Player scope by default. Forgetting in one scope leaves a value stored under another
        // scope untouched.
        return forget(npc, key, MemoryScope.PLAYER);
    }

    public static StoryEffect forget(NpcKey npc, String key, MemoryScope scope) {
        return new ForgetEffect(npc.key(), key, scope);
    }

    public static StoryEffect relationshipAdd(NpcKey npc, int delta) {
        // Only the delta slot is filled and the value slot stays empty. The last Optional names
        // the other NPC and is empty here.
        return new RelationshipEffect(npc.key(), OptionalInt.of(delta), OptionalInt.empty(), Optional.empty());
    }

    public static StoryEffect relationshipSet(NpcKey npc, int value) {
        // The mirror of relationshipAdd: the value slot is filled and the delta slot stays empty.
        return new RelationshipEffect(npc.key(), OptionalInt.empty(), OptionalInt.of(value), Optional.empty());
    }

    /** Set the relationship to the given stage instead of an exact point count. */
    public static StoryEffect relationshipSet(NpcKey npc, RelationshipStage stage) {
        return RelationshipEffect.ofStage(npc.key(), stage, Optional.empty(), Optional.empty());
    }

    /** Set {@code npc}'s relationship with {@code other} to the given stage. */
    public static StoryEffect relationshipSet(NpcKey npc, NpcKey other, RelationshipStage stage) {
        return RelationshipEffect.ofStage(npc.key(), stage, Optional.of(other.key()), Optional.empty());
    }

    /** Change the relationship {@code npc} holds toward {@code other}. */
    public static StoryEffect relationshipAdd(NpcKey npc, NpcKey other, int delta) {
        // Same delta-only shape as relationshipAdd(NpcKey, int), with the other NPC filled in as
        // the fourth argument.
        return new RelationshipEffect(npc.key(), OptionalInt.of(delta), OptionalInt.empty(), Optional.of(other.key()));
    }

    public static StoryEffect relationshipSet(NpcKey npc, NpcKey other, int value) {
        return new RelationshipEffect(npc.key(), OptionalInt.empty(), OptionalInt.of(value), Optional.of(other.key()));
    }

    /** Change the relationship, remembering the given reason. */
    public static StoryEffect relationshipAdd(NpcKey npc, int delta, Component reason) {
        // The five-argument constructor carries the reason as an extra Optional. The other-NPC
        // slot stays empty.
        return new RelationshipEffect(npc.key(), OptionalInt.of(delta), OptionalInt.empty(), Optional.empty(), Optional.of(reason));
    }

    public static StoryEffect relationshipSet(NpcKey npc, int value, Component reason) {
        return new RelationshipEffect(npc.key(), OptionalInt.empty(), OptionalInt.of(value), Optional.empty(), Optional.of(reason));
    }

    public static StoryEffect allowHurt(NpcKey npc) {
        // An empty duration is passed here, unlike the overload below, which wraps durationTicks
        // in an Optional.
        return new AllowHurtEffect(npc.key(), Optional.empty());
    }

    public static StoryEffect allowHurt(NpcKey npc, int durationTicks) {
        return new AllowHurtEffect(npc.key(), Optional.of(durationTicks));
    }

    public static StoryEffect forbidHurt(NpcKey npc) {
        return new ForbidHurtEffect(npc.key());
    }

    public static StoryEffect openDialog(DialogKey dialog) {
        return new OpenDialogEffect(dialog.key());
    }

    public static StoryEffect function(Identifier function) {
        return new FunctionEffect(function);
    }

    public static StoryEffect giveXp(int amount) {
        return new GiveXpEffect(amount);
    }

    public static StoryEffect grantAdvancement(Identifier advancement) {
        return new GrantAdvancementEffect(advancement);
    }

    public static StoryEffect give(ItemStackTemplate item) {
        return new GiveEffect(item);
    }

    public static StoryEffect give(ItemStack stack) {
        // The stack is turned into a template with ItemStackTemplate.fromNonEmptyStack, so callers
        // should pass a non-empty stack.
        return new GiveEffect(ItemStackTemplate.fromNonEmptyStack(stack));
    }

    /** Give an item and remember the NPC who gave it. */
    public static StoryEffect give(ItemStackTemplate item, @Nullable NpcKey giver) {
        // A null giver becomes an empty Optional, so no giver is recorded.
        return new GiveEffect(item, Optional.ofNullable(giver).map(NpcKey::key));
    }

    public static StoryEffect give(ItemStack stack, @Nullable NpcKey giver) {
        return give(ItemStackTemplate.fromNonEmptyStack(stack), giver);
    }

    /** Give a pointer item aimed at {@code target}, unnamed. */
    public static StoryEffect givePointer(Item item, StoryTarget target) {
        return givePointer(item, target, null, null);
    }

    /** Give a pointer item aimed at {@code target}. */
    public static StoryEffect givePointer(
            Item item, StoryTarget target, @Nullable Component name, @Nullable Component label
    ) {
        // Defaults are zoom 2, the TARGET_X decoration and no lore. A null name or label becomes
        // an empty Optional.
        return new GivePointerEffect(
                item, target, Optional.ofNullable(name), Optional.ofNullable(label), List.of(), 2, MapDecorationTypes.TARGET_X
        );
    }

    /** Give a pointer item aimed at {@code target}, with lore lines, and remember who gave it. */
    public static StoryEffect givePointer(
            Item item, StoryTarget target, @Nullable Component name, @Nullable Component label, List<Component> lore,
            @Nullable NpcKey giver
    ) {
        // List.copyOf snapshots the lore, so later edits to the caller's list do not reach the
        // effect. It also rejects a null list or null elements.
        return new GivePointerEffect(
                item, target, Optional.ofNullable(name), Optional.ofNullable(label), List.copyOf(lore), 2,
                MapDecorationTypes.TARGET_X, Optional.ofNullable(giver).map(NpcKey::key)
        );
    }

    public static StoryEffect givePointer(
            Item item, StoryTarget target, @Nullable Component name, @Nullable Component label, @Nullable NpcKey giver
    ) {
        return givePointer(item, target, name, label, List.of(), giver);
    }

    /** Give a filled map for {@code target}. */
    public static StoryEffect giveMap(StoryTarget target, @Nullable Component name, int zoom) {
        // Always a filled map. The label is always empty, and the zoom is passed through as given.
        return new GivePointerEffect(
                Items.FILLED_MAP, target, Optional.ofNullable(name), Optional.empty(), List.of(), zoom, MapDecorationTypes.TARGET_X
        );
    }

    /** Give a filled map for {@code target}, drawing {@code decoration} and remembering who gave it. */
    public static StoryEffect giveMap(
            StoryTarget target, @Nullable Component name, int zoom, Holder<MapDecorationType> decoration,
            List<Component> lore, @Nullable NpcKey giver
    ) {
        // Same as the overload above, but with a caller-chosen decoration, copied lore and an
        // optional giver.
        return new GivePointerEffect(
                Items.FILLED_MAP, target, Optional.ofNullable(name), Optional.empty(), List.copyOf(lore), zoom,
                decoration, Optional.ofNullable(giver).map(NpcKey::key)
        );
    }

    public static StoryEffect take(StoryItemMatch match, @Nullable NpcKey takenBy) {
        // A null takenBy becomes an empty Optional.
        return new TakeEffect(match, Optional.ofNullable(takenBy).map(NpcKey::key));
    }

    public static StoryEffect take(StoryItemMatch match) {
        return take(match, null);
    }

    public static StoryEffect take(Item item, int count, @Nullable NpcKey takenBy) {
        // Matches exactly this one item. The empty third field leaves the match unrestricted by
        // pointer target.
        return take(new StoryItemMatch(HolderSet.direct(item.builtInRegistryHolder()), count, Optional.empty()), takenBy);
    }

    /** Take one pointer item aimed at {@code pointTo}. */
    public static StoryEffect takePointer(Item item, NpcKey pointTo, @Nullable NpcKey takenBy) {
        // Count 1, and the match is limited to items pointing at pointTo's identifier.
        return take(
                new StoryItemMatch(
                        HolderSet.direct(item.builtInRegistryHolder()),
                        1,
                        Optional.of(pointTo.key().identifier())
                ),
                takenBy
        );
    }

    /** Spawn {@code npc}, optionally downed. */
    public static StoryEffect spawnNpc(NpcKey npc, @Nullable Boolean downed) {
        // A null downed becomes an empty Optional. There is no target, and the minimum distance is
        // 0.
        return new SpawnNpcEffect(npc.key(), Optional.ofNullable(downed), Optional.empty(), 0);
    }

    /** Spawn {@code npc} at the given target, optionally downed. */
    public static StoryEffect spawnNpc(NpcKey npc, @Nullable Boolean downed, StoryTarget at) {
        return new SpawnNpcEffect(npc.key(), Optional.ofNullable(downed), Optional.of(at), 0);
    }

    /**
     * Like {@link #spawnNpc(NpcKey, Boolean, StoryTarget)}, with a minimum
     * distance for the spawn.
     */
    public static StoryEffect spawnNpc(NpcKey npc, @Nullable Boolean downed, StoryTarget at, int minDistance) {
        return new SpawnNpcEffect(npc.key(), Optional.ofNullable(downed), Optional.of(at), minDistance);
    }

    /** Have {@code npc} say something with shared visibility. */
    public static StoryEffect say(NpcKey npc, Component text) {
        // Defaults to SpeechVisibility.SHARED.
        return say(npc, text, SpeechVisibility.SHARED);
    }

    /** Have {@code npc} say something with the given visibility. */
    public static StoryEffect say(NpcKey npc, Component text, SpeechVisibility visibility) {
        return new SayEffect(npc.key(), text, visibility);
    }

    /** Open the trade screen of the involved NPC. */
    public static StoryEffect openTrades() {
        // The empty NPC slot stands for the involved NPC.
        return new OpenTradesEffect(Optional.empty());
    }

    /** Open {@code npc}'s trade screen. */
    public static StoryEffect openTrades(NpcKey npc) {
        return new OpenTradesEffect(Optional.of(npc.key()));
    }

    /** Offer a gift. */
    public static StoryEffect offerGift() {
        // Both NPC and rule are left empty.
        return new OfferGiftEffect(Optional.empty(), Optional.empty());
    }

    /** Offer a gift from {@code npc} using the given rule. */
    public static StoryEffect offerGift(NpcKey npc, String rule) {
        return new OfferGiftEffect(Optional.of(npc.key()), Optional.of(rule));
    }

    /** Start a quest. */
    public static StoryEffect startQuest(QuestKey quest) {
        return new StartQuestEffect(quest.key());
    }

    /** Advance a quest. */
    public static StoryEffect advanceQuest(QuestKey quest) {
        return new AdvanceQuestEffect(quest.key(), Optional.empty());
    }

    /** Advance a quest to a named stage. */
    public static StoryEffect advanceQuest(QuestKey quest, String stage) {
        return new AdvanceQuestEffect(quest.key(), Optional.of(stage));
    }

    /** Fail a quest. */
    public static StoryEffect failQuest(QuestKey quest) {
        return new FailQuestEffect(quest.key());
    }

    /** Reassign {@code npc}'s home to {@code to}. */
    public static StoryEffect moveHome(NpcKey npc, HomeTarget to) {
        return new MoveHomeEffect(npc.key(), to);
    }

    /** {@link #moveHome(NpcKey, HomeTarget)} to the home item. */
    public static StoryEffect moveHome(NpcKey npc) {
        return moveHome(npc, HomeTarget.HomeItem.INSTANCE);
    }

    /** Give a home item for {@code npc}. */
    public static StoryEffect giveHomeItem(ItemLike item, NpcKey npc) {
        return giveHomeItem(item, npc, HomeRules.NONE, null, List.of());
    }

    /** Give a home item for {@code npc} with the given rules. */
    public static StoryEffect giveHomeItem(ItemLike item, NpcKey npc, HomeRules rules) {
        return giveHomeItem(item, npc, rules, null, List.of());
    }

    /** Give a home item, its beauty rules set to {@link BeautyRuleSetKey beauty}. */
    public static StoryEffect giveHomeItem(ItemLike item, NpcKey npc, HomeRules rules, BeautyRuleSetKey beauty) {
        // Beauty rules are applied through rules.withBeautyRules. No name and no lore are set.
        return giveHomeItem(item, npc, rules.withBeautyRules(beauty), null, List.of());
    }

    /** Give a home item, with its display name and lore lines set directly. */
    public static StoryEffect giveHomeItem(
            ItemLike item,
            NpcKey npc,
            HomeRules rules,
            @Nullable Component name,
            List<Component> lore
    ) {
        // item.asItem turns any ItemLike into its Item. The lore is copied with the same
        // List.copyOf rules as givePointer.
        return new GiveHomeItemEffect(item.asItem(), npc.key(), rules, Optional.ofNullable(name), List.copyOf(lore));
    }

    /** End the home quest for {@code npc}. */
    public static StoryEffect endHomeQuest(NpcKey npc) {
        return new EndHomeQuestEffect(npc.key(), true);
    }

    /** Move {@code npc}'s home to where the player currently is. */
    public static StoryEffect moveHomeToPlayer(NpcKey npc) {
        return moveHome(npc, HomeTarget.AtPlayer.INSTANCE);
    }

    /** Move {@code npc}'s home to a bed within {@code radius} of the player. */
    public static StoryEffect moveHomeToBedNearPlayer(NpcKey npc, int radius) {
        return moveHome(npc, new HomeTarget.BedNearPlayer(radius));
    }

    /** Teleport {@code npc} to {@code to}, optionally hidden. */
    public static StoryEffect teleportNpc(NpcKey npc, NpcTeleportTarget to, boolean hidden) {
        return new TeleportNpcEffect(npc.key(), to, hidden);
    }

    /** Shorthand for {@link #teleportNpc}, always toward the player. */
    public static StoryEffect teleportNpcToPlayer(NpcKey npc) {
        return teleportNpc(npc, NpcTeleportTarget.ToPlayer.INSTANCE, false);
    }

    /** Shorthand for {@link #teleportNpcToPlayer}, hidden. */
    public static StoryEffect teleportNpcHiddenToPlayer(NpcKey npc) {
        return teleportNpc(npc, NpcTeleportTarget.ToPlayer.INSTANCE, true);
    }

    /** Shorthand for {@link #teleportNpc}, always toward their home. */
    public static StoryEffect teleportNpcHome(NpcKey npc) {
        return teleportNpc(npc, NpcTeleportTarget.ToHome.INSTANCE, false);
    }

    /** Record a visit to {@code npc}. */
    public static StoryEffect visit(NpcKey npc) {
        return new VisitEffect(npc.key(), Optional.empty());
    }

    /**
     * Pin {@code npc}'s visibility to {@code visibility}. To hand a pinned NPC
     * back instead, use {@link #resetNpcVisibility}.
     */
    public static StoryEffect setNpcVisibility(NpcKey npc, NpcVisibility visibility) {
        // A present visibility pins it. The empty Optional in resetNpcVisibility clears the pin
        // instead.
        return new SetNpcVisibilityEffect(npc.key(), Optional.of(visibility));
    }

    /** Clear a pinned visibility for {@code npc}. */
    public static StoryEffect resetNpcVisibility(NpcKey npc) {
        return new SetNpcVisibilityEffect(npc.key(), Optional.empty());
    }
}
