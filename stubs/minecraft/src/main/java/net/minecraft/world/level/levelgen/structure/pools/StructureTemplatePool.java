// Stand-in for Minecraft (not served from Maven Central): a jigsaw pool: weighted elements and the pool to fall back on.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.StringRepresentable;

/**
 * A jigsaw pool: a fallback pool holder and a list of elements, each paired with a weight from 1
 * to 150, read from the pool's JSON.
 */
public class StructureTemplatePool {
    private static final Codec<Pair<StructurePoolElement, Integer>> WEIGHTED = RecordCodecBuilder.create(i -> i.group(
            StructurePoolElement.CODEC.fieldOf("element").forGetter(Pair::getFirst),
            Codec.intRange(1, 150).fieldOf("weight").forGetter(Pair::getSecond)
    ).apply(i, Pair::of));

    public static final Codec<StructureTemplatePool> DIRECT_CODEC = Codec.recursive("StructureTemplatePool", self -> RecordCodecBuilder.create(i -> i.group(
            RegistryFileCodec.create(Registries.TEMPLATE_POOL, self).fieldOf("fallback").forGetter(StructureTemplatePool::getFallback),
            WEIGHTED.listOf().fieldOf("elements").forGetter(p -> p.rawTemplates)
    ).apply(i, StructureTemplatePool::new)));

    private final Holder<StructureTemplatePool> fallback;
    private final List<Pair<StructurePoolElement, Integer>> rawTemplates;

    public StructureTemplatePool(Holder<StructureTemplatePool> fallback, List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.fallback = fallback;
        this.rawTemplates = List.copyOf(rawTemplates);
    }

    public Holder<StructureTemplatePool> getFallback() {
        return fallback;
    }

    public List<Pair<StructurePoolElement, Integer>> getTemplates() {
        return rawTemplates;
    }

    /** Whether the elements follow the terrain or keep their shape. */
    public enum Projection implements StringRepresentable {
        /**
         * In this stub a projection holds only its name, while Minecraft's also holds structure
         * processors.
         */
        TERRAIN_MATCHING("terrain_matching"),
        RIGID("rigid");

        public static final StringRepresentable.EnumCodec<Projection> CODEC = StringRepresentable.fromEnum(Projection::values);
        private final String name;

        Projection(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
