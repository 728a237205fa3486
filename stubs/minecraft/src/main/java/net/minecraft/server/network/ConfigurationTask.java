// Stand-in for Minecraft (not served from Maven Central): a step of a joining player's configuration phase.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public interface ConfigurationTask {
    void start(Consumer<Packet<?>> connection);

    /** Called each tick while the task runs; true when it finished by itself. */
    default boolean tick() {
        return false;
    }

    Type type();

    record Type(String id) {
    }
}
