/*
 * A story effect that closes an NPC's home through HomeRooms.end. Unless "take_item" is false in
 * the data, it first clears from the player's inventory each stack whose home marker names that
 * NPC. The match compares the marker's NPC identifier with the key's identifier, so items bound to
 * other NPCs stay where they are.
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
 * Ends the NPC's home. The home items bound to the NPC are taken from the
 * player by default.
 */
@ApiStatus.Internal
public record EndHomeQuestEffect(ResourceKey<NpcDefinition> npc, boolean takeItem) implements StoryEffect {
    public static final MapCodec<EndHomeQuestEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(EndHomeQuestEffect::npc),
                    Codec.BOOL.optionalFieldOf("take_item", true).forGetter(EndHomeQuestEffect::takeItem))
            .apply(i, EndHomeQuestEffect::new));

    @Override
    public MapCodec<EndHomeQuestEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        if (takeItem) {
            // Remove every item in the inventory that is bound to this NPC's home
            Inventory inventory = player.getInventory();
            // Walks each slot index up to the size the inventory reports. A matching slot is
            // replaced by the empty stack, so the whole stack goes whatever its count.
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                // Empty stacks are skipped before the component lookup, and a stack without the
                // marker yields null and is left alone.
                HomeFor mark = stack.isEmpty() ? null : stack.get(StoryDataComponents.HOME_FOR);
                if (mark != null && mark.npc().equals(npc.identifier())) {
                    inventory.setItem(slot, ItemStack.EMPTY);
                }
            }
        }

        HomeRooms.end(ctx.server(), npc.identifier());
    }
}
