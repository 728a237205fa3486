package de.seltavel.wover.block.impl.predicate;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicateType;

/** Registers wover's block predicate types with the game. */
public final class BlockPredicatesImpl {
    private BlockPredicatesImpl() {
    }

    public static <P extends BlockPredicate> BlockPredicateType<P> register(Identifier id, MapCodec<P> codec) {
        return Registry.register(BuiltInRegistries.BLOCK_PREDICATE_TYPE, id, () -> codec);
    }

    /** Calling this triggers the static initialization of this class. */
    public static void ensureStaticInitialization() {
    }
}
