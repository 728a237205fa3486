// Stand-in for Minecraft (not served from Maven Central): one player's advancement progress. load registers a listener for every
// criterion of every unfinished advancement; award grants a criterion and, once the advancement is done, its rewards.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public void load(ServerAdvancementManager manager) {
        for (AdvancementHolder holder : manager.getAllAdvancements()) {
            AdvancementProgress p = getOrStartProgress(holder);
            if (p.isDone()) continue;
            holder.value().criteria().forEach((name, criterion) -> addListener(criterion, new TriggerInstanceKey(holder, name)));
        }
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> new AdvancementProgress(h.value().requirements()));
    }

    /** Grants one criterion; true when it was new. A done advancement grants its rewards. */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress p = getOrStartProgress(holder);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        Criterion<?> granted = holder.value().criteria().get(criterion);
        if (granted != null) removeListener(granted.trigger(), new TriggerInstanceKey(holder, criterion));
        if (!wasDone && p.isDone()) holder.value().rewards().grant(player);
        return true;
    }

    protected <T extends CriterionTriggerInstance> void addListener(Criterion<T> criterion, TriggerInstanceKey key) {
        criterion.trigger().addPlayerListener(this, new CriterionTrigger.Listener<>(criterion.triggerInstance(), key.advancement(), key.criterion()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T extends CriterionTriggerInstance> void removeListener(CriterionTrigger<T> trigger, TriggerInstanceKey key) {
        Criterion<?> criterion = key.advancement().value().criteria().get(key.criterion());
        if (criterion == null) return;
        trigger.removePlayerListener(this, new CriterionTrigger.Listener(criterion.triggerInstance(), key.advancement(), key.criterion()));
    }

    /** Names one criterion of one advancement. */
    public record TriggerInstanceKey(AdvancementHolder advancement, String criterion) {
    }
}
