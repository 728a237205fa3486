/*
 * Connects the shared dialog queue to the game client and the network. Incoming dialog pages go
 * into the queue. tick opens the next StoryDialogScreen only when no screen is open and both a
 * level and a player exist. The screen reports back through three callbacks: an answer, a page
 * change, or being abandoned. The answer and page callbacks first ask the queue for the session
 * tied to that screen, and send nothing if the queue has none.
 */
package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.impl.net.DialogPagePayload;
import de.seltavel.wover.story.impl.net.DialogResultPayload;
import de.seltavel.wover.story.impl.net.OpenDialogPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.ClientNetworkRegistry;
import de.seltavel.wunderlib.network.NetworkRegistry;

import java.util.Optional;
import java.util.OptionalInt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.ApiStatus;

/**
 * Client-side dialog bookkeeping: queues dialog pages, opens them once no
 * other screen is shown and sends answers and page changes to the server.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientDialogs {
    /** Wait timeout of the dialog queue, in ticks. */
    public static final int WAIT_TIMEOUT_TICKS = 40;

    private static final DialogQueue<StoryDialogScreen> QUEUE = new DialogQueue<>(WAIT_TIMEOUT_TICKS);

    private ClientDialogs() {
    }

    public static void enqueue(OpenDialogPayload page) {
        QUEUE.enqueue(page);
    }

    public static void ended(int sessionId) {
        QUEUE.ended(sessionId);
    }

    public static void clear() {
        QUEUE.clear();
    }

    public static void tick(Minecraft minecraft) {
        QUEUE.tick(
                minecraft.gui.screen() == null && minecraft.level != null && minecraft.player != null,
                page -> {
                    StoryDialogScreen screen = new StoryDialogScreen(
                            page, ClientDialogs::sendResult, ClientDialogs::abandoned, ClientDialogs::sendPage);
                    minecraft.gui.setScreen(screen);
                    return screen;
                }
        );
    }

    private static void sendResult(StoryDialogScreen screen, Optional<String> action, boolean skipped) {
        // The flag passed to the queue is true when the screen closed with neither an action nor a
        // skip. An empty session means the queue no longer links this screen to a session, so no
        // result goes out.
        OptionalInt session = QUEUE.answered(screen, action.isEmpty() && !skipped);
        if (session.isEmpty()) {
            return;
        }
        if (ClientNetworkRegistry.canSend(StoryMessages.DIALOG_RESULT)) {
            NetworkRegistry.sendToServer(
                    StoryMessages.DIALOG_RESULT,
                    new DialogResultPayload(session.getAsInt(), action, skipped)
            );
        } else {
            // When the result channel cannot be used, the queue is told that the send failed
            // instead of the answer being dropped silently.
            QUEUE.sendFailed(screen);
        }
    }

    private static void sendPage(StoryDialogScreen screen, int page) {
        OptionalInt session = QUEUE.session(screen);
        // Unlike results, a page change that cannot be sent is dropped without telling the queue.
        if (session.isEmpty() || !ClientNetworkRegistry.canSend(StoryMessages.DIALOG_PAGE)) {
            return;
        }
        NetworkRegistry.sendToServer(StoryMessages.DIALOG_PAGE, new DialogPagePayload(session.getAsInt(), page));
    }

    private static void abandoned(StoryDialogScreen screen) {
        QUEUE.abandoned(screen);
    }
}
