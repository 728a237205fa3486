package de.seltavel.wover.sets.api.classify;

import de.seltavel.wover.block.api.classify.BlockKey;
import de.seltavel.wover.block.api.classify.Role;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * What a {@link BlockSet} gives out for one of its kinds: the block and the
 * blocks of its roles.
 */
public final class SetKey<B extends Block> {
    private final BlockKey<B>        blockKey;
    private final Map<Role, BlockKey<?>> roles;

    SetKey(BlockKey<B> blockKey, Map<Role, BlockKey<?>> roles) {
        this.blockKey = blockKey;
        // Map.copyOf takes a snapshot of the entry's EnumMap, so later changes to the entry's role
        // keys do not show here.
        this.roles    = Map.copyOf(roles);
    }

    public BlockKey<B> blockKey() {
        return blockKey;
    }

    public B block() {
        return blockKey.block();
    }

    public Optional<B> optional() {
        return blockKey.optional();
    }

    public boolean isPresent() {
        return blockKey.isPresent();
    }

    /** The wall block of this block's kind. */
    public Block wallBlock() {
        // Only kinds with the WALL role get a wall key. Every other kind throws here.
        BlockKey<?> wall = roles.get(Role.WALL);
        if (wall == null) {
            throw new IllegalStateException(blockKey.id + " has no wall block");
        }
        return wall.block();
    }

    /** The item registered under the block's id. */
    public Item item() {
        // Looked up under the block's own id, so this works only once an item with that same id is
        // registered.
        return BuiltInRegistries.ITEM.getOptional(blockKey.id)
                .orElseThrow(() -> new IllegalStateException(blockKey.id + " has no item"));
    }

    @Override
    public String toString() {
        return "SetKey[" + blockKey.id + "]";
    }
}
