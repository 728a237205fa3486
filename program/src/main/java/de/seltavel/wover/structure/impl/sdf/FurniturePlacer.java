package de.seltavel.wover.structure.impl.sdf;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.structure.api.processors.KeepExistingProcessor;
import de.seltavel.wover.structure.api.sdf.shape.Furnishing;
import de.seltavel.wover.structure.impl.markers.SpaceMarkerTemplate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

import org.jetbrains.annotations.Nullable;

/**
 * Places the blocks of a {@link Furnishing} into a target and builds the
 * place settings for furnishing templates.
 */
public final class FurniturePlacer {
    /**
     * Keyed by the raw state string. Strings that fail to parse are also stored (as air), so each
     * bad string is parsed and logged only once. Lookups may run concurrently.
     */
    private static final Map<String, BlockState> STATES = new ConcurrentHashMap<>();

    private FurniturePlacer() {
    }

    /**
     * Parses (and memoizes) a vanilla block state string like "minecraft:chest[facing=south]".
     * Unknown states are logged and become air.
     */
    public static BlockState state(String state) {
        // The mapping function runs at most once per key. Both the parsed state and the air
        // fallback stay cached for the life of the class.
        return STATES.computeIfAbsent(state, s -> {
            try {
                return BlockStateParser.parseForBlock((HolderLookup) BuiltInRegistries.BLOCK, s, false).blockState();
            } catch (CommandSyntaxException e) {
                LibWoverStructure.C.log.error("wover:sdf furnish: unknown block state '" + s + "': " + e.getMessage());
                return Blocks.AIR.defaultBlockState();
            }
        });
    }

    /** The block state a {@link Furnishing.Block} gives a cell: face first, then the turn. */
    public static BlockState stateOf(Furnishing.Block block) {
        BlockState state = state(block.state());
        // An unknown face name makes Direction.byName return null, and then the face is ignored.
        if (block.face().isPresent()) {
            Direction direction = Direction.byName(block.face().get());
            if (direction != null) {
                // The horizontal facing property is checked first, then the six-way one, then any
                // other property named "facing".
                if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                        && direction.getAxis().isHorizontal()) {
                    state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, direction);
                } else if (state.hasProperty(BlockStateProperties.FACING)) {
                    state = state.setValue(BlockStateProperties.FACING, direction);
                } else {
                    // other "facing" properties may allow only some directions
                    @SuppressWarnings({"rawtypes", "unchecked"})
                    var property = state.getProperties().stream()
                            .filter(p -> p.getName().equals("facing"))
                            .findFirst()
                            .orElse(null);
                    if (property instanceof EnumProperty<?> ep
                            && ep.getValueClass() == Direction.class) {
                        @SuppressWarnings("unchecked")
                        var ep2 = (EnumProperty<Direction>) ep;
                        // A face the property does not allow is dropped, and the state keeps its
                        // default facing.
                        if (ep2.getPossibleValues().contains(direction)) {
                            state = state.setValue(ep2, direction);
                        }
                    }
                }
            }
        }
        // The face is set before the turn, so it is read in the furnishing's own frame and turns
        // with it.
        if (block.turns() != 0) {
            state = state.rotate(FurnitureTurn.rotation(block.turns()));
        }
        return state;
    }

    /**
     * Place settings for a furnishing template: turn, mirror and entity flag,
     * marker stripping and jigsaw replacement, plus skipping the template's air,
     * extra processors and keeping existing blocks where the template asks for it.
     */
    public static StructurePlaceSettings settings(
            Furnishing.Template template,
            @Nullable BoundingBox bounds,
            @Nullable StructureProcessorList processors
    ) {
        var settings = new StructurePlaceSettings()
                .setRotation(FurnitureTurn.rotation(template.turns()))
                .setMirror(template.mirror())
                .setRotationPivot(BlockPos.ZERO)
                .setIgnoreEntities(!template.entities());
        // Without bounds, the settings keep their default bounding box.
        if (bounds != null) settings.setBoundingBox(bounds);
        SpaceMarkerTemplate.withMarkerStripping(settings);
        settings.addProcessor(JigsawReplacementProcessor.INSTANCE);
        // Skipping air in the template leaves the existing blocks where the template has air.
        if (template.air() == Furnishing.Air.KEEP) {
            settings.addProcessor(BlockIgnoreProcessor.AIR);
        }
        // Processors run in the order they are added. Marker stripping and jigsaw replacement run
        // before these extra processors, and keep-existing is added last.
        if (processors != null) {
            processors.list().forEach(settings::addProcessor);
        }
        if (template.replace() == Furnishing.Replace.KEEP_EXISTING) {
            settings.addProcessor(new KeepExistingProcessor(
                    BlockTags.REPLACEABLE_BY_TREES));
        }
        return settings;
    }

    /** Called for every block with a loot table a furnishing places: (x, y, z, table). */
    @FunctionalInterface
    public interface Hooks {
        void loot(int x, int y, int z, String lootTable);
    }

    /**
     * Writes all furnishing blocks that fall inside the piece bounds into the
     * target, skipping marker blocks. Returns the number of blocks written.
     */
    public static int place(
            SdfPlacer.Target target,
            List<Furnishing> furnishings,
            BoundingBox pieceBounds,
            Hooks hooks
    ) {
        int placed = 0;
        for (Furnishing furnishing : furnishings) {
            for (Furnishing.Block block : furnishing.blocks()) {
                // Blocks outside this piece are left for the piece that contains them. The state
                // is not parsed for them, and no loot hook fires.
                if (!pieceBounds.isInside(block.x(), block.y(), block.z())) continue;
                var state = stateOf(block);
                // The check runs on the final, turned state. Markers are neither counted nor given
                // loot.
                if (SpaceMarkerTemplate.isMarker(state)) continue;
                target.set(block.x(), block.y(), block.z(), state);
                placed++;
                block.loot().ifPresent(table -> hooks.loot(block.x(), block.y(), block.z(), table));
            }
        }
        return placed;
    }
}
