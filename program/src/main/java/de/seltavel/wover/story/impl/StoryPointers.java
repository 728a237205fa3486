package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.PointerWhen;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryPointer;
import de.seltavel.wover.story.api.StoryTarget;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Points items at a {@link StoryTarget}: lodestone pointers that follow an
 * npc, and maps of a target's position.
 */
@ApiStatus.Internal
public final class StoryPointers {
    /**
     * Where a pointer without a known target points, a dimension that does
     * not exist, so the needle spins.
     */
    public static final ResourceKey<Level> NOWHERE = ResourceKey.create(Registries.DIMENSION, LibWoverStory.C.id(
            "nowhere"));

    /**
     * How often, in ticks, a pointer that already has a tracker is re aimed.
     */
    public static final int REFRESH_TICKS = 20;

    private StoryPointers() {
    }

    /**
     * Points the lodestone tracker of {@code stack} at the target, or at
     * {@link #NOWHERE} when there is none.
     *
     * @return whether the tracker was changed
     */
    public static boolean point(ItemStack stack, Optional<GlobalPos> target) {
        // With tracked set to false the tracker does not need a lodestone block at the target; a
        // tracked one would lose its target when no lodestone is found there.
        LodestoneTracker tracker = new LodestoneTracker(
                Optional.of(target.orElse(GlobalPos.of(NOWHERE, BlockPos.ZERO))),
                false
        );

        /// An unchanged tracker is left alone.
        if (tracker.equals(stack.get(DataComponents.LODESTONE_TRACKER))) return false;
        // The return value tells callers whether the stack actually changed.
        stack.set(DataComponents.LODESTONE_TRACKER, tracker);
        return true;
    }

    /**
     * Re aims the pointer at its npc, without a level or a start position.
     */
    public static void tick(ItemStack stack, MinecraftServer server, int tickCount) {
        // Without a level, the position comes from npcPosition with a null level and a zero
        // offset.
        tick(stack, server, null, BlockPos.ZERO, tickCount);
    }

    /**
     * Re aims the pointer at its npc every {@link #REFRESH_TICKS} ticks, or at
     * once when the stack has no tracker yet. Stacks without an npc pointer are
     * left alone.
     */
    public static void tick(
            ItemStack stack,
            MinecraftServer server,
            @Nullable ServerLevel level,
            BlockPos offset,
            int tickCount
    ) {
        StoryPointer pointer = stack.get(StoryDataComponents.POINTER);
        if (pointer == null || pointer.npc().isEmpty()) return;
        // A stack that already has a tracker is re aimed only when tickCount is a multiple of 20,
        // for example 40 but not 41. A stack without a tracker is aimed at once.
        if (stack.has(DataComponents.LODESTONE_TRACKER) && tickCount % REFRESH_TICKS != 0) return;

        // If the NPC cannot be found, the result is empty and point aims at NOWHERE, so the needle
        // spins.
        point(stack, StoryTargets.npcPosition(server, pointer.npc().get(), level, offset));
    }

    /**
     * Builds a pointer stack aimed at the target; if the target is not known
     * the needle spins.
     */
    public static ItemStack pointer(
            Item item,
            ServerLevel level,
            BlockPos from,
            StoryTarget target,
            Optional<Component> name,
            Optional<Component> label,
            List<Component> lore
    ) {
        return pointer(item, level, from, target, name, label, lore, Optional.empty());
    }

