package de.seltavel.wover.block.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.seltavel.wover.block.impl.packs.WoverPacks;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.level.validation.DirectoryValidator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adds Wover's pack source for {@code client_resources} to the client's pack
 * repository, using the client's own directory validator. Vanilla's sources
 * are kept as they are; ours is appended after them.
 * <p>
 * Only the {@link PackRepository} construction inside the {@code <init>} of
 * {@link Minecraft} is wrapped.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftPacksMixin {
    @Final
    @Shadow
    private DirectoryValidator directoryValidator;

    @WrapOperation(
            method = "<init>",
            at = @At(value = "NEW", target = "net/minecraft/server/packs/repository/PackRepository")
    )
    private PackRepository wover_addPackFolder(
            RepositorySource[] sources,
            Operation<PackRepository> original
    ) {
        // Append our source to the array vanilla passes to the constructor.
        RepositorySource[] all = Arrays.copyOf(sources, sources.length + 1);
        // The new slot is the last index, so vanilla's sources keep their order and ours comes
        // last; with three vanilla sources, ours lands at index 3.
        all[sources.length] = WoverPacks.source(PackType.CLIENT_RESOURCES, directoryValidator);
        // The cast to Object makes the array go through as one varargs argument instead of being
        // spread into separate constructor arguments.
        return original.call((Object) all);
    }
}
