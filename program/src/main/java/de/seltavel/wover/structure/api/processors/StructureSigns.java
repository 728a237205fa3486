/*
 * Stores a string id as an attachment on sign block entities, so signs that SignTextProcessor
 * tagged during placement can be found and refilled later. tag writes the id into block entity nbt
 * while rewrite runs. id and find read it back from live block entities. write locates signs by an
 * entry's key and rebuilds their sides with SignTextProcessor.compose, the same routine used at
 * placement.
 */
package de.seltavel.wover.structure.api.processors;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wunderlib.loader.api.attachment.AttachmentRegistry;
import de.seltavel.wunderlib.loader.api.attachment.AttachmentType;
import de.seltavel.wunderlib.loader.api.attachment.Attachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.NotNull;

/**
 * Finds and fills signs in the world by the key a
 * {@link SignTextProcessor.Entry} tagged them with. The key is saved as an
 * attachment in the block entity data.
 */
public final class StructureSigns {
    /**
     * The id is kept as a plain string through Codec.STRING and registered as persistent, which is
     * what lets tag write it into saved block entity nbt.
     */
    public static final AttachmentType<String> SIGN_ID = AttachmentRegistry.create(
            LibWoverStructure.C.id("sign_id"),
            b -> b.persistent(Codec.STRING)
    );

    private StructureSigns() {
    }

    /**
     * Loads the class so the attachment type gets registered.
     */
    public static void ensureStaticallyLoaded() {
    }

    /**
     * Tags a sign in a block entity tag.
     */
    public static void tag(@NotNull CompoundTag nbt, @NotNull String id) {
        Attachments.writeSaved(nbt, SIGN_ID, id);
    }

    public static Optional<String> id(@NotNull SignBlockEntity sign) {
        return Optional.ofNullable(Attachments.get(sign, SIGN_ID));
    }

    /**
     * Every sign with this id inside the area, in loaded chunks only.
     */
    public static List<SignBlockEntity> find(@NotNull ServerLevel level, @NotNull BoundingBox box, @NotNull String id) {
        List<SignBlockEntity> signs = new ArrayList<>();
        // Block bounds map to chunk coordinates: minX -5 and maxX 20 give chunks -1 through 1, so
        // every chunk the box touches is visited.
        for (int cx = SectionPos.blockToSectionCoord(box.minX()); cx <= SectionPos.blockToSectionCoord(box.maxX()); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(box.minZ()); cz <= SectionPos.blockToSectionCoord(box.maxZ()); cz++) {
                // Unloaded chunks are skipped rather than loaded, so signs inside them are never
                // returned.
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (!(blockEntity instanceof SignBlockEntity sign)) continue;
                    // A chunk may overlap the box only partly, so each sign's own position is
                    // checked against it.
                    if (!box.isInside(sign.getBlockPos())) continue;
                    // Calling equals on the requested id keeps a sign without the attachment from
                    // matching.
                    if (!id.equals(Attachments.get(sign, SIGN_ID))) continue;
                    signs.add(sign);
                }
            }
        }
        return signs;
    }

    /**
     * Fills every sign an entry addresses inside the area. Returns how many
     * signs were filled.
     */
    public static int write(
            @NotNull ServerLevel level,
            @NotNull BoundingBox box,
            @NotNull SignTextProcessor.Entry entry,
            @NotNull ToIntFunction<String> roll
    ) {
        // Signs are found by key, not by placeholder, because rewrite already replaced the
        // placeholder during placement.
        List<SignBlockEntity> signs = find(level, box, entry.key());
        for (SignBlockEntity sign : signs) {
            // Only sides with lines are rewritten. Each is composed onto the sign's current text,
            // so its color and glow stay unless the entry sets them; no placeholder cleaning
            // happens here.
            entry.front().ifPresent(lines -> write(sign, SignTextSlot.FRONT, entry, lines, roll));
            entry.back().ifPresent(lines -> write(sign, SignTextSlot.BACK, entry, lines, roll));
            // An entry can only turn waxing on; a false waxed leaves the sign's current state.
            if (entry.waxed()) sign.setWaxed(true);
        }
        // The count covers every matched sign, whether or not the entry changed any of its sides.
        return signs.size();
    }

    private static void write(
            SignBlockEntity sign,
            SignTextSlot slot,
            SignTextProcessor.Entry entry,
            List<Component> lines,
            ToIntFunction<String> roll
    ) {
        SignText text = SignTextProcessor.compose(sign.getText(slot), entry, lines, roll);
        sign.setText(text, slot);
    }
}
