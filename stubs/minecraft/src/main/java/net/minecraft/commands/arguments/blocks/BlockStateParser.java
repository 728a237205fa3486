// Stand-in for Minecraft (not served from Maven Central): reads and writes block states as text: "ns:block[prop=value,…]".
package net.minecraft.commands.arguments.blocks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_PROPERTY = new DynamicCommandExceptionType(name -> new LiteralMessage("Unknown property '" + name + "'"));
    public static final DynamicCommandExceptionType ERROR_INVALID_VALUE = new DynamicCommandExceptionType(text -> new LiteralMessage("Invalid property value " + text));
    public static final DynamicCommandExceptionType ERROR_EXPECTED = new DynamicCommandExceptionType(c -> new LiteralMessage("Expected '" + c + "'"));

    private BlockStateParser() {
    }

    /** The state, the properties that were typed, and the block-entity NBT (not read here: always null). */
    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
    }

    /**
     * The allowNbt argument is ignored and no {…} block is read, so input with NBT fails with
     * "Expected end of input". Minecraft reads the NBT when allowNbt is true.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        int start = reader.getCursor();
        Identifier id = Identifier.read(reader);
        Optional<? extends net.minecraft.core.Holder<Block>> block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, id);
        }
        BlockState state = block.get().value().defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                String name = reader.readString();
                Property<?> property = block.get().value().getStateDefinition().getProperty(name);
                if (property == null) throw ERROR_UNKNOWN_PROPERTY.createWithContext(reader, name);
                reader.skipWhitespace();
                expect(reader, '=');
                reader.skipWhitespace();
                String value = reader.readString();
                // A property typed twice keeps the later value here, while Minecraft rejects the
                // duplicate.
                state = set(state, property, value, reader, properties);
                reader.skipWhitespace();
                // Without a comma the loop goes on to read the next property, so "[a=1 b=2]"
                // passes here. Minecraft expects ',' or ']' after each value.
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            expect(reader, ']');
        }
        if (reader.canRead()) throw ERROR_EXPECTED.createWithContext(reader, "end of input");
        return new BlockResult(state, properties, null);
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, String text, StringReader reader,
                                                           Map<Property<?>, Comparable<?>> properties) throws CommandSyntaxException {
        Optional<T> value = property.getValue(text);
        if (value.isEmpty()) throw ERROR_INVALID_VALUE.createWithContext(reader, property.getName() + "=" + text);
        properties.put(property, value.get());
        return state.setValue(property, value.get());
    }

    private static void expect(StringReader reader, char c) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != c) throw ERROR_EXPECTED.createWithContext(reader, c);
        reader.skip();
    }

    /** "ns:block[prop=value,…]", the properties in their declared order (none: no brackets). */
    public static String serialize(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        if (state.getValues().isEmpty()) return id;
        return id + state.getValues().entrySet().stream().map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
