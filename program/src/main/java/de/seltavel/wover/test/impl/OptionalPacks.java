package de.seltavel.wover.test.impl;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.core.impl.condition.ConditionEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class OptionalPacks {
    private OptionalPacks() {}

    /**
     * Returns a copy of the given pack ids without the optional packs registered in
     * {@link ModCore#optionalPacks()} whose owning mod is not loaded.
     */
    public static Collection<String> withoutPacksOfMissingMods(Collection<String> availablePackIds) {
        // Removals act on this copy, so the caller's collection stays unchanged.
        List<String> out = new ArrayList<>(availablePackIds);
        for (Map.Entry<Identifier, ModCore> optional : ModCore.optionalPacks().entrySet()) {
            // Packs whose owning mod is loaded are kept; only missing mods cause removals.
            if (ConditionEnvironment.isModLoaded(optional.getValue().modId)) continue;
            String id = optional.getKey().toString();
            // Suffix matches compare only the path, so any pack id ending in that path is removed,
            // whatever its namespace.
            String path = optional.getKey().getPath();
            // match the full id as well as ids ending in "/<path>" or ":<path>"
            out.removeIf(pack -> pack.equals(id)
                    || pack.endsWith("/" + path) || pack.endsWith(":" + path));
        }
        return out;
    }
}
