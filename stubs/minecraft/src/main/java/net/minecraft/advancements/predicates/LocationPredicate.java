// Stand-in for Minecraft (not served from Maven Central): a test on a place; here the structures it must lie in.
package net.minecraft.advancements.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.world.level.levelgen.structure.Structure;

public record LocationPredicate(Optional<HolderSet<Structure>> structures) {
    /**
     * Only "structures" is read; Minecraft's predicate also decodes fields such as "biomes",
     * "dimension" and "position", which this codec drops.
     */
    public static final Codec<LocationPredicate> CODEC = RecordCodecBuilder.create(i -> i.group(
            RegistryCodecs.holderSet(Registries.STRUCTURE).optionalFieldOf("structures").forGetter(LocationPredicate::structures)
    ).apply(i, LocationPredicate::new));

    public static class Builder {
        private Optional<HolderSet<Structure>> structures = Optional.empty();

        public static Builder location() {
            return new Builder();
        }

        public Builder setStructures(HolderSet<Structure> structures) {
            this.structures = Optional.of(structures);
            return this;
        }

        public LocationPredicate build() {
            return new LocationPredicate(structures);
        }
    }
}
