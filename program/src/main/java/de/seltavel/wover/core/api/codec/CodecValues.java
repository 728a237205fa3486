/*
 * Decides whether two values are structurally equal, starting with Objects.equals and, when that
 * fails, unwrapping arrays, collections, suppliers and holders recursively. Arrays and most
 * collections compare position by position, suppliers and holders compare what they contain, item
 * references compare the item they resolve to, and sound types compare by volume, pitch and five
 * sound events. A pair that matches none of these shapes counts as different.
 */
package de.seltavel.wover.core.api.codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.SoundType;

/**
 * Structural equality for the values data objects are built from (arrays, collections, {@code Supplier}
 * wrappers, item references, holders and sound types).
 */
public final class CodecValues {
    private CodecValues() {
    }

    public static boolean same(Object a, Object b) {
        // Covers both-null and any pair whose own equals already agrees, so the branches below
        // only see pairs that equals rejected.
        if (Objects.equals(a, b)) return true;
        if (a == null || b == null) return false;

        // Only reference arrays match here: two int[] with the same contents are not Object[] and
        // reach the final false.
        if (a instanceof Object[] aa && b instanceof Object[] ba) {
            if (aa.length != ba.length) return false;
            for (int i = 0; i < aa.length; ++i) {
                if (!same(aa[i], ba[i])) return false;
            }
            return true;
        }

        if (a instanceof Collection<?> ca && b instanceof Collection<?> cb) {
            if (ca.size() != cb.size()) return false;
            // Copies both sides so the set branch can remove matched entries from bList without
            // touching b.
            List<Object> aList = new ArrayList<>(ca);
            List<Object> bList = new ArrayList<>(cb);
            // When the first value is a Set, order is ignored: each element of a must match a
            // distinct element of b. The sizes were already checked to be equal.
            if (ca instanceof Set<?>) {
                outer:
                for (Object da : aList) {
                    for (int j = 0; j < bList.size(); ++j) {
                        // Removing the match means each element of b can pair with only one
                        // element of a, so a={x, y} against b=[x, x] fails at y.
                        if (same(da, bList.get(j))) {
                            bList.remove(j);
                            continue outer;
                        }
                    }
                    return false;
                }
                return true;
            }
            // Lists and other non-set collections are compared in iteration order, which also
            // applies when only b is a Set.
            for (int i = 0; i < aList.size(); ++i) {
                if (!same(aList.get(i), bList.get(i))) return false;
            }
            return true;
        }

        if (a instanceof Supplier<?> sa && b instanceof Supplier<?> sb) {
            // Calling get() may resolve a lazy item or block reference, which throws if its id is
            // unknown.
            return same(sa.get(), sb.get());
        }

        if (a instanceof ItemLike la && b instanceof ItemLike lb) {
            // Compares the resolved Item by identity, so a lazy item reference matches the
            // registered item it names.
            return la.asItem() == lb.asItem();
        }

        if (a instanceof Holder ha && b instanceof Holder<?> hb) {
            return same(ha.value(), hb.value());
        }

        if (a instanceof SoundType sa && b instanceof SoundType sb) {
            // Checks the same seven fields the SOUND_TYPE codec writes, so a custom sound type
            // matches the one it was decoded from.
            return sa.getVolume() == sb.getVolume()
                    && sa.getPitch() == sb.getPitch()
                    && sa.getBreakSound().equals(sb.getBreakSound())
                    && sa.getStepSound().equals(sb.getStepSound())
                    && sa.getPlaceSound().equals(sb.getPlaceSound())
                    && sa.getHitSound().equals(sb.getHitSound())
                    && sa.getFallSound().equals(sb.getFallSound());
        }

        // Unrelated shapes, for example an array against a list, are never equal here.
        return false;
    }
}
