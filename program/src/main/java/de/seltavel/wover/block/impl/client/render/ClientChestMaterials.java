/*
 * Gives each block marked with a ChestRenderMarker a set of chest sprites derived from its own
 * registry id, and caches the set per block.
 */
package de.seltavel.wover.block.impl.client.render;

import de.seltavel.wover.block.api.classify.RuntimeTraits;
import de.seltavel.wover.block.impl.classify.ChestRenderMarker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side chest materials. A block carrying a {@link ChestRenderMarker} renders
 * with the block id's own chest textures, by feeding that id through
 * {@link Sheets#CHEST_MAPPER}.
 */
@Environment(EnvType.CLIENT)
public final class ClientChestMaterials {
    private ClientChestMaterials() {
    }

    /**
     * Sprites for a single chest and for the left and right halves of a double chest.
     */
    public record ChestMaterialSet(SpriteId single, SpriteId left, SpriteId right) {
    }

    private static final Map<Block, ChestMaterialSet> CACHE = new ConcurrentHashMap<>();

    @Nullable
    public static ChestMaterialSet materialFor(Block block) {
        // The marker check runs on every call before the cache is consulted, so unmarked blocks
        // never get a cache entry.
        if (RuntimeTraits.traitsOf(block).stream().noneMatch(ChestRenderMarker.class::isInstance)) {
            return null;
        }
        return CACHE.computeIfAbsent(block, b -> {
            // For an id ending in "foo", the halves use the ids ending in "foo_left" and
            // "foo_right", and all three go through CHEST_MAPPER.
            Identifier id = BuiltInRegistries.BLOCK.getKey(b);
            return new ChestMaterialSet(
                    Sheets.CHEST_MAPPER.apply(id),
                    Sheets.CHEST_MAPPER.apply(id.withSuffix("_left")),
                    Sheets.CHEST_MAPPER.apply(id.withSuffix("_right"))
            );
        });
    }
}
