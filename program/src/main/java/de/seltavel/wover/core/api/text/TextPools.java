package de.seltavel.wover.core.api.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keys of translation pools.
 * <p>
 * A pool is a set of entries {@code <pool>[<i>]}. The unrolled key
 * {@code <pool>[~]} stands for "some entry of the pool" and is turned into a
 * rolled key {@code <pool>[~<roll>]} by {@link #roll}, which {@link #resolve}
 * maps to the entry {@code <pool>[<roll % count>]}. The entry count can be
 * stored under {@code <pool>[#]}. Multi-line text uses line keys
 * {@code <key>.N} for lines after the first.
 */
public final class TextPools {
    /** The unrolled-key marker. */
    public static final String UNROLLED = "[~]";
    /** The entry-count key suffix ({@code <pool>[#]}) the resolver reads for the total. */
    public static final String COUNT = "[#]";
    /** Upper bound on the number of entries scanned per pool. */
    public static final int MAX_ENTRIES = 4096;

    /**
     * Keyed weakly by Language so a discarded language's counts can be collected. WeakHashMap is
     * not thread-safe, so count() synchronises on it, while the per-language maps are concurrent.
     */
    private static final Map<Language, Map<String, Integer>> COUNTS = new WeakHashMap<>();

    private TextPools() {}

    /** Key of the {@code index}-th entry of a pool. */
    public static String entryKey(@NotNull String pool, int index) {
        return pool + "[" + index + "]";
    }

    /** Key of the rolled alias {@code seed}, mapping to the {@code (seed mod count)}-th entry. */
    public static String rolledKey(@NotNull String pool, int seed) {
        // Clears the sign bit so the seed text is never negative, which resolve() would reject.
        // Example: -1 becomes 2147483647.
        return pool + "[~" + (seed & 0x7FFFFFFF) + "]";
    }

    /** The unrolled key of a pool. */
    public static String unrolledKey(@NotNull String pool) {
        return pool + UNROLLED;
    }

    /** The component a pool renders to under a seed. */
    public static MutableComponent rolled(@NotNull String pool, int seed) {
        return Component.translatable(rolledKey(pool, seed));
    }

    /**
     * Key of the {@code line}-th line of {@code key} (1-based).
     * Line 1 is the key itself; line {@code n} is {@code key.n}.
     */
    public static String lineKey(@NotNull String key, int line) {
        return line <= 1 ? key : key + "." + line;
    }

    /**
     * Component for the first line of an <em>unrolled</em> pool.
     * See {@link #unrolled(String, int)} for further lines.
     */
    public static MutableComponent unrolled(@NotNull String pool) {
        return unrolled(pool, 1);
    }

    /**
     * As {@link #unrolled(String)}, for the {@code line}-th (1-based) line.
     * Line 1 is the bare unrolled key; further lines carry an empty fallback
     * so a missing line renders blank instead of showing the raw key.
     */
    public static MutableComponent unrolled(@NotNull String pool, int line) {
        return line <= 1
                ? Component.translatable(unrolledKey(pool))
                : Component.translatableWithFallback(lineKey(unrolledKey(pool), line), "");
    }

    /**
     * Returns the pool of an unrolled key — {@code <pool>[~]} or {@code <pool>[~].<n>}.
     * Returns {@code null} for anything that isn't exactly one of those two shapes,
     * such as {@code <pool>[~].js} or {@code <pool>[~]5}.
     */
    @Nullable
    public static String unrolledPool(@NotNull String key) {
        int at = key.lastIndexOf(UNROLLED);
        // at <= 0 rejects both a missing marker and an empty pool, such as the bare key "[~]".
        // Example: "a[~].2" gives pool "a".
        if (at <= 0 || !isLineSuffix(key, at + UNROLLED.length())) return null;
        return key.substring(0, at);
    }

    /** Line number encoded by an unrolled key — {@code 1} for the bare key, else the {@code N} of {@code .N}. */
    public static int unrolledLine(@NotNull String key) {
        // Only valid for keys unrolledPool() accepts. The parse starts one past the dot, so
        // "a[~].3" gives 3.
        int after = key.lastIndexOf(UNROLLED) + UNROLLED.length();
        return after >= key.length() ? 1 : Integer.parseInt(key, after + 1, key.length(), 10);
    }

    /**
     * Whether {@code key[from..]} is nothing (the key ends there) or a bare line
     * suffix {@code .digits}. A {@code .} is a line separator only when digits
     * follow, while anything else, such as {@code .js}, rules the key out.
     */
    private static boolean isLineSuffix(String key, int from) {
        if (from == key.length()) return true;
        // A lone trailing dot is not a line suffix.
        if (key.charAt(from) != '.' || from + 1 == key.length()) return false;
        for (int i = from + 1; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) return false;
        }
        return true;
    }

    // -- seeding --

    /**
     * Deterministic non-negative roll for a pool at a position: mixes the seed,
     * the pool's hash and the coordinates through a SplitMix64 finaliser, so the
     * same inputs always give the same roll.
     */
    public static int stableRoll(long packageSeed, @NotNull String pool, int x, int y, int z) {
        long h = packageSeed;
        // The int hash is sign-extended to long before the XOR. The result is still deterministic
        // across runs because String.hashCode is specified.
        h = mix(h ^ pool.hashCode());
        h = mix(h ^ x);
        h = mix(h ^ y);
        h = mix(h ^ z);
        // Keeps the top 31 bits, so the roll is always in [0, 2^31-1].
        return (int) (h >>> 33);
    }

    private static long mix(long h) {
        // Adding the increment first keeps a zero input from mixing to zero.
        h += 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    // -- roll --

    /**
     * Rolls every unrolled key in {@code text} — recursively through args
     * and siblings — into a rolled key, with the roll picked by {@code roll}
     * for the key's pool. Line suffixes are kept. Returns {@code text} itself
     * when nothing changed.
     */
    public static Component roll(@NotNull Component text, @NotNull ToIntFunction<String> roll) {
        ComponentContents contents = text.getContents();
        boolean same = true;

        // Only translatable contents carry a key and args. Other contents are kept and only their
        // siblings are rolled.
        if (contents instanceof TranslatableContents tc) {
            Object[] args = tc.getArgs();
            Object[] rolled = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                rolled[i] = args[i] instanceof Component c ? roll(c, roll) : args[i];
                // Reference comparison works because roll() returns the same instance when nothing
                // below it changed.
                same &= rolled[i] == args[i];
            }
            String key = tc.getKey();
            @Nullable String pool = unrolledPool(key);
            if (pool != null) {
                // The line suffix survives. Example: "a[~].2" with roll 7 becomes "a[~7].2".
                key = lineKey(rolledKey(pool, roll.applyAsInt(pool)), unrolledLine(key));
                same = false;
            }
            if (!same) contents = new TranslatableContents(key, tc.getFallback(), rolled);
        }

        List<Component> siblings = new ArrayList<>(text.getSiblings().size());
        for (Component sibling : text.getSiblings()) {
            Component rolledSibling = roll(sibling, roll);
            siblings.add(rolledSibling);
            same &= rolledSibling == sibling;
        }
        if (same) return text;

        // The rebuilt component keeps the original style and re-appends the siblings in order.
        MutableComponent result = MutableComponent.create(contents).setStyle(text.getStyle());
        siblings.forEach(result::append);
        return result;
    }

    // -- resolve --

    /**
     * Resolves a rolled key ({@code <pool>[~<seed>]} / {@code <pool>[~<seed>].N})
     * to the pool entry {@code <pool>[<seed % count>]}, keeping the line suffix.
     * Anything else — plain keys, malformed suffixes, negative or non-numeric
     * seeds, pools without entries — is returned unchanged.
     */
    public static String resolve(@NotNull Language language, @NotNull String key) {
        int at = key.lastIndexOf("[~");
        // at <= 0 means there is no "[~" or the pool is empty.
        if (at <= 0) return key;
        int end = key.indexOf(']', at);
        // Needs at least one character between "[~" and "]". So "a[~]" (at=1, end=3) is an
        // unrolled key and is returned unchanged.
        if (end < at + 3 || !isLineSuffix(key, end + 1)) return key;

        // a seed that is not a non-negative int leaves the key as it is
        int seed;
        try {
            seed = Integer.parseInt(key, at + 2, end, 10);
        } catch (NumberFormatException e) {
            return key;
        }
        // "-5" parses, so a negative seed has to be rejected separately. Out-of-range digits throw
        // and are caught above.
        if (seed < 0) return key;

        String pool = key.substring(0, at);
        int count = count(language, pool);
        // A pool with no entries keeps its rolled key rather than dividing by zero.
        if (count <= 0) return key;

        // Example: "a[~7].2" with count 3 resolves to "a[1].2".
        return entryKey(pool, seed % count) + key.substring(end + 1);
    }

    /**
     * The entry count of a pool: the numeric {@code <pool>[#]} value when the
     * language has one, else the number of contiguous entries {@code <pool>[0], [1], …},
     * capped at {@link #MAX_ENTRIES}. Memoised per language.
     */
    public static int count(@NotNull Language language, @NotNull String pool) {
        Map<String, Integer> counts;
        synchronized (COUNTS) {
            // computeIfAbsent on the concurrent inner map runs countOf at most once per pool and
            // language. Counts are never refreshed for the same Language object.
            counts = COUNTS.computeIfAbsent(language, l -> new ConcurrentHashMap<>());
        }
        return counts.computeIfAbsent(pool, p -> countOf(language, p));
    }

    private static int countOf(Language language, String pool) {
        // an explicit count wins; otherwise scan for contiguous entries
        String explicit = language.getOrDefault(pool + COUNT, "");
        if (!explicit.isEmpty()) {
            try {
                // An explicit count is used as given, without the MAX_ENTRIES cap. Zero or
                // negative values make resolve() leave keys unchanged.
                return Integer.parseInt(explicit);
            } catch (NumberFormatException ignored) {
                // fall back to scanning
            }
        }
        int count = 0;
        while (count < MAX_ENTRIES && language.has(entryKey(pool, count))) count++;
        return count;
    }

    /**
     * Merges {@code translations} into {@code merged}. Adds a {@code <pool>[#]}
     * count entry for every pool in {@code translations} that doesn't have one,
     * and, for every line key {@code <pool>[…].N} already in {@code merged} whose
     * pool is counted in {@code translations}, an empty entry unless
     * {@code translations} has its own, so such lines from earlier data don't
     * show through.
     */
    public static void merge(@NotNull Map<String, String> merged, @NotNull Map<String, String> translations) {
        // Works on a copy so the caller's translations are never modified. putIfAbsent keeps an
        // explicit [#] over the computed one.
        Map<String, String> own = new HashMap<>(translations);
        countPools(translations, own::putIfAbsent);

        // Only own is written inside the loop, so iterating merged's keys is not disturbed.
        for (String key : merged.keySet()) {
            int open = key.lastIndexOf('[');
            int close = key.indexOf(']', open + 1);
            // Requires "[…]" followed by ".N". Example: "a[2].3" gives pool "a", while plain
            // entries like "a[2]" are skipped.
            if (open <= 0 || close < 0 || close + 1 >= key.length() || !isLineSuffix(key, close + 1)) continue;

            String pool = key.substring(0, open);
            if (!own.containsKey(pool + COUNT)) continue;
            // Blanks a line left over from earlier data for the same entry. For example, an old
            // "a[0].3" stays hidden when the new "a[0]" has no third line.
            own.putIfAbsent(key, "");
        }

        // Entries from own override those already in merged.
        merged.putAll(own);
    }

    /**
     * Reports a {@code <pool>[#]} count to {@code counts} for every pool in
     * {@code translations} that has a {@code <pool>[0]} entry: the number of
     * contiguous entries from {@code [0]}, capped at {@link #MAX_ENTRIES}.
     */
    public static void countPools(@NotNull Map<String, String> translations, @NotNull BiConsumer<String, String> counts) {
        // This is "[0]".
        String first = entryKey("", 0);
        Map<String, String> found = new HashMap<>();
        for (String key : translations.keySet()) {
            // The length check excludes the bare "[0]" key, which has no pool.
            if (key.endsWith(first) && key.length() != first.length()) {
                String pool = key.substring(0, key.length() - first.length());
                // Starts at 1 because [0] is known to be present. Counting stops at the first
                // missing index.
                int count = 1;
                while (count < MAX_ENTRIES && translations.containsKey(entryKey(pool, count))) count++;
                found.put(pool + COUNT, Integer.toString(count));
            }
        }
        // Reported only after the loop, so a consumer that writes into translations cannot disturb
        // the iteration.
        found.forEach(counts);
    }
}
