package de.seltavel.wover.story.api;

/**
 * What happened with an open request, so callers can tell the player why.
 */
public enum DialogOpenResult {
    /**
     * The dialog is open.
     */
    OPENED(true),
    /**
     * The dialog is queued to be shown.
     */
    QUEUED(true),
    /**
     * No dialog with that key is bootstrapped.
     */
    SKIPPED_UNKNOWN(false),
    /**
     * The dialog's conditions do not hold yet.
     */
    SKIPPED_CONDITION(false),
    /**
     * The dialog may only be seen once, and the player has seen it.
     */
    SKIPPED_ALREADY_SHOWN(false),
    /**
     * The speaker NPC no longer exists in the world.
     */
    SKIPPED_DEAD_SPEAKER(false),
    /**
     * There is no client to show the dialog on.
     */
    SKIPPED_NO_CLIENT(false);

    /**
     * true only for OPENED and QUEUED. Every SKIPPED_ value passes false, and a new constant has
     * to choose its flag explicitly.
     */
    private final boolean accepted;

    DialogOpenResult(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * Whether the dialog opened or was queued.
     *
     * @return whether the dialog was accepted
     */
    public boolean accepted() {
        return this.accepted;
    }
}
