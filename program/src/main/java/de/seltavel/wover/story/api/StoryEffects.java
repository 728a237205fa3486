package de.seltavel.wover.story.api;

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

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.jetbrains.annotations.Nullable;

/**
 * Factory methods for every concrete {@link StoryEffect}.
 *
 * <p>
 * Each effect record constructor takes plain keys (resource keys, items,
 * components). This class adds the typed {@link NpcKey} overloads and the
 * common defaults on top. For full control, reach the record constructor
 * directly.
 */
public final class StoryEffects {
    /**
     * Static factory holder only. The private constructor keeps it from being instantiated.
     */
    private StoryEffects() {
    }

    // ---- conditional --------------------------------------------------------

    /**
     * Run {@code then} only when the whole {@code condition} passes - the if.
     * Compose a {@code List} of any predicates, or nest another {@code if} in
     * {@code then} for {@code and}.
     */
    public static StoryEffect when(List<LootItemCondition> condition, List<StoryEffect> then) {
        // An empty otherwise list means a failing condition runs nothing.
        return when(condition, then, List.of());
    }

    /** A branch: run {@code then} if the condition passes, otherwise {@code otherwise}. */
    public static StoryEffect when(List<LootItemCondition> condition, List<StoryEffect> then, List<StoryEffect> otherwise) {
        // List.copyOf snapshots all three lists, so later changes to the caller's lists do not
        // reach the effect. It throws NullPointerException for a null list or a null element.
        return new IfEffect(
                java.util.List.copyOf(condition), java.util.List.copyOf(then), java.util.List.copyOf(otherwise));
    }


    // ---- memory -------------------------------------------------------------

    /** Remember a fact about the acting player. */
    public static StoryEffect remember(NpcKey npc, String key, MemoryValue value) {
        // Defaults to the PLAYER scope. All the boolean, int and String overloads end up here.
        return remember(npc, key, value, MemoryScope.PLAYER);
    }

    /** Remember a boolean about the player. */
    public static StoryEffect remember(NpcKey npc, String key, boolean value) {
        return remember(npc, key, MemoryValue.of(value));
    }

    /** Remember a number about the player. */
    public static StoryEffect remember(NpcKey npc, String key, int value) {
        return remember(npc, key, MemoryValue.of(value));
    }

    /** Remember a short piece of text about the player. */
    public static StoryEffect remember(NpcKey npc, String key, String value) {
        return remember(npc, key, MemoryValue.of(value));
    }

    /** Remember a fact at an explicit {@link MemoryScope}, unshared. */
    public static StoryEffect remember(NpcKey npc, String key, MemoryValue value, MemoryScope scope) {
        return new RememberEffect(npc.key(), key, value, scope);
    }

    /** Remember a fact at any scope with any operation (set or ADD), unshared. */
    public static StoryEffect remember(NpcKey npc, String key, MemoryValue value, MemoryScope scope, MemoryOperation operation) {
        // The trailing false is the shared flag. rememberShared differs only by passing true.
        return new RememberEffect(npc.key(), key, value, scope, operation, false);
    }

    /** Count up a memory number about the player. */
    public static StoryEffect rememberAdd(NpcKey npc, String key, int delta) {
        // The delta is stored as a number memory with ADD, so a negative delta is passed through
        // as is, e.g. -1 after 3.
        return remember(npc, key, MemoryValue.of(delta), MemoryScope.PLAYER, MemoryOperation.ADD);
    }

    /** Remember a fact and mark it as shared. */
    public static StoryEffect rememberShared(NpcKey npc, String key, MemoryValue value, MemoryScope scope, MemoryOperation operation) {
        // Identical to the five-argument remember except the shared flag is true.
        return new RememberEffect(npc.key(), key, value, scope, operation, true);
    }

    /** Remember "now" - the current time, stamped as a memory about the player. */
    public static StoryEffect rememberTime(NpcKey npc, String key) {
        return rememberTime(npc, key, MemoryScope.PLAYER);
    }

    /** Remember "now" at an explicit {@link MemoryScope}. */
    public static StoryEffect rememberTime(NpcKey npc, String key, MemoryScope scope) {
        return new RememberTimeEffect(npc.key(), key, scope);
    }

    /** Forget a specific fact about the player. */
    public static StoryEffect forget(NpcKey npc, String key) {
        return forget(npc, key, MemoryScope.PLAYER);
    }

