package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryInvitation;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.item.StoryInvitationItem;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.ApiStatus;

/**
 * The mechanic of the invitation item: recording the bed it is used on and,
 * when it is handed to a character, moving that character into that bed.
 */
@ApiStatus.Internal
public final class Invitations {
    private Invitations() {
    }

    public static boolean isInvitation(ItemStack stack) {
        return stack.getItem() instanceof StoryInvitationItem;
    }

    /**
     * An invitation notes the bed it is used on. Other items and blocks are
     * left to their ordinary behavior.
     */
    public static InteractionResult onUseBlock(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        // PASS lets the item and block behave normally when this is not an invitation.
        if (!isInvitation(stack)) return InteractionResult.PASS;

        BlockState state = level.getBlockState(hit.getBlockPos());
        if (!state.is(BlockTags.BEDS)) return InteractionResult.PASS;
        // On the client the stack is not touched. Recording, toasts and the taken-bed check happen
        // on the server only.
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            // the client only needs to know whether there is anything to do
            return InteractionResult.SUCCESS;
        }

        // Either half of a bed maps to its head. The taken-bed check, the stored invitation and
        // the bed-head check in invite all compare head positions.
        BlockPos head = HomeLogic.headOf(hit.getBlockPos(), state);

        // a bed that already belongs to a character is not recorded
        var bedded = claimedBy(serverLevel.getServer(), serverLevel, head);
        if (bedded.isPresent()) {
            ItemToasts.notice(
                    serverPlayer,
                    stack,
                    Component.translatable(
                            "wover.story.invitation.bed_taken",
                            NpcKeys.npc(bedded.get()).name()
                    ),
                    Optional.of(NpcKeys.npc(bedded.get()).key())
            );
            // A taken bed leaves the stack as it was, so any bed recorded earlier stays on the
            // invitation.
            return InteractionResult.SUCCESS_SERVER;
        }

        // the recorded bed is stored on the stack the player is holding
        stack.set(StoryDataComponents.INVITATION, new StoryInvitation(serverLevel.dimension(), head.immutable()));
        ItemToasts.notice(serverPlayer, stack, Component.translatable("wover.story.invitation.recorded"));

        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * A written invitation handed over, moving the character in when the bed
     * is still where the invitation says it is. The item is only spent when
     * the character actually moves in.
     */
    public static void invite(StoryNpc npc, NpcKey key, ServerPlayer player, ItemStack stack) {
        MinecraftServer server = player.level().getServer();
        StoryInvitation invitation = stack.get(StoryDataComponents.INVITATION);
        // An unwritten invitation is not spent, and the character is not asked.
        if (invitation == null) {
            ItemToasts.notice(player, stack, Component.translatable("wover.story.invitation.blank"), Optional.of(key.key()));
            return;
        }

        NpcState state = key.state(server);
        // Unavailable characters are ignored silently, without a toast.
        if (!state.isAvailable()) return;

        // nomads and characters whose home cannot be moved decline; the
        // character's own reaction replaces the toast if it has one
        Optional<NpcDefinition> def = key.get(npc.level());
        // With no definition, homeMovable gets null, and a missing definition never counts as
        // nomad.
        if (def.map(NpcDefinition::isNomad).orElse(false) || !state.homeMovable(def.orElse(null))) {
            if (!StorySpeech.react(npc, "home_offer_declined", player)) {
                ItemToasts.notice(player, stack, Component.translatable("wover.story.invitation.declined", key.name()), Optional.of(key.key()));
            }
            return;
        }

        // Both the bed position and the home dimension must match. The same coordinates in another
        // dimension still count as a move.
        if (state.bed().filter(invitation.bed()::equals).isPresent()
                && state.home().filter(h -> h.dimension().equals(invitation.dimension())).isPresent()
        ) {
            ItemToasts.notice(player, stack, Component.translatable(
                    "wover.story.invitation.already_home",
                    key.name()
            ), Optional.of(key.key()));
            return;
        }

        ServerLevel level = server.getLevel(invitation.dimension());
        // The level can be missing for the stored dimension. The block there may also have been
        // broken or replaced since the bed was recorded.
        if (level == null || !HomeLogic.isBedHead(level.getBlockState(invitation.bed()))) {
            ItemToasts.notice(player, stack, Component.translatable("wover.story.invitation.bed_gone"), Optional.of(key.key()));
            return;
        }

        Optional<Component> notFree = HomeLogic.whyNotFreeForInvitation(
                StoryState.get(server),
                key.key().identifier(),
                level,
                invitation.bed()
        );
        if (notFree.isPresent()) {
            ItemToasts.notice(player, stack, Component.translatable(
                    "wover.story.invitation.bed_not_free",
                    notFree.get()
            ), Optional.of(key.key()));
            return;
        }

        // Every refusal above returns before this point, so the item is only spent once the move
        // has happened.
        HomeLogic.moveToBed(server, key, state, level, invitation.bed());

        // The copy is taken before shrinking so the toast still has an icon. With a stack of 1,
        // the stack drops to 0 while the copy keeps 1.
        ItemStack used = stack.copyWithCount(1);
        stack.shrink(1);

        // the character's own reaction replaces the toast if it has one
        if (!StorySpeech.react(npc, "home_offer_accepted", player)) {
            ItemToasts.notice(player, used, Component.translatable("wover.story.invitation.accepted", key.name()), Optional.of(key.key()));
        }
    }

    /**
     * The character whose recorded bed is at this position in this level, if
     * there is one.
     */
    private static Optional<Identifier> claimedBy(
            MinecraftServer server,
            ServerLevel level,
            BlockPos head
    ) {
        var story = StoryState.get(server);
        for (var id : story.npcIds()) {
            var other = story.npc(id);
            // A match needs both the head position and the home dimension. The first match in id
            // order is returned.
            if (other.bed().filter(head::equals).isPresent()
                    && other.home().filter(h -> h.dimension().equals(level.dimension())).isPresent()) {
                return Optional.of(id);
            }
        }
        return Optional.empty();
    }
}