    /** As above, for a guide that only points while {@code when} holds. */
    public static ItemStack pointer(
            Item item,
            ServerLevel level,
            BlockPos from,
            StoryTarget target,
            Optional<Component> name,
            Optional<Component> label,
            List<Component> lore,
            Optional<PointerWhen> when
    ) {
        ItemStack stack = new ItemStack(item);
        name.ifPresent(n -> stack.set(DataComponents.ITEM_NAME, n));
        if (!lore.isEmpty()) stack.set(DataComponents.LORE, new ItemLore(lore));

        // The target is located once, from the given level and start position.
        Optional<GlobalPos> pos = StoryTargets.locate(level, from, target);
        StoryPointer pointer = new StoryPointer(target.npc(), label, when,
                when.isPresent() && target.npc().isEmpty() ? pos : Optional.empty());
        // Without a POINTER component, tick leaves the stack alone, so it keeps the aim it gets
        // below.
        if (!pointer.isEmpty()) stack.set(StoryDataComponents.POINTER, pointer);

        if (pos.isEmpty())
            LibWoverStory.C.LOG.info(
                    "The target {} of the pointer {} is not known, it will spin",
                    target.toCompact(),
                    item
            );
        // This runs even when the position is empty, so the stack always gets a tracker.
        point(stack, pos);
        return stack;
    }

    /**
     * Lets a guide spin while its {@code when} does not hold, and aims it at its place again once
     * it does; a guide that follows an npc is aimed again by {@link #tick}.
     */
    public static void check(ItemStack stack, Entity owner, int tickCount) {
        StoryPointer pointer = stack.get(StoryDataComponents.POINTER);
        if (pointer == null || pointer.when().isEmpty() || tickCount % REFRESH_TICKS != 0) return;
        if (!pointer.when().get().holds(owner.level())) point(stack, Optional.empty());
        else if (pointer.npc().isEmpty()) point(stack, pointer.at());
    }

    /**
     * Whether the two stacks differ in nothing but the needle: the lodestone tracker.
     */
    public static boolean onlyNeedleChanged(ItemStack oldStack, ItemStack newStack) {
        if (!ItemStack.isSameItem(oldStack, newStack)) return false;
        ItemStack a = oldStack.copy();
        ItemStack b = newStack.copy();
        a.remove(DataComponents.LODESTONE_TRACKER);
        b.remove(DataComponents.LODESTONE_TRACKER);
        return ItemStack.isSameItemSameComponents(a, b);
    }

    /**
     * Builds a map of the target's position.
     *
     * <p>Returns {@link ItemStack#EMPTY} when the target is not known or its
     * dimension is not loaded.
     */
    public static ItemStack map(
            ServerLevel level,
            BlockPos from,
            StoryTarget target,
            Optional<Component> name,
            List<Component> lore,
            int zoom,
            Holder<MapDecorationType> decoration
    ) {
        Optional<GlobalPos> pos = StoryTargets.locate(level, from, target);
        if (pos.isEmpty()) {
            LibWoverStory.C.LOG.info("The target {} of the map is not known, no map is given", target.toCompact());
            return ItemStack.EMPTY;
        }

        // The map belongs to the target's dimension, which can differ from the caller's level.
        ServerLevel mapLevel = level.getServer().getLevel(pos.get().dimension());
        if (mapLevel == null) {
            LibWoverStory.C.LOG.info(
                    "The dimension {} of the map is not loaded, no map is given",
                    pos.get().dimension().identifier()
            );
            return ItemStack.EMPTY;
        }

        BlockPos at = pos.get().pos();
        // Zoom is clamped to the map scale range 0 to 4, for example 7 becomes 4 and -1 becomes 0.
        byte scale = (byte) Math.max(0, Math.min(4, zoom));
        ItemStack map = MapItem.create(mapLevel, at.getX(), at.getZ(), scale, true, true);
        // This fills the map with a biome preview, so it shows terrain before anyone has explored
        // it.
        MapItem.renderBiomePreviewMap(mapLevel, map);
        MapItemSavedData.addTargetDecoration(map, at, "+", decoration);

        name.ifPresent(n -> map.set(DataComponents.ITEM_NAME, n));
        if (!lore.isEmpty()) map.set(DataComponents.LORE, new ItemLore(lore));
        return map;
    }

    /**
     * Whether {@code item} is a filled map.
     */
    public static boolean isMap(Item item) {
        // Only filled maps count; empty maps and other items do not.
        return item == Items.FILLED_MAP;
    }
}
