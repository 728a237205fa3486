package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.ButtonAfterChosen;
import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonPlacement;
import de.seltavel.wover.story.api.ButtonRegistry;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.StoryPlayerData;
import de.seltavel.wover.story.api.StoryState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/// Resolving which buttons of a [ScreenDefinition] apply to a player:
/// those registered for the screen,
/// not marked as [hidden][ButtonPlacement#isHidden], not pointing at a [ScreenDefinition] that is not
/// registered, and whose condition holds.
@ApiStatus.Internal
public final class StoryButtons {
    /// Buttons whose missing target already got reported, so each is warned about once.
    private static final Set<Identifier> LOGGED = ConcurrentHashMap.newKeySet();

    private StoryButtons() {
    }

    /// Forgets the reported buttons.
    public static void clear() {
        // After clearing, each button with a missing target warns once more.
        LOGGED.clear();
    }

    /// The buttons registered for a screen.
    /// In registry order and unconditioned, just what is registered.
    public static Map<Identifier, ButtonDefinition> on(
            MinecraftServer server,
            ResourceKey<ScreenDefinition> screen
    ) {
        Registry<ButtonDefinition> registry = server.registryAccess().lookupOrThrow(ButtonRegistry.BUTTON_REGISTRY);
        Map<Identifier, ButtonDefinition> result = new LinkedHashMap<>();
        for (var entry : registry.entrySet()) {
            if (entry.getValue().appearsOn(screen)) {
                // The LinkedHashMap keeps registry iteration order, which is the order buttons are
                // later placed in.
                result.put(entry.getKey().identifier(), entry.getValue());
            }
        }
        return result;
    }

    /// A button only offers itself when it leads somewhere real.
    /// A button without a target is always fine.
    ///
    /// A screen that does not load any more does not have to take its part down with it:
    /// the button is then left out and the warning makes it easy to spot.
    private static boolean targetsExist(MinecraftServer server, Identifier id, ButtonDefinition button) {
        Optional<ResourceKey<ScreenDefinition>> target = button.leadsTo().target();
        if (target.isEmpty()) return true;

        Registry<ScreenDefinition> screens = server.registryAccess().lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY);
        if (screens.containsKey(target.get())) return true;

        // Set.add is true only for the first add, so each button warns once until clear().
        if (LOGGED.add(id)) {
            LibWoverStory.C.LOG.warn(
                    "Button {} is skipped: the screen {} it leads to does not exist",
                    id,
                    target.get().identifier()
            );
        }
        return false;
    }

    /// Every view of a screen the [player] can be offered, each a list of buttons.
    /// The first is the one the screen opens on.
    /// The entries carry their [Identifier], which is what the chosen buttons are keyed on.
    public static List<List<Map.Entry<Identifier, ButtonDefinition>>> views(
            ServerPlayer player,
            ResourceKey<ScreenDefinition> screen,
            boolean closable
    ) {
        MinecraftServer server = player.level().getServer();
        Map<Identifier, ButtonDefinition> registered = on(server, screen);
        // A screen with no buttons yields one empty view rather than none, so offered() still has
        // a first element.
        if (registered.isEmpty()) return List.of(List.of());

        StoryPlayerData data = StoryState.get(server).player(player.getUUID());
        // Chosen buttons are stored as strings, so ids are compared by their toString form here
        // and in asked().
        Set<String> answered = data.chosenButtons(screen);

        Map<Identifier, ButtonDefinition> allowed = new LinkedHashMap<>();
        for (var entry : registered.entrySet()) {
            var button = entry.getValue();
            // The hidden check sees every registered button, including ones later dropped for a
            // missing target or a failing condition.
            if (ButtonPlacement.isHidden(button, entry.getKey(), answered, registered.entrySet())) {
                continue;
            }
            // The target check comes before the condition, so a missing target is warned about
            // even for players whose condition fails.
            if (!targetsExist(server, entry.getKey(), button)) continue;
            if (!StoryDialogs.holds(button.condition(), player)) continue;
            allowed.put(entry.getKey(), button);
        }
        List<ButtonPlacement.Entry> placements = new ArrayList<>();
        allowed.forEach((id, button) -> placements.add(
                ButtonPlacement.Entry.of(id, button, asked(data, screen, id, button))
        ));

        List<List<Map.Entry<Identifier, ButtonDefinition>>> views = new ArrayList<>();
        for (var view : ButtonPlacement.layout(
                placements, ButtonPlacement.MAX_BUTTONS, closable
        ).views()) {
            List<Map.Entry<Identifier, ButtonDefinition>> buttons = new ArrayList<>();
            for (var item : view) {
                // Layout items come from placements built from allowed, so this lookup finds their
                // definitions.
                buttons.add(Map.entry(item.id(), allowed.get(item.id())));
            }
            views.add(buttons);
        }
        return views;
    }

    /// What is offered to the [player] on the first view of the [screen].
    public static List<Map.Entry<Identifier, ButtonDefinition>> offered(
            ServerPlayer player,
            ResourceKey<ScreenDefinition> screen,
            boolean closable
    ) {
        return views(player, screen, closable).get(0);
    }

    /// Whether the [button] is marked as [ButtonAfterChosen#CHECK] and was already chosen on the [screen].
    public static boolean asked(
            StoryPlayerData data,
            ResourceKey<ScreenDefinition> screen,
            Identifier id,
            ButtonDefinition button
    ) {
        // A button with any other afterChosen value is never reported as asked, even if it was
        // chosen.
        return button.afterChosen() == ButtonAfterChosen.CHECK
                && data.chosenButtons(screen).contains(id.toString());
    }
}
