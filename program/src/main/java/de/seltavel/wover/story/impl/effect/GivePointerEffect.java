package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.PointerWhen;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryTarget;
import de.seltavel.wover.story.impl.ItemToasts;
import de.seltavel.wover.story.impl.StoryPointers;
import de.seltavel.wover.story.impl.StoryTargets;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;

import org.jetbrains.annotations.ApiStatus;

/**
 * Gives the player an item that points to a target: a map when the item is a map, a pointer item
 * otherwise.
 *
 * @param item      What to give; a map item is given as a map of the way.
 * @param target    Where the item points.
 * @param name      Given to the item.
 * @param label     Given to a pointer item.
 * @param lore      Given to the item.
 * @param zoom      The map's zoom, from 0 to 4.
 * @param decoration Which marker a map places at the target.
 * @param npc       The character shown with the item; empty uses the dialog's speaker.
 */
@ApiStatus.Internal
public record GivePointerEffect(
        Item item,
        StoryTarget target,
        Optional<Component> name,
        Optional<Component> label,
        List<Component> lore,
        int zoom,
        Holder<MapDecorationType> decoration,
        Optional<ResourceKey<NpcDefinition>> npc,
        Optional<PointerWhen> when,
        int minDistance
) implements StoryEffect {
    /** The zoom used when none is given. */
    public static final int DEFAULT_ZOOM = 2;

    /** A pointer that always points, or a map given however near the target is. */
    public GivePointerEffect(
            Item item,
            StoryTarget target,
            Optional<Component> name,
            Optional<Component> label,
            List<Component> lore,
            int zoom,
            Holder<MapDecorationType> decoration,
            Optional<ResourceKey<NpcDefinition>> npc
    ) {
        this(item, target, name, label, lore, zoom, decoration, npc, Optional.empty(), 0);
    }

    /**
     * Without a character of its own, the item is shown with the dialog's speaker.
     */
    public GivePointerEffect(
            Item item,
            StoryTarget target,
            Optional<Component> name,
            Optional<Component> label,
            List<Component> lore,
            int zoom,
            Holder<MapDecorationType> decoration
    ) {
        this(item, target, name, label, lore, zoom, decoration, Optional.empty());
    }

    /**
     * Only "item" and "target" are required. "lore" defaults to an empty list, "zoom" to
     * DEFAULT_ZOOM and "decoration" to the target marker. A zoom outside 0 to 4 fails to decode.
     * After decoding, the item is checked too, so naming air is rejected.
     */
    public static final MapCodec<GivePointerEffect> CODEC = RecordCodecBuilder
            .<GivePointerEffect>mapCodec(i -> i
                    .group(
                            BuiltInRegistries.ITEM.byNameCodec()
                                                  .fieldOf("item")
                                                  .forGetter(GivePointerEffect::item),
                            StoryTarget.CODEC
                                    .fieldOf("target")
                                    .forGetter(GivePointerEffect::target),
                            ComponentSerialization.CODEC
                                    .optionalFieldOf("name")
                                    .forGetter(GivePointerEffect::name),
                            ComponentSerialization.CODEC
                                    .optionalFieldOf("label")
                                    .forGetter(GivePointerEffect::label),
                            ComponentSerialization.CODEC
                                    .listOf()
                                    .optionalFieldOf("lore", List.of())
                                    .forGetter(GivePointerEffect::lore),
                            Codec.intRange(0, 4)
                                 .optionalFieldOf("zoom", DEFAULT_ZOOM)
                                 .forGetter(GivePointerEffect::zoom),
                            MapDecorationType.CODEC
                                    .optionalFieldOf("decoration", MapDecorationTypes.TARGET_X)
                                    .forGetter(GivePointerEffect::decoration),
                            NpcRegistry.KEY_CODEC
                                    .optionalFieldOf("npc")
                                    .forGetter(GivePointerEffect::npc),
                            PointerWhen.CODEC
                                    .optionalFieldOf("when")
                                    .forGetter(GivePointerEffect::when),
                            Codec.intRange(0, Integer.MAX_VALUE)
                                 .optionalFieldOf("min_distance", 0)
                                 .forGetter(GivePointerEffect::minDistance)
                    )
                    .apply(i, GivePointerEffect::new)
            )
            .validate(e -> e.item == Items.AIR
                    ? DataResult.error(() -> "wover:give_pointer needs an item")
                    : DataResult.success(e));

    @Override
    public MapCodec<GivePointerEffect> codec() {
        return CODEC;
    }

    /**
     * Builds what this effect would give, from the player's position: a map for a map item, a
     * pointer item for anything else.
     */
    public ItemStack create(ServerPlayer player) {
        // Both kinds are built from the player's block position at the time the effect runs. Only
        // a map uses zoom and decoration, and only a pointer uses label, so each kind ignores the
        // other's fields.
        // A map is not given while the player is nearer to the target than minDistance.
        if (StoryPointers.isMap(item) && minDistance > 0 && StoryTargets.locate(player.level(), player.blockPosition(), target)
                .filter(at -> at.dimension() == player.level().dimension()
                        && at.pos().distSqr(player.blockPosition()) < (double) minDistance * minDistance)
                .isPresent()) {
            return ItemStack.EMPTY;
        }
        return StoryPointers.isMap(item)
                ? StoryPointers.map(
                player.level(),
                player.blockPosition(),
                target,
                name,
                lore,
                zoom,
                decoration
        )
                : StoryPointers.pointer(
                item,
                player.level(),
                player.blockPosition(),
                target,
                name,
                label,
                lore,
                when
        );
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        var stack = create(player);
        // An empty stack also shows no toast.
        if (stack.isEmpty()) return; // nothing to give

        // Placing the stack in the inventory may use it up, so the toast gets a copy.
        var shown = stack.copy();
        // The copy must be taken before this line, because placing the stack may change it.
        player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
        // The effect's own character wins, and the speaker is only asked when there is none. Both
        // may be empty.
        ItemToasts.got(ctx.server(), player, shown, npc.or(ctx::speaker));
    }
}
