// Stand-in for Minecraft (not served from Maven Central): the server side of a joining player's configuration phase: its tasks run
// one after another until each completes; a disconnect ends the phase.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;

public class ServerConfigurationPacketListenerImpl {
    private final NameAndId owner;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask current;
    private Component disconnected;

    public ServerConfigurationPacketListenerImpl(NameAndId owner) {
        this.owner = owner;
    }

    /** The joining player. */
    public NameAndId getOwner() {
        return owner;
    }

    public void addTask(ConfigurationTask task) {
        tasks.add(task);
    }

    /** Starts the next task when none runs, then ticks the running one. */
    public void tick() {
        if (disconnected != null) return;
        if (current == null && (current = tasks.poll()) != null) current.start(packet -> { });
        if (current != null && current.tick()) current = null;
    }

    public void completeTask(ConfigurationTask.Type type) {
        if (current == null || !current.type().equals(type)) throw new IllegalStateException("Unexpected request for task finish, current task: " + current + ", requested: " + type);
        current = null;
    }

    public void disconnect(Component reason) {
        disconnected = reason;
        tasks.clear();
        current = null;
    }

    public Component disconnectReason() {
        return disconnected;
    }
}
