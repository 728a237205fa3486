// Stand-in for Minecraft (not served from Maven Central): the vanilla block-entity types the code names, registered under their ids.
package net.minecraft.world.level.block.entity;

import java.util.HashSet;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockEntityTypes {
    public static final BlockEntityType<ContainerBlockEntity> CHEST = register("chest", ContainerBlockEntity.factory(() -> BlockEntityTypes.CHEST, 27), Blocks.CHEST);
    public static final BlockEntityType<ContainerBlockEntity> BARREL = register("barrel", ContainerBlockEntity.factory(() -> BlockEntityTypes.BARREL, 27), Blocks.BARREL);
    /**
     * This and the next three types get an empty valid-block set here; Minecraft's list their
     * bookshelf, shelf and sign blocks.
     */
    public static final BlockEntityType<ContainerBlockEntity> CHISELED_BOOKSHELF = register("chiseled_bookshelf", ContainerBlockEntity.factory(() -> BlockEntityTypes.CHISELED_BOOKSHELF, 6));
    public static final BlockEntityType<ContainerBlockEntity> SHELF = register("shelf", ContainerBlockEntity.factory(() -> BlockEntityTypes.SHELF, 3));
    public static final BlockEntityType<SignBlockEntity> SIGN = register("sign", SignBlockEntity::new);
    public static final BlockEntityType<SignBlockEntity> HANGING_SIGN = register("hanging_sign", (pos, state) -> new SignBlockEntity(BlockEntityTypes.HANGING_SIGN, pos, state));

    private BlockEntityTypes() {
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, BlockEntityType.BlockEntitySupplier<T> factory, Block... blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.withDefaultNamespace(id),
                new BlockEntityType<>(factory, new HashSet<>(List.of(blocks))));
    }
}
