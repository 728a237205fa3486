/*
 * Defines the four configuration-phase payloads of the join check and how each is encoded. The
 * server sends Hello with its checksum and count. The client answers with Reply, adding one hash
 * per identifier. On a difference the server sends Mismatch with the true totals, capped
 * identifier lists and its own fields of the differing definitions, and the client answers with
 * Fields. Lists and nested field maps share helpers that write a varint count followed by the
 * entries and read them back in the same order. register binds each type to its codec, direction
 * and size limit.
 */
package de.seltavel.wover.block.impl.join;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * Payloads that the server and the client exchange during the join check.
 */
@ApiStatus.Internal
public final class JoinCheckPayloads {
    /**
     * The most identifiers of each kind of difference that a {@link Mismatch}
     * puts on the wire.
     */
    public static final int MAX_LISTED = 2000;
    /** Size limit of the serverbound {@link Reply} and {@link Fields} payloads. */
    private static final int MAX_BYTES = 1 << 22;

    private JoinCheckPayloads() {}

    /**
     * Builds a payload type under the "wover" namespace; T is inferred from the field it is
     * assigned to, so each record's TYPE is typed to that record.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("wover", path));
    }

    /** Server to client: the checksum and size of the server's definitions. */
    public record Hello(String hash, int count) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Hello> TYPE = typeOf(
                "join_check");
        /**
         * Writes the checksum string, then the count as a varint; the reader must take them in
         * that same order.
         */
        public static final StreamCodec<FriendlyByteBuf, Hello> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUtf(p.hash);
                    buf.writeVarInt(p.count);
                },
                buf -> new Hello(buf.readUtf(), buf.readVarInt())
        );

        @Override
        public CustomPacketPayload.Type<Hello> type() {
            return TYPE;
        }
    }

    /** Client to server: the checksum and identifier hashes of the client's definitions. */
    public record Reply(
            String hash, int count, SortedMap<String, Long> idHashes
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Reply> TYPE = typeOf(
                "join_check_reply");
        /**
         * The entry count goes before the pairs so the reader knows how many to read; a SortedMap
         * is iterated in ascending key order, so keys go out sorted.
         */
        public static final StreamCodec<FriendlyByteBuf, Reply> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUtf(p.hash);
                    buf.writeVarInt(p.count);
                    buf.writeVarInt(p.idHashes.size());
                    p.idHashes.forEach((key, value) -> {
                        buf.writeUtf(key);
                        buf.writeLong(value);
                    });
                },
                buf -> {
                    String hash = buf.readUtf();
                    int count = buf.readVarInt();
                    // Decoding into a TreeMap gives a sorted map whatever order the sender used; a
                    // repeated key keeps the last value read.
                    SortedMap<String, Long> hashes = new TreeMap<>();
                    // Counts down from the received varint, so a count of zero reads no entries.
                    for (int i = buf.readVarInt(); i > 0; i--) {
                        hashes.put(buf.readUtf(), buf.readLong());
                    }
                    return new Reply(hash, count, hashes);
                }
        );

        @Override
        public CustomPacketPayload.Type<Reply> type() {
            return TYPE;
        }
    }

    /**
     * Server to client: the truncated diff, the server's fields of the
     * differing definitions and the total counts.
     */
    public record Mismatch(
            int serverCount,
            int clientCount,
            int onlyServerSize,
            int onlyClientSize,
            int differingSize,
            List<String> onlyServer,
            List<String> onlyClient,
            List<String> differing,
            Map<String, SortedMap<String, String>> serverFields
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Mismatch> TYPE = typeOf(
                "join_check_mismatch");
        /**
         * The five totals come before the lists because the lists may be cut to MAX_LISTED, while
         * the totals keep the real sizes for the report.
         */
        public static final StreamCodec<FriendlyByteBuf, Mismatch> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.serverCount);
                    buf.writeVarInt(p.clientCount);
                    buf.writeVarInt(p.onlyServerSize);
                    buf.writeVarInt(p.onlyClientSize);
                    buf.writeVarInt(p.differingSize);
                    writeList(buf, p.onlyServer);
                    writeList(buf, p.onlyClient);
                    writeList(buf, p.differing);
                    writeFields(buf, p.serverFields);
                },
                buf -> new Mismatch(
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        readList(buf),
                        readList(buf),
                        readList(buf),
                        readFields(buf)
                )
        );

        /**
         * For example, a diff with 2500 identifiers only on the server gives onlyServerSize 2500
         * but an onlyServer list of only the first 2000. serverFields is passed on uncapped.
         */
        public static Mismatch of(
                DefinitionDigest.Diff diff,
                Map<String, SortedMap<String, String>> serverFields,
                int serverCount,
                int clientCount
        ) {
            return new Mismatch(
                    serverCount,
                    clientCount,
                    diff.onlyServer().size(),
                    diff.onlyClient().size(),
                    diff.differing().size(),
                    first(diff.onlyServer()),
                    first(diff.onlyClient()),
                    first(diff.differing()),
                    serverFields
            );
        }

        @Override
        public CustomPacketPayload.Type<Mismatch> type() {
            return TYPE;
        }
    }

    /** Client to server: the client's fields of the differing definitions. */
    public record Fields(Map<String, SortedMap<String, String>> clientFields) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Fields> TYPE = typeOf(
                "join_check_fields");
        /**
         * Uses the same field-map layout as the serverFields of Mismatch.
         */
        public static final StreamCodec<FriendlyByteBuf, Fields> CODEC = StreamCodec.of(
                (buf, p) -> writeFields(buf, p.clientFields),
                buf -> new Fields(readFields(buf))
        );

        @Override
        public CustomPacketPayload.Type<Fields> type() {
            return TYPE;
        }
    }

    /**
     * Returns the list itself when it fits; otherwise it returns a subList view of the first
     * MAX_LISTED entries, which shares the source list.
     */
    private static List<String> first(List<String> keys) {
        return keys.size() <= MAX_LISTED ? keys : keys.subList(0, MAX_LISTED);
    }

    private static void writeList(FriendlyByteBuf buf, List<String> keys) {
        buf.writeVarInt(keys.size());
        keys.forEach(buf::writeUtf);
    }

    /**
     * Returns a fresh ArrayList in wire order.
     */
    private static List<String> readList(FriendlyByteBuf buf) {
        List<String> keys = new ArrayList<>();
        for (int i = buf.readVarInt(); i > 0; i--) {
            keys.add(buf.readUtf());
        }
        return keys;
    }

    /**
     * Layout: a count of definitions, then for each one its key, a count of fields and path/value
     * string pairs.
     */
    private static void writeFields(FriendlyByteBuf buf, Map<String, SortedMap<String, String>> fields) {
        buf.writeVarInt(fields.size());
        fields.forEach((key, map) -> {
            buf.writeUtf(key);
            buf.writeVarInt(map.size());
            map.forEach((path, value) -> {
                buf.writeUtf(path);
                buf.writeUtf(value);
            });
        });
    }

    private static Map<String, SortedMap<String, String>> readFields(FriendlyByteBuf buf) {
        // LinkedHashMap keeps the definitions in the order the sender wrote them, while each inner
        // TreeMap sorts fields by path.
        Map<String, SortedMap<String, String>> fields = new LinkedHashMap<>();
        for (int i = buf.readVarInt(); i > 0; i--) {
            String key = buf.readUtf();
            SortedMap<String, String> map = new TreeMap<>();
            for (int j = buf.readVarInt(); j > 0; j--) {
                map.put(buf.readUtf(), buf.readUtf());
            }
            fields.put(key, map);
        }
        return fields;
    }

    /**
     * Hello keeps the default size limit. Mismatch may reach 1 << 20 = 1,048,576 bytes, and the
     * serverbound Reply and Fields may reach MAX_BYTES, 1 << 22 = 4,194,304 bytes.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundConfiguration().register(Hello.TYPE, Hello.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().registerLarge(Mismatch.TYPE, Mismatch.CODEC, 1 << 20);
        PayloadTypeRegistry.serverboundConfiguration().registerLarge(Reply.TYPE, Reply.CODEC, MAX_BYTES);
        PayloadTypeRegistry.serverboundConfiguration().registerLarge(Fields.TYPE, Fields.CODEC, MAX_BYTES);
    }
}
