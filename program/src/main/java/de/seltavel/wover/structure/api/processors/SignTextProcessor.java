/*
 * Rewrites the block entity data of sign blocks while a structure is placed. processBlock hands
 * each sign's tag to rewrite. rewrite reads both sides and finds the first Entry whose placeholder
 * fills a whole line on either side. It then returns a copy of the tag with both sides rebuilt
 * through write and compose, plus the waxed flag and the key attachment. Entry lines go through
 * the LINE codec, which maps text pool references to unrolled translatable components and back,
 * and compose rolls them for each sign. When nothing matched, rewrite returns the very same tag
 * instance, and processBlock relies on that identity to keep the original block info.
 */
package de.seltavel.wover.structure.api.processors;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.structure.impl.processors.StructureProcessorManagerImpl;
import de.seltavel.wover.core.api.text.TextPools;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fills signs in a structure with text, color and glowing state when the
 * structure is placed.
 * <p>
 * A sign is picked by a placeholder written on one of its lines: either the
 * entry's marker, e.g.
 * <code>Entry.builder("shop").marker("{my_mod:shop}").front(...).build()</code>,
 * or <code>{wover:key}</code> when no marker is given. A side with lines in the
 * entry gets those lines; a side without lines only loses the placeholder.
 * <p>
 * A line can be a text pool line (see
 * {@link de.seltavel.wunderlib.core.api.text.TextPools}), which is rolled
 * when the sign is processed.
 */
public class SignTextProcessor implements StructureProcessor {

    /**
     * Keys under which sign block entity data holds each side's SignText; read looks them up and
     * write puts the rebuilt sides back under them.
     */
    private static final String FRONT = "front_text";
    private static final String BACK = "back_text";

