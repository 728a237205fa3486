/*
 * Builds a throwaway game directory holding one data pack whose armor material file has a
 * durability of 0. It boots the loader as a server on that directory and expects running the main
 * entrypoints to throw. The boot sits outside assertThrows, so the test expects the refusal to
 * come from the initializers and not from the boot itself.
 */
package de.seltavel.wover.item;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;

/** A start whose .wover pack has an armor material file with a bad value: the helmet file that names an armor material loads them all, and the start stops. */
class ArmorMaterialRefusedTest {
    @Test
    void anArmorMaterialFileWithABadValueIsRefusedWithTheCodecsError() throws Exception {
        Path game = Files.createTempDirectory("wover-armor");
        Path pack = Files.createDirectories(game.resolve("wover-packs/armortest/data/armortest/wover/armor_material"));
        // The path climbs four levels from armor_material, through wover, armortest and data, so
        // pack.mcmeta lands at the pack's root, wover-packs/armortest.
        Files.writeString(pack.resolve("../../../../pack.mcmeta"), "{\"pack\": {\"description\": \"a broken armor material\"}}");
        Files.writeString(pack.resolve("lead.json"), """
                {"durability": 0, "enchantment_value": 1, "equip_sound": "minecraft:item.armor.equip_generic",
                 "repair_ingredient": "#armortest:lead_ingots", "defense": {"helmet": 1}}""");
        FabricLoaderImpl.INSTANCE.boot(EnvType.SERVER, game);
        Throwable refused = assertThrows(RuntimeException.class,
                () -> FabricLoaderImpl.INSTANCE.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize));
        // The whole stack trace is searched rather than only the top message, so the three texts
        // are found whether they sit on the thrown exception or on one of its causes.
        String message = ExceptionUtils.getStackTrace(refused);
        assertTrue(message.contains("Cannot load armor material") && message.contains("lead.json")
                && message.contains("Value must be positive"), message);
    }
}