    /** Forget a specific fact at an explicit {@link MemoryScope}. */
    public static StoryEffect forget(NpcKey npc, String key, MemoryScope scope) {
        return new ForgetEffect(npc.key(), key, scope);
    }


    // ---- relationship -------------------------------------------------------

    /** Change the player's standing with this NPC by {@code delta}. */
    public static StoryEffect relationshipAdd(NpcKey npc, int delta) {
        // Exactly one of the add and set slots is filled. The empty slot tells RelationshipEffect
        // which operation to apply, and an empty other-NPC slot means the standing is with the
        // player.
        return new RelationshipEffect(
                npc.key(), OptionalInt.of(delta), OptionalInt.empty(), Optional.empty());
    }

    /** Set the player's standing with this NPC to {@code value}. */
    public static StoryEffect relationshipSet(NpcKey npc, int value) {
        // Same layout as relationshipAdd with the slots swapped: set is filled and add is empty.
        return new RelationshipEffect(
                npc.key(), OptionalInt.empty(), OptionalInt.of(value), Optional.empty());
    }

    /** Restate the player's standing with this NPC as {@code stage}. */
    public static StoryEffect relationshipSet(NpcKey npc, RelationshipStage stage) {
        // The two empty slots are the other NPC and the reason, in that order.
        return RelationshipEffect.ofStage(npc.key(), stage, Optional.empty(), Optional.empty());
    }

    /** Restate the standing between this NPC and {@code other} as {@code stage}. */
    public static StoryEffect relationshipSet(NpcKey npc, NpcKey other, RelationshipStage stage) {
        // Only the other-NPC slot is filled; the reason stays empty.
        return RelationshipEffect.ofStage(npc.key(), stage, Optional.of(other.key()), Optional.empty());
    }

    /** Change the standing between this NPC and {@code other} by {@code delta}. */
    public static StoryEffect relationshipAdd(NpcKey npc, NpcKey other, int delta) {
        // The other NPC's key takes the third slot, so the change applies between the two NPCs
        // rather than with the player.
        return new RelationshipEffect(
                npc.key(), OptionalInt.of(delta), OptionalInt.empty(),
                Optional.of(other.key()));
    }

    /** Set the standing between this NPC and {@code other} to {@code value}. */
    public static StoryEffect relationshipSet(NpcKey npc, NpcKey other, int value) {
        return new RelationshipEffect(
                npc.key(), OptionalInt.empty(), OptionalInt.of(value),
                Optional.of(other.key()));
    }

    /** Change the standing by {@code delta}, with the given {@code reason}. */
    public static StoryEffect relationshipAdd(NpcKey npc, int delta, Component reason) {
        // The five-argument form adds the reason as the last slot. The other-NPC slot stays empty.
        return new RelationshipEffect(
                npc.key(), OptionalInt.of(delta), OptionalInt.empty(),
                Optional.empty(), Optional.of(reason));
    }

    /** Set the standing to {@code value}, with the given {@code reason}. */
    public static StoryEffect relationshipSet(NpcKey npc, int value, Component reason) {
        return new RelationshipEffect(
                npc.key(), OptionalInt.empty(), OptionalInt.of(value),
                Optional.empty(), Optional.of(reason));
    }


    // ---- screens & functions ------------------------------------------------

    /** Let this NPC be hurt, with no duration given. */
    public static StoryEffect allowHurt(NpcKey npc) {
        // An empty Optional here is the only thing that tells this apart from allowHurt with a
        // duration.
        return new AllowHurtEffect(npc.key(), Optional.empty());
    }

    /** Let this NPC be hurt for {@code durationTicks}. 20 ticks = 1 second. */
    public static StoryEffect allowHurt(NpcKey npc, int durationTicks) {
        // The duration is boxed into an Optional without checking it; e.g. 100 ticks is 5 seconds.
        // Zero or negative values pass through unchanged.
        return new AllowHurtEffect(npc.key(), Optional.of(durationTicks));
    }

    /** Forbid hurting this NPC. */
    public static StoryEffect forbidHurt(NpcKey npc) {
        return new ForbidHurtEffect(npc.key());
    }

    /** Open a namespaced screen on the player. */
    public static StoryEffect openScreen(ScreenKey screen) {
        return new OpenScreenEffect(screen.key());
    }

    /** Run a datapack function for the player. */
    public static StoryEffect function(Identifier function) {
        return new FunctionEffect(function);
    }


    // ---- rewards & items ----------------------------------------------------