    /**
     * What a processor does to one sign.
     */
    public record Entry(
            String key,
            Optional<String> marker,
            Optional<List<Component>> front,
            Optional<List<Component>> back,
            Optional<DyeColor> color,
            Optional<Boolean> glow,
            boolean waxed
    ) {
        /**
         * Json form of a text pool line: a pool name plus a line number from 1 to 4, which
         * defaults to 1 when absent.
         */
        private record PoolLine(String pool, int line) {
            private static final com.mojang.serialization.Codec<PoolLine> CODEC =
                    RecordCodecBuilder.create(i -> i
                            .group(
                                    com.mojang.serialization.Codec.STRING.fieldOf("pool").forGetter(PoolLine::pool),
                                    com.mojang.serialization.Codec.intRange(1, 4).optionalFieldOf("line", 1).forGetter(PoolLine::line)
                            )
                            .apply(i, PoolLine::new)
                    );

            /**
             * The pool line a line comes from, or empty for a plain line. Only an
             * unstyled translatable matching a pool line counts, everything else is
             * saved verbatim.
             */
            private static Optional<PoolLine> of(Component line) {
                // Only a bare translatable can be an unrolled pool line; a line with arguments,
                // siblings or any style is encoded as a plain component, so none of that is lost.
                if (!(line.getContents() instanceof TranslatableContents contents)) return Optional.empty();
                if (contents.getArgs().length > 0 || !line.getSiblings().isEmpty() || !line.getStyle().isEmpty()) return Optional.empty();

                @org.jetbrains.annotations.Nullable String pool = TextPools.unrolledPool(contents.getKey());
                // unrolledPool gives null for a key that is not a pool key, and such a line stays
                // a plain component.
                if (pool == null) return Optional.empty();
                PoolLine result = new PoolLine(pool, TextPools.unrolledLine(contents.getKey()));
                // Rebuilding the component and comparing it with the input makes encoding as a
                // PoolLine and decoding again yield an equal component; a key that parses but
                // rebuilds differently is kept as a plain component.
                return result.component().equals(line) ? Optional.of(result) : Optional.empty();
            }

            /**
             * Decoded pool lines become this unrolled translatable; the sign's actual text is
             * picked later, when compose passes the line to TextPools.roll.
             */
            private Component component() {
                return TextPools.unrolled(pool, line);
            }
        }

        /**
         * A sign line in the json. Either a text pool line saved as
         * "pool":"my_mod.ruins.shop.line1" with an optional "line", or a
         * component which is kept verbatim, formatting included.
         */
        public static final com.mojang.serialization.Codec<Component> LINE =
                com.mojang.serialization.Codec.either(
                                PoolLine.CODEC,
                                ComponentSerialization.CODEC
                        )
                        .xmap(
                                either -> either.map(PoolLine::component, line -> line),
                                line -> PoolLine.of(line)
                                        .map(Either::<PoolLine, Component>left)
                                        .orElseGet(() -> Either.<PoolLine, Component>right(line))
                        );

        /**
         * Front and back take one to four lines each, and waxed defaults to false. Every entry
         * going through this codec is checked by validate, so one lacking both key and marker, or
         * both sides, is rejected.
         */
        public static final com.mojang.serialization.Codec<Entry> CODEC =
                RecordCodecBuilder.<Entry>create(i -> {
                    return i
                            .group(
                                    com.mojang.serialization.Codec.STRING.fieldOf("key").forGetter(Entry::key),
                                    com.mojang.serialization.Codec.STRING.optionalFieldOf("marker").forGetter(Entry::marker),
                                    LINE.listOf(1, 4).optionalFieldOf("front").forGetter(Entry::front),
                                    LINE.listOf(1, 4).optionalFieldOf("back").forGetter(Entry::back),
                                    DyeColor.CODEC.optionalFieldOf("color").forGetter(Entry::color),
                                    com.mojang.serialization.Codec.BOOL.optionalFieldOf("glow").forGetter(Entry::glow),
                                    com.mojang.serialization.Codec.BOOL.optionalFieldOf("waxed", false).forGetter(Entry::waxed)
                            )
                            .apply(i, Entry::new);
                }).validate(Entry::validate);

        /**
         * An empty key string counts as missing here, so an entry with an empty key must give a
         * marker.
         */
        private static DataResult<Entry> validate(Entry entry) {
            if (entry.key.isEmpty() && entry.marker.isEmpty())
                return DataResult.error(() -> "A sign entry needs a key or a marker");
            if (entry.front.isEmpty() && entry.back.isEmpty())
                return DataResult.error(() -> "The sign entry '" + entry.key + "' needs a front or a back");
            return DataResult.success(entry);
        }

        /**
         * The word a sign is found by: the marker, or the automatic one.
         */
        public String placeholder() {
            // Without a marker, key "shop" gives "{wover:shop}". carries compares a whole line's
            // plain text with this, so the placeholder must be the only content of its line.
            return marker.orElseGet(() -> "{wover:" + key + "}");
        }

        public static Builder builder(@NotNull String key) {
            return new Builder(key);
        }

        /**
         * Every optional field starts empty and waxed starts false until set; build passes the
         * values straight to the record and runs no validate check.
         */
        public static final class Builder {
            private final String key;
            private Optional<String> marker = Optional.empty();
            private Optional<List<Component>> front = Optional.empty();
            private Optional<List<Component>> back = Optional.empty();
            private Optional<DyeColor> color = Optional.empty();
            private Optional<Boolean> glow = Optional.empty();
            private boolean waxed;

            private Builder(String key) {
                this.key = key;
            }

            public Builder marker(@NotNull String marker) {
                this.marker = Optional.of(marker);
                return this;
            }

            /**
             * List.of puts the varargs into an immutable list and throws on a null line; no
             * one-to-four bound is applied here, unlike in the codec.
             */
            public Builder front(@NotNull Component... lines) {
                this.front = Optional.of(List.of(lines));
                return this;
            }

            public Builder back(@NotNull Component... lines) {
                this.back = Optional.of(List.of(lines));
                return this;
            }

            public Builder color(@NotNull DyeColor color) {
                this.color = Optional.of(color);
                return this;
            }

            public Builder glow(boolean glow) {
                this.glow = Optional.of(glow);
                return this;
            }

            public Builder waxed(boolean waxed) {
                this.waxed = waxed;
                return this;
            }

            public Entry build() {
                return new Entry(key, marker, front, back, color, glow, waxed);
            }
        }
    }

