package de.seltavel.wover.block.api;

import de.seltavel.wover.block.api.classify.BlockKey;
import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FireBlock;

import org.jetbrains.annotations.Nullable;

/**
 * The blocks one mod registers, in registration order, with the block tags recorded for them in datagen. Blocks go
 * into the game's block registry; their items into the mod's {@link ItemRegistry}.
 */
public final class BlockRegistry {
    private static final Map<String, BlockRegistry> BY_MOD = new LinkedHashMap<>();

    public final ModCore C;
    private final Map<ResourceKey<Block>, Block> entries = new LinkedHashMap<>();
    private final Map<Block, List<TagKey<Block>>> tags = new LinkedHashMap<>();
    private final Set<Block> optionalTags = new LinkedHashSet<>();

    private BlockRegistry(ModCore core) {
        this.C = core;
    }

    /** The registry of the mod; one per mod id and namespace (a mod may define content in several namespaces). */
    public static synchronized BlockRegistry forMod(ModCore core) {
        return BY_MOD.computeIfAbsent(core.modId + " " + core.namespace, id -> new BlockRegistry(core));
    }

    /** Registers a block as flammable with the fire block's burn and spread odds. */
    public static void registerAsFlammable(Block block, int burn, int spread) {
        ((FireBlock) net.minecraft.world.level.block.Blocks.FIRE).setFlammable(block, burn, spread);
    }

    /** The key of a block of this mod that may not be registered yet. */
    public <B extends Block> BlockKey<B> key(String path, Class<B> type) {
        return new BlockKey<>(this, C.id(path), type);
    }

    /** Registers the block in the game's registry and records the block tags datagen gave it. */
    public synchronized void register(ResourceKey<Block> key, Block block, @Nullable TagKey<Block>[] blockTags) {
        Registry.register(BuiltInRegistries.BLOCK, key, block);
        entries.put(key, block);
        if (blockTags != null) tags.put(block, List.of(blockTags));
    }

    /** The item key that belongs to a block of this mod: the block's id in the item registry. */
    public ResourceKey<Item> blockItemKey(ResourceKey<Block> key) {
        return ResourceKey.create(Registries.ITEM, key.identifier());
    }

    public void registerBlockItem(DefinitionContext ctx, ResourceKey<Item> key, BlockItem item, @Nullable TagKey<Item>[] itemTags) {
        itemRegistry().register(ctx, key, item, itemTags);
    }

    public ItemRegistry itemRegistry() {
        return ItemRegistry.forMod(C);
    }

    /** The block's tags are written as optional entries, since the block may not load. */
    public synchronized void markOptionalTags(Block block) {
        optionalTags.add(block);
    }

    public synchronized boolean hasOptionalTags(Block block) {
        return optionalTags.contains(block);
    }

    /** The block tags recorded for the block; empty when none were. */
    public synchronized List<TagKey<Block>> tags(Block block) {
        return tags.getOrDefault(block, List.of());
    }

    /** The registered blocks, in registration order. */
    public synchronized Stream<Map.Entry<ResourceKey<Block>, Block>> allEntries() {
        return new ArrayList<>(entries.entrySet()).stream();
    }
}
