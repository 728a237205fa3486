package de.seltavel.wover.story.impl.item;

import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryPointer;
import de.seltavel.wover.story.impl.StoryPointers;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jetbrains.annotations.ApiStatus;

/**
 * The Story Compass. While carried it is updated from its stored {@link StoryPointer}.
 */
@ApiStatus.Internal
public class StoryCompassItem extends Item {

	public StoryCompassItem(Properties properties) {
		super(properties);
	}

	/**
	 * Updates the compass every tick it is carried, from any inventory slot.
	 */
	@Override
	public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, EquipmentSlot slot) {
		super.inventoryTick(stack, level, owner, slot);
		// The owner's position and tick count are passed through. This runs every tick on the
		// server for any slot, not only the held hand.
		StoryPointers.tick(stack, level.getServer(), level, owner.blockPosition(), owner.tickCount);
	}

	/** The stored target as the tooltip line: the pointer's label, or else its NPC's name. */
	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> builder, TooltipFlag flag) {
		super.appendHoverText(stack, context, display, builder, flag);
		StoryPointer pointer = stack.get(StoryDataComponents.POINTER);
		// Without a stored pointer, only the base tooltip is shown.
		if (pointer == null) return;
		// The label wins over the NPC name. If neither is present, no line is added.
		Optional<Component> name = pointer.label().or(() -> pointer.npc().map(id -> NpcKeys.npc(id).name()));
		name.ifPresent(n -> builder.accept(
				Component.translatable("wover.story.pointer.tooltip", n).withStyle(ChatFormatting.GRAY)));
	}
}
