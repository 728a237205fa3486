package de.seltavel.wover.story.impl.item;

import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.impl.StoryPointers;
import de.seltavel.wover.story.impl.VesselCompass;
import de.seltavel.wunderlib.loader.api.item.ReequipAwareBlockItem;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.ApiStatus;

/**
 * A vessel item that may be bound to an NPC and updates its compass while
 * held (see {@link VesselCompass}).
 * <p>
 * Using it on a block does nothing — the vessel does not place into the world.
 */
@ApiStatus.Internal
public class StoryVesselItem extends ReequipAwareBlockItem {
    public StoryVesselItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // PASS leaves the use unconsumed, so a click on a block does nothing and lets other
        // handling run.
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        //never placed into the world as a block
        return InteractionResult.FAIL;
    }

    @Override
    public void inventoryTick(
            ItemStack stack,
            ServerLevel level,
            Entity owner,
            EquipmentSlot slot
    ) {
        super.inventoryTick(stack, level, owner, slot);
        // super runs first so the reequip-aware base behaviour is kept. The compass then updates
        // on every inventory tick, not only when the item is held in a hand.
        VesselCompass.tick(stack, level, owner);
    }

    @Override
    public Component getName(ItemStack stack) {
        // Without a bound NPC the stack keeps the item's default name.
        Identifier npc = stack.get(StoryDataComponents.VESSEL_NPC);
        if (npc == null) return super.getName(stack);

        // The NPC's name is inserted into the "wover.story.vessel.named" text.
        return Component.translatable("wover.story.vessel.named", NpcKeys.npc(npc).name());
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
        // A missing VESSEL_FADED component counts as not faded. Exactly one of the two tooltip
        // lines is always added.
        if (stack.getOrDefault(StoryDataComponents.VESSEL_FADED, false)) {
            builder.accept(Component.translatable("wover.story.vessel.faded")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        } else {
            builder.accept(Component.translatable("wover.story.vessel.tooltip")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Suppresses the update animation when only the needle direction changed —
     * otherwise the vessel would play it every few ticks.
     */
    @Override
    public boolean allowComponentsUpdateAnimation(ItemStack oldStack, ItemStack newStack) {
        // Uses the same needle check as the compass item, so any change other than the needle
        // still plays the animation.
        return !StoryPointers.onlyNeedleChanged(oldStack, newStack);
    }
}
