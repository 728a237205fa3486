// Stand-in for Minecraft (not served from Maven Central): the integer providers and their codec.
package net.minecraft.world.level.storage.loot.providers.number.ints;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.util.ExtraCodecs;

public final class ContextIntProviders {
    private record Provider(JsonElement json) implements ContextIntProvider {
    }

    /** A number, or {@code {"type": "minecraft:uniform", "min": a, "max": b}}. */
    public static final Codec<ContextIntProvider> DIRECT_CODEC = ExtraCodecs.JSON.comapFlatMap(
            json -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()
                    || json.isJsonObject() && json.getAsJsonObject().has("type")
                    ? DataResult.success(new Provider(json))
                    : DataResult.error(() -> "Not a number provider: " + json),
            ContextIntProvider::json);

    private ContextIntProviders() {
    }

    public static ContextIntProvider exactly(int value) {
        return new Provider(new JsonPrimitive(value));
    }

    /** The count from min to max, as a direct holder. */
    public static net.minecraft.core.Holder<ContextIntProvider> between(int min, int max) {
        return net.minecraft.core.Holder.direct(min == max ? exactly(min) : uniform(min, max));
    }

    public static ContextIntProvider uniform(int min, int max) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:uniform");
        json.addProperty("min", min);
        json.addProperty("max", max);
        return new Provider(json);
    }
}
