package de.seltavel.wover.block.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.seltavel.wover.block.impl.packs.WoverPacks;

import java.util.Arrays;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.world.level.validation.DirectoryValidator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adds Wover's pack source for {@code server_data} to the server's pack repository, with the validator the server's packs are
 * checked with; appended after vanilla's sources, so its packs are on top. The server-side twin of {@code MinecraftPacksMixin}.
 */
@Mixin(ServerPacksSource.class)
public abstract class ServerPacksSourceMixin {
    @WrapOperation(
            method = "createPackRepository",
            at = @At(value = "NEW", target = "net/minecraft/server/packs/repository/PackRepository")
    )
    private static PackRepository wover_addPackFolder(
            RepositorySource[] sources,
            Operation<PackRepository> original,
            @Local(argsOnly = true) DirectoryValidator validator
    ) {
        RepositorySource[] all = Arrays.copyOf(sources, sources.length + 1);
        all[sources.length] = WoverPacks.source(PackType.SERVER_DATA, validator);
        // One varargs argument: the whole array.
        return original.call((Object) all);
    }
}
