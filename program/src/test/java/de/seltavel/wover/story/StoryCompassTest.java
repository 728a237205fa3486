/*
 * Tests the entangled compass through commands, quest stages and the compass's payloads, and reads
 * command feedback through run, which renders each message as its translation key and arguments.
 * The tests share the player and run in order. The first leaves the compass with no places, so the
 * second's picker lists only the place its quest adds. The third respawns the miller and checks
 * the compass and map a quest stage gives, then that the carried compass follows him.
 */
package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.story.api.EntangledTarget;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.impl.net.EntangledCompassPayload;
import de.seltavel.wover.story.impl.net.EntangledCompassSelectPayload;
import de.seltavel.wover.story.impl.net.ItemToastPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapDecorations;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A3.7 and A2.28: the places of a player's entangled compass (the test content's {@code storytest:entangled_compass}), added
 * by {@code /wover compass} or by the {@code entangle} effect of a quest stage, offered when the compass is used and pointed
 * at when the player's client picks one; A2.27: the {@code give_pointer} effect's story compass and map.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryCompassTest {
    /**
     * The compass item id, used both in the commands and to build the held stack.
     */
    static final String COMPASS = "storytest:entangled_compass";

    @Test
    @Order(1)
    void theCompassCommandAddsListsRemovesAndClearsPlaces() {
        assertEquals(List.of("wover.story.command.compass.added: pos 10 64 -20, " + COMPASS + ", 1, 0"),
                run("/wover compass add Alex " + COMPASS + " pos 10 64 -20"));
        // A dimension after the coordinates becomes part of the place's key, and the words after
        // it become its name.
        assertEquals(List.of("wover.story.command.compass.added: pos 3 64 3 minecraft:the_nether, " + COMPASS + ", 1, 0"),
                run("/wover compass add Alex " + COMPASS + " pos 3 64 3 minecraft:the_nether Nether gate"));
        // A place without a name is listed under the default translation key. Each entry also
        // gives the key and the resolved dimension and coordinates.
        assertEquals(List.of("wover.story.command.compass.list: Alex, 2, " + COMPASS,
                "wover.story.command.compass.list_entry: wover.story.entangled_compass.pos, pos 10 64 -20, minecraft:overworld 10, 64, -20",
                "wover.story.command.compass.list_entry: Nether gate, pos 3 64 3 minecraft:the_nether, minecraft:the_nether 3, 64, 3"),
                run("/wover compass list Alex " + COMPASS));
        assertEquals(List.of("wover.story.command.compass.removed: pos 10 64 -20, " + COMPASS + ", 1"),
                run("/wover compass remove Alex " + COMPASS + " pos 10 64 -20"));
        // The key form names the place by its key text; that place is already gone, so it is not
        // known.
        assertEquals(List.of("wover.story.command.compass.not_known: pos 10 64 -20, " + COMPASS),
                run("/wover compass remove Alex " + COMPASS + " key pos 10 64 -20"));
        // Clear removes the one remaining place, and the list is empty afterwards.
        assertEquals(List.of("wover.story.command.compass.cleared: " + COMPASS + ", 1, 1"), run("/wover compass clear Alex " + COMPASS));
        assertEquals(List.of("wover.story.command.compass.list_empty: Alex, " + COMPASS), run("/wover compass list Alex " + COMPASS));
        // a plain position takes a trailing name as well
        run("/wover compass add Alex " + COMPASS + " pos 7 64 7 The old mill");
        // With no dimension the trailing words are the name, and the key stays pos 7 64 7.
        assertEquals(List.of("wover.story.command.compass.list: Alex, 1, " + COMPASS,
                "wover.story.command.compass.list_entry: The old mill, pos 7 64 7, minecraft:overworld 7, 64, 7"),
                run("/wover compass list Alex " + COMPASS));
        // Cleared again so the next test starts with no places.
        run("/wover compass clear Alex " + COMPASS);
        // A plain minecraft:compass is refused as not being an entangled compass.
        assertEquals(List.of("wover.story.command.compass.not_a_compass"), run("/wover compass list Alex minecraft:compass"));
    }

    @Test
    @Order(2)
    void aPlaceAQuestEntangledIsOfferedByTheCompassAndPickedForItsNeedle() {
        ServerPlayer player = StoryStart.player();
        StoryStart.run("/wover quest tale:well start Alex");
        StoryStart.run("/wover quest tale:well advance Alex");
        // Advancing the well quest entangles its place and tells the player with an item toast,
        // read here as the last toast sent.
        ItemToastPayload toast = last(player, ItemToastPayload.class);
        assertEquals("wover.story.entangled_compass.added: The old well, item.storytest.entangled_compass", shown(toast.text().orElseThrow()));

        ItemStack compass = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(COMPASS)));
        player.setItemInHand(InteractionHand.MAIN_HAND, compass);
        player.useItem(InteractionHand.MAIN_HAND);
        // Using the compass sends the picker with the known places. Only the well is listed, since
        // the first test cleared the list.
        EntangledCompassPayload picker = last(player, EntangledCompassPayload.class);
        assertEquals(List.of("pos 10 64 -20 The old well"), picker.places().stream().map(p -> p.key() + " " + p.name().getString()).toList());

        // the player's client answers with the place picked
        player.connection.handleCustomPayload(new EntangledCompassSelectPayload(picker.compass(), false, picker.places().getFirst().key()));
        // The picked key is stored on the compass as its target together with the place's name,
        // and its lodestone tracker aims at overworld 10 64 -20.
        assertEquals(new EntangledTarget("pos 10 64 -20", Optional.of(Component.literal("The old well"))), compass.get(StoryDataComponents.ENTANGLED_TARGET));
        assertEquals(Optional.of(GlobalPos.of(Level.OVERWORLD, new BlockPos(10, 64, -20))), compass.get(DataComponents.LODESTONE_TRACKER).target());
    }

    @Test
    @Order(3)
    void aQuestGivesACompassAndAMapAimedAtTheMillerButNoMapWithinItsMinimumDistance() {
        // Resetting the miller lets the API spawn a new body 8 blocks south of the player, whose
        // block becomes at.
        ServerPlayer player = StoryStart.player();
        StoryStart.run("/wover story repair tale:miller reset");
        StoryNpc miller = NpcKeys.npc(StoryContentTest.id("miller")).spawn(player.level(), player.blockPosition().offset(0, 0, 8)).orElseThrow();
        GlobalPos at = GlobalPos.of(Level.OVERWORLD, miller.blockPosition());
        StoryStart.run("/wover quest tale:guide start Alex");
        StoryStart.run("/wover quest tale:guide advance Alex");
        List<ItemStack> got = new ArrayList<>();
        Inventory inventory = player.getInventory();
        // Takes every filled map and every stack with a pointer out of the inventory in slot
        // order, so the list can be compared whole.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.is(Items.FILLED_MAP) && !stack.has(StoryDataComponents.POINTER)) continue;
            got.add(stack);
            inventory.setItem(i, ItemStack.EMPTY);
        }
        StoryStart.run("/wover quest tale:guide reset Alex");
        // the compass follows the miller; of the two maps only the one without a minimum distance is given
        assertEquals(List.of("storytest:story_compass", "minecraft:filled_map"), got.stream().map(s -> s.getItem().toString()).toList());
        assertEquals(Optional.of(StoryContentTest.id("miller")), got.getFirst().get(StoryDataComponents.POINTER).npc());
        assertEquals(Optional.of(at), got.getFirst().get(DataComponents.LODESTONE_TRACKER).target());
        // The map's "+" decoration must sit on the miller's x and z, compared after truncating its
        // coordinates to whole numbers.
        MapDecorations.Entry mark = got.get(1).get(DataComponents.MAP_DECORATIONS).decorations().get("+");
        assertEquals(List.of(at.pos().getX(), at.pos().getZ()), List.of((int) mark.x(), (int) mark.z()));

        // carried, the compass re-aims at the miller after he moved (StoryCompassItem.inventoryTick on the player's ticks)
        inventory.setItem(9, got.getFirst());
        // The miller moves 12 blocks east. After 20 ticks the compass must aim within 3 blocks of
        // his new block (distSqr at most 9) and more than 8 from the old one (distSqr over 64);
        // only a re-aim satisfies both.
        miller.teleportTo(miller.getX() + 12, miller.getY(), miller.getZ());
        for (int i = 0; i < 20; i++) StoryStart.server().tickServer();
        BlockPos aimed = got.getFirst().get(DataComponents.LODESTONE_TRACKER).target().orElseThrow().pos();
        assertTrue(aimed.distSqr(miller.blockPosition()) <= 9 && aimed.distSqr(at.pos()) > 64, aimed + " for " + miller.blockPosition());
    }

    /**
     * reduce keeps the last matching payload sent, and orElseThrow fails the test when none was
     * sent.
     */
    static <P extends CustomPacketPayload> P last(ServerPlayer player, Class<P> type) {
        return player.connection.sentPayloads().stream().filter(type::isInstance).map(type::cast).reduce((a, b) -> b).orElseThrow();
    }

    /** A translated text as its key and arguments (the stand-in has no language to fill them in). */
    static String shown(Component text) {
        // a failure comes red, in an empty text
        if (!text.getSiblings().isEmpty()) return shown(text.getSiblings().getFirst());
        // A text with siblings is read through its first sibling. Any other text that is not
        // translatable is read as its plain string.
        if (!(text.getContents() instanceof TranslatableContents t)) return text.getString();
        // Arguments that are texts show their string and others go through String.valueOf, giving
        // for example "key: a, b".
        return t.getKey() + ": " + Arrays.stream(t.getArgs()).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a))
                .collect(Collectors.joining(", "));
    }

    /** Runs the command as the player, the feedback as {@link #shown(Component)}. */
    static List<String> run(String command) {
        // Passes shown as the renderer, so every feedback line reads as key and arguments.
        return StoryStart.run(command, StoryCompassTest::shown);
    }
}
