package de.seltavel.wover.structure.api;

import de.seltavel.wover.entrypoint.LibWoverStructure;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Structure templates read straight from the mods' resources, and where a template lands when it
 * is placed centered on a position.
 */
public final class StructureNBT {
    private StructureNBT() {
    }

    /**
     * The template {@code data/<namespace>/structure/<path>.nbt} from the class path, brought to
     * the current data version; null when there is no such file.
     */
    public static @Nullable StructureTemplate readTemplate(Identifier id) {
        String file = "/data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = StructureNBT.class.getResourceAsStream(file)) {
            if (in == null) return null;
            CompoundTag raw = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            CompoundTag tag = DataFixTypes.STRUCTURE.updateToCurrentVersion(DataFixers.getDataFixer(), raw,
                    NbtUtils.getDataVersion(raw, 500));
            StructureTemplate template = new StructureTemplate();
            template.load(BuiltInRegistries.BLOCK, tag);
            return template;
        } catch (IOException e) {
            LibWoverStructure.C.log.error("Cannot read structure template " + id + ": " + e.getMessage());
            return null;
        }
    }

    /** The corner a template of {@code size} is placed at so that its middle stands on {@code pos}. */
    public static BlockPos centeredOrigin(Vec3i size, BlockPos pos, Rotation rotation, Mirror mirror) {
        BlockPos middle = StructureTemplate.transform(new BlockPos(size.getX() / 2, 0, size.getZ() / 2), mirror, rotation, BlockPos.ZERO);
        return pos.subtract(middle);
    }

    /** Where {@code content}, given in template coordinates, lands when the template is placed at {@code origin}. */
    public static BoundingBox placedBounds(BoundingBox content, BlockPos origin, Rotation rotation, Mirror mirror) {
        BlockPos a = StructureTemplate.transform(new BlockPos(content.minX(), content.minY(), content.minZ()), mirror, rotation, BlockPos.ZERO);
        BlockPos b = StructureTemplate.transform(new BlockPos(content.maxX(), content.maxY(), content.maxZ()), mirror, rotation, BlockPos.ZERO);
        return BoundingBox.fromCorners(a, b).moved(origin.getX(), origin.getY(), origin.getZ());
    }
}
