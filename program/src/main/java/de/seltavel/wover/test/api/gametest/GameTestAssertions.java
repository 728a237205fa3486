package de.seltavel.wover.test.api.gametest;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;

/**
 * Turns the problem lists of the sweeps into game test failures.
 */
public final class GameTestAssertions {
    private GameTestAssertions() {
    }

    /**
     * Fails the test when {@code failures} is not empty: the message is the title, the count and one failure a line.
     */
    public static void failIfAny(GameTestHelper helper, String title, List<String> failures) {
        if (failures.isEmpty()) return;
        throw helper.assertionException(Component.literal(
                title + ": " + failures.size() + " problem(s)\n  " + String.join("\n  ", failures)));
    }
}
