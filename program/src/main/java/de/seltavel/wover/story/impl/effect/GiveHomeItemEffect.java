/*
 * A story effect that hands the player a block item carrying a HOME_FOR marker for one NPC and
 * starts that NPC's home. apply first checks that the item is a BlockItem. It then builds the
 * stack with the marker, an optional custom name and lore, calls HomeRooms.begin, places the stack
 * and shows a toast naming the NPC. The marker holds the NPC identifier, the context's current
 * quest and the rules. EndHomeQuestEffect later looks for this same marker when it clears the
 * player's inventory.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.HomeFor;
import de.seltavel.wover.story.api.HomeRules;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.ItemToasts;
import de.seltavel.wover.story.impl.home.HomeRooms;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import org.jetbrains.annotations.ApiStatus;

/**
 * Gives the player an item bound to the NPC's home, and begins that home for
 * the player and the current quest.
 * <p>
 * Only block items can be used; for any other item the effect does nothing.
 */
@ApiStatus.Internal
public record GiveHomeItemEffect(
        Item item, ResourceKey<NpcDefinition> npc, HomeRules rules, Optional<Component> name, List<Component> lore)
        implements StoryEffect {
    public static final MapCodec<GiveHomeItemEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(GiveHomeItemEffect::item),
                    NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(GiveHomeItemEffect::npc),
                    HomeRules.CODEC
                            .optionalFieldOf("rules", HomeRules.NONE)
                            .forGetter(GiveHomeItemEffect::rules),
                    ComponentSerialization.CODEC.optionalFieldOf("name").forGetter(GiveHomeItemEffect::name),
                    Codec.list(ComponentSerialization.CODEC)
                            .optionalFieldOf("lore", List.of())
                            .forGetter(GiveHomeItemEffect::lore))
            .apply(i, GiveHomeItemEffect::new));

    @Override
    public MapCodec<GiveHomeItemEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // Non-block items still decode but do nothing here: no item, no home and no toast.
        if (!(item instanceof BlockItem)) {
            return;
        }

        ItemStack stack = new ItemStack(item);
        // The marker records ctx.quest(), so the same effect used in two quests produces
        // differently marked items.
        stack.set(StoryDataComponents.HOME_FOR, new HomeFor(npc.identifier(), ctx.quest(), rules));
        name.ifPresent(n -> stack.set(DataComponents.CUSTOM_NAME, n));

        // The first lore line names the NPC, followed by the configured lore
        List<Component> lines = new ArrayList<>();
        // The translated line takes the NPC's display name as its argument, so the lore always
        // opens with it, even when no lore is configured.
        lines.add(Component.translatable("wover.story.home.item.lore", NpcKeys.npc(npc.identifier()).name()));
        lines.addAll(lore);
        stack.set(DataComponents.LORE, new ItemLore(lines));

        HomeRooms.begin(ctx.server(), npc.identifier(), player, ctx.quest());

        // The copy keeps the full stack for the toast, since placing can shrink the original.
        ItemStack shown = stack.copy();
        player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
        ItemToasts.got(ctx.server(), player, shown, Optional.of(npc));
    }
}
