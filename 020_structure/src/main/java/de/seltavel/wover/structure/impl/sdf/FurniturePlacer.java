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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

import org.jetbrains.annotations.Nullable;

/** Stamps {@link Furnishing} blocks into a box and builds the placement settings for furniture
 *  templates. */
public final class FurniturePlacer {
    /**
     * The cache is shared across threads and never cleared. Failed parses are cached as air, so
     * each bad string is logged only once.
     */
    private static final Map<String, BlockState> STATES = new ConcurrentHashMap<>();

    private FurniturePlacer() {
    }

    /** Parse a block-state string once (cached). Unknown ids degrade to air with an error log. */
    public static BlockState state(String text) {
        return STATES.computeIfAbsent(text, t -> {
            try {
                // The false flag disallows NBT, so a string with block-entity data fails here and
                // becomes air.
                return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, t, false).blockState();
            } catch (CommandSyntaxException e) {
                LibWoverStructure.C.log.error("wover:sdf furnish: unknown block state '" + t + "': " + e.getMessage());
                return Blocks.AIR.defaultBlockState();
            }
        });
    }

    /** Resolve one furniture block: parse, apply its {@code face} to the matching directional
     *  property, then apply its turns. */
    public static BlockState stateOf(Furnishing.Block block) {
        BlockState s = state(block.state());
        if (block.face().isPresent()) {
            // An unrecognised face name yields null and the face is ignored.
            Direction d = Direction.byName(block.face().get());
            if (d != null) {
                // HORIZONTAL_FACING wins over FACING when a state has both.
                if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                    if (BlockStateProperties.HORIZONTAL_FACING.getPossibleValues().contains(d))
                        s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, d);
                } else if (s.hasProperty(BlockStateProperties.FACING))
                    s = s.setValue(BlockStateProperties.FACING, d);
                else for (Property<?> p : s.getProperties()) {
                    // Fall back to any direction-valued property named "facing".
                    if (p.getName().equals("facing") && p instanceof EnumProperty<?> ep
                            && ep.getValueClass() == Direction.class) {
                        @SuppressWarnings("unchecked")
                        EnumProperty<Direction> dp = (EnumProperty<Direction>) ep;
                        // The value is only set when the property allows that direction.
                        if (dp.getPossibleValues().contains(d)) s = s.setValue(dp, d);
                    }
                }
            }
        }
        // The face is applied before the turns, so it is given in the furnishing's own frame and
        // rotates with it.
        if (block.turns() != 0) s = s.rotate(FurnitureTurn.rotation(block.turns()));
        return s;
    }

    /**
     * Vanilla placement settings for a furniture template. The rotation pivot is
     * {@link BlockPos#ZERO}, so templates turn in the same frame as {@link FurnitureTurn}.
     */
    public static StructurePlaceSettings settings(Furnishing.Template t,
            @Nullable BoundingBox box, @Nullable StructureProcessorList processors) {
        // The pivot must stay BlockPos.ZERO, or templates and loose blocks would turn about
        // different points.
        StructurePlaceSettings s = new StructurePlaceSettings()
                .setRotation(FurnitureTurn.rotation(t.turns())).setMirror(t.mirror())
                .setRotationPivot(BlockPos.ZERO).setIgnoreEntities(!t.entities());
        if (box != null) s.setBoundingBox(box);
        // Markers strip, jigsaws get replaced, then the optional processors follow.
        SpaceMarkerTemplate.withMarkerStripping(s);
        s.addProcessor(JigsawReplacementProcessor.INSTANCE);
        // KEEP skips the template's air blocks, leaving whatever is already there.
        if (t.air() == Furnishing.Air.KEEP) s.addProcessor(BlockIgnoreProcessor.AIR);
        if (processors != null) processors.list().forEach(s::addProcessor);
        // KeepExisting is added after any caller processors.
        if (t.replace() == Furnishing.Replace.KEEP_EXISTING)
            s.addProcessor(new KeepExistingProcessor(BlockTags.REPLACEABLE_BY_TREES));
        return s;
    }

    /** Write a furniture list into the target (clipped to {@code box}) and announce loot slots. */
    public static int place(SdfPlacer.Target target, List<Furnishing> list, BoundingBox box, Hooks hooks) {
        int written = 0;
        for (Furnishing f : list) for (Furnishing.Block b : f.blocks()) {
            // Blocks outside the box are neither counted nor announced for loot.
            if (!box.isInside(b.x(), b.y(), b.z())) continue;
            BlockState state = stateOf(b);
            // Space markers are never placed.
            if (SpaceMarkerTemplate.isMarker(state)) continue;
            target.set(b.x(), b.y(), b.z(), state);
            written++;
            b.loot().ifPresent(table -> hooks.loot(b.x(), b.y(), b.z(), table));
        }
        // The count includes only blocks actually handed to the target.
        return written;
    }

    /** Receives the loot table announced for a placed block. */
    @FunctionalInterface
    public interface Hooks {
        void loot(int x, int y, int z, String table);
    }
}
