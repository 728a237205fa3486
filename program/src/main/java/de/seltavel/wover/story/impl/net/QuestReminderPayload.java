/*
 * Packs the waiting quests, grouped by the NPC that gives them, into one custom payload with a
 * journal flag. The codecs nest outward: each Quest encodes its title and ongoing flag, each Npc
 * encodes its name and its quest list, and the payload encodes its NPC list and then the flag. One
 * MAX_ENTRIES cap bounds both list levels, so a packet holds at most 64 NPCs of 64 quests each.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.ApiStatus;

/**
 * The waiting quests grouped by the quest-giving NPC, plus a {@code journal} flag.
 */
@ApiStatus.Internal
public record QuestReminderPayload(List<Npc> npcs, boolean journal) implements CustomPacketPayload {
    /** Upper bound on list entries per packet. */
    public static final int MAX_ENTRIES = 64;

    public static final Type<QuestReminderPayload> TYPE =
            new Type<>(LibWoverStory.C.id("story_quest_reminder"));

    /**
     * One waiting quest: its title and whether the player already took it.
     */
    public record Quest(Component title, boolean ongoing) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Quest> STREAM_CODEC = StreamCodec.composite(
                ComponentSerialization.TRUSTED_STREAM_CODEC, Quest::title,
                ByteBufCodecs.BOOL, Quest::ongoing,
                Quest::new);
    }

    /**
     * One quest-giving NPC: its display name and the quests it has waiting, capped at MAX_ENTRIES
     * on the wire.
     */
    public record Npc(Component name, List<Quest> quests) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Npc> STREAM_CODEC = StreamCodec.composite(
                ComponentSerialization.TRUSTED_STREAM_CODEC, Npc::name,
                Quest.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)), Npc::quests,
                Npc::new);
    }

    /**
     * Field order here is the wire order: the NPC list goes first and the journal flag last.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestReminderPayload> STREAM_CODEC = StreamCodec.composite(
            Npc.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)), QuestReminderPayload::npcs,
            ByteBufCodecs.BOOL, QuestReminderPayload::journal,
            QuestReminderPayload::new);

    @Override
    public Type<QuestReminderPayload> type() {
        return TYPE;
    }
}
