// Stand-in for the Fabric API (not served from Maven Central): commands are registered each time the server creates its command
// dispatcher, fired by the stand-in's Commands through net.minecraft.standin.Hooks.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.standin.Hooks;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = onHook(new Event<>(all -> (dispatcher, context, selection) ->
            all.forEach(l -> l.register(dispatcher, context, selection))));

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, Commands.CommandSelection selection);

    private static Event<CommandRegistrationCallback> onHook(Event<CommandRegistrationCallback> event) {
        Hooks.COMMAND_REGISTRATION.add((dispatcher, context, selection) -> event.invoker().register(dispatcher, context, selection));
        return event;
    }
}
