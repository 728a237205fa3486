// Stand-in for Minecraft (not served from Maven Central): the server side of a joining player's configuration phase: its tasks run
// one after another until each completes; a disconnect ends the phase. The Fabric API stand-in listens on CONFIGURATION_START (its
// BEFORE_CONFIGURE event), on CUSTOM_PAYLOAD_SENT (the payloads the tasks send to the client) and on CUSTOM_PAYLOAD (the client's
// payloads, handed in at the next tick, as the server reads its packets).
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;

public class ServerConfigurationPacketListenerImpl {
    public static final List<BiConsumer<ServerConfigurationPacketListenerImpl, MinecraftServer>> CONFIGURATION_START = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<ServerConfigurationPacketListenerImpl, CustomPacketPayload>> CUSTOM_PAYLOAD_SENT = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<ServerConfigurationPacketListenerImpl, CustomPacketPayload>> CUSTOM_PAYLOAD = new CopyOnWriteArrayList<>();

    private final NameAndId owner;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private final List<CustomPacketPayload> received = new ArrayList<>();
    private ConfigurationTask current;
    private Component disconnected;

    public ServerConfigurationPacketListenerImpl(NameAndId owner) {
        this.owner = owner;
    }

    /** The joining player. */
    public NameAndId getOwner() {
        return owner;
    }

    /** Begins the phase: the listeners add their tasks. */
    public void startConfiguration(MinecraftServer server) {
        for (var listener : CONFIGURATION_START) listener.accept(this, server);
    }

    /** A packet to the joining client; a mod's payload goes to the payload listeners. */
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            for (var listener : CUSTOM_PAYLOAD_SENT) listener.accept(this, custom.payload());
        }
    }

    /** A payload from the joining client, handed to the payload listeners at the next tick. */
    public void handleCustomPayload(CustomPacketPayload payload) {
        received.add(payload);
    }

    public void addTask(ConfigurationTask task) {
        tasks.add(task);
    }

    /** Hands in what the client sent since the last tick, starts the next task when none runs, then ticks the running one. */
    public void tick() {
        if (disconnected != null) return;
        List<CustomPacketPayload> receiving = List.copyOf(received);
        received.clear();
        for (var payload : receiving) for (var listener : CUSTOM_PAYLOAD) listener.accept(this, payload);
        if (current == null && (current = tasks.poll()) != null) current.start(this::send);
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

    /** Whether the phase is over: every task completed (the player may join), or the client was disconnected. */
    public boolean isDone() {
        return disconnected != null || (current == null && tasks.isEmpty());
    }

    public Component disconnectReason() {
        return disconnected;
    }
}
