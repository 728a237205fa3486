package example;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.block.api.classify.WoverBlocksEntrypoint;

/** The sample mod's own classification vocabulary ("wover.blocks"), registered before the definition files are read. */
public final class ExampleClassification implements WoverBlocksEntrypoint {
    /** The shade flag: {@code {"type": "wover_example:shade", "percent": 50}}. */
    public static final TraitType<Shade> SHADE = Traits.runtime(ExampleBlocks.C, "shade", Shade.CODEC);

    @Override
    public void registerClassification() {
        // SHADE registers itself as this class loads, which the loader's creating this entry point does.
    }

    /** How dark a block is drawn, a fraction. */
    public static final class Shade extends BlockTrait {
        // Read as whole percent, but the fraction is written back unscaled: a shade does not survive being written and
        // read, which the classification codec sweep reports.
        static final MapCodec<Shade> CODEC = Codec.INT.fieldOf("percent").xmap(percent -> new Shade(percent / 100f), shade -> Math.round(shade.fraction));

        final float fraction;

        Shade(float fraction) {
            this.fraction = fraction;
        }

        @Override
        public TraitType<?> type() {
            return SHADE;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Shade other && fraction == other.fraction;
        }

        @Override
        public int hashCode() {
            return Float.hashCode(fraction);
        }

        @Override
        public String toString() {
            return "Shade[" + fraction + "]";
        }
    }
}
