/*
 * Turns a join check result into text lines passed to a consumer. summary writes a header with all
 * totals, then one line per identifier for each kind of difference, plus a remainder line where
 * the wire cut the list. fields compares the server's and the client's field maps for each
 * differing definition through DefinitionDigest.FieldDiff. Sink lets the caller choose where lines
 * go: LOG sends warnings and info to the "wover-definitions" logger, and other sinks drop info
 * unless they override it.
 */
package de.seltavel.wover.block.impl.join;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Where the result of a join check is reported. */
@ApiStatus.Internal
public final class JoinCheckReport {
    public static final Logger LOGGER = LoggerFactory.getLogger("wover-definitions");

    private JoinCheckReport() {}

    /** Receives the report lines; {@link #LOG} writes them to the log. */
    public interface Sink {
        Sink LOG = new Sink() {
            @Override
            public void warn(String line) {
                LOGGER.warn(line);
            }

            @Override
            public void info(String line) {
                LOGGER.info(line);
            }
        };

        void warn(String line);

        /**
         * Info lines are dropped by default, so a sink only has to implement warn.
         */
        default void info(String line) {
        }
    }

    /** One line per kind of difference, with the identifiers the wire kept. */
    public static void summary(String side, JoinCheckPayloads.Mismatch mismatch, Consumer<String> sink) {
        // The header uses the totals carried in the payload, not the lengths of the possibly
        // truncated lists.
        sink.accept("Join check (" + side + "): the block and item definitions of the server ("
                + mismatch.serverCount() + ") and the client (" + mismatch.clientCount() + ") differ: "
                + mismatch.onlyServerSize() + " only on the server, "
                + mismatch.onlyClientSize() + " only on the client, "
                + mismatch.differingSize() + " defined differently");
        list(sink, "only on the server", mismatch.onlyServer(), mismatch.onlyServerSize());
        list(sink, "only on the client", mismatch.onlyClient(), mismatch.onlyClientSize());
        list(sink, "defined differently", mismatch.differing(), mismatch.differingSize());
    }

    /**
     * For example, size 2500 with 2000 keys prints 2000 lines and then "... and 500 more"; when
     * size equals the list length no tail line is printed.
     */
    private static void list(Consumer<String> sink, String what, List<String> keys, int size) {
        for (String key : keys) {
            sink.accept("  " + what + ": " + key);
        }
        if (size > keys.size()) {
            sink.accept("  " + what + ": ... and " + (size - keys.size()) + " more");
        }
    }

    /** The differing fields of the definitions that were defined differently. */
    public static void fields(
            Map<String, SortedMap<String, String>> serverFields,
            Map<String, SortedMap<String, String>> clientFields,
            Consumer<String> sink
    ) {
        for (Map.Entry<String, SortedMap<String, String>> entry : serverFields.entrySet()) {
            // A definition the client did not send is compared against an empty map instead of
            // null. Client entries with no server key are never reported, because the loop walks
            // only the server's keys.
            SortedMap<String, String> client = clientFields.getOrDefault(entry.getKey(), new TreeMap<>());
            List<DefinitionDigest.FieldDiff> diffs = DefinitionDigest.FieldDiff.of(entry.getValue(), client);
            // A header line is printed even when FieldDiff finds nothing, saying nothing that is
            // listed differs.
            sink.accept("  " + entry.getKey() + " differs in "
                    + (diffs.isEmpty() ? "nothing that is listed" : diffs.size() + " field(s)") + ":");
            for (DefinitionDigest.FieldDiff diff : diffs) {
                sink.accept("    " + diff);
            }
        }
    }
}