    /** Give the player experience. */
    public static StoryEffect giveXp(int amount) {
        return new GiveXpEffect(amount);
    }

    /** Grant an advancement by full id. */
    public static StoryEffect grantAdvancement(Identifier advancement) {
        return new GrantAdvancementEffect(advancement);
    }

    /** Give the player a full item-stack template (count and components preserved). */
    public static StoryEffect give(ItemStackTemplate item) {
        return new GiveEffect(item);
    }

    /** Convenience: give a live stack by materialising it to a template. */
    public static StoryEffect give(ItemStack stack) {
        // The live stack is converted to a template once, when the effect is built.
        return new GiveEffect(ItemStackTemplate.fromNonEmptyStack(stack));
    }

    /**
     * Show an item to the player. The optional {@code text} accompanies the
     * item; pass {@code null} for the item alone. {@code shower} is
     * {@code null} when no NPC shows it.
     */
    public static StoryEffect showItem(ItemStackTemplate item, @Nullable Component text,
            @Nullable NpcKey shower) {
        // A null text or shower becomes Optional.empty, and the shower is reduced to its key.
        return new ShowItemEffect(item, Optional.ofNullable(text),
                Optional.ofNullable(shower).map(NpcKey::key));
    }

    /** Give an item, handed over by {@code giver} ({@code null} for none). */
    public static StoryEffect give(ItemStackTemplate item, @Nullable NpcKey giver) {
        // A null giver becomes an empty Optional, and a present giver is stored only as its key.
        return new GiveEffect(item, Optional.ofNullable(giver).map(NpcKey::key));
    }

    /** Convenience: give a live stack (an NPC handing over an item to the player). */
    public static StoryEffect give(ItemStack stack, @Nullable NpcKey giver) {
        return give(ItemStackTemplate.fromNonEmptyStack(stack), giver);
    }

    /**
     * Give a pointer item - a compass, map, or similar - aimed at a
     * {@code target}, with an x-mark decoration and no name, label or lore.
     */
    public static StoryEffect givePointer(Item item, StoryTarget target) {
        return givePointer(item, target, null, null);
    }

    /**
     * {@link #givePointer(Item, StoryTarget)} with an authored {@code name}
     * ({@code null} for the item's own) and {@code label} ({@code null} for
     * none). Use {@link #take} to take it back.
     */
    public static StoryEffect givePointer(Item item, StoryTarget target, @Nullable Component name, @Nullable Component label) {
        // The 2 fills the slot that giveMap fills with its zoom argument, so every non-map pointer
        // built here gets a fixed zoom of 2 and a TARGET_X marker. Lore is empty and there is no
        // giver.
        return new GivePointerEffect(
                item, target, java.util.Optional.ofNullable(name),
                java.util.Optional.ofNullable(label), java.util.List.of(),
                2,
                MapDecorationTypes.TARGET_X);
    }

    /**
     * The authored form: a styled {@code name}, a {@code label}, {@code lore}
     * lines, and the NPC {@code giver}.
     */
    public static StoryEffect givePointer(Item item, StoryTarget target,
            @Nullable Component name, @Nullable Component label,
            List<Component> lore, @Nullable NpcKey giver) {
        // The giver is stored as its key. The lore is copied with List.copyOf, so a null list or
        // null line throws.
        return new GivePointerEffect(
                item, target, java.util.Optional.ofNullable(name),
                java.util.Optional.ofNullable(label), java.util.List.copyOf(lore),
                2,
                MapDecorationTypes.TARGET_X, java.util.Optional.ofNullable(giver).map(NpcKey::key));
    }

    /** The authored form without lore. */
    public static StoryEffect givePointer(Item item, StoryTarget target,
            @Nullable Component name, @Nullable Component label, @Nullable NpcKey giver) {
        return givePointer(item, target, name, label, List.of(), giver);
    }

    /** A filled map pointing at {@code target}: named, with an x-mark, at {@code zoom}. */
    public static StoryEffect giveMap(StoryTarget target, @Nullable Component name, int zoom) {
        // Maps never carry a label; that slot is always empty in the giveMap forms.
        return new GivePointerEffect(
                Items.FILLED_MAP, target,
                java.util.Optional.ofNullable(name), java.util.Optional.empty(),
                java.util.List.of(),
                zoom, MapDecorationTypes.TARGET_X);
    }

