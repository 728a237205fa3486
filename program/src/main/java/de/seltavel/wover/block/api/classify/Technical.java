/*
 * Defines the technical category and its single kind, an internal block with no item and no loot
 * table. The kind takes its physical values from the shared material inputs. Its only own input is
 * an optional model supplier. When the kind resolves, it adds the physical setup, then the
 * no-loot-table setup, a model trait only when a model was given, and finally the collected tags.
 */
package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.api.model.BlockModel;
import de.seltavel.wover.block.impl.classify.KindSupport;
import de.seltavel.wover.block.impl.classify.ModelOutputTrait;
import de.seltavel.wover.block.impl.classify.TagsTrait;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

/**
 * Technical blocks: <em>without a loot table</em> and without an item.
 *
 * <p>{@link InternalKind} is the only one of them so far.
 */
public final class Technical {

    public static final Category CATEGORY = Category
            .register(LibWoverSets.C, "technical")
            .register();

    /**
     * An internal block without an item.
     */
    public static final InternalKind INTERNAL = InternalKind.create();

    private Technical() {
    }

    public static final class InternalKind extends Kind {
        /**
         * A sentinel default: resolve compares the input against it by identity to tell whether a
         * model was given.
         */
        private static final Supplier<BlockModel> NO_MODEL = () -> null;

        public final InputKey<Supplier> MODEL;

        private InternalKind(InputKey<Supplier> model) {
            // Block::new builds a plain block from its properties, and the consumed material
            // values are the same three that resolve reads.
            super(
                    LibWoverSets.C,
                    "technical/internal",
                    CATEGORY,
                    Block::new,
                    List.of(model),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR
                    )
            );
            this.MODEL = model;
        }

        static InternalKind create() {
            return new InternalKind(InputKey.optional(
                    LibWoverSets.C,
                    "technical/internal/model",
                    Supplier.class,
                    InputCodecs.MODEL,
                    NO_MODEL
            ));
        }

        @Override
        public boolean hasItem() {
            return false;
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // The tags builder is filled by the physical setup and built only at the end, so
            // anything added before that point is included.
            TagsTrait.Builder tags = TagsTrait.builder();
            KindSupport.physical(
                    ctx,
                    ctx.value(MaterialValues.STRENGTH),
                    ctx.value(MaterialValues.SOUND),
                    MaterialValues.MAP_COLOR,
                    false,
                    tags
            );
            KindSupport.noLootTable(ctx);

            Supplier<BlockModel> model = ctx.input(MODEL);
            // The supplier is called here, during resolve, and its model is stored in a
            // ModelOutputTrait.
            if (model != NO_MODEL) ctx.addTrait(new ModelOutputTrait(model.get()));

            ctx.addTrait(tags.build());
        }
    }
}
