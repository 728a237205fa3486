/*
 * Keeps armor materials registered in code, keyed by id and in insertion order.
 */
package de.seltavel.wover.item.api.armor;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.equipment.ArmorMaterial;

import org.jetbrains.annotations.Nullable;

/** The armor materials registered in code, by id. */
public final class CustomArmorMaterial {
    private static final Map<Identifier, ArmorMaterial> MATERIALS = new LinkedHashMap<>();

    private CustomArmorMaterial() {
    }

    public static synchronized ArmorMaterial register(Identifier id, ArmorMaterial material) {
        // putIfAbsent leaves the first material in place and returns it, so a second registration
        // under one id throws instead of replacing it.
        if (MATERIALS.putIfAbsent(id, material) != null) throw new IllegalStateException("Duplicate armor material " + id);
        return material;
    }

    public static synchronized @Nullable ArmorMaterial byId(Identifier id) {
        // Null when no material was registered under the id.
        return MATERIALS.get(id);
    }
}
