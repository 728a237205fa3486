/*
 * Spawns a downed NPC as a tinted wisp entity. create places the wisp at a spot chosen by
 * FormLogic.wispSpot, and reforge places it two blocks above the altar. Both go through spawn,
 * which sets up the entity, records its dimension, position and UUID in the NpcState, and reports
 * success only if the level accepts it. The codec and of hand out the shared INSTANCE for the
 * default tint.
 */
package de.seltavel.wover.story.impl.form;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.DownedForm;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryEntities;
import de.seltavel.wover.story.api.StoryWisp;
import de.seltavel.wover.story.impl.FormLogic;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The downed NPC returns as a tinted wisp entity.
 *
 * <p>The default tint always maps to the shared {@link #INSTANCE}.</p>
 */
@ApiStatus.Internal
public record WispForm(int tint) implements DownedForm {

    /** The default-coloured wisp; {@link #of} returns it for the default tint. */
    public static final WispForm INSTANCE = new WispForm(10275071);

    /**
     * Decoding goes through of rather than the constructor, so a missing tint field yields the
     * shared INSTANCE.
     */
    public static final MapCodec<WispForm> CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(
                    Codec.INT.optionalFieldOf("tint", 10275071).forGetter(WispForm::tint)
            ).apply(i, WispForm::of)
    );

    public static WispForm of(int tint) {
        return tint == 10275071 ? INSTANCE : new WispForm(tint);
    }

    @Override
    public MapCodec<WispForm> codec() {
        return CODEC;
    }

    @Override
    public Optional<Identifier> sound() {
        return Optional.empty();
    }

    @Override
    public Optional<Identifier> particle() {
        return Optional.empty();
    }

    @Override
    public boolean create(ServerLevel level, NpcKey npc, NpcState state, BlockPos near) {
        BlockPos spot = FormLogic.wispSpot(level, near);
        // This is true only when the entity was created and the level added it.
        return spawn(level, npc, state, spot, tint).isPresent();
    }

    @Override
    public boolean reforge(ServerLevel level, NpcKey npc, NpcState state, BlockPos altar, @Nullable ServerPlayer by) {
        // There is no spot search here, unlike create: the wisp goes straight two blocks above the
        // altar.
        return spawn(level, npc, state, altar.above(2), tint).isPresent();
    }

    private static Optional<StoryWisp> spawn(
            ServerLevel level,
            NpcKey npc,
            NpcState state,
            BlockPos pos,
            int tint
    ) {
        StoryWisp wisp = StoryEntities.STORY_WISP.create(level, EntitySpawnReason.COMMAND);
        if (wisp == null) return Optional.empty();

        // The wisp is centred on the block horizontally, with a random yaw from 0 to 360 degrees
        // and level pitch.
        wisp.snapTo(
                pos.getX() + 0.5,
                pos.getY(),
                pos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360F,
                0F
        );
        wisp.setCharacter(npc);
        wisp.setGeneration(state.generation());
        wisp.setTint(tint);
        // The form is written before the entity joins the level, and it is cleared again below if
        // the level refuses the entity. A failed spawn therefore leaves the state with no form.
        state.setForm(Optional.of(new NpcState.Form(level.dimension(), pos, Optional.of(wisp.getUUID()))));

        if (!level.addFreshEntity(wisp)) {
            state.setForm(Optional.empty());
            return Optional.empty();
        }
        return Optional.of(wisp);
    }

    @Override
    public String toString() {
        // For example, tint 255 prints as "wover:wisp[tint=255]".
        return tint == 10275071
                ? "wover:wisp"
                : "wover:wisp[tint=" + tint + "]";
    }
}