    /**
     * The authored map form: a styled {@code name}, a scale {@code zoom}, a
     * marker {@code decoration}, {@code lore} lines, and an NPC {@code giver}.
     */
    public static StoryEffect giveMap(StoryTarget target,
            @Nullable Component name, int zoom, Holder<MapDecorationType> decoration,
            List<Component> lore, @Nullable NpcKey giver) {
        // The decoration is taken from the caller instead of the fixed TARGET_X used elsewhere.
        return new GivePointerEffect(
                Items.FILLED_MAP, target,
                java.util.Optional.ofNullable(name), java.util.Optional.empty(),
                java.util.List.copyOf(lore), zoom, decoration,
                java.util.Optional.ofNullable(giver).map(NpcKey::key));
    }

    /** A filled map: named, with an x-mark, at {@code zoom}, with a minimum distance of {@code minDistance}. */
    public static StoryEffect giveMapAway(StoryTarget target, @Nullable Component name, int zoom, int minDistance) {
        // This is the longer constructor. The giver and PointerWhen slots are empty, and
        // minDistance goes in the last slot, where giveGuide passes 0.
        return new GivePointerEffect(
                Items.FILLED_MAP, target,
                java.util.Optional.ofNullable(name), java.util.Optional.empty(),
                java.util.List.of(),
                zoom, MapDecorationTypes.TARGET_X,
                java.util.Optional.empty(), Optional.empty(),
                minDistance);
    }

    /**
     * A guide pointer: an {@code item} aimed at {@code target}, applied
     * {@code when} given; {@code name} is optional (a styled item name).
     */
    public static StoryEffect giveGuide(Item item, StoryTarget target, @Nullable Component name, PointerWhen when) {
        // Same fixed zoom 2 and TARGET_X as givePointer. There is no label, lore or giver, and
        // minDistance is 0. Only the PointerWhen slot is filled.
        return new GivePointerEffect(
                item, target, java.util.Optional.ofNullable(name),
                java.util.Optional.empty(), java.util.List.of(),
                2,
                MapDecorationTypes.TARGET_X,
                java.util.Optional.empty(), Optional.of(when),
                0);
    }

    /**
     * Take matching items back. {@code takenBy} is the NPC who reclaims them;
     * {@code null} when no NPC initiates.
     */
    public static StoryEffect take(StoryItemMatch match, @Nullable NpcKey takenBy) {
        // A null takenBy becomes an empty Optional.
        return new TakeEffect(match, java.util.Optional.ofNullable(takenBy).map(NpcKey::key));
    }

    /** The reclaim with no initiating NPC - same as {@code take(match, null)}. */
    public static StoryEffect take(StoryItemMatch match) {
        return take(match, null);
    }

    /** Convenience: take {@code count} of a single item, by NPC (or {@code null} for none). */
    public static StoryEffect take(net.minecraft.world.item.Item item, int count, @Nullable NpcKey takenBy) {
        // The match holds one built-in registry holder and no pointer filter. The count is passed
        // through unchecked, so zero or negative values reach StoryItemMatch as given.
        return take(new StoryItemMatch(
                net.minecraft.core.HolderSet.direct(item.builtInRegistryHolder()),
                count,
                java.util.Optional.empty()), takenBy);
    }

    /** Convenience: take one pointer aimed at {@code pointTo}. */
    public static StoryEffect takePointer(net.minecraft.world.item.Item item, NpcKey pointTo, @Nullable NpcKey takenBy) {
        // A pointer is matched by the identifier of pointTo's key, and the count is fixed at 1.
        // Swapping in another id form would stop matching pointers that givePointer aimed at that
        // NPC.
        return take(new StoryItemMatch(
                net.minecraft.core.HolderSet.direct(item.builtInRegistryHolder()),
                1,
                java.util.Optional.of(pointTo.key().identifier())), takenBy);
    }


    // ---- NPCs ---------------------------------------------------------------

    /**
     * Spawn the NPC known by {@code npc}. Pass {@code downed} to set its
     * downed state, or {@code null} to leave it unset.
     */
    public static StoryEffect spawnNpc(NpcKey npc, @Nullable Boolean downed) {
        // A null downed becomes an empty Optional, so the state is left unset. No location is
        // given and minDistance is 0.
        return new SpawnNpcEffect(
                npc.key(), Optional.ofNullable(downed), Optional.empty(),
                0);
    }

