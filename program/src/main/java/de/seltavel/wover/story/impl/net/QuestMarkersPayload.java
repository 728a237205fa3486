package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * The quest markers for the local player — one {@link Entry} per NPC, carrying the most
 * urgent {@link Mark} (a turn-in, then a new offer, then a gift, then a step).
 */
@ApiStatus.Internal
public record QuestMarkersPayload(List<Entry> marks) implements CustomPacketPayload {
    public static final Type<QuestMarkersPayload> TYPE =
            new Type<>(LibWoverStory.C.id("story_quest_markers"));

    /**
     * The excited-NPC state, ordered by importance — the ORDER IS WIRE FORMAT (sent as ordinal).
     */
    public enum Mark {
        /**
         * The declaration order is both the importance ranking and the wire ordinal, so inserting
         * or reordering changes both.
         */
        NONE, STEP, GIFT, OFFER, TURN_IN;

        /** The more important of the two. */
        public Mark max(Mark o) {
            // Compares by ordinal; on a tie it keeps this.
            return ordinal() >= o.ordinal() ? this : o;
        }

        /** Whether this is a quest on offer or a turn-in. */
        public boolean isBang() {
            return this == OFFER || this == TURN_IN;
        }
    }

    /**
     * One carrier for a player's excited-NPC facts; {@link #mark()} resolves it to the single
     * most-important {@link Mark}.
     *
     * @param offers how many quests the NPC offers (0 = none)
     * @param turnIn a finished quest can be turned in
     * @param gift   a gift is pending
     * @param step   the NPC is the next step of a quest
     */
    public record Outlook(int offers, boolean turnIn, boolean gift, boolean step) {
        public static final Outlook NONE = new Outlook(0, false, false, false);

        /** The one urgency — turn-in beats an offer beats a gift beats a step. */
        public Mark mark() {
            // The checks follow the Mark ranking from highest down. Only offers > 0 counts as an
            // offer, so zero or a negative count falls through.
            if (turnIn) return Mark.TURN_IN;
            if (offers > 0) return Mark.OFFER;
            if (gift) return Mark.GIFT;
            return step ? Mark.STEP : Mark.NONE;
        }

        /**
         * Fields go out in the order offers, turnIn, gift, step; offers is a VarInt.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Outlook> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Outlook::offers,
                ByteBufCodecs.BOOL, Outlook::turnIn,
                ByteBufCodecs.BOOL, Outlook::gift,
                ByteBufCodecs.BOOL, Outlook::step,
                Outlook::new);
    }

    /** One marker: which NPC, and the most urgent thing about them. */
    public record Entry(Identifier npc, Mark mark) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Entry::npc,
                ByteBufCodecs.idMapper(i -> Mark.values()[i], Enum::ordinal), Entry::mark,
                Entry::new);
    }

    /** Upper bound on entries per packet. */
    public static final int MAX_ENTRIES = 512;

    /**
     * The list codec refuses more than 512 entries, so a larger list fails to encode or decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestMarkersPayload> STREAM_CODEC = StreamCodec.composite(
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)), QuestMarkersPayload::marks,
            QuestMarkersPayload::new);

    @Override
    public Type<QuestMarkersPayload> type() {
        return TYPE;
    }
}
