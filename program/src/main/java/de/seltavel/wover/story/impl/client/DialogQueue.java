package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.impl.net.OpenDialogPayload;

import java.util.ArrayDeque;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Client-side dialog queue: at most one dialog shows at a time while the rest
 * wait their turn. Dialogs of a session that is already shown or queued are
 * ignored.
 * <p>
 * A waiting dialog never waits forever: after {@code waitTimeoutTicks} it is
 * closed.
 * <p>
 * Dialog lifetime belongs to this queue: ending a shown waiting dialog
 * through anything but its screen ({@link #ended ended}) closes the screen by
 * force.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class DialogQueue<V extends DialogQueue.View> {

    /** The client's view of a dialog screen. */
    public interface View {
        /** Whether the screen is currently open. */
        boolean isShown();

        boolean isWaiting();

        /**
         * Compared against waitTimeoutTicks in tick; once it reaches that value, a shown waiting
         * dialog is dismissed.
         */
        int waitedTicks();

        /** Swaps in an updated version of the dialog the screen currently shows. */
        void replaceDialog(OpenDialogPayload payload);

        /** Closes the dialog without answering. */
        void dismiss();
    }

    /**
     * With 0, a shown waiting dialog is closed on the first tick.
     */
    private final int waitTimeoutTicks;
    private final ArrayDeque<OpenDialogPayload> queue = new ArrayDeque<>();
    /**
     * currentPayload and current are set together in tick and cleared together in forget.
     */
    private OpenDialogPayload currentPayload;
    private V current;

    public DialogQueue(int waitTimeoutTicks) {
        this.waitTimeoutTicks = waitTimeoutTicks;
    }

    /** The dialog screen currently shown, if any. */
    @Nullable
    public V current() {
        return current;
    }

    /** The payload the current dialog was opened with. */
    @Nullable
    public OpenDialogPayload currentPayload() {
        return currentPayload;
    }

    /**
     * A snapshot; changing it does not touch the queue.
     */
    public List<OpenDialogPayload> queued() {
        return List.copyOf(queue);
    }

    /**
     * Accepts an opened dialog: a shown waiting dialog takes it over in place,
     * otherwise it is queued until {@link #tick} opens it.
     */
    public void enqueue(OpenDialogPayload payload) {
        // Duplicates are checked first, so a payload with the current session is ignored even when
        // that dialog is waiting.
        if (currentPayload != null && currentPayload.session() == payload.session()) return;
        for (OpenDialogPayload queued : queue) {
            if (queued.session() == payload.session()) return;
        }
        // A shown waiting dialog updates its content in place.
        if (current != null && current.isWaiting()) {
            if (current.isShown()) {
                // The new session takes over the screen; the old session's payload is not
                // requeued.
                currentPayload = payload;
                current.replaceDialog(payload);
                return;
            } else {
                // Stale reference (screen already closed): treat it as ended.
                forget();
            }
        }
        queue.addLast(payload);
    }

    /** A session ended: closes the current dialog when it waits on that session. */
    public void ended(int session) {
        if (current != null && current.isWaiting()
                && currentPayload != null && currentPayload.session() == session) {
            closeCurrent();
        }
    }

    /** Drops everything. */
    public void clear() {
        queue.clear();
        forget();
    }

    /**
     * Keeps the screen slot coherent: forgets a dialog whose screen is gone,
     * closes a waiting dialog that timed out, and opens the next queued one
     * when the slot is free and {@code canOpen} is set.
     */
    public void tick(boolean canOpen, Function<OpenDialogPayload, V> open) {
        if (current != null) {
            if (!current.isShown()) {
                // After forgetting, the same tick can open the next queued dialog.
                forget();
            } else if (current.isWaiting() && current.waitedTicks() >= waitTimeoutTicks) {
                closeCurrent();
            }
            // A timed-out dialog was cleared above, so the next one may open in this same tick.
            if (current != null) return; // a live dialog holds the screen
        }
        if (!queue.isEmpty() && canOpen) {
            // First in, first out, except that abandoned dialogs are put back at the head.
            currentPayload = queue.pollFirst();
            current = open.apply(currentPayload);
        }
    }

    /**
     * The player answered the current dialog. Returns the session to report
     * back, or empty when the view is not the current one (stale).
     *
     * @param finished Whether the dialog is done; the current dialog is then forgotten.
     */
    public OptionalInt answered(V view, boolean finished) {
        if (view == current && currentPayload != null) {
            int session = currentPayload.session();
            // An unfinished answer keeps this view as the current dialog.
            if (finished) forget();
            return OptionalInt.of(session);
        }
        return OptionalInt.empty();
    }

    /** The session of the view while it is the current dialog, else empty. */
    public OptionalInt session(V view) {
        return view == current && currentPayload != null ? OptionalInt.of(currentPayload.session()) : OptionalInt.empty();
    }

    /** Sending the answer packet failed: close the dialog if it is waiting. */
    public void sendFailed(V view) {
        if (view == current && view.isWaiting()) closeCurrent();
    }

    /** The screen was left without an answer: its dialog goes back to the front of the line. */
    public void abandoned(V view) {
        if (view != current) return;
        // Put at the head so it reopens before anything queued later.
        queue.addFirst(currentPayload);
        forget();
    }

    private void closeCurrent() {
        V screen = current;
        // Cleared before dismiss, so calls from the closing screen see a stale view and do
        // nothing.
        forget();
        screen.dismiss();
    }

    private void forget() {
        current = null;
        currentPayload = null;
    }
}
