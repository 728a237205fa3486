package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.impl.net.DialogResultPayload;
import de.seltavel.wover.story.impl.net.OpenDialogPayload;

import java.util.Optional;
import java.util.OptionalInt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.ApiStatus;

/**
 * The client half of NPC conversations: incoming dialogs are queued and shown
 * one at a time; answers are sent back to the server, or reported to the queue
 * when they cannot be sent.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientDialogs {
    /** Wait timeout of the dialog queue, in ticks. */
    public static final int WAIT_TIMEOUT_TICKS = 40;

    private static final DialogQueue<StoryDialogScreen> QUEUE =
            new DialogQueue<>(WAIT_TIMEOUT_TICKS);

    private ClientDialogs() {
    }

    /** Queues an incoming conversation. */
    public static void enqueue(OpenDialogPayload payload) {
        QUEUE.enqueue(payload);
    }

    /** A conversation ended on the server; passes it on to the queue. */
    public static void ended(int session) {
        QUEUE.ended(session);
    }

    /** Clears the queue. */
    public static void clear() {
        QUEUE.clear();
    }

    /** Shows the next queued dialog once no screen is open and a world is loaded. */
    public static void tick(Minecraft minecraft) {
        QUEUE.tick(
                minecraft.gui.screen() == null
                        && minecraft.level != null
                        && minecraft.player != null,
                payload -> {
                    var screen = new StoryDialogScreen(
                            payload, ClientDialogs::sendResult, ClientDialogs::abandoned
                    );
                    minecraft.gui.setScreen(screen);
                    return screen;
                });
    }

    private static void sendResult(StoryDialogScreen screen, Optional<String> option, boolean back) {
        // An empty option without back is reported as a dismissal. An empty session means the
        // queue expects no answer from this screen, so nothing is sent.
        OptionalInt session = QUEUE.answered(screen, option.isEmpty() && !back);
        if (session.isEmpty()) {
            return;
        }
        // When the server does not accept the result channel, the queue is told the answer never
        // left.
        if (ClientPlayNetworking.canSend(DialogResultPayload.TYPE)) {
            ClientPlayNetworking.send(new DialogResultPayload(session.getAsInt(), option, back));
        } else {
            QUEUE.sendFailed(screen);
        }
    }

    private static void abandoned(StoryDialogScreen screen) {
        QUEUE.abandoned(screen);
    }
}
