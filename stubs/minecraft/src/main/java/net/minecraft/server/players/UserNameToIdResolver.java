// Stand-in for Minecraft (not served from Maven Central): the names of the players the server has seen, by id and by name.
package net.minecraft.server.players;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public interface UserNameToIdResolver {
    void add(NameAndId profile);

    Optional<NameAndId> get(UUID id);

    /** Kept in memory. */
    static UserNameToIdResolver inMemory() {
        Map<UUID, NameAndId> byId = new ConcurrentHashMap<>();
        return new UserNameToIdResolver() {
            @Override
            public void add(NameAndId profile) {
                byId.put(profile.id(), profile);
            }

            @Override
            public Optional<NameAndId> get(UUID id) {
                return Optional.ofNullable(byId.get(id));
            }
        };
    }
}
