package de.seltavel.wover.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.ProgramStart;
import de.seltavel.wover.block.impl.join.DefinitionDigest;
import de.seltavel.wover.client.ClientRun;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The start's client mode joins its world through the configuration phase, where the join check runs. */
@Tag("client-side")
class ClientJoinTest {
    @Test
    void joiningTheWorldRunsTheJoinCheckWhichFindsTheSameDefinitions() {
        ClientRun.client();
        // the server's answer, and the client's own
        assertTrue(ClientRun.joinLog.contains("Join check: Player has the same"), ClientRun.joinLog);
        assertTrue(ClientRun.joinLog.contains("block and item definitions of this game are the server's"), ClientRun.joinLog);
    }

    @Test
    void aClientWithADifferingDefinitionIsRefusedWithTheServersFieldReport() throws Exception {
        ClientRun.client();
        // The client shares the server's process and so its definitions: once the server's check has taken its own, the
        // client's are swapped in, the server's with one field changed.
        DefinitionDigest server = DefinitionDigest.loaded();
        Map<String, JsonElement> theirs = new TreeMap<>();
        for (String key : server.idHashes().keySet()) theirs.put(key, JsonParser.parseString(server.canonicalOf(key)));
        String changed = server.idHashes().firstKey();
        theirs.get(changed).getAsJsonObject().addProperty("material", "test:changed");
        Field loaded = DefinitionDigest.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.register((handler, s) -> {
            try {
                if (handler.getOwner().name().equals("Stranger")) loaded.set(null, DefinitionDigest.of(theirs));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            String log = ProgramStart.logOf(() -> assertTrue(assertThrows(IllegalStateException.class,
                    () -> ClientRun.client.joinWorld(ClientRun.server, "Stranger")).getMessage().contains("Your blocks and items differ from the server's")));
            // the field report of the client, then the server's from the client's fields, before its timeout
            assertEquals(3, log.split(changed + " differs in 1 field\\(s\\)", -1).length, log);
            assertFalse(log.contains("did not send the fields"), log);
        } finally {
            loaded.set(null, server);
        }
    }
}
