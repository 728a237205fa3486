// Stand-in for Minecraft (not served from Maven Central): assorted helpers (clock, ids, shuffling).
package net.minecraft.util;

import java.util.List;

import net.minecraft.resources.Identifier;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /** "block.ns.path" for type "block" and id "ns:path". */
    public static String makeDescriptionId(String type, Identifier id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(i - 1, list.set(j, list.get(i - 1)));
        }
    }
}
