// Stand-in for Minecraft (not served from Maven Central): the server's advancements by id, read from the data packs
// (data/<namespace>/advancement/<path>.json, with Advancement.CODEC over the server's registries) when the server loads its data.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.JsonOps;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;

public class ServerAdvancementManager extends SimpleJsonResourceReloadListener<Advancement> {
    private Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager(HolderLookup.Provider registries) {
        super(registries.createSerializationContext(JsonOps.INSTANCE), Advancement.CODEC, FileToIdConverter.json("advancement"));
    }

    /** Every advancement file that decodes; one that does not is logged and left out, as the game does. */
    @Override
    protected void apply(Map<Identifier, Advancement> values, ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, AdvancementHolder> byId = new LinkedHashMap<>();
        values.forEach((id, advancement) -> byId.put(id, new AdvancementHolder(id, advancement)));
        advancements = byId;
    }

    @Nullable
    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
