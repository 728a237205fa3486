/*
 * Ends one character's home quest. When take_item is set, it first clears every inventory slot of
 * the acting player whose stack carries a HOME_FOR mark naming that character, then calls
 * HomeRooms.end for the character's identifier. The item removal always runs before the quest is
 * ended.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.HomeFor;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.home.HomeRooms;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;

/**
 * Ends the house quest of a character, optionally taking the items marked as its home from the player.
 */
@ApiStatus.Internal
public record EndHomeQuestEffect(ResourceKey<NpcDefinition> npc, boolean takeItem) implements StoryEffect {
    /**
     * take_item defaults to true, so data that omits it removes the marked items.
     */
    public static final MapCodec<EndHomeQuestEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(EndHomeQuestEffect::npc),
            Codec.BOOL.optionalFieldOf("take_item", true).forGetter(EndHomeQuestEffect::takeItem)
    ).apply(i, EndHomeQuestEffect::new));

    @Override
    public MapCodec<EndHomeQuestEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        if (takeItem) {
            net.minecraft.world.entity.player.Inventory inventory = player.getInventory();
            // Walks every slot the inventory reports through getContainerSize and clears whole
            // stacks, not single items.
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                // Empty stacks are skipped before the component is read; a stack without HOME_FOR
                // yields null and is left alone.
                HomeFor mark = stack.isEmpty() ? null : stack.get(StoryDataComponents.HOME_FOR);
                // The mark holds an identifier, so it is compared with the key's identifier rather
                // than with the ResourceKey itself.
                if (mark != null && mark.npc().equals(npc.identifier())) {
                    inventory.setItem(slot, ItemStack.EMPTY);
                }
            }
        }
        // Runs whether or not take_item is set and whether or not any stack matched.
        HomeRooms.end(ctx.server(), npc.identifier());
    }
}
