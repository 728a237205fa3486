package de.seltavel.wover.structure.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.seltavel.wover.structure.impl.sdf.SdfElementContext;
import de.seltavel.wover.structure.impl.sdf.SdfJigsawPools;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasBinding;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Runs the assembly of a jigsaw structure whose pools reach an SDF element inside one
 * {@link SdfElementContext}: the start element is placed with it entered, and the stub's piece
 * generator, which assembles the children, enters it again.
 */
@Mixin(JigsawStructure.class)
public abstract class JigsawStructureMixin {
    @Shadow
    @Final
    private Holder<StructureTemplatePool> startPool;
    @Shadow
    @Final
    private List<PoolAliasBinding> poolAliases;

    @WrapMethod(method = "findGenerationPoint")
    private Optional<Structure.GenerationStub> wover_sdfContext(
            Structure.GenerationContext context,
            Operation<Optional<Structure.GenerationStub>> original
    ) {
        if (!SdfJigsawPools.reachesSdf(context, startPool, poolAliases)) return original.call(context);
        SdfElementContext sdf = SdfElementContext.of(context);
        try (SdfElementContext.Scope ignored = SdfElementContext.enter(sdf)) {
            return original.call(context).map(stub -> SdfElementContext.wrap(stub, sdf));
        }
    }
}
