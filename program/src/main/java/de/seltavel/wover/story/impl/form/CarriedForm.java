package de.seltavel.wover.story.impl.form;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.DownedForm;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.impl.FormLogic;
import de.seltavel.wover.story.impl.VesselItems;
import de.seltavel.wover.story.impl.WispCompanions;
import de.seltavel.wover.story.impl.block.StoryVesselBlock;
import de.seltavel.wover.story.impl.block.VesselBlockEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The downed NPC is carried in a vessel: placed as a vessel block near them, or handed out as a
 * vessel item when no spot is free or when it is reforged.
 *
 * @param vessel        The vessel block (and item) id.
 * @param wisp          Whether the NPC's wisp companion is refreshed whenever the vessel is created.
 * @param revivalColors The colours stored under {@code "revival_colors"}.
 * @param wispTint      The wisp tint stored under {@code "wisp_tint"}.
 */
@ApiStatus.Internal
public record CarriedForm(
        Identifier vessel,
        boolean wisp,
        List<Integer> revivalColors,
        int wispTint
) implements DownedForm {

    /**
     * Only "vessel" is required. Missing fields decode to false, an empty list and the same
     * default tint that the three-argument constructor passes, so a change to one default has to
     * be made in both places.
     */
    public static final MapCodec<CarriedForm> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("vessel").forGetter(CarriedForm::vessel),
            Codec.BOOL.optionalFieldOf("wisp", false).forGetter(CarriedForm::wisp),
            Codec.INT.listOf().optionalFieldOf("revival_colors", List.of()).forGetter(CarriedForm::revivalColors),
            Codec.INT.optionalFieldOf("wisp_tint", 10275071).forGetter(CarriedForm::wispTint)
    ).apply(i, CarriedForm::new));

    public CarriedForm(Identifier vessel, boolean wisp, List<Integer> revivalColors) {
        this(vessel, wisp, revivalColors, 10275071);
    }

    public CarriedForm(Identifier vessel, boolean wisp) {
        this(vessel, wisp, List.of());
    }

    public CarriedForm(Identifier vessel) {
        this(vessel, false);
    }

    @Override
    public MapCodec<CarriedForm> codec() {
        return CODEC;
    }

    /**
     * The vessel block, when the vessel id names a {@link StoryVesselBlock}.
     */
    public Optional<StoryVesselBlock> block() {
        // Any id that is unregistered or names some other kind of block gives empty. That makes
        // create fail and leaves sound() empty.
        return BuiltInRegistries.BLOCK.getOptional(vessel)
                .filter(b -> b instanceof StoryVesselBlock)
                .map(b -> (StoryVesselBlock) b);
    }

    /**
     * The stack records the NPC id and generation. Both the dropped-item path and reforge hand out
     * a stack built here.
     */
    public ItemStack vesselStack(Identifier npc, int generation) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(vessel));
        stack.set(StoryDataComponents.VESSEL_NPC, npc);
        stack.set(StoryDataComponents.VESSEL_GENERATION, generation);
        return stack;
    }

    @Override
    public boolean create(ServerLevel level, NpcKey npc, NpcState state, BlockPos near) {
        Optional<StoryVesselBlock> vesselBlock = block();
        // This is checked before anything is placed or dropped, so a vessel id that is not a
        // vessel block changes neither the world nor the state and returns false.
        if (vesselBlock.isEmpty()) {
            LibWoverStory.C.LOG.error(String.valueOf(npc.key().identifier()) + ": the vessel " + vessel
                    + " is not a block of the kind wover:story/vessel");
            return false;
        }

        Identifier who = npc.key().identifier();
        Optional<BlockPos> spot = FormLogic.vesselSpot(level, near);
        // On this path the state's form is left as it was. Only the block path records a position.
        if (spot.isEmpty()) {
            // No free spot for the block: drop the vessel as an item, kept above the world's bottom.
            BlockPos fall = new BlockPos(near.getX(), Math.max(near.getY(), level.getMinY() + 2), near.getZ());
            VesselItems.drop(level,
                    fall.getX() + 0.5,
                    fall.getY() + 0.5,
                    fall.getZ() + 0.5,
                    vesselStack(who, state.generation()));
            companion(level, who);
            return true;
        }

        // The block must be placed before its block entity can be looked up on the next line.
        level.setBlock(spot.get(), vesselBlock.get().defaultBlockState(), Block.UPDATE_ALL);
        // A block entity of another type is not set up, but the form is still recorded and true is
        // returned.
        if (level.getBlockEntity(spot.get()) instanceof VesselBlockEntity vessel) {
            vessel.setup(who, state.generation());
        }
        // No entity UUID is stored, because the vessel is a block.
        state.setForm(Optional.of(new NpcState.Form(level.dimension(), spot.get(), Optional.empty())));
        companion(level, who);
        return true;
    }

    /**
     * Refreshes the NPC's wisp companion when this form has one.
     */
    private void companion(ServerLevel level, Identifier who) {
        if (wisp) {
            WispCompanions.refresh(level.getServer(), who);
        }
    }

    @Override
    public boolean reforge(ServerLevel level, NpcKey npc, NpcState state, BlockPos spot, @Nullable ServerPlayer by) {
        ItemStack stack = vesselStack(npc.key().identifier(), state.generation());
        // With no player, or a full inventory, the stack drops 1.2 blocks above the spot instead.
        if (by == null || !by.getInventory().add(stack)) {
            ItemEntity dropped = VesselItems.drop(level,
                    spot.getX() + 0.5,
                    spot.getY() + 1.2,
                    spot.getZ() + 0.5,
                    stack);
            // A zero pickup delay lets the item be picked up at once.
            dropped.setPickUpDelay(0);
        }
        companion(level, npc.key().identifier());
        // Reforging always reports success, whether the stack went to the inventory or to the
        // ground.
        return true;
    }

    @Override
    public Optional<Identifier> sound() {
        return block().map(StoryVesselBlock::sound);
    }

    @Override
    public Optional<Identifier> particle() {
        return Optional.empty();
    }
}
