package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.classify.BlockFactory;
import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.FactoryContext;
import de.seltavel.wover.block.api.classify.Flag;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The result of resolving one classified block: constructible on its own and inspectable
 * for documentation.
 *
 * @param propertyActions the property writes, in the order they were decided
 * @param decisions       every decision with its source, in the same order
 * @param runtimeTraits   the traits whose type acts at runtime
 * @param datagenTraits   every trait of the block
 * @param kindFlags       the flags the kind added
 * @param factory         the constructor of the block
 * @param factoryContext  the resolved values and inputs the factory may read
 * @param overrides       the overrides this block carries, for {@link OverrideAudit} to
 *                        group and count
 */
public record ResolvedBlock(
        Identifier blockId,
        List<Consumer<BlockBehaviour.Properties>> propertyActions,
        List<Decision> decisions,
        List<BlockTrait> runtimeTraits,
        List<BlockTrait> datagenTraits,
        List<Flag> kindFlags,
        BlockFactory factory,
        FactoryContext factoryContext,
        List<OverrideRecord> overrides
) {
    /**
     * The name is either a property name or "trait:<id>", and the source is the stage that decided
     * it, such as "kind <id>".
     */
    public record Decision(String name, String source) {
    }

    public Block createBlock() {
        // Properties are rebuilt on every call, so no Properties instance is shared between
        // created blocks.
        return factory.create(properties(), factoryContext);
    }

    public BlockBehaviour.Properties properties() {
        // The id is set before any action runs.
        final var properties = BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, blockId));
        // Actions are applied in decision order; the Resolver allows at most one write per
        // property name.
        propertyActions.forEach(a -> a.accept(properties));
        return properties;
    }
}
