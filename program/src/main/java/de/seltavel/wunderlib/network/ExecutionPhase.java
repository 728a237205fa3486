package de.seltavel.wunderlib.network;

/**
 * Where a message handler runs. On Fabric the handlers already run on the game thread.
 */
public enum ExecutionPhase {
    GAME_THREAD
}
