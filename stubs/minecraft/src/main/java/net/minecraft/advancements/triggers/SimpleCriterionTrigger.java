// Stand-in for Minecraft (not served from Maven Central): a trigger whose instances may require a loot condition on the player;
// trigger(player, test) awards every listening criterion of that player whose instance passes both.
package net.minecraft.advancements.triggers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.predicates.entity.EntityPredicate;
import net.minecraft.core.Holder;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final Map<PlayerAdvancements, Set<Listener<T>>> players = new IdentityHashMap<>();

    @Override
    public final void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        // Each player's listeners are kept in the order they were added, so passing criteria are
        // awarded in that order; the game's set has no fixed order.
        players.computeIfAbsent(advancements, a -> new LinkedHashSet<>()).add(listener);
    }

    @Override
    public final void removePlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        Set<Listener<T>> listeners = players.get(advancements);
        if (listeners != null && listeners.remove(listener) && listeners.isEmpty()) players.remove(advancements);
    }

    protected void trigger(ServerPlayer player, Predicate<T> test) {
        PlayerAdvancements advancements = player.getAdvancements();
        Set<Listener<T>> listeners = players.get(advancements);
        if (listeners == null || listeners.isEmpty()) return;
        LootContext context = EntityPredicate.createContext(player, player);
        List<Listener<T>> passed = new ArrayList<>();
        for (Listener<T> listener : listeners) {
            T instance = listener.trigger();
            if (test.test(instance) && instance.player().map(c -> c.value().test(context)).orElse(true)) passed.add(listener);
        }
        passed.forEach(listener -> listener.run(advancements));
    }

    public interface SimpleInstance extends CriterionTriggerInstance {
        /**
         * Here the player check is one loot condition; the game's is a context-aware predicate,
         * which JSON may also give as an entity predicate or condition list.
         */
        Optional<Holder<LootItemCondition>> player();
    }
}
