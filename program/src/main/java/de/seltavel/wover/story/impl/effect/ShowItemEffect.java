package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.ItemToasts;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

import org.jetbrains.annotations.ApiStatus;

/**
 * Shows the player an item without giving it, with an optional line of text. The toast names the
 * given NPC, or the screen's speaker if no NPC is given; a client without toasts gets the text in
 * chat.
 */
@ApiStatus.Internal
public record ShowItemEffect(ItemStackTemplate item, Optional<Component> text,
                             Optional<ResourceKey<NpcDefinition>> npc) implements StoryEffect {
    public static final MapCodec<ShowItemEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    ItemStackTemplate.CODEC.fieldOf("item").forGetter(ShowItemEffect::item),
                    ComponentSerialization.CODEC.optionalFieldOf("text").forGetter(ShowItemEffect::text),
                    NpcRegistry.KEY_CODEC.optionalFieldOf("npc").forGetter(ShowItemEffect::npc))
            .apply(i, ShowItemEffect::new));

    @Override
    public MapCodec<ShowItemEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        ItemStack stack = item.create();
        if (stack.isEmpty()) return;
        Component line = text.orElse(stack.getHoverName());
        if (!ItemToasts.show(ctx.server(), player, stack, line, npc.or(ctx::speaker))) {
            player.sendSystemMessage(line);
        }
    }
}
