package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.api.TwoHighPlant;
import de.seltavel.wover.block.impl.classify.IdRegistry;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.entrypoint.LibWoverBlock;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.SegmentableBlock;

/**
 * The shape of a block, which its {@link Kind} has to know before any block of
 * that kind has been built.
 * <p>
 * A factory declares its forms; {@link #verify} checks that the built block
 * actually shows them.
 */
public final class BlockForm {
    /**
     * Keyed by id. TWO_HIGH and SEGMENTED register themselves when this class initializes.
     */
    private static final IdRegistry<BlockForm> REGISTRY = new IdRegistry<>(
            "block form",
            form -> form.id
    );

    /**
     * Two blocks high: a {@link TwoHighPlant} or a {@link DoublePlantBlock}.
     */
    public static final BlockForm TWO_HIGH = register(
            LibWoverBlock.C,
            "two_high",
            block -> block instanceof TwoHighPlant || block instanceof DoublePlantBlock
    );

    /**
     * A {@link SegmentableBlock}.
     */
    public static final BlockForm SEGMENTED = register(
            LibWoverBlock.C,
            "segmented",
            block -> block instanceof SegmentableBlock
    );

    public final Identifier id;
    private final Predicate<Block> shownBy;

    private BlockForm(Identifier id, Predicate<Block> shownBy) {
        this.id = id;
        this.shownBy = shownBy;
    }

    public static BlockForm register(ModCore mod, String path, Predicate<Block> shownBy) {
        return REGISTRY.register(new BlockForm(mod.id(path), shownBy));
    }

    public static Optional<BlockForm> get(Identifier id) {
        return REGISTRY.get(id);
    }

    public static Collection<BlockForm> all() {
        return REGISTRY.all();
    }

    public boolean isShownBy(Block block) {
        // Decides only by the predicate given at registration, for example an instanceof check.
        return shownBy.test(block);
    }

    /**
     * Checks that the forms the factory declares match the forms the block
     * it built shows, and fails with a message otherwise.
     */
    public static void verify(Identifier blockId, BlockFactory factory, Block block) {
        // Every registered form is checked, not only the declared ones, so a form shown but
        // undeclared also fails.
        for (BlockForm form : all()) {
            boolean declared = factory.forms().contains(form);
            // Passes when declared and shown agree, both true or both false.
            if (declared == form.isShownBy(block)) {
                continue;
            }

            // The first mismatch throws; the message depends on which side is missing.
            throw new IllegalStateException(declared
                    ? blockId + ": " + factory + " declares the form " + form.id
                    + ", but the " + block.getClass().getName() + " it builds is not of that form"
                    : blockId + ": " + factory + " builds a " + block.getClass().getName()
                    + ", which is of the form " + form.id
                    + "; register the factory with that form (BlockFactories.register(core, path, creator, form))"
                    + " so that the Kind of the block knows it");
        }
    }

    @Override
    public String toString() {
        return "form " + id;
    }
}
