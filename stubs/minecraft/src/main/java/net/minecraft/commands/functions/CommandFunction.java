// Stand-in for Minecraft (not served from Maven Central): a data-pack function: command lines run one after another.
package net.minecraft.commands.functions;

import java.util.List;

import net.minecraft.resources.Identifier;

public record CommandFunction<T>(Identifier id, List<String> lines) {
}