    /** Spawn at an explicit {@code at}. */
    public static StoryEffect spawnNpc(NpcKey npc, @Nullable Boolean downed, StoryTarget at) {
        return new SpawnNpcEffect(
                npc.key(), Optional.ofNullable(downed), Optional.of(at),
                0);
    }

    /** Spawn at an explicit {@code at}, with a minimum distance of {@code minDistance}. */
    public static StoryEffect spawnNpc(NpcKey npc, @Nullable Boolean downed, StoryTarget at, int minDistance) {
        // minDistance is passed through unchecked.
        return new SpawnNpcEffect(
                npc.key(), Optional.ofNullable(downed), Optional.of(at),
                minDistance);
    }

    /** Let {@code npc} say {@code text}, shared. */
    public static StoryEffect say(NpcKey npc, Component text) {
        // Speech defaults to SHARED visibility.
        return say(npc, text, SpeechVisibility.SHARED);
    }

    /** Let {@code npc} say {@code text} with explicit {@link SpeechVisibility}. */
    public static StoryEffect say(NpcKey npc, Component text, SpeechVisibility visibility) {
        return new SayEffect(npc.key(), text, visibility);
    }


    // ---- exchange -----------------------------------------------------------

    /** Open {@code npc}'s trades for the player. */
    public static StoryEffect openTrades(NpcKey npc) {
        return new OpenTradesEffect(Optional.of(npc.key()));
    }

    /** Open the acting interaction's NPC's trades (self-referential form). */
    public static StoryEffect openTrades() {
        // The empty NPC slot selects the NPC of the acting interaction.
        return new OpenTradesEffect(Optional.empty());
    }

    /** Offer {@code npc}'s gift to the player under the named {@code rule}. */
    public static StoryEffect offerGift(NpcKey npc, String rule) {
        return new OfferGiftEffect(Optional.of(npc.key()), Optional.of(rule));
    }

    /** Offer the acting interaction's NPC's gift (self-referential form). */
    public static StoryEffect offerGift() {
        // Both slots are empty: the acting interaction's NPC and no named rule.
        return new OfferGiftEffect(Optional.empty(), Optional.empty());
    }


    // ---- quest lifecycle ----------------------------------------------------

    /** Start a quest. */
    public static StoryEffect startQuest(QuestKey quest) {
        return new StartQuestEffect(quest.key());
    }

    /** Advance {@code quest} to its next stage. */
    public static StoryEffect advanceQuest(QuestKey quest) {
        // An empty stage selects the next stage instead of a named one.
        return new AdvanceQuestEffect(quest.key(), Optional.empty());
    }

    /** Advance {@code quest} to the stage with id {@code stage}. */
    public static StoryEffect advanceQuest(QuestKey quest, String stage) {
        return new AdvanceQuestEffect(quest.key(), Optional.of(stage));
    }

    /** Mark {@code quest} as failed. */
    public static StoryEffect failQuest(QuestKey quest) {
        return new FailQuestEffect(quest.key());
    }


    // ---- travel -------------------------------------------------------------

    /** Move an NPC's home to the given {@code to} target. */
    public static StoryEffect moveHome(NpcKey npc, HomeTarget to) {
        return new MoveHomeEffect(npc.key(), to);
    }

    /** Move with the default target, {@link HomeTarget.HomeItem}. */
    public static StoryEffect moveHome(NpcKey npc) {
        // Defaults to the HomeItem target.
        return moveHome(npc, HomeTarget.HomeItem.INSTANCE);
    }

    /** Give the home item for {@code npc}, with {@link HomeRules#NONE}. */
    public static StoryEffect giveHomeItem(ItemLike item, NpcKey npc) {
        // No name and no lore.
        return giveHomeItem(item, npc, HomeRules.NONE, null, List.of());
    }

    /** {@link #giveHomeItem(ItemLike, NpcKey)} with an explicit {@link HomeRules rule set}. */
    public static StoryEffect giveHomeItem(ItemLike item, NpcKey npc, HomeRules rules) {
        return giveHomeItem(item, npc, rules, null, List.of());
    }

    /** {@link #giveHomeItem(ItemLike, NpcKey, HomeRules)} with an explicit
     *  beauty rule set. */
    public static StoryEffect giveHomeItem(ItemLike item, NpcKey npc, HomeRules rules,
                                           BeautyRuleSetKey beauty) {
        // The beauty rule set is applied to a rules value returned by withBeautyRules, and that
        // result is what the effect receives.
        return giveHomeItem(item, npc, rules.withBeautyRules(beauty),
                null, List.of());
    }

