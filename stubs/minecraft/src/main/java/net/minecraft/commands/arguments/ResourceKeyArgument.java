// Stand-in for Minecraft (not served from Maven Central): a command argument that is the key of an entry of a registry.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class ResourceKeyArgument<T> implements ArgumentType<ResourceKey<T>> {
    private final ResourceKey<? extends Registry<T>> registryKey;

    public ResourceKeyArgument(ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
    }

    public static <T> ResourceKeyArgument<T> key(ResourceKey<? extends Registry<T>> registryKey) {
        return new ResourceKeyArgument<>(registryKey);
    }

    /** The key, which must be of the given registry (else the exception, made with the id). */
    public static <T> ResourceKey<T> getRegistryKey(CommandContext<?> context, String name, ResourceKey<? extends Registry<T>> registryKey,
                                                    DynamicCommandExceptionType exception) throws CommandSyntaxException {
        ResourceKey<?> key = context.getArgument(name, ResourceKey.class);
        return key.cast(registryKey).orElseThrow(() -> exception.create(key.identifier()));
    }

    @Override
    public ResourceKey<T> parse(StringReader reader) throws CommandSyntaxException {
        return ResourceKey.create(registryKey, Identifier.read(reader));
    }
}
