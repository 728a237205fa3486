/*
 * Item that glints once an invitation component is attached and builds its tooltip from that
 * component: a gray blank note when none is present, otherwise the bed coordinates and, outside
 * the overworld, the dimension identifier.
 */
package de.seltavel.wover.story.impl.item;

import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryInvitation;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class StoryInvitationItem extends Item {
    public StoryInvitationItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        /* Written invitations glint. */
        return stack.has(StoryDataComponents.INVITATION) || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> builder,
            TooltipFlag flag
    ) {
        // Base tooltip lines go first, so the invitation lines always follow them.
        super.appendHoverText(stack, context, display, builder, flag);

        StoryInvitation invitation = stack.get(StoryDataComponents.INVITATION);
        // A stack without the invitation component gets only the gray blank line and returns
        // early.
        if (invitation == null) {
            builder.accept(Component.translatable("wover.story.invitation.tooltip.blank")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // The bed's x, y and z are passed in that order as the three arguments of the translation
        // key.
        builder.accept(Component.translatable(
                "wover.story.invitation.tooltip.bed",
                invitation.bed().getX(),
                invitation.bed().getY(),
                invitation.bed().getZ()
        ).withStyle(ChatFormatting.GRAY));

        // Overworld invitations show no dimension line; any other dimension is shown as its raw
        // identifier in dark gray, untranslated.
        if (!invitation.dimension().equals(Level.OVERWORLD)) {
            builder.accept(Component.literal(invitation.dimension().identifier().toString())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