    /** The authored form: {@link #giveHomeItem} with a styled {@code name} and {@code lore} lines. */
    public static StoryEffect giveHomeItem(ItemLike item, NpcKey npc, HomeRules rules,
                                           @Nullable Component name, List<Component> lore) {
        // ItemLike is narrowed to its Item. The lore is copied with List.copyOf, so a null list or
        // null line throws.
        return new GiveHomeItemEffect(item.asItem(), npc.key(), rules,
                Optional.ofNullable(name), List.copyOf(lore));
    }

    /** End the home-moving quest now. */
    public static StoryEffect endHomeQuest(NpcKey npc) {
        // The true flag is hard-coded; this factory has no form that passes false.
        return new EndHomeQuestEffect(npc.key(), true);
    }

    /** Move the home to the acting player. */
    public static StoryEffect moveHomeToPlayer(NpcKey npc) {
        return moveHome(npc, HomeTarget.AtPlayer.INSTANCE);
    }

    /** Move the home to a bed within {@code radius} of the player. */
    public static StoryEffect moveHomeToBedNearPlayer(NpcKey npc, int radius) {
        return moveHome(npc, new HomeTarget.BedNearPlayer(radius));
    }

    /** Teleport an NPC to the given target, hidden or not. */
    public static StoryEffect teleportNpc(NpcKey npc, NpcTeleportTarget to, boolean hidden) {
        return new TeleportNpcEffect(npc.key(), to, hidden);
    }

    /** Teleport an NPC to the player. */
    public static StoryEffect teleportNpcToPlayer(NpcKey npc) {
        return teleportNpc(npc, NpcTeleportTarget.ToPlayer.INSTANCE, false);
    }

    /** Teleport an NPC to the player, hidden. */
    public static StoryEffect teleportNpcHiddenToPlayer(NpcKey npc) {
        // The only difference from teleportNpcToPlayer is hidden = true.
        return teleportNpc(npc, NpcTeleportTarget.ToPlayer.INSTANCE, true);
    }

    /** Teleport an NPC to their home. */
    public static StoryEffect teleportNpcHome(NpcKey npc) {
        return teleportNpc(npc, NpcTeleportTarget.ToHome.INSTANCE, false);
    }

    /** Mark the acting player as having {@code visit}ed {@code npc}. */
    public static StoryEffect visit(NpcKey npc) {
        // The second slot is always empty in this factory.
        return new VisitEffect(npc.key(), Optional.empty());
    }

    /** Manually override an NPC's visibility. */
    public static StoryEffect setNpcVisibility(NpcKey npc, NpcVisibility visibility) {
        return new SetNpcVisibilityEffect(npc.key(), Optional.of(visibility));
    }

    /** Reset an NPC's visibility override. */
    public static StoryEffect resetNpcVisibility(NpcKey npc) {
        // An empty visibility clears the override instead of setting one.
        return new SetNpcVisibilityEffect(npc.key(), Optional.empty());
    }

    /** Set whether the NPC's home is movable. */
    public static StoryEffect setHomeMovable(NpcKey npc, boolean movable) {
        return new SetHomeMovableEffect(npc.key(), Optional.of(movable));
    }

    /** Clear the movability flag. */
    public static StoryEffect resetHomeMovable(NpcKey npc) {
        // An empty value clears the flag instead of setting it.
        return new SetHomeMovableEffect(npc.key(), Optional.empty());
    }

    /** <b>Entangle</b> the {@code compass} item with {@code location}. */
    public static StoryEffect entangle(Item compass, CompassLocation location) {
        // No name and no giver.
        return entangle(compass, location, null, null);
    }

    /** The authored form: entangle with a styled {@code name} and the
     *  NPC {@code giver}. */
    public static StoryEffect entangle(Item compass, CompassLocation location,
                                       @Nullable Component name, @Nullable NpcKey giver) {
        // The compass is stored by its built-in item registry id, not as the Item, so it should be
        // a registered item.
        return new EntangleEffect(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(compass),
                location, Optional.ofNullable(name),
                Optional.ofNullable(giver).map(NpcKey::key));
    }

    /** <b>Disentangle</b> the {@code compass} item from {@code location}. */
    public static StoryEffect disentangle(Item compass, CompassLocation location) {
        // Uses the same registry-id form as entangle, so the two can refer to the same compass.
        return new DisentangleEffect(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(compass),
                location);
    }
}
