// Stand-in for Minecraft (not served from Maven Central): the game's texture sheets and the mappers from ids to their sprites.
package net.minecraft.client.renderer;

import java.util.function.Function;

import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;

public final class Sheets {
    public static final Identifier CHEST_SHEET = Identifier.withDefaultNamespace("textures/atlas/chest.png");
    /** ns:name → the chest sheet's sprite ns:entity/chest/name. */
    public static final Function<Identifier, SpriteId> CHEST_MAPPER =
            id -> new SpriteId(CHEST_SHEET, id.withPrefix("entity/chest/"));

    private Sheets() {
    }
}
