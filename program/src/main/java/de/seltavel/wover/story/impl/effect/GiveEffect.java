/*
 * A story effect that creates a stack from an item template, places it in the player's inventory
 * and shows a toast about it. The toast names the effect's NPC if one is set, and otherwise the
 * speaker supplied by the effect context. The one-argument constructor builds an effect with no
 * NPC.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.ItemToasts;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

import org.jetbrains.annotations.ApiStatus;

/**
 * Gives the player an item.
 * <p>
 * The toast names the given NPC, or the dialog's speaker if no NPC is given.
 */
@ApiStatus.Internal
public record GiveEffect(ItemStackTemplate item, Optional<ResourceKey<NpcDefinition>> npc) implements StoryEffect {
    public static final MapCodec<GiveEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    ItemStackTemplate.CODEC.fieldOf("item").forGetter(GiveEffect::item),
                    NpcRegistry.KEY_CODEC.optionalFieldOf("npc").forGetter(GiveEffect::npc))
            .apply(i, GiveEffect::new));

    public GiveEffect(ItemStackTemplate item) {
        this(item, Optional.empty());
    }

    @Override
    public MapCodec<GiveEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        ItemStack stack = item.create();
        // A template that produces an empty stack gives nothing and shows no toast.
        if (stack.isEmpty()) {
            return;
        }

        // The copy is taken before placing because placeItemBackInInventory can shrink the
        // original stack as it inserts it. Without the copy, the toast could show a changed or
        // zero count.
        ItemStack shown = stack.copy();
        player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
        ItemToasts.got(ctx.server(), player, shown, npc.or(ctx::speaker));
    }
}
