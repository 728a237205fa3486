// Stand-in for Minecraft (not served from Maven Central): a saved block structure (palettes of blocks with their block entity data,
// and entities), its NBT form, and placing it into a level through the processors of the place settings.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    private final List<Palette> palettes = new ArrayList<>();
    private final List<StructureEntityInfo> entityInfoList = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    /** One block of a template: its position, state and block entity data (null for none). */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    /** One entity of a template: its exact and its block position, and its data. */
    public static class StructureEntityInfo {
        public final Vec3 pos;
        public final BlockPos blockPos;
        public final CompoundTag nbt;

        public StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
            this.pos = pos;
            this.blockPos = blockPos;
            this.nbt = nbt;
        }
    }

    /** A jigsaw of a template as the jigsaw placement reads it. */
    public record JigsawBlockInfo(BlockPos pos, BlockState state, JigsawBlockEntity.JointType jointType, Identifier name,
                                  ResourceKey<StructureTemplatePool> pool, Identifier target, int placementPriority,
                                  int selectionPriority) {
    }

    /** One set of blocks; a template with several palettes places one of them. */
    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        public Palette(List<StructureBlockInfo> blocks) {
            this.blocks = blocks;
        }

        public List<StructureBlockInfo> blocks() {
            return blocks;
        }
    }

    public Vec3i getSize() {
        return size;
    }

    /** The blocks of the palette the random picks; empty for a template without blocks. */
    private List<StructureBlockInfo> paletteBlocks(RandomSource random) {
        if (palettes.isEmpty()) return List.of();
        return palettes.get(palettes.size() == 1 ? 0 : random.nextInt(palettes.size())).blocks();
    }

    /** The blocks of one kind, moved to where the template at {@code pos} puts them. */
    public List<StructureBlockInfo> filterBlocks(BlockPos pos, StructurePlaceSettings settings, Block block, boolean relativePosition) {
        List<StructureBlockInfo> out = new ArrayList<>();
        // Each state is kept as saved and the settings' box is never applied, unlike Minecraft,
        // which rotates each matching state by the settings' rotation and keeps only positions
        // inside the box.
        for (StructureBlockInfo info : paletteBlocks(settings.getRandom(pos))) {
            if (!info.state().is(block)) continue;
            BlockPos at = relativePosition ? calculateRelativePosition(settings, info.pos()).offset(pos) : info.pos();
            out.add(new StructureBlockInfo(at, info.state(), info.nbt()));
        }
        return out;
    }

    /** Where a template-relative position lands after the mirror and the turn about the pivot. */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    /** The box the template covers when placed at {@code pos}. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        BlockPos a = calculateRelativePosition(settings, BlockPos.ZERO);
        BlockPos b = calculateRelativePosition(settings, new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1));
        return BoundingBox.fromCorners(a, b).moved(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Every block of the template moved to the level, run through each processor of the settings (a processor may change or drop
     * a block), then through each processor's finishing pass over the whole list.
     */
    public static List<StructureBlockInfo> processBlockInfos(ServerLevelAccessor level, BlockPos position, BlockPos referencePos,
                                                             StructurePlaceSettings settings, List<StructureBlockInfo> blocks) {
        List<StructureBlockInfo> originals = new ArrayList<>();
        List<StructureBlockInfo> processed = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            BlockPos at = calculateRelativePosition(settings, info.pos()).offset(position);
            StructureBlockInfo out = new StructureBlockInfo(at, info.state(), info.nbt() == null ? null : info.nbt().copy());
            for (StructureProcessor processor : settings.getProcessors()) {
                out = processor.processBlock(level, position, referencePos, info.pos(), out, settings);
                if (out == null) break;
            }
            if (out != null) {
                originals.add(info);
                processed.add(out);
            }
        }
        for (StructureProcessor processor : settings.getProcessors()) {
            processed = processor.finalizeProcessing(level, position, referencePos, originals, processed, settings);
        }
        return processed;
    }

    /** Places the template with its corner at {@code position}; false when it has no blocks. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos position, BlockPos referencePos, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        // The palette is picked with the random argument and none of the template's entities are
        // placed, unlike Minecraft, which picks the palette through the settings for the position
        // and adds the entities unless the settings ignore them.
        List<StructureBlockInfo> blocks = paletteBlocks(random);
        if (blocks.isEmpty()) return false;
        BoundingBox clip = settings.getBoundingBox();
        for (StructureBlockInfo info : processBlockInfos(level, position, referencePos, settings, blocks)) {
            if (clip != null && !clip.isInside(info.pos())) continue;
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            level.setBlock(info.pos(), state, flags);
            if (info.nbt() != null) {
                BlockEntity be = level.getBlockEntity(info.pos());
                if (be != null) be.loadCustomOnly(info.nbt(), level.registryAccess());
            }
        }
        return true;
    }

    /** Reads the blocks of the box at {@code pos} of the given size from the level; entities are not read. */
    public void fillFromWorld(Level level, BlockPos pos, Vec3i size, boolean withEntities, List<Block> ignore) {
        List<StructureBlockInfo> blocks = new ArrayList<>();
        for (int x = 0; x < size.getX(); x++) {
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    BlockPos at = pos.offset(x, y, z);
                    BlockState state = level.getBlockState(at);
                    if (ignore.contains(state.getBlock())) continue;
                    BlockEntity be = level.getBlockEntity(at);
                    blocks.add(new StructureBlockInfo(new BlockPos(x, y, z), state, be == null ? null : be.saveWithoutMetadata(level.registryAccess())));
                }
            }
        }
        // The size is taken even when an axis is zero, and entity entries from an earlier load
        // stay, unlike Minecraft, which does nothing for an empty size and rebuilds or clears the
        // entity list.
        this.size = size;
        palettes.clear();
        palettes.add(new Palette(blocks));
    }

    /** {"size": [x, y, z], "palette": [states], "blocks": [{"pos", "state", "nbt"}], "entities": [...], "DataVersion"}. */
    public CompoundTag save(CompoundTag tag) {
        ListTag palette = new ListTag();
        List<BlockState> states = new ArrayList<>();
        ListTag blocks = new ListTag();
        // Only the first palette is written, unlike Minecraft, which writes every palette under a
        // palettes list when a template has several.
        List<StructureBlockInfo> first = palettes.isEmpty() ? List.of() : palettes.getFirst().blocks();
        for (StructureBlockInfo info : first) {
            int index = states.indexOf(info.state());
            if (index < 0) {
                index = states.size();
                states.add(info.state());
                palette.add(NbtUtils.writeBlockState(info.state()));
            }
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            block.putInt("state", index);
            if (info.nbt() != null) block.put("nbt", info.nbt().copy());
            blocks.add(block);
        }
        ListTag entities = new ListTag();
        for (StructureEntityInfo e : entityInfoList) {
            CompoundTag entity = new CompoundTag();
            ListTag pos = new ListTag();
            pos.add(DoubleTag.valueOf(e.pos.x));
            pos.add(DoubleTag.valueOf(e.pos.y));
            pos.add(DoubleTag.valueOf(e.pos.z));
            entity.put("pos", pos);
            entity.put("blockPos", ints(e.blockPos.getX(), e.blockPos.getY(), e.blockPos.getZ()));
            entity.put("nbt", e.nbt.copy());
            entities.add(entity);
        }
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        tag.put("palette", palette);
        tag.put("blocks", blocks);
        tag.put("entities", entities);
        return NbtUtils.addCurrentDataVersion(tag);
    }

    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        palettes.clear();
        entityInfoList.clear();
        ListTag sizeTag = tag.getListOrEmpty("size");
        size = new Vec3i(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        List<BlockState> states = new ArrayList<>();
        for (var state : tag.getListOrEmpty("palette").compoundStream().toList()) states.add(NbtUtils.readBlockState(blockLookup, state));
        List<StructureBlockInfo> blocks = new ArrayList<>();
        for (CompoundTag block : tag.getListOrEmpty("blocks").compoundStream().toList()) {
            ListTag pos = block.getListOrEmpty("pos");
            int index = block.getIntOr("state", 0);
            BlockState state = index < states.size() ? states.get(index) : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)), state,
                    block.getCompound("nbt").orElse(null)));
        }
        // Only the single palette key is read, unlike Minecraft, which also loads each list under
        // palettes as its own palette.
        palettes.add(new Palette(blocks));
        for (CompoundTag entity : tag.getListOrEmpty("entities").compoundStream().toList()) {
            ListTag pos = entity.getListOrEmpty("pos");
            ListTag blockPos = entity.getListOrEmpty("blockPos");
            entityInfoList.add(new StructureEntityInfo(new Vec3(pos.getDoubleOr(0, 0), pos.getDoubleOr(1, 0), pos.getDoubleOr(2, 0)),
                    new BlockPos(blockPos.getIntOr(0, 0), blockPos.getIntOr(1, 0), blockPos.getIntOr(2, 0)), entity.getCompoundOrEmpty("nbt")));
        }
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.valueOf(v));
        return list;
    }
}
