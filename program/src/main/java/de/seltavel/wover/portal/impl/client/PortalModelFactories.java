/*
 * Generates block states and models at data generation time for portal blocks of one look. The
 * factory returned by of checks the block and its look, then loops over the block's axes. For each
 * axis it derives a model template from the look's parent model and writes models through
 * createModel into the generator's model output. Whether the look has parts and whether the block
 * has an axis property decide, before the loop, which dispatch target collects the variants; that
 * target emits the block state afterwards.
 */
package de.seltavel.wover.portal.impl.client;

import de.seltavel.wover.block.api.model.BlockModelFactory;
import de.seltavel.wover.block.api.model.WoverBlockModelGenerators;
import de.seltavel.wover.portal.api.PortalLook;
import de.seltavel.wover.portal.api.PortalPart;
import de.seltavel.wover.portal.api.WoverPortalBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.data.models.BlockModelGenerators;
import net.minecraft.client.data.models.MultiVariant;
import net.minecraft.client.data.models.blockstates.MultiVariantGenerator;
import net.minecraft.client.data.models.blockstates.PropertyDispatch;
import net.minecraft.client.data.models.model.ModelTemplate;
import net.minecraft.client.data.models.model.TextureMapping;
import net.minecraft.client.data.models.model.TextureSlot;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The block model factory for portal blocks of one look.
 *
 * <p>For one portal block, this builds the block state and every model it
 * needs:
 *
 * <ul>
 *   <li>a model per axis and per texture part when the look has parts; or</li>
 *   <li>a single model per axis when the look has no parts.</li>
 * </ul>
 *
 * <p>Without an axis property and without parts, the model of the last axis
 * is the one that shows.
 */
@Environment(EnvType.CLIENT)
public final class PortalModelFactories {
    /**
     * Texture slot named portal, listed in every derived template together with the particle slot
     * and filled by createModel.
     */
    private static final TextureSlot PORTAL = TextureSlot.create("portal");
    private PortalModelFactories() {}

    /**
     * The returned lambda rejects any block that is not a WoverPortalBlock, or whose look id
     * differs from lookId, so one factory serves blocks of a single look only.
     */
    public static BlockModelFactory of(Identifier lookId) {
        return (key, block, generator) -> {
            if (!(block instanceof WoverPortalBlock portal)) {
                throw new IllegalArgumentException(key + " is not a WoverPortalBlock");
            }
            final PortalLook look = portal.look();
            if (!look.id.equals(lookId)) {
                throw new IllegalArgumentException(key + " has the look " + look.id + ", not " + lookId);
            }

            final EnumProperty<Direction.Axis> axisProperty = portal.axisProperty();
            final boolean hasPart = look.hasPart();
            // The four conditions are mutually exclusive: byAxis is for no parts with an axis
            // property, byAxisAndPart for parts with one, byPart for parts without one, and single
            // for neither.
            PropertyDispatch.C1<MultiVariant, Direction.Axis> byAxis = (hasPart || axisProperty == null)
                    ? null
                    : PropertyDispatch.initial(axisProperty);
            PropertyDispatch.C2<MultiVariant, Direction.Axis, PortalPart> byAxisAndPart = (hasPart && axisProperty != null)
                    ? PropertyDispatch.initial(axisProperty, PortalPart.PROPERTY)
                    : null;
            PropertyDispatch.C1<MultiVariant, PortalPart> byPart = (hasPart && axisProperty == null)
                    ? PropertyDispatch.initial(PortalPart.PROPERTY)
                    : null;
            MultiVariant single = null;
            // Maps a model suffix to the model id already created for it, so a suffix that comes
            // up again reuses that model instead of writing it twice.
            final Map<String, Identifier> created = new HashMap<>();

            for (Direction.Axis axis : portal.axes().axisValues()) {
                // The parent name adds the axis and, for tinted looks, a tinted marker: axis x on
                // a tinted look gives _x_tinted, while the created model's own suffix stays _x.
                final var parent = look.modelTemplate().withSuffix(
                        "_" + axis.getName() + (look.isTinted() ? "_tinted" : "")
                );
                final var template = new ModelTemplate(
                        Optional.of(parent),
                        Optional.empty(),
                        PORTAL, TextureSlot.PARTICLE
                );

                // Without parts each axis gets one model, textured with the look's SINGLE texture.
                if (!hasPart) {
                    final var model = createModel(
                            block, generator, template,
                            "_" + axis.getName(),
                            look.texture(PortalPart.SINGLE)
                    );
                    if (byAxis != null) {
                        byAxis = byAxis.select(axis, BlockModelGenerators.plainVariant(model));
                    } else {
                        single = BlockModelGenerators.plainVariant(model);
                    }
                    continue;
                }

                for (var part : PortalPart.values()) {
                    // Horizontal portals (axis Y) use the MIDDLE texture for every part, so all
                    // parts on that axis share the suffix _y_middle and, through created, one
                    // model; on axis x, MIDDLE gives _x_middle.
                    final var textured = axis == Direction.Axis.Y ? PortalPart.MIDDLE : part;
                    final var suffix = "_" + axis.getName() + "_" + textured.getSerializedName();
                    final var model = created.computeIfAbsent(
                            suffix,
                            k -> createModel(
                                    block, generator, template,
                                    k, look.texture(textured)
                            )
                    );
                    // The variant is keyed by the real part value even when its model came from
                    // the MIDDLE texture.
                    if (byAxisAndPart != null) {
                        byAxisAndPart = byAxisAndPart.select(axis, part, BlockModelGenerators.plainVariant(model));
                    } else {
                        byPart = byPart.select(part, BlockModelGenerators.plainVariant(model));
                    }
                }
            }

            // Emits the block state from whichever target was filled; byPart is the remaining
            // case, parts without an axis property.
            if (single != null) {
                generator.acceptBlockState(MultiVariantGenerator.dispatch(block, single));
            } else if (byAxis != null) {
                generator.acceptBlockState(MultiVariantGenerator.dispatch(block).with(byAxis));
            } else if (byAxisAndPart != null) {
                generator.acceptBlockState(MultiVariantGenerator.dispatch(block).with(byAxisAndPart));
            } else {
                generator.acceptBlockState(MultiVariantGenerator.dispatch(block).with(byPart));
            }
        };
    }

    /**
     * Fills the portal and particle slots from one texture, the portal slot through a Material
     * built with the extra true flag. Writes the model named by the block's model name plus suffix
     * and returns its id.
     */
    private static Identifier createModel(
            Block block,
            WoverBlockModelGenerators generator,
            ModelTemplate template,
            String suffix,
            Identifier texture
    ) {
        final var mapping = new TextureMapping()
                .put(PORTAL, new Material(texture, true))
                .put(TextureSlot.PARTICLE, new Material(texture));
        return template.createWithSuffix(block, suffix, mapping, generator.modelOutput());
    }
}
