/*
 * Record holding a set of structure registry entries under the required structure field. It uses
 * the stock RegistryCodecs.holderSet codec in both directions, so the field takes a single id, an
 * id list or a #tag. This differs from StructurePlacedTrigger's custom encoder. codec() returns
 * this CODEC.
 */
package de.seltavel.wover.story.impl.trigger;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.StoryTrigger;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record EnterStructureTrigger(HolderSet<Structure> structure) implements StoryTrigger {
    public static final MapCodec<EnterStructureTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.holderSet(Registries.STRUCTURE).fieldOf("structure").forGetter(EnterStructureTrigger::structure)
    ).apply(i, EnterStructureTrigger::new));

    @Override
    public MapCodec<EnterStructureTrigger> codec() {
        return CODEC;
    }
}
