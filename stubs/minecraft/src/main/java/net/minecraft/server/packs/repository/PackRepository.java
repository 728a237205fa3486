// Stand-in for Minecraft (not served from Maven Central): the packs that its sources find, by id.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {
    private final List<RepositorySource> sources;
    private final Map<String, Pack> available = new LinkedHashMap<>();

    public PackRepository(RepositorySource... sources) {
        this.sources = List.of(sources);
    }

    public void reload() {
        available.clear();
        for (RepositorySource source : sources) source.loadPacks(pack -> available.put(pack.getId(), pack));
    }

    public Collection<Pack> getAvailablePacks() {
        return available.values();
    }

    public Collection<String> getAvailableIds() {
        return getAvailablePacks().stream().map(Pack::getId).toList();
    }

    /** The packs in use: every available pack, in the stand-in. */
    public Collection<Pack> getSelectedPacks() {
        return available.values();
    }
}
