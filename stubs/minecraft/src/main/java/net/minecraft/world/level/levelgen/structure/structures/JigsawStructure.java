// Stand-in for Minecraft (not served from Maven Central): the jigsaw structure (minecraft:jigsaw): a start pool whose element is
// placed at the start height in the chunk's corner, and the assembly of children on its jigsaws (JigsawPlacement). Start jigsaw
// names, height providers other than an absolute height, heightmap projection and pool aliases are not read.
package net.minecraft.world.level.levelgen.structure.structures;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasBinding;

public final class JigsawStructure extends Structure {
    public static final MapCodec<JigsawStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            RegistryFileCodec.create(Registries.TEMPLATE_POOL, StructureTemplatePool.DIRECT_CODEC).fieldOf("start_pool").forGetter(s -> s.startPool),
            Codec.intRange(0, 20).fieldOf("size").forGetter(s -> s.maxDepth),
            Codec.INT.fieldOf("absolute").codec().fieldOf("start_height").forGetter(s -> s.startHeight),
            Codec.intRange(1, 128).optionalFieldOf("max_distance_from_center", 80).forGetter(s -> s.maxDistanceFromCenter)
    ).apply(i, JigsawStructure::new));

    private final Holder<StructureTemplatePool> startPool;
    private final int maxDepth;
    private final int startHeight;
    private final int maxDistanceFromCenter;
    /** The pools that aliases may stand for; the stand-in reads none. */
    private final List<PoolAliasBinding> poolAliases = List.of();

    public JigsawStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, int maxDepth, int startHeight,
                           int maxDistanceFromCenter) {
        super(settings);
        this.startPool = startPool;
        this.maxDepth = maxDepth;
        this.startHeight = startHeight;
        this.maxDistanceFromCenter = maxDistanceFromCenter;
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        BlockPos start = new BlockPos(context.chunkPos().getMinBlockX(), startHeight, context.chunkPos().getMinBlockZ());
        return JigsawPlacement.addPieces(context, startPool, maxDepth, start, maxDistanceFromCenter, alias -> alias);
    }

    @Override
    public StructureType<?> type() {
        return StructureType.JIGSAW;
    }
}
