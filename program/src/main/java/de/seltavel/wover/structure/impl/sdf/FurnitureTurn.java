package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.structure.api.sdf.shape.Furnishing;

import java.util.List;
import java.util.Optional;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Quarter-turn math for furnishings: positions via {@link SdfStart}'s coordinate map, block states
 * via the matching {@link Rotation}.
 */
public final class FurnitureTurn {
    private FurnitureTurn() {}

    /** The Minecraft rotation for a quarter-turn count (mod 4). */
    public static Rotation rotation(int turns) {
        // floorMod wraps negative counts, so -1 becomes 3 and maps to COUNTERCLOCKWISE_90.
        return switch (Math.floorMod(turns, 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /** Turn a furnishing list by quarter turns: positions rotate, facings rotate, and templates
     *  accumulate the turn. */
    public static List<Furnishing> turn(List<Furnishing> list, int turns) {
        int t = Math.floorMod(turns, 4);
        // With no effective turn, the same list instance is returned.
        if (t == 0 || list.isEmpty()) return list;
        Rotation rotation = rotation(t);
        return list.stream().map(f -> new Furnishing(f.name(),
                f.blocks().stream().map(b -> turn(b, t, rotation)).toList(),
                f.template().map(m -> turn(m, t)))).toList();
    }

    /** One template turned: the position turns, the rotation accumulates. */
    public static Furnishing.Template turn(Furnishing.Template m, int turns) {
        int t = Math.floorMod(turns, 4);
        // The accumulated turn count is not reduced here. rotation() takes it mod 4 when the
        // template is placed.
        return m.at(x(t, m.x(), m.z()), m.y(), z(t, m.x(), m.z()), m.turns() + t);
    }

    private static int x(int turns, int x, int z) {
        return (int) SdfStart.turnedX(turns, x, z);
    }

    private static int z(int turns, int x, int z) {
        return (int) SdfStart.turnedZ(turns, x, z);
    }

    private static Furnishing.Block turn(Furnishing.Block b, int turns, Rotation rotation) {
        // The face and the turn are folded into the serialized state, and the face is cleared so
        // it is not applied a second time.
        BlockState s = FurniturePlacer.stateOf(b).rotate(rotation);
        return new Furnishing.Block(x(turns, b.x(), b.z()), b.y(), z(turns, b.x(), b.z()),
                BlockStateParser.serialize(s), Optional.empty(), b.loot());
    }
}
