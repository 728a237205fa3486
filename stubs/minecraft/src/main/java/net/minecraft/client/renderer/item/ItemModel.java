// Stand-in for Minecraft (not served from Maven Central): how an item is drawn, as its item model file describes it.
package net.minecraft.client.renderer.item;

import com.google.gson.JsonObject;

public interface ItemModel {
    /** The model as data: what the item's model file holds. */
    interface Unbaked {
        JsonObject toJson();
    }
}
