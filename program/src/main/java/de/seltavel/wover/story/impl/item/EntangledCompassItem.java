/*
 * Lets a player use the compass to open its place picker, and updates the compass each tick while
 * it sits in an entity's inventory. Both paths act only for server players and hand the work to
 * EntangledCompasses.
 */
package de.seltavel.wover.story.impl.item;

import de.seltavel.wover.story.impl.EntangledCompasses;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/**
 * An entangled compass (kind {@code story/entangled_compass}): using it opens the picker of the
 * places it knows, and while carried it points at the one selected ({@link EntangledCompasses}).
 */
@ApiStatus.Internal
public class EntangledCompassItem extends Item {
    public EntangledCompassItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On a non-server player nothing is opened, and SUCCESS is returned without asking
        // EntangledCompasses.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        // When open returns false, the use yields PASS instead of SUCCESS_SERVER.
        return EntangledCompasses.open(serverPlayer, hand) ? InteractionResult.SUCCESS_SERVER : InteractionResult.PASS;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, EquipmentSlot slot) {
        super.inventoryTick(stack, level, owner, slot);
        // The owner's own tickCount is passed, not the level's game time.
        if (owner instanceof ServerPlayer player) EntangledCompasses.tick(stack, player, owner.tickCount);
    }
}
