package de.seltavel.wover.datagen.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.tag.api.TagManager;
import de.seltavel.wunderlib.tag.api.TagRegistry;
import de.seltavel.wunderlib.tag.api.event.context.TagBootstrapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagEntry;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Writes the tags of one registry that {@link #prepareTags} adds: one file per tag under
 * {@code data/<namespace>/<tags directory>/<path>.json}, its entries in the order they were added. The files add to
 * the tags of the same name in other packs.
 *
 * @param <T> the type of the registry's entries
 * @param <P> the context {@link #prepareTags} fills
 */
public abstract class WoverTagProvider<T, P extends TagBootstrapContext<T>> implements WoverDataProvider<DataProvider> {
    public final ModCore modCore;
    /** The namespaces whose registry entries this provider looks at; {@code null} for every namespace. */
    protected final @Nullable Set<String> modIDs;
    private final TagRegistry<T, P> tags;

    protected WoverTagProvider(ModCore modCore, TagRegistry<T, P> tags) {
        this.modCore = modCore;
        this.modIDs = Set.of(modCore.namespace);
        this.tags = tags;
    }

    /** Adds the entries of this provider's tags. */
    public abstract void prepareTags(P context);

    @SuppressWarnings("unchecked")
    @Override
    public DataProvider getProvider(FabricPackOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture) {
        return new DataProvider() {
            @Override
            public CompletableFuture<?> run(CachedOutput writer) {
                Map<Identifier, List<TagLoader.EntryWithSource>> entries = new TreeMap<>();
                prepareTags((P) new TagBootstrapContext<>(tags.registry, entries, getName()));
                List<CompletableFuture<?>> written = new ArrayList<>();
                entries.forEach((tag, list) -> {
                    JsonArray values = new JsonArray();
                    for (TagLoader.EntryWithSource entry : list) {
                        values.add(TagEntry.CODEC.encodeStart(JsonOps.INSTANCE, entry.entry()).getOrThrow());
                    }
                    JsonObject file = new JsonObject();
                    file.add("values", values);
                    written.add(DataProvider.saveStable(writer, file, output.getOutputFolder()
                            .resolve("data").resolve(tag.getNamespace()).resolve(tags.directory)
                            .resolve(tag.getPath() + ".json")));
                });
                return CompletableFuture.allOf(written.toArray(CompletableFuture[]::new));
            }

            @Override
            public String getName() {
                return WoverTagProvider.this.getClass().getSimpleName() + " (" + modCore.namespace + ")";
            }
        };
    }

    /** A provider of block tags. */
    public abstract static class ForBlocks extends WoverTagProvider<Block, TagBootstrapContext<Block>> {
        protected ForBlocks(ModCore modCore) {
            super(modCore, TagManager.BLOCKS);
        }
    }
}