    /**
     * The processor's json is an object whose "signs" list holds Entry objects in the order
     * rewrite tries them.
     */
    public static final MapCodec<SignTextProcessor> CODEC =
            RecordCodecBuilder.mapCodec(i -> {
                return i
                        .group(
                                Entry.CODEC.listOf().fieldOf("signs").forGetter(p -> p.signs)
                        )
                        .apply(i, SignTextProcessor::new);
            });

    private final List<Entry> signs;

    public SignTextProcessor(@NotNull List<Entry> signs) {
        // List.copyOf stores an immutable list and rejects null entries, so signs() can hand it
        // out as is.
        this.signs = List.copyOf(signs);
    }

    public static SignTextProcessor of(@NotNull Entry... signs) {
        return new SignTextProcessor(List.of(signs));
    }

    public List<Entry> signs() {
        return signs;
    }

    @Override
    public @NotNull MapCodec<? extends StructureProcessor> codec() {
        return StructureProcessorManagerImpl.SIGN_TEXT;
    }

    @Override
    public StructureTemplate.@Nullable StructureBlockInfo processBlock(
            @NotNull LevelReader level,
            @NotNull BlockPos targetPosition,
            @NotNull BlockPos referencePos,
            @NotNull BlockPos templateRelativePos,
            @NotNull StructureTemplate.StructureBlockInfo processedBlockInfo,
            @NotNull StructurePlaceSettings settings
    ) {
        // Non-sign blocks, and signs without block entity data, pass through unchanged.
        if (!(processedBlockInfo.state().getBlock() instanceof SignBlock)) return processedBlockInfo;
        if (processedBlockInfo.nbt() == null) return processedBlockInfo;

        // Rolls use the world seed when placement has a WorldGenLevel and 0 for any other reader.
        // The target position is passed too, so the roll is keyed on where the sign lands.
        long seed = level instanceof WorldGenLevel generative ? generative.getSeed() : 0L;
        CompoundTag rewritten = rewrite(
                processedBlockInfo.nbt(),
                pool -> TextPools.stableRoll(
                        seed, pool, targetPosition.getX(), targetPosition.getY(), targetPosition.getZ()
                )
        );
        // Reference comparison works because rewrite returns the same tag object when no entry
        // matched; in that case no new block info is built.
        if (rewritten == processedBlockInfo.nbt()) return processedBlockInfo;

        return new StructureTemplate.StructureBlockInfo(processedBlockInfo.pos(), processedBlockInfo.state(), rewritten);
    }

    /**
     * The sign tag with this processor applied, rolling text pools with a fixed
     * seed and position. The first entry whose placeholder sits on the sign wins;
     * a sign carrying no placeholder comes back untouched.
     */
    public CompoundTag rewrite(@NotNull CompoundTag nbt) {
        // Unlike processBlock, every call uses seed 0 and position 0,0,0, so the roll does not
        // depend on where the sign stands.
        return rewrite(nbt, pool -> TextPools.stableRoll(0L, pool, 0, 0, 0));
    }

