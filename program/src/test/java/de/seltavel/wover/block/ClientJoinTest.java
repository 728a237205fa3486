package de.seltavel.wover.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.client.ClientRun;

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
}
