package de.seltavel.wover.story.api;

/// Outcome of opening a story screen; {@link #accepted()} is true when it was opened or queued.
public enum ScreenOpenResult {
    OPENED(true),
    /**
     * A queued screen counts as accepted even though it is not shown yet.
     */
    QUEUED(true),
    /**
     * Every SKIPPED_ value is a rejection, so accepted() is false for all of them.
     */
    SKIPPED_UNKNOWN(false),
    SKIPPED_CONDITION(false),
    SKIPPED_FINISHED(false),
    SKIPPED_DEAD_SPEAKER(false),
    SKIPPED_NO_PAGE(false),
    SKIPPED_NO_CLIENT(false);

    private final boolean accepted;

    ScreenOpenResult(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean accepted() {
        return this.accepted;
    }
}
