// Stand-in for Minecraft (not served from Maven Central): makes damage sources from the level's damage types; a type missing from the registries is made on the spot.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) {
        this.registries = registries;
    }

    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        var found = registries == null ? java.util.Optional.<Holder.Reference<DamageType>>empty()
                : registries.lookup(Registries.DAMAGE_TYPE).flatMap(r -> r.get(key));
        // Minecraft throws for a key missing from its registry; this stub instead makes a type
        // whose message id is the key's path, unlike vanilla ids such as player_attack's "player".
        return found.<Holder<DamageType>>map(h -> h).orElseGet(() -> Holder.direct(new DamageType(key.identifier().getPath(), 0.0F)));
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(type(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(type(key), direct, causing);
    }

    public DamageSource cactus() {
        return source(DamageTypes.CACTUS);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }
}