    /**
     * The sign tag with this processor applied. The roll decides which lines of a
     * text pool the sign gets.
     */
    public CompoundTag rewrite(@NotNull CompoundTag nbt, @NotNull ToIntFunction<String> roll) {
        // A side that is missing or fails to parse comes back null, and carries then reports no
        // placeholder on it.
        @org.jetbrains.annotations.Nullable SignText front = read(nbt, FRONT);
        @org.jetbrains.annotations.Nullable SignText back = read(nbt, BACK);

        // Entries are tried in list order; only the first whose placeholder is on either side is
        // applied, and later matching entries are ignored.
        for (Entry entry : signs) {
            String placeholder = entry.placeholder();
            boolean onFront = carries(front, placeholder);
            boolean onBack = carries(back, placeholder);
            if (!onFront && !onBack) continue;

            // The input tag is never modified; every change goes into this copy.
            CompoundTag copy = nbt.copy();
            // Both sides are written even when the placeholder is on only one. A side with lines
            // in the entry is replaced wholesale, while a side without lines is only cleaned if it
            // carried the placeholder.
            write(copy, FRONT, front, entry, entry.front(), onFront, placeholder, roll);
            write(copy, BACK, back, entry, entry.back(), onBack, placeholder, roll);
            if (entry.waxed()) copy.putBoolean("is_waxed", true);
            // An entry with an empty key leaves no id, so StructureSigns.find cannot locate this
            // sign afterwards.
            if (!entry.key().isEmpty()) StructureSigns.tag(copy, entry.key());
            return copy;
        }
        return nbt;
    }

    private static @org.jetbrains.annotations.Nullable SignText read(CompoundTag nbt, String side) {
        Tag tag = nbt.get(side);
        if (tag == null) return null;
        // A tag that SignText.CODEC cannot parse is treated like a missing side.
        return SignText.CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(null);
    }

    private static boolean carries(@org.jetbrains.annotations.Nullable SignText text, String placeholder) {
        if (text == null) return false;
        // getMessages(false) gives the unfiltered lines, and getString drops styling, so a
        // coloured placeholder still matches.
        for (Component line : text.getMessages(false))
            if (line.getString().equals(placeholder)) return true;
        return false;
    }

    /**
     * Builds the text of one sign side from the rolled lines, padded to four
     * lines. Color and glow come from the entry, or else from the base text.
     */
    public static SignText compose(
            @NotNull SignText base,
            @NotNull Entry entry,
            @NotNull List<Component> lines,
            @NotNull ToIntFunction<String> roll
    ) {
        // Each line is rolled through the given roll function; two entry lines give [rolled1,
        // rolled2, EMPTY, EMPTY], so unused sign lines are blanked rather than kept.
        List<Component> padded = new ArrayList<>(4);
        for (Component line : lines) padded.add(TextPools.roll(line, roll));
        while (padded.size() < 4) padded.add(CommonComponents.EMPTY);

        // The filtered and unfiltered messages get the same lines, so no old text survives in
        // either list.
        return new SignText(
                List.copyOf(padded),
                List.copyOf(padded),
                entry.color().orElse(base.getColor()),
                entry.glow().orElse(base.hasGlowingText())
        );
    }

    private static void write(
            CompoundTag target,
            String side,
            @org.jetbrains.annotations.Nullable SignText old,
            Entry entry,
            Optional<List<Component>> lines,
            boolean carriesPlaceholder,
            String placeholder,
            ToIntFunction<String> roll
    ) {
        // A side absent from the tag starts from SignText.EMPTY, so composing onto it uses that
        // default color and glow unless the entry sets them.
        SignText base = old == null ? SignText.EMPTY : old;
        SignText text;

        if (lines.isPresent()) {
            text = SignTextProcessor.compose(base, entry, lines.get(), roll);
        } else if (carriesPlaceholder) {
            List<Component> cleaned = new ArrayList<>(base.getMessages(false));
            // Only lines whose full plain text equals the placeholder are blanked; other lines,
            // color and glow stay as they were.
            cleaned.replaceAll(line -> line.getString().equals(placeholder) ? CommonComponents.EMPTY : line);
            text = new SignText(List.copyOf(cleaned), List.copyOf(cleaned), base.getColor(), base.hasGlowingText());
        } else {
            // A side with no lines in the entry and no placeholder is left exactly as the copied
            // tag held it.
            return;
        }

        // If encoding fails, the side keeps whatever the copy already held.
        SignText.CODEC.encodeStart(NbtOps.INSTANCE, text)
                .result()
                .ifPresent(tag -> target.put(side, tag));
    }
}
