/*
 * A compass item that, on each inventory tick, passes its stack to StoryPointers.tick with the
 * server, the level, the owner's block position and tick count, and then to StoryPointers.check.
 * Its tooltip names the target of the StoryPointer stored in the POINTER data component. It also
 * keeps changes that only move the needle from replaying the item update animation.
 */
package de.seltavel.wover.story.impl.item;

import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryPointer;
import de.seltavel.wover.story.impl.StoryPointers;
import de.seltavel.wunderlib.loader.api.item.ReequipAwareItem;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jetbrains.annotations.ApiStatus;

/**
 * A compass that, once bound to a {@link StoryPointer}, points toward
 * the pointer's target.
 */
@ApiStatus.Internal
public class StoryCompassItem extends ReequipAwareItem {
    public StoryCompassItem(Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(
            ItemStack stack,
            ServerLevel level,
            Entity owner,
            EquipmentSlot slot
    ) {
        super.inventoryTick(stack, level, owner, slot);
        // tick runs before check in the same inventory tick, and both get the same owner.tickCount
        // value, so they work from one consistent tick.
        StoryPointers.tick(stack, level.getServer(), level, owner.blockPosition(), owner.tickCount);
        StoryPointers.check(stack, owner, owner.tickCount);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> builder,
            TooltipFlag flag
    ) {
        super.appendHoverText(stack, context, tooltipDisplay, builder, flag);
        StoryPointer pointer = stack.get(StoryDataComponents.POINTER);
        // A stack with no bound pointer shows only the tooltip lines from super.
        if (pointer == null) return;

        // An explicit label wins. Without one, the name of the pointer's NPC from NpcKeys is used.
        // If the pointer has neither, name is empty and no line is added.
        Optional<Component> name = pointer.label().or(() -> pointer.npc().map(id -> NpcKeys.npc(id).name()));
        // The resolved name fills the single argument of the translatable key, and the line is
        // shown in gray.
        name.ifPresent(n -> builder.accept(Component.translatable("wover.story.pointer.tooltip", n).withStyle(ChatFormatting.GRAY)));
    }

    /**
     * Suppresses the update animation when only the needle direction changed —
     * otherwise the compass would play it every few ticks.
     */
    @Override
    public boolean allowComponentsUpdateAnimation(ItemStack oldStack, ItemStack newStack) {
        return !StoryPointers.onlyNeedleChanged(oldStack, newStack);
    }
}
