// Stand-in for Minecraft (not served from Maven Central): a game test's failed check, with its message.
package net.minecraft.gametest.framework;

import net.minecraft.network.chat.Component;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(Component message) {
        super(message.getString());
    }
}
