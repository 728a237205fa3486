/*
 * A story effect that runs a datapack function, named by a required "function" identifier, through
 * the server's function manager. apply looks the function up, and if it is missing it logs a
 * warning and returns. Otherwise it runs the function with a command source built from the player.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.ServerFunctionManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;

import org.jetbrains.annotations.ApiStatus;

/**
 * Runs a function as the player, with suppressed output and gamemaster
 * permissions. An unknown function is logged and skipped.
 */
@ApiStatus.Internal
public record FunctionEffect(Identifier function) implements StoryEffect {
    public static final MapCodec<FunctionEffect> CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(Identifier.CODEC.fieldOf("function").forGetter(FunctionEffect::function))
                    .apply(i, FunctionEffect::new));

    @Override
    public MapCodec<FunctionEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        ServerFunctionManager functions = ctx.server().getFunctions();
        Optional<CommandFunction<CommandSourceStack>> found = functions.get(function);
        if (found.isEmpty()) {
            // The warning names the dialog screen from the context so the broken reference can be
            // traced; nothing is thrown.
            LibWoverStory.C.LOG.warn("Dialog {} runs the unknown function {}", ctx.screen().identifier(), function);
            return;
        }

        // The source starts from the player, so position and @s refer to them. It then hides
        // command feedback and raises the permission to gamemaster level, so the function's
        // commands run even when the player has no such rights.
        functions.execute(
                found.get(),
                player
                        .createCommandSourceStack()
                        .withSuppressedOutput()
                        .withPermission(LevelBasedPermissionSet.GAMEMASTER));
    }
}
