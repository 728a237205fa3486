/*
 * Rewrites the block entity data of sign blocks in a structure template as it is placed, swapping
 * lines that match a configured placeholder for configured text. processBlock hands the sign's tag
 * to rewrite, which decodes both sides with SignText.CODEC, picks the first Entry whose
 * placeholder appears as a whole line on either side, and has write re-encode each side into a
 * copy of the tag. When no entry matches, the original tag comes back untouched, and processBlock
 * uses that identity to decide whether to build a new StructureBlockInfo. Entries come from the
 * codec under "signs" or from Entry.builder, and the list is fixed at construction.
 */
package de.seltavel.wover.structure.api.processors;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.structure.impl.processors.StructureProcessorManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sets the text of signs stored in structure nbt.
 * <p>
 * A sign is matched by a line that equals the placeholder of an
 * {@link Entry}: either its {@link Entry#marker()}, or
 * {@code {wover:<key>}} when no marker is set. A side with configured
 * lines gets those lines, a side without configured lines only loses the
 * placeholder line.
 * <p>
 * Both sides of a sign can have their own text.
 */
public class SignTextProcessor implements StructureProcessor {
    /**
     * Keys of the two side compounds in the sign block entity tag; read and write both use them,
     * so they must stay equal for matching and writing to line up.
     */
    private static final String FRONT = "front_text";
    private static final String BACK = "back_text";

    /**
     * One sign rule: text for each side plus optional color and glow. An empty color or glow keeps
     * the sign's current value when lines are written, and waxed only ever sets the flag, never
     * clears it.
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
         * Each side list must hold one to four lines when decoded; validate then runs on the
         * decoded record, so a record failing it becomes an error instead of an Entry.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.<Entry>create(instance ->
                instance.group(
                        Codec.STRING.fieldOf("key").forGetter(Entry::key),
                        Codec.STRING.optionalFieldOf("marker").forGetter(Entry::marker),
                        ComponentSerialization.CODEC.listOf(1, 4).optionalFieldOf("front")
                                .forGetter(Entry::front),
                        ComponentSerialization.CODEC.listOf(1, 4).optionalFieldOf("back")
                                .forGetter(Entry::back),
                        DyeColor.CODEC.optionalFieldOf("color").forGetter(Entry::color),
                        Codec.BOOL.optionalFieldOf("glow").forGetter(Entry::glow),
                        Codec.BOOL.optionalFieldOf("waxed", false).forGetter(Entry::waxed)
                ).apply(instance, Entry::new)
        ).validate(Entry::validate);

        /**
         * Only the codec runs this check; build() creates the record directly, so builder entries
         * skip it. An empty key is accepted only together with a marker.
         */
        private static DataResult<Entry> validate(Entry entry) {
            if (entry.key.isEmpty() && entry.marker.isEmpty()) {
                return DataResult.error(() -> "A sign entry needs a key or a marker");
            }
            if (entry.front.isEmpty() && entry.back.isEmpty()) {
                return DataResult.error(() -> "The sign entry '" + entry.key + "' needs a front or a back");
            }
            return DataResult.success(entry);
        }

        /**
         * The marker, or {@code {wover:<key>}} if no marker is set.
         */
        public String placeholder() {
            // Example: key "shop" with no marker gives "{wover:shop}"; a set marker is used as is,
            // and matching compares it with the whole plain-text line.
            return marker.orElseGet(() -> "{wover:" + key + "}");
        }

        public static Builder builder(@NotNull String key) {
            return new Builder(key);
        }

        /**
         * Fluent builder that starts with every optional empty and waxed false; front and back
         * wrap the varargs with List.of, which rejects null lines.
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
     * Decodes the processor from a required "signs" list of entries; encoding reads the same list
     * back through the getter.
     */
    public static final MapCodec<SignTextProcessor> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    Entry.CODEC.listOf().fieldOf("signs").forGetter(p -> ((SignTextProcessor) p).signs)
            ).apply(instance, SignTextProcessor::new)
    );

    private final List<Entry> signs;

    public SignTextProcessor(@NotNull List<Entry> signs) {
        // List.copyOf gives an immutable list independent of the caller's list and rejects null
        // entries; signs() hands out this same copy.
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
    public StructureTemplate.StructureBlockInfo processBlock(
            @NotNull LevelReader level,
            @NotNull BlockPos targetPosition,
            @NotNull BlockPos referencePos,
            @NotNull BlockPos templateRelativePos,
            @NotNull StructureTemplate.StructureBlockInfo processedBlockInfo,
            @NotNull StructurePlaceSettings settings
    ) {
        // Only sign blocks that carry block entity data are considered; every other block passes
        // through unchanged.
        if (processedBlockInfo.state().getBlock() instanceof SignBlock && processedBlockInfo.nbt() != null) {
            CompoundTag rewritten = rewrite(processedBlockInfo.nbt());
            // rewrite returns the very same tag when nothing matched, so this reference check
            // avoids allocating a new info for untouched signs.
            if (rewritten == processedBlockInfo.nbt()) return processedBlockInfo;
            return new StructureTemplate.StructureBlockInfo(
                    processedBlockInfo.pos(),
                    processedBlockInfo.state(),
                    rewritten
            );
        }
        return processedBlockInfo;
    }

    /**
     * Replaces the text of a single sign block entity tag. Returns the
     * original tag, if nothing matches, never modifies it.
     */
    public CompoundTag rewrite(@NotNull CompoundTag nbt) {
        // A missing side or one that fails to decode yields null, which carries treats as holding
        // no placeholder.
        @Nullable SignText front = read(nbt, FRONT);
        @Nullable SignText back = read(nbt, BACK);

        // Entries are tried in list order and only the first one whose placeholder appears on
        // either side is applied; later matching entries are ignored.
        for (Entry entry : signs) {
            String placeholder = entry.placeholder();
            boolean onFront = carries(front, placeholder);
            boolean onBack = carries(back, placeholder);
            if (!onFront && !onBack) continue;

            // Both sides are written from the decoded front and back, so a side with configured
            // lines gets them even when the placeholder sat only on the other side.
            CompoundTag copy = nbt.copy();
            write(copy, FRONT, front, entry, entry.front(), onFront, placeholder);
            write(copy, BACK, back, entry, entry.back(), onBack, placeholder);
            if (entry.waxed()) copy.putBoolean("is_waxed", true);
            return copy;
        }
        return nbt;
    }

    private static @Nullable SignText read(CompoundTag nbt, String side) {
        Tag tag = nbt.get(side);
        if (tag == null) return null;
        // A decode error is dropped and handled like an absent side.
        return SignText.CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(null);
    }

    private static boolean carries(@Nullable SignText text, String placeholder) {
        if (text == null) return false;
        // Unfiltered messages are compared through getString, so styling is ignored and the whole
        // line must equal the placeholder.
        for (Component line : text.getMessages(false)) {
            if (line.getString().equals(placeholder)) return true;
        }
        return false;
    }

    private static void write(
            CompoundTag target,
            String side,
            @Nullable SignText old,
            Entry entry,
            Optional<List<Component>> lines,
            boolean carriesPlaceholder,
            String placeholder
    ) {
        SignText base = old == null ? SignText.EMPTY : old;
        SignText text;
        if (lines.isPresent()) {
            // Example: two configured lines A and B become A, B, empty, empty; the same list fills
            // both the message and the filtered-message slots.
            List<Component> padded = new ArrayList<>(lines.get());
            while (padded.size() < 4) padded.add(CommonComponents.EMPTY);
            text = new SignText(
                    List.copyOf(padded),
                    List.copyOf(padded),
                    entry.color().orElse(base.getColor()),
                    entry.glow().orElse(base.hasGlowingText())
            );
        } else if (carriesPlaceholder) {
            // Without configured lines the side keeps its text, color and glow, and each line
            // equal to the placeholder becomes empty.
            List<Component> cleaned = new ArrayList<>(base.getMessages(false));
            cleaned.replaceAll(line -> line.getString().equals(placeholder) ? CommonComponents.EMPTY : line);
            text = new SignText(List.copyOf(cleaned), List.copyOf(cleaned), base.getColor(), base.hasGlowingText());
        } else {
            // A side with neither configured lines nor the placeholder is left exactly as copied.
            return;
        }

        // If encoding fails, the side in the copy keeps its previous tag.
        SignText.CODEC.encodeStart(NbtOps.INSTANCE, text).result()
                      .ifPresent(tag -> target.put(side, tag));
    }
}
