package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * Server -> client journal feed: the player's quest log plus one optional toast
 * notice, and the characters the player has met.
 */
@ApiStatus.Internal
public record JournalPayload(boolean open, List<Quest> quests, Optional<Notice> notice, List<Character> characters)
        implements CustomPacketPayload {

    /**
     * Upper bound on the quests and stages a feed may carry, so a hostile
     * length-prefix cannot drive an allocation.
     */
    public static final int MAX_ENTRIES = 512;

    public static final Type<JournalPayload> TYPE =
            new Type<>(LibWoverStory.C.id("story_journal"));
    /**
     * write and read walk the same fields in the same order, with no per-field tags or lengths. A
     * field added, dropped or moved on one side must change identically on the other, or every
     * later field decodes as garbage.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JournalPayload> STREAM_CODEC =
            StreamCodec.of(JournalPayload::write, JournalPayload::read);

    // server-authored text travels with the trusted rich-text codec
    private static void writeComponent(final RegistryFriendlyByteBuf buf, final Component component) {
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, component);
    }

    /**
     * Nothing here checks sizes against MAX_ENTRIES. A feed with more than 512 quests, or a quest
     * with more than 512 stages, still encodes, but read refuses it.
     */
    private static void write(final RegistryFriendlyByteBuf buf, final JournalPayload payload) {
        buf.writeBoolean(payload.open);
        buf.writeVarInt(payload.quests.size());
        for (final Quest quest : payload.quests) {
            buf.writeIdentifier(quest.id);
            writeComponent(buf, quest.title);
            buf.writeOptional(quest.icon,
                    (b, icon) -> b.writeIdentifier(icon));
            // Giver fields go out as npc, name, portrait, model, texture, face. The Giver
            // constructor in read takes its arguments in that same order.
            buf.writeOptional(quest.giver,
                    (b, giver) -> {
                        b.writeIdentifier(giver.npc);
                        // The lambda's buffer is typed as the plain byte buffer, but the component
                        // and face codecs need the registry-aware type. writeOptional hands back
                        // the outer buffer, so the cast holds.
                        writeComponent((RegistryFriendlyByteBuf) b, giver.name);
                        b.writeOptional(giver.portrait,
                                (bb, portrait) -> bb.writeIdentifier(portrait));
                        b.writeIdentifier(giver.model);
                        b.writeIdentifier(giver.texture);
                        RelationshipPayload.FACE_CODEC.encode((RegistryFriendlyByteBuf) b, giver.face);
                    });
            // writeEnum sends the ordinal, so the order of the enum's constants is part of the
            // format.
            buf.writeEnum(quest.state);
            buf.writeVarInt(quest.stages.size());
            for (final Stage stage : quest.stages) {
                writeComponent(buf, stage.text);
                buf.writeEnum(stage.state);
            }
            // When and how the quest ended
            buf.writeBoolean(quest.finished.isPresent());
            // OptionalLong has no writeOptional helper, so it goes out as a presence flag. The
            // long follows only when that flag is true.
            if (quest.finished.isPresent()) {
                buf.writeLong(quest.finished.getAsLong());
            }
            buf.writeOptional(quest.closedBy,
                    (bb, closedBy) -> writeComponent((RegistryFriendlyByteBuf) bb, closedBy));
        }
        buf.writeOptional(payload.notice, (b, notice) -> {
            writeComponent((RegistryFriendlyByteBuf) b, notice.title);
            b.writeEnum(notice.kind);
            // The satisfied stage's text and the newly current stage's text
            b.writeOptional(notice.done, (bb, done) -> writeComponent((RegistryFriendlyByteBuf) bb, done));
            b.writeOptional(notice.next, (bb, next) -> writeComponent((RegistryFriendlyByteBuf) bb, next));
        });
        buf.writeVarInt(payload.characters.size());
        for (final Character character : payload.characters) {
            buf.writeIdentifier(character.npc);
            writeComponent(buf, character.name);
            buf.writeOptional(character.title, (b, title) -> writeComponent((RegistryFriendlyByteBuf) b, title));
            buf.writeIdentifier(character.model);
            buf.writeIdentifier(character.texture);
            RelationshipPayload.FACE_CODEC.encode(buf, character.face);
            buf.writeOptional(character.relationship, (b, relationship) -> b.writeVarInt(relationship));
            buf.writeVarInt(character.openQuests);
            QuestMarkersPayload.Outlook.STREAM_CODEC.encode(buf, character.outlook);
        }
    }

    private static JournalPayload read(final RegistryFriendlyByteBuf buf) {
        final boolean open = buf.readBoolean();
        // A negative count passes the MAX_ENTRIES check. The ArrayList constructor then throws
        // IllegalArgumentException for it, so decoding still fails before the loop.
        final int count = buf.readVarInt();
        // Bound the count before allocating - a hostile peer must not be
        // able to declare Integer.MAX_VALUE quests.
        if (count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many quests: " + count);
        }
        final List<Quest> quests = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            final Identifier id = buf.readIdentifier();
            final Component title = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
            final Optional<Identifier> icon = buf.readOptional(b -> b.readIdentifier());
            final Optional<Giver> giver = buf.readOptional(b -> new Giver(
                    b.readIdentifier(),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode((RegistryFriendlyByteBuf) b),
                    b.readOptional(bb -> bb.readIdentifier()),
                    b.readIdentifier(),
                    b.readIdentifier(),
                    RelationshipPayload.FACE_CODEC.decode((RegistryFriendlyByteBuf) b)));
            final State state = buf.readEnum(State.class);
            final int stageCount = buf.readVarInt();
            if (stageCount > MAX_ENTRIES) {
                // The inner count: a hostile peer must not declare
                // Integer.MAX_VALUE stages and allocate before the buffer underflows.
                throw new IllegalArgumentException("Too many stages: " + stageCount);
            }
            // Same bound as the quest count. At 512 quests each presizing 512 stages, one feed can
            // reserve at most 262,144 stage slots.
            final List<Stage> stages = new ArrayList<>(stageCount);
            for (int s = 0; s < stageCount; s++) {
                stages.add(new Stage(
                        ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                        buf.readEnum(StageState.class)));
            }
            // Mirrors write's layout: a flag, then a long only when the flag is true.
            final OptionalLong finished = buf.readBoolean()
                    ? OptionalLong.of(buf.readLong())
                    : OptionalLong.empty();
            final Optional<Component> closedBy = buf.readOptional(b -> ComponentSerialization.TRUSTED_STREAM_CODEC.decode((RegistryFriendlyByteBuf) b));
            // List.copyOf leaves each decoded quest's stages immutable.
            quests.add(new Quest(id, title, icon, giver, state, List.copyOf(stages), finished, closedBy));
        }
        final Optional<Notice> notice = buf.readOptional(b -> new Notice(
                ComponentSerialization.TRUSTED_STREAM_CODEC.decode((RegistryFriendlyByteBuf) b),
                b.readEnum(Kind.class),
                b.readOptional(bb -> ComponentSerialization.TRUSTED_STREAM_CODEC.decode((RegistryFriendlyByteBuf) bb)),
                b.readOptional(bb -> ComponentSerialization.TRUSTED_STREAM_CODEC.decode((RegistryFriendlyByteBuf) bb))));
        final int characterCount = buf.readVarInt();
        if (characterCount > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many characters: " + characterCount);
        }
        final List<Character> characters = new ArrayList<>(characterCount);
        for (int i = 0; i < characterCount; i++) {
            characters.add(new Character(
                    buf.readIdentifier(),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                    buf.readOptional(b -> ComponentSerialization.TRUSTED_STREAM_CODEC.decode((RegistryFriendlyByteBuf) b)),
                    buf.readIdentifier(),
                    buf.readIdentifier(),
                    RelationshipPayload.FACE_CODEC.decode(buf),
                    buf.readOptional(b -> b.readVarInt()),
                    buf.readVarInt(),
                    QuestMarkersPayload.Outlook.STREAM_CODEC.decode(buf)));
        }
        // The quest list is copied the same way, so a decoded feed cannot be modified.
        return new JournalPayload(open, List.copyOf(quests), notice, List.copyOf(characters));
    }

    @Override
    public Type<JournalPayload> type() {
        return TYPE;
    }

    /**
     * Sent by ordinal. Inserting, removing or reordering constants changes what each number means,
     * and builds with different orders misread each other.
     */
    public enum State {
        ACTIVE, AVAILABLE, COMPLETED, CLOSED, FAILED
    }

    /**
     * Also sent by ordinal; the same ordering rule applies.
     */
    public enum StageState {
        DONE, CURRENT, FAILED
    }

    /**
     * Also sent by ordinal; the same ordering rule applies.
     */
    public enum Kind {
        STARTED, UPDATED, COMPLETED, FAILED
    }

    /**
     * One stage of a quest as the player may see it: finished, current, or failed.
     */
    public record Stage(Component text, StageState state) {
    }

    /**
     * Who gave the quest, with the data needed to render their head.
     */
    public record Giver(Identifier npc, Component name, Optional<Identifier> portrait,
                        Identifier model, Identifier texture, NpcDefinition.Face face) {
    }

    /**
     * One quest row. {@code finished}/{@code closedBy} describe how the quest
     * ended; both stay empty while it's still underway.
     */
    public record Quest(Identifier id, Component title, Optional<Identifier> icon,
                        Optional<Giver> giver, State state, List<Stage> stages,
                        OptionalLong finished, Optional<Component> closedBy) {
        /**
         * Drops the outcome - for callers building a quest that never finished.
         */
        public Quest(final Identifier id, final Component title, final Optional<Identifier> icon,
                     final Optional<Giver> giver, final State state, final List<Stage> stages) {
            // Leaves finished and closedBy empty. write then sends a false flag and an absent
            // optional for them.
            this(id, title, icon, giver, state, stages, OptionalLong.empty(), Optional.empty());
        }
    }

    /**
     * A character the player has met: looks, standing, how many quests they still have open and
     * what they have on offer.
     */
    public record Character(Identifier npc, Component name, Optional<Component> title, Identifier model,
                            Identifier texture, NpcDefinition.Face face, Optional<Integer> relationship,
                            int openQuests, QuestMarkersPayload.Outlook outlook) {
    }

    /**
     * The toast to raise when a feed update arrives. {@code done} and
     * {@code next} optionally carry pre-rendered step text.
     */
    public record Notice(Component title, Kind kind,
                         Optional<Component> done, Optional<Component> next) {
        /**
         * Drops the step text - for the notices that have nothing to say beyond
         * the quest's name.
         */
        public Notice(final Component title, final Kind kind) {
            // Both step texts are empty, so write sends two absent flags after the kind.
            this(title, kind, Optional.empty(), Optional.empty());
        }
    }
}
