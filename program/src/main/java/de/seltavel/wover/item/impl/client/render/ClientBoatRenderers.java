/*
 * Registers, on the client, a model layer and an entity renderer for every classified item entry
 * whose kind is a vehicle kind. The layer's location is the entry id with a "boat/" or
 * "chest_boat/" path prefix and the layer name "main". Its model factory is chosen by the raft and
 * chest flags. The renderer is bound to that same layer for the entity type registered under the
 * entry id, so that type must already be in the entity type registry when apply runs.
 */
package de.seltavel.wover.item.impl.client.render;

import de.seltavel.wover.item.api.classify.Vehicle;
import de.seltavel.wover.item.impl.classify.ClassifiedItems;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.object.boat.BoatModel;
import net.minecraft.client.model.object.boat.RaftModel;
import net.minecraft.client.renderer.entity.BoatRenderer;
import net.minecraft.client.renderer.entity.RaftRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

/**
 * Registers one model layer and one entity renderer per classified boat type.
 */
@Environment(EnvType.CLIENT)
public final class ClientBoatRenderers {
    private ClientBoatRenderers() {}

    public static void apply() {
        for (ClassifiedItems.Entry e : ClassifiedItems.all()) {
            if (e.kind() instanceof Vehicle.VehicleKind kind) apply(e.id(), kind);
        }
    }

    private static void apply(Identifier id, Vehicle.VehicleKind kind) {
        boolean chest = kind.withChest();
        boolean raft = kind.isRaft();
        // For example, id x:maple with a chest gives the location x:chest_boat/maple with layer
        // main.
        ModelLayerLocation layer = new ModelLayerLocation(
                id.withPrefix(chest ? "chest_boat/" : "boat/"), "main");

        ModelLayerRegistry.registerModelLayer(layer, raft
                ? (chest ? RaftModel::createChestRaftModel : RaftModel::createRaftModel)
                : (chest ? BoatModel::createChestBoatModel : BoatModel::createBoatModel));

        @SuppressWarnings("unchecked")
        EntityType<? extends AbstractBoat> type =
                (EntityType<? extends AbstractBoat>) BuiltInRegistries.ENTITY_TYPE.getValue(id);
        EntityRendererRegistry.register(type, raft
                ? context -> new RaftRenderer(context, layer)
                : context -> new BoatRenderer(context, layer));
    }
}
