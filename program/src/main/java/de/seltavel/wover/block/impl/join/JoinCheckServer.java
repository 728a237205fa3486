/*
 * Runs the server half of the join check for each new connection. A BEFORE_CONFIGURE listener in
 * its own phase builds an Exchange from the loaded digest, queues a Task and registers receivers
 * that feed Reply and Fields into that Exchange. Task sends the Hello if the client can receive
 * it. On each tick it advances the Exchange's counter, then completes the task on PASSED or
 * disconnects with the stored message on FAILED. The Exchange's methods are synchronized, so the
 * receivers and the task's ticks see one consistent stage.
 */
package de.seltavel.wover.block.impl.join;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The server side of the join check. Runs as a configuration task during the
 * join handshake and disconnects the player when the definitions differ.
 */
@ApiStatus.Internal
public final class JoinCheckServer {
    /**
     * Identifies this task to the handler; completeTask is called with it once the check passes.
     */
    public static final ConfigurationTask.Type TASK = new ConfigurationTask.Type("wover:join_check");

    /** Ticks to wait for the client's reply to the hello. */
    public static final int REPLY_TIMEOUT_TICKS = 600;
    /** Ticks to wait for the client's fields after the mismatch was sent. */
    public static final int FIELDS_TIMEOUT_TICKS = 100;

    private JoinCheckServer() {}

    public static void register() {
        Identifier phase = Identifier.fromNamespaceAndPath("wover", "join_check");
        // Orders the "wover:join_check" phase before the default phase, so this listener runs
        // before listeners registered without a phase.
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.addPhaseOrdering(phase, Event.DEFAULT_PHASE);
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.register(phase,
                (ServerConfigurationConnectionEvents.Configure) (handler, server) -> {
                    // Only the first configuration of a connection is checked.
                    if (ServerConfigurationNetworking.isReconfiguring(handler)) {
                        return;
                    }

                    String player = handler.getOwner().name();
                    // Sends through ServerConfigurationNetworking to this handler only and reports
                    // to the log sink.
                    Exchange exchange = new Exchange(
                            DefinitionDigest.loaded(),
                            player,
                            payload -> ServerConfigurationNetworking.send(handler, payload),
                            JoinCheckReport.Sink.LOG
                    );

                    // The receivers are registered per handler, so each connection's payloads
                    // reach only its own Exchange.
                    handler.addTask(new Task(handler, exchange));
                    ServerConfigurationNetworking.registerReceiver(
                            handler,
                            JoinCheckPayloads.Reply.TYPE,
                            (payload, context) -> exchange.onReply(payload)
                    );
                    ServerConfigurationNetworking.registerReceiver(
                            handler,
                            JoinCheckPayloads.Fields.TYPE,
                            (payload, context) -> exchange.onFields(payload)
                    );
                });
    }

    /** The state of one player's join check. */
    public static final class Exchange {
        /**
         * Once PASSED or FAILED is reached, tick and both receivers change nothing more; only
         * refuse sets FAILED without checking the stage.
         */
        public enum Stage {WAIT_REPLY, WAIT_FIELDS, PASSED, FAILED}

        private final DefinitionDigest local;
        private final String player;
        private final Consumer<CustomPacketPayload> send;
        private final JoinCheckReport.Sink log;

        /**
         * ticks counts tick calls from creation and is reset to zero when the Mismatch is sent.
         */
        private Stage stage = Stage.WAIT_REPLY;
        private int ticks;
        /**
         * Kept so onFields can compare the server's fields with the client's answer.
         */
        private Map<String, SortedMap<String, String>> serverFields = Map.of();
        private @Nullable JoinCheckPayloads.Mismatch mismatch;
        /**
         * The disconnect reason. On a fields timeout it is the mismatch message already set by
         * onReply.
         */
        private @Nullable Component failure;

        public Exchange(
                DefinitionDigest local,
                String player,
                Consumer<CustomPacketPayload> send,
                JoinCheckReport.Sink log
        ) {
            this.local = local;
            this.player = player;
            this.send = send;
            this.log = log;
        }

        /**
         * Carries the server's checksum and definition count.
         */
        public JoinCheckPayloads.Hello hello() {
            return new JoinCheckPayloads.Hello(local.hash(), local.size());
        }

        public synchronized Stage stage() {
            return stage;
        }

        public synchronized @Nullable Component failure() {
            return failure;
        }

        /** The client could not answer the check at all, its copy of WorldWeaver is missing or too old. */
        public synchronized void refuse() {
            log.warn("Join check: " + player
                    + " cannot answer the check of the block and item definitions"
                    + " (WorldWeaver is missing, or a version without the check)");
            failure = Component.translatableWithFallback(
                    "wover.join_check.missing",
                    "This server checks that your WorldWeaver blocks and items match its own,"
                            + " but your game cannot answer. Install the same WorldWeaver version as the server."
            );
            // Called from Task.start when the client cannot receive Hello; no Hello is sent, and
            // the next tick disconnects with this message.
            stage = Stage.FAILED;
        }

