package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.impl.classify.IdRegistry;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.Nullable;

/**
 * What sort of thing a block is. Every kind registers itself on creation, together with the factory that builds its
 * blocks, and declares the data it needs as {@link #inputs()} and the material values it reads as {@link #consumes()}.
 */
public abstract class Kind {
    private static final IdRegistry<Kind> REGISTRY = new IdRegistry<>("kind", k -> k.id);

    public static final Codec<Kind> CODEC = REGISTRY.byNameCodec();

    public final Identifier id;
    public final Category category;
    /** Builds the blocks of this kind; registered under the kind's id. */
    public final BlockFactory factory;
    private final List<InputKey<?>> inputs;
    private final Set<ValueKey<?>> consumes;

    protected Kind(ModCore core, String path, Category category, BlockCreator creator,
                   List<InputKey<?>> inputs, Set<ValueKey<?>> consumes) {
        this.id = core.id(path);
        this.category = category;
        this.inputs = List.copyOf(inputs);
        this.consumes = Set.copyOf(consumes);
        this.factory = BlockFactories.register(core, path, creator);
        REGISTRY.register(this);
    }

    protected Kind(ModCore core, String path, Category category, Function<BlockBehaviour.Properties, Block> creator,
                   List<InputKey<?>> inputs, Set<ValueKey<?>> consumes) {
        this(core, path, category, (BlockCreator) (properties, ctx) -> creator.apply(properties), inputs, consumes);
    }

    public static Collection<Kind> all() {
        return REGISTRY.all();
    }

    /** The data this kind works from. */
    public List<InputKey<?>> inputs() {
        return inputs;
    }

    /** The material values this kind reads. */
    public Set<ValueKey<?>> consumes() {
        return consumes;
    }

    /** Derives the properties, traits and flags of one block of this kind. */
    public abstract void resolve(ResolveContext ctx);

    /** Whether blocks of this kind get an item; {@code true} by default. */
    public boolean hasItem() {
        return true;
    }

    /** The item of a block of this kind. */
    public BlockItem createItem(Block block, @Nullable Block wallBlock, Item.Properties properties) {
        return new BlockItem(block, properties);
    }

    /** The pieces a block of this kind consists of. */
    public Set<Role> roles() {
        return hasItem() ? Set.of(Role.MAIN, Role.ITEM) : Set.of(Role.MAIN);
    }

    /** The name of the block playing {@code role} next to the main block named {@code mainName}. */
    public String roleName(Role role, String mainName) {
        return role == Role.MAIN ? mainName : mainName + "_" + role.name().toLowerCase(Locale.ROOT);
    }

    /** The input that tells the main block from its role siblings, if the kind has roles. */
    public Optional<? extends InputKey<?>> roleInput() {
        return Optional.empty();
    }

    /** The input the main block receives its wall sibling through, if the kind has one. */
    public Optional<? extends InputKey<?>> wallBlockInput() {
        return Optional.empty();
    }

    /** The part of a set's block name this kind adds: the last segment of the kind's path. */
    public String slotName(MaterialInstance material, @Nullable Finish finish) {
        String path = id.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return "Kind[" + id + "]";
    }
}
