/*
 * Carries a whole dialog node from server to client: session number, dialog id, optional speaker
 * details, background and sparkle effect, page texts, choices, four boolean flags and the close
 * button's text and icon. write and read hand-code the wire format, so every field must be written
 * and read in exactly the same order, and each optional field is preceded by a presence flag. read
 * checks the page and option counts against MAX_ENTRIES before allocating, clamps the sparkle
 * values, and copies both lists into unmodifiable ones. Two shorter constructors fill the trailing
 * fields with defaults for callers that don't set them.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.ScreenSparkles;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * Server -> client: open the dialog screen on this dialog node, with its
 * speaker, pages and options.
 */
@ApiStatus.Internal
public record OpenDialogPayload(
        int session,
        Identifier dialog,
        Optional<Identifier> speaker,
        Optional<Component> speakerName,
        Optional<Identifier> speakerPortrait,
        Optional<Identifier> background,
        Optional<ScreenSparkles> sparkles,
        Optional<Component> title,
        List<Component> pages,
        List<Option> options,
        boolean closeable,
        boolean pause,
        boolean returns,
        boolean atOptions,
        Optional<Component> speakerTitle,
        Optional<Component> closeText,
        OptionIcon closeIcon) implements CustomPacketPayload {

    /**
     * Upper bound on the pages and options a dialog node may carry, so a hostile
     * length-prefix cannot drive an allocation.
     */
    public static final int MAX_ENTRIES = 256;

    /** The mark a choice carries. */
    public enum OptionIcon {
        /**
         * writeEnum sends the constant's ordinal as a VarInt, so reordering or inserting constants
         * changes what both sides read; client and server must share this order.
         */
        NONE, QUEST, EXIT, BACK, SHOP
    }

    /**
     * A choice as presented: its {@code id}, display {@code text}, whether it
     * was already {@code asked}, and its {@code icon}.
     */
    public record Option(String id, Component text, boolean asked, OptionIcon icon) {
        /**
         * The asked flag defaults to false, the icon to none.
         */
        public Option(final String id, final Component text) {
            this(id, text, false, OptionIcon.NONE);
        }
    }

    public static final Type<OpenDialogPayload> TYPE =
            new Type<>(LibWoverStory.C.id("story_open_dialog"));

    // server-authored text travels with the trusted rich-text codec
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenDialogPayload> STREAM_CODEC =
            StreamCodec.of(OpenDialogPayload::write, OpenDialogPayload::read);

    /**
     * Leaves speakerTitle and closeText empty and sets the close icon to EXIT.
     */
    public OpenDialogPayload(
            final int session,
            final Identifier dialog,
            final Optional<Identifier> speaker,
            final Optional<Component> speakerName,
            final Optional<Identifier> speakerPortrait,
            final Optional<Identifier> background,
            final Optional<ScreenSparkles> sparkles,
            final Optional<Component> title,
            final List<Component> pages,
            final List<Option> options,
            final boolean closeable,
            final boolean pause,
            final boolean returns,
            final boolean atOptions) {
        this(session, dialog, speaker, speakerName, speakerPortrait, background, sparkles,
                title, pages, options, closeable, pause, returns, atOptions, Optional.empty(), Optional.empty(),
                OptionIcon.EXIT);
    }

    /**
     * Also sets returns and atOptions to false, on top of the defaults the longer overload
     * applies.
     */
    public OpenDialogPayload(
            final int session,
            final Identifier dialog,
            final Optional<Identifier> speaker,
            final Optional<Component> speakerName,
            final Optional<Identifier> speakerPortrait,
            final Optional<Identifier> background,
            final Optional<ScreenSparkles> sparkles,
            final Optional<Component> title,
            final List<Component> pages,
            final List<Option> options,
            final boolean closeable,
            final boolean pause) {
        this(session, dialog, speaker, speakerName, speakerPortrait, background, sparkles,
                title, pages, options, closeable, pause, false, false, Optional.empty(), Optional.empty(),
                OptionIcon.EXIT);
    }

    /**
     * Field order here is the wire format; any change must be mirrored line for line in read.
     */
    private static void write(final RegistryFriendlyByteBuf buf, final OpenDialogPayload payload) {
        // VarInt keeps small non-negative session numbers short: 0 to 127 take one byte, while a
        // negative value always takes five.
        buf.writeVarInt(payload.session);
        buf.writeIdentifier(payload.dialog);
        buf.writeOptional(payload.speaker,
                (b, speaker) -> b.writeIdentifier(speaker));
        buf.writeOptional(payload.speakerName,
                (b, speakerName) -> ComponentSerialization.TRUSTED_STREAM_CODEC.encode((RegistryFriendlyByteBuf) b, speakerName));
        buf.writeOptional(payload.speakerPortrait,
                (b, portrait) -> b.writeIdentifier(portrait));
        buf.writeOptional(payload.background,
                (b, background) -> b.writeIdentifier(background));
        // The count goes out as a VarInt and the colour as a full four-byte int; read clamps both,
        // so out-of-range values written here arrive altered.
        buf.writeOptional(payload.sparkles,
                (b, sparkles) -> {
                    b.writeVarInt(sparkles.count());
                    b.writeInt(sparkles.color());
                });
        buf.writeOptional(payload.title,
                (b, title) -> ComponentSerialization.TRUSTED_STREAM_CODEC.encode((RegistryFriendlyByteBuf) b, title));
        // Callers must keep pages at or below MAX_ENTRIES, because read throws on a larger count.
        buf.writeVarInt(payload.pages.size());
        for (final Component page : payload.pages) {
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, page);
        }
        // The same MAX_ENTRIES limit applies to options when they are read back.
        buf.writeVarInt(payload.options.size());
        for (final Option option : payload.options) {
            buf.writeUtf(option.id);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, option.text);
            buf.writeBoolean(option.asked);
            buf.writeEnum(option.icon);
        }
        // Four flags, one byte each, in this fixed order.
        buf.writeBoolean(payload.closeable);
        buf.writeBoolean(payload.pause);
        buf.writeBoolean(payload.returns);
        buf.writeBoolean(payload.atOptions);
        buf.writeOptional(payload.speakerTitle,
                (b, speakerTitle) -> ComponentSerialization.TRUSTED_STREAM_CODEC.encode((RegistryFriendlyByteBuf) b, speakerTitle));
        buf.writeOptional(payload.closeText,
                (b, closeText) -> ComponentSerialization.TRUSTED_STREAM_CODEC.encode((RegistryFriendlyByteBuf) b, closeText));
        // Unlike the text fields, the close icon has no presence flag and is always written.
        buf.writeEnum(payload.closeIcon);
    }

    private static OpenDialogPayload read(final RegistryFriendlyByteBuf buf) {
        final int session = buf.readVarInt();
        final Identifier dialog = buf.readIdentifier();
        final Optional<Identifier> speaker = buf.readOptional(b -> b.readIdentifier());
        final Optional<Component> speakerName = buf.readOptional(b -> ComponentSerialization.TRUSTED_STREAM_CODEC.decode((RegistryFriendlyByteBuf) b));
        final Optional<Identifier> speakerPortrait = buf.readOptional(b -> b.readIdentifier());
        final Optional<Identifier> background = buf.readOptional(b -> b.readIdentifier());
        // sparkle count is clamped to 1..256, colour to 24-bit RGB
        final Optional<ScreenSparkles> sparkles = buf.readOptional(b -> new ScreenSparkles(Math.min(256, Math.max(1, b.readVarInt())), b.readInt() & 0xFFFFFF));
        final Optional<Component> title = buf.readOptional(b -> ComponentSerialization.TRUSTED_STREAM_CODEC.decode((RegistryFriendlyByteBuf) b));
        final int pageCount = buf.readVarInt();
        // Only the upper bound is checked here; a negative count passes this check, but new
        // ArrayList then throws IllegalArgumentException.
        if (pageCount > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many dialog pages: " + pageCount);
        }
        // Allocation happens only after the check, so the declared count can reserve at most 256
        // slots.
        final List<Component> pages = new ArrayList<>(pageCount);
        for (int i = 0; i < pageCount; i++) {
            pages.add(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
        }
        final int optionCount = buf.readVarInt();
        if (optionCount > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many dialog options: " + optionCount);
        }
        final List<Option> options = new ArrayList<>(optionCount);
        for (int i = 0; i < optionCount; i++) {
            // Arguments are read left to right: id, text, asked, then icon, matching write.
            options.add(new Option(
                    buf.readUtf(),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                    buf.readBoolean(),
                    buf.readEnum(OptionIcon.class)));
        }
        final boolean closeable = buf.readBoolean();
        final boolean pause = buf.readBoolean();
        final boolean returns = buf.readBoolean();
        final boolean atOptions = buf.readBoolean();
        final Optional<Component> speakerTitle = buf.readOptional(b -> ComponentSerialization.TRUSTED_STREAM_CODEC.decode((RegistryFriendlyByteBuf) b));
        final Optional<Component> closeText = buf.readOptional(b -> ComponentSerialization.TRUSTED_STREAM_CODEC.decode((RegistryFriendlyByteBuf) b));
        final OptionIcon closeIcon = buf.readEnum(OptionIcon.class);
        // List.copyOf gives unmodifiable lists, so nothing that receives the decoded record can
        // alter its pages or options.
        return new OpenDialogPayload(session, dialog, speaker, speakerName, speakerPortrait,
                background, sparkles, title, List.copyOf(pages), List.copyOf(options), closeable, pause, returns, atOptions, speakerTitle,
                closeText, closeIcon);
    }

    @Override
    public Type<OpenDialogPayload> type() {
        return TYPE;
    }
}