        public synchronized void onReply(JoinCheckPayloads.Reply reply) {
            if (stage != Stage.WAIT_REPLY) {
                return;
            }

            // Equal checksums pass at once, without comparing the per-identifier hashes.
            if (reply.hash().equals(local.hash())) {
                log.info("Join check: " + player + " has the same " + local.size()
                        + " block and item definitions as the server (" + local.hash().substring(0, 12) + ")");
                stage = Stage.PASSED;
                return;
            }

            // The diff comes from the per-identifier hashes. Server fields are collected only for
            // the keys in detailed(), keeping their order.
            DefinitionDigest.Diff diff = DefinitionDigest.Diff.of(local.idHashes(), reply.idHashes());
            Map<String, SortedMap<String, String>> fields = new LinkedHashMap<>();
            for (String key : diff.detailed()) {
                fields.put(key, local.fields(key));
            }
            this.serverFields = fields;
            // The Mismatch caps its lists at MAX_LISTED, but the fields map goes out whole.
            this.mismatch = JoinCheckPayloads.Mismatch.of(diff, fields, local.size(), reply.count());

            log.warn("Join check: the definitions of " + player + " differ from the server's");
            JoinCheckReport.summary("server", mismatch, log::warn);
            send.accept(mismatch);

            // The message carries the full totals, not the capped list lengths.
            failure = Component.translatable(
                    "wover.join_check.mismatch",
                    diff.onlyServer().size(), diff.onlyClient().size(), diff.differing().size()
            );
            // Restarting the counter makes the 100-tick fields timeout, 5 seconds at 20 ticks per
            // second, count from sending the Mismatch.
            this.ticks = 0;
            // With no fields to compare there is no answer worth waiting for, so the check fails
            // at once.
            this.stage = fields.isEmpty() ? Stage.FAILED : Stage.WAIT_FIELDS;
        }

        public synchronized void onFields(JoinCheckPayloads.Fields fields) {
            if (stage != Stage.WAIT_FIELDS) {
                return;
            }
            // The field diff is only logged; the disconnect happens on the task's next tick.
            JoinCheckReport.fields(serverFields, fields.clientFields(), log::warn);
            stage = Stage.FAILED;
        }

        public synchronized void tick() {
            // The counter advances in every stage. For example, in WAIT_REPLY the check fails on
            // call 601, since 601 > 600, which is 30 seconds at 20 ticks per second.
            ticks++;
            if (stage == Stage.WAIT_REPLY && ticks > REPLY_TIMEOUT_TICKS) {
                log.warn("Join check: " + player + " did not answer within 30 seconds");
                failure = Component.translatable("wover.join_check.no_reply");
                stage = Stage.FAILED;
            } else if (stage == Stage.WAIT_FIELDS && ticks > FIELDS_TIMEOUT_TICKS) {
                log.warn("Join check: " + player + " did not send the fields of the differing definitions");
                stage = Stage.FAILED;
            }
        }
    }

    /** Asks the client for its half once, then waits until the exchange is settled. */
    private static final class Task implements ConfigurationTask {
        private final ServerConfigurationPacketListenerImpl handler;
        private final Exchange exchange;
        /**
         * These flags keep completeTask and disconnect to at most one call each, because tick
         * keeps being called after the stage settles.
         */
        private boolean disconnected;
        private boolean completed;

        private Task(ServerConfigurationPacketListenerImpl handler, Exchange exchange) {
            this.handler = handler;
            this.exchange = exchange;
        }

        @Override
        public void start(Consumer<Packet<?>> connection) {
            // When the client has not declared the Hello channel it cannot answer, so the exchange
            // is refused and nothing is sent.
            if (!ServerConfigurationNetworking.canSend(handler, JoinCheckPayloads.Hello.TYPE)) {
                exchange.refuse();
                return;
            }
            connection.accept(ServerConfigurationNetworking.createClientboundPacket(exchange.hello()));
        }

        @Override
        public boolean tick() {
            exchange.tick();
            switch (exchange.stage()) {
                case PASSED -> {
                    if (!completed) {
                        completed = true;
                        handler.completeTask(TASK);
                    }
                }
                case FAILED -> {
                    if (!disconnected) {
                        disconnected = true;
                        handler.disconnect(exchange.failure());
                    }
                }
                default -> {
                }
            }
            // The return value never ends the task; a passed check ends it through completeTask.
            return false;
        }

        @Override
        public Type type() {
            return TASK;
        }
    }
}
