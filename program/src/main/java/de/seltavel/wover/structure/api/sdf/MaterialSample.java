package de.seltavel.wover.structure.api.sdf;

import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.function.DoubleBinaryOperator;
import java.util.function.Function;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * The per-block inputs a rule can read. Every field is mutated in place and
 * reused, so nothing is allocated per block.
 */
public final class MaterialSample {
    /**
     * Looks up the signed distance to a named region.
     */
    @FunctionalInterface
    public interface RoleDistance {
        double to(String role);
    }

    /** Which sides already have a neighbour, and how many in a run. */
    public interface Neighbours {
        /** Side the block hangs from, or {@code -1} for none. */
        int attached();

        /** A side with nothing touching it, or {@code -1} when it is enclosed. */
        default int open() {
            return -1;
        }

        /** Neighbours in {@code dir}, capped at {@code max}. */
        int run(Direction dir, int max);
    }

    /**
     * These fields are overwritten for each block, so whoever fills the sample must set every one
     * it relies on.
     */
    public int x, y, z;
    /** For {@code offset_y}: the y the height is measured from. */
    public int originY;
    /** Signed distance to the model, and the depth. */
    public double sdf, depth;
    public int index, instance;
    /** Local coordinates. */
    public double lx, ly, lz;
    /** Position along the path. */
    public double pathT;
    public int axis = 1;
    public int slopeDir = -1;
    public int level = 0;
    public int roomId = -1, roomType = -1;
    public double roomHeight = 0;
    public int roleId = -1;

    /** Ground height under this column, or NaN when unknown. */
    public double ground = Double.NaN;
    /** Named grounds, each giving a height for an x and z. */
    public @Nullable Function<String, DoubleBinaryOperator> grounds;

    /**
     * Ground height under {@code field}, sampled lazily so it costs nothing
     * unless a rule or decoration asks.
     */
    public double groundOf(String field) {
        DoubleBinaryOperator g = grounds == null ? null : grounds.apply(field);
        // Null grounds or an unknown name give NaN; the height is taken at this block's x and z.
        return g == null ? Double.NaN : g.applyAsDouble(x, z);
    }

    /** Side the block hangs from, or {@code -2} while not yet asked. */
    public static final int ATTACHED_UNSET = -2;

    /**
     * Cached by attachedDirection, so it must be set back to ATTACHED_UNSET whenever the sample
     * moves to another block, or the previous block's side is returned.
     */
    public int attached = ATTACHED_UNSET;

    /** The support block a decoration builds from. */
    public int supportX, supportY, supportZ;

    public @Nullable Neighbours neighbours;
    public @Nullable RoleDistance roles;
    public boolean leaf;

    /**
     * Set by ResolvedMaterial before rules or decorations read it.
     */
    int paletteEntry;

    /** Side the block hangs from, or {@code -1} for none. Resolved on first asking. */
    public int attachedDirection() {
        if (attached == ATTACHED_UNSET) {
            // Asked once and then cached; with no neighbour view the answer is -1.
            attached = neighbours == null ? -1 : neighbours.attached();
        }
        return attached;
    }

    /** A side with nothing touching it, or {@code -1} when it is enclosed. */
    public int openDirection() {
        // Unlike attached, this is not cached and is asked on every call.
        return neighbours == null ? -1 : neighbours.open();
    }

    /** The block's position mixed into one number: a stable, orderless key. */
    public long positionHash(long salt) {
        // Mixes salt, x, y and z in a fixed order; different salts give independent values for the
        // same block.
        return SdfHash.combine(SdfHash.combine(SdfHash.combine(salt, x), y), z);
    }

    /** The block's position folded to a stable 0..1 value. */
    public double positionUnit(long salt) {
        return SdfHash.unit(positionHash(salt));
    }
}
