/*
 * Before class_4153 runs checkConsistencyWithBlocks for a section, this mixin finds the section's
 * records whose holder matches class_7477.field_39291 and reads the block state at each of those
 * positions in the given chunk section. Any record whose block state no longer maps to that holder
 * is removed. The constructor only forwards its arguments to class_4180 and adds no state.
 */
package de.seltavel.wover.poi.mixin;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_4076;
import net.minecraft.class_4153;
import net.minecraft.class_4156;
import net.minecraft.class_4157;
import net.minecraft.class_4180;
import net.minecraft.class_5455;
import net.minecraft.class_5539;
import net.minecraft.class_7477;
import net.minecraft.class_9172;
import net.minecraft.class_9820;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4153.class)
public abstract class PoiManagerMixin extends class_4180<class_4157, class_4157.class_9865> {
    public PoiManagerMixin(
            class_9172 simpleRegionStorage,
            Codec<class_4157.class_9865> codec,
            Function<class_4157, class_4157.class_9865> packer,
            BiFunction<class_4157.class_9865, Runnable, class_4157> unpacker,
            Function<Runnable, class_4157> factory,
            class_5455 registryAccess,
            class_9820 problemReporter,
            class_5539 levelHeightAccessor
    ) {
        super(
                simpleRegionStorage,
                codec,
                packer,
                unpacker,
                factory,
                registryAccess,
                problemReporter,
                levelHeightAccessor
        );
    }

    /**
     * Injecting at HEAD makes the removals happen before the original method body reads the
     * section. ci is never cancelled, so that body still runs afterwards.
     */
    @Inject(
            method = "checkConsistencyWithBlocks",
            at = @At(value = "HEAD")
    )
    private void wover_removeStaleHomeRecords(
            class_4076 sectionPos,
            class_2826 levelChunkSection,
            CallbackInfo ci
    ) {
        // When method_19294 returns an empty Optional for this section position, the lambda is
        // skipped and nothing is removed.
        this.method_19294(sectionPos.method_18694()).ifPresent(poiSection -> {
            // Selects the records matching field_39291 under the class_4155.field_18489 filter and
            // keeps only their positions.
            Stream<class_2338> homeStream = poiSection.method_19150(
                    (poiTypeHolder) -> poiTypeHolder.method_40225(class_7477.field_39291),
                    class_4153.class_4155.field_18489
            ).map(class_4156::method_19141);

            // home records whose block state no longer maps to the home POI type are stale
            List<class_2338> staleHomeRecordPositions = homeStream
                    .filter(blockPos -> {
                        // Each coordinate of the record's position goes through
                        // class_4076.method_18684 before it is used to index levelChunkSection.
                        class_2680 blockState = levelChunkSection.method_12254(
                                class_4076.method_18684(blockPos.method_10263()),
                                class_4076.method_18684(blockPos.method_10264()),
                                class_4076.method_18684(blockPos.method_10260())
                        );
                        // A block state with no mapped holder gives an empty Optional, which falls
                        // back to false and becomes true after negation. A record is therefore
                        // stale both when there is no holder and when the holder differs.
                        return !class_7477.method_43989(blockState)
                                .map(poiTypeHolder -> poiTypeHolder.method_40225(class_7477.field_39291))
                                .orElse(false);
                    }).toList();

            // The positions are collected into a list first, so method_19145 is never called while
            // the stream over poiSection's records is still being consumed.
            staleHomeRecordPositions.forEach(poiSection::method_19145);
        });
    }
}
