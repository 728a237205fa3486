package de.seltavel.wover.block.impl.join;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.ApiStatus;

/** Client half of the definition join-check. */
@ApiStatus.Internal
public final class JoinCheckClient {
    private JoinCheckClient() {
    }

    /** Answers the server hello: returns whether the definitions already match. */
    public static boolean onHello(
            DefinitionDigest local,
            JoinCheckPayloads.Hello hello,
            Consumer<CustomPacketPayload> send,
            JoinCheckReport.Sink log
    ) {
        String hash = local.hash();
        // Compares the full hex hashes of both sides.
        boolean match = hash.equals(hello.hash());
        if (match) {
            log.info(
                    "Join check: the " + local.size()
                            + " block and item definitions of this game are the server's ("
                            + hash.substring(0, 12) + ")"
            );
        }
        // The per-id hashes are only sent when the top-level hash did not match.
        send.accept(new JoinCheckPayloads.Reply(hash, local.size(), match ? new TreeMap<>() : local.idHashes()));
        return match;
    }

    /** Reports a mismatch and answers with the local fields of the mismatching ids. */
    public static void onMismatch(
            DefinitionDigest local,
            JoinCheckPayloads.Mismatch mismatch,
            Consumer<CustomPacketPayload> send,
            JoinCheckReport.Sink log
    ) {
        log.warn("Join check: the definitions of this game differ from the server's");
        JoinCheckReport.summary("client", mismatch, log::warn);

        // Keeps the order of the server's field map keys.
        Map<String, SortedMap<String, String>> fields = new LinkedHashMap<>();
        // An id unknown here still gets an entry, with an empty field map.
        for (String key : mismatch.serverFields().keySet()) fields.put(key, local.fields(key));
        JoinCheckReport.fields(mismatch.serverFields(), fields, log::warn);

        // If the server sent no ids, no Fields payload is sent.
        if (!fields.isEmpty()) send.accept(new JoinCheckPayloads.Fields(fields));
    }
}
