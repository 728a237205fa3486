package de.seltavel.wover.story.impl.item;

import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.impl.VesselCompass;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.ApiStatus;

/**
 * The vessel's {@link BlockItem}. It never places its block; while carried it is updated through
 * {@link VesselCompass}.
 */
@ApiStatus.Internal
public class StoryVesselItem extends BlockItem {

	public StoryVesselItem(Block block, Properties properties) {
		super(block, properties);
	}

	/**
	 * Using the vessel on a block does nothing.
	 *
	 * @param context use context
	 * @return pass
	 */
	@Override
	public InteractionResult useOn(UseOnContext context) {
		// PASS does not consume the click, so the usual fallback handling for the use still runs.
		return InteractionResult.PASS;
	}

	/**
	 * Placement always fails, so direct callers of place() cannot place the block either.
	 *
	 * @param context placement context
	 * @return fail
	 */
	@Override
	public InteractionResult place(BlockPlaceContext context) {
		// This guards callers that invoke place() directly instead of useOn(). Such a call still
		// returns FAIL, and no block is set.
		return InteractionResult.FAIL;
	}

	/**
	 * Updates the vessel every tick it is carried, from any inventory slot.
	 */
	@Override
	public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, EquipmentSlot slot) {
		super.inventoryTick(stack, level, owner, slot);
		// The vessel runs its own update every tick, on top of the base item behaviour.
		VesselCompass.tick(stack, level, owner);
	}

	/**
	 * The vessel's name: when it holds an NPC, the name says which character is inside; otherwise the
	 * default item name.
	 *
	 * @param stack the held vessel
	 * @return the name component
	 */
	@Override
	public Component getName(ItemStack stack) {
		Identifier npc = stack.get(StoryDataComponents.VESSEL_NPC);
		// A stack without a stored NPC keeps the plain item name.
		if (npc == null) return super.getName(stack);
		return Component.translatable("wover.story.vessel.named", NpcKeys.npc(npc).name());
	}

	/** Adds the faded line for faded vessels, the regular description otherwise. */
	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> builder, TooltipFlag flag) {
		super.appendHoverText(stack, context, display, builder, flag);
		// A stack without the faded component counts as not faded and gets the regular
		// description.
		if (stack.getOrDefault(StoryDataComponents.VESSEL_FADED, false)) {
			builder.accept(Component.translatable("wover.story.vessel.faded")
					.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
		} else {
			builder.accept(Component.translatable("wover.story.vessel.tooltip")
					.withStyle(ChatFormatting.GRAY));
		}
	}
}
