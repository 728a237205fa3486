/*
 * Checks the text-pool helpers against a small in-memory Language. Rolling turns unrolled [~] keys
 * inside a component into numbered [~n] keys, and resolving maps a rolled key onto an existing
 * pool entry. Count and merge handle the [#] entry-count key, and stableRoll gives the same result
 * for the same inputs.
 */
package de.seltavel.wover.core.api.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.junit.jupiter.api.Test;

class TextPoolsTest {
    /**
     * Builds a Language backed only by the map, with both getOrDefault and has reading it, so each
     * test controls exactly which keys exist.
     */
    static Language language(Map<String, String> entries) {
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return entries.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return entries.containsKey(key);
            }
        };
    }

    @Test
    void unrolledKeysRollAndResolveToAnEntry() {
        Component text = Component.translatable("sign", Component.translatable("greet[~].2")).append(Component.translatable("greet[~]"));
        // The roller returns 7 for every pool, so both the argument key and the sibling key get
        // [~7].
        Component rolled = TextPools.roll(text, pool -> 7);
        assertEquals("greet[~7].2", ((TranslatableContents) ((Component) ((TranslatableContents) rolled.getContents()).getArgs()[0]).getContents()).getKey());
        String sibling = ((TranslatableContents) rolled.getSiblings().get(0).getContents()).getKey();
        Language lang = language(Map.of("greet[0]", "Hi", "greet[1]", "Hello", "greet[2]", "Hey"));
        // Three entries, numbered 0 to 2, and a roll of 7 give entry 1, which matches 7 mod 3 = 1.
        assertEquals("greet[1]", TextPools.resolve(lang, sibling));
        // A suffix after the brackets is kept, so greet[~7].2 resolves to greet[1].2.
        assertEquals("greet[1].2", TextPools.resolve(lang, "greet[~7].2"));
        // Plain keys stay as they are, and so does a text without unrolled keys.
        assertEquals("greet[~x]", TextPools.resolve(lang, "greet[~x]"));
        Component plain = Component.translatable("sign");
        assertSame(plain, TextPools.roll(plain, pool -> 1));
        assertEquals(TextPools.stableRoll(9, "greet", 1, 2, 3), TextPools.stableRoll(9, "greet", 1, 2, 3));
    }

    @Test
    void countsPreferTheExplicitCountAndMergingBlanksStaleLines() {
        // With p[#] set to 5, the count is 5 even though only p[0] exists.
        assertEquals(5, TextPools.count(language(Map.of("p[#]", "5", "p[0]", "a")), "p"));
        // Two entries and a roll of 2 give p[0], which matches 2 mod 2 = 0.
        assertEquals("p[0]", TextPools.resolve(language(Map.of("p[0]", "a", "p[1]", "b")), "p[~2]"));
        Map<String, String> merged = new HashMap<>(Map.of("p[0]", "old", "p[0].2", "old line"));
        TextPools.merge(merged, Map.of("p[0]", "new", "p[1]", "other"));
        // Merging blanks p[0].2, a line of the old p[0] that the new map lacks. It also writes
        // p[#] as the new entry count, 2.
        assertEquals(Map.of("p[0]", "new", "p[0].2", "", "p[1]", "other", "p[#]", "2"), merged);
    }
}
