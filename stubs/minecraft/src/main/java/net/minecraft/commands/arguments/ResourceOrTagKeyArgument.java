// Stand-in for Minecraft (not served from Maven Central): a command argument that is an entry key or "#" a tag of a registry.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.datafixers.util.Either;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Reads an entry id, or a tag id after "#"; it suggests nothing while typing, where Minecraft
 * lists the registry's entries and tags.
 */
public class ResourceOrTagKeyArgument<T> implements ArgumentType<ResourceOrTagKeyArgument.Result<T>> {
    private final ResourceKey<? extends Registry<T>> registryKey;

    public ResourceOrTagKeyArgument(ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
    }

    public static <T> ResourceOrTagKeyArgument<T> resourceOrTagKey(ResourceKey<? extends Registry<T>> registryKey) {
        return new ResourceOrTagKeyArgument<>(registryKey);
    }

    @SuppressWarnings("unchecked")
    public static <T> Result<T> getResourceOrTagKey(CommandContext<?> context, String name, ResourceKey<Registry<T>> registryKey,
                                                   DynamicCommandExceptionType exception) throws CommandSyntaxException {
        Result<?> result = context.getArgument(name, Result.class);
        if (result.registry() != registryKey) throw exception.create(result);
        return (Result<T>) result;
    }

    @Override
    public Result<T> parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '#') {
            // A bad tag id leaves the reader past the "#"; Minecraft moves the cursor back before
            // rethrowing.
            reader.skip();
            return new Result<>(registryKey, Either.right(TagKey.create(registryKey, Identifier.read(reader))));
        }
        return new Result<>(registryKey, Either.left(ResourceKey.create(registryKey, Identifier.read(reader))));
    }

    /** The key or the tag that was typed. */
    public record Result<T>(ResourceKey<? extends Registry<T>> registry, Either<ResourceKey<T>, TagKey<T>> unwrap) {
        @Override
        public String toString() {
            return unwrap.map(key -> key.identifier().toString(), tag -> "#" + tag.location());
        }
    }
}
