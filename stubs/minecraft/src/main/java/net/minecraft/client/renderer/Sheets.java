// Stand-in for Minecraft (not served from Maven Central): the game's texture sheets and the mappers from ids to their sprites.
package net.minecraft.client.renderer;

import java.util.function.Function;

import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class Sheets {
    public static final Identifier CHEST_SHEET = Identifier.withDefaultNamespace("textures/atlas/chest.png");
    /** ns:name → the chest sheet's sprite ns:entity/chest/name. */
    public static final Function<Identifier, SpriteId> CHEST_MAPPER =
            id -> new SpriteId(CHEST_SHEET, id.withPrefix("entity/chest/"));

    private Sheets() {
    }

    /** The sprite the chest renderer draws a chest's block entity with: the normal chest (on holidays the christmas one), by its half. */
    public static SpriteId chooseMaterial(BlockEntity blockEntity, ChestType chestType, boolean holiday) {
        String name = holiday ? "christmas" : "normal";
        return CHEST_MAPPER.apply(Identifier.withDefaultNamespace(switch (chestType) {
            case SINGLE -> name;
            case LEFT -> name + "_left";
            case RIGHT -> name + "_right";
        }));
    }
}
