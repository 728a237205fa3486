package de.seltavel.wover.villager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.seltavel.wover.client.ClientRun;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** On the client, with its mixins, the frame draws cows with their variant's flowers and villagers of a wover type in its skins and clothing. */
@Tag("client-side")
class CowAndVillagerLooksTest {
    static Minecraft client = ClientRun.client();
    static ServerLevel level = ClientRun.server.overworld();

    /** The frame with the entity in the level. */
    static void frameWith(Entity entity) {
        level.addFreshEntity(entity);
        client.renderFrame(0, 0);
        entity.discard();
    }

    @Test
    void aTemperateCowWearsThreeFlowersOfItsTag() {
        // The test content's tag minecraft:cow_flowers/temperate holds the wither rose.
        frameWith(EntityTypes.COW.create(level, EntitySpawnReason.COMMAND));
        assertEquals(Collections.nCopies(3, Blocks.WITHER_ROSE.defaultBlockState()), client.levelSubmits.blocks);
    }

    @Test
    void anAshlandVillagerWearsTheSkinAndClothingVariantsThatExist() {
        Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
        // This UUID picks the second of the two ashland skins (skin/ashland.png, skin/ashland_2.png of the test content).
        villager.setUUID(new UUID(0, 1));
        villager.setVillagerData(new VillagerData(BuiltInRegistries.VILLAGER_TYPE.get(Identifier.parse("blocktest:ashland")).orElseThrow(),
                BuiltInRegistries.VILLAGER_PROFESSION.get(Identifier.parse("blocktest:carpenter")).orElseThrow(), 1));
        frameWith(villager);
        // The type's clothing has a second variant (type/ashland_2.png), the carpenter's has none and keeps its plain texture.
        assertEquals(List.of("blocktest:textures/entity/villager/skin/ashland_2.png", "blocktest:textures/entity/villager/type/ashland_2.png",
                        "blocktest:textures/entity/villager/profession/carpenter.png"),
                client.levelSubmits.models.stream().map(type -> type.texture().toString()).filter(texture -> texture.contains("/villager/")).toList());
    }
}
