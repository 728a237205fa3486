package de.seltavel.wunderlib.loader.api.event;

import net.fabricmc.fabric.api.event.Event;

/**
 * A player breaks a block: BEFORE may cancel it, AFTER sees it done; on Fabric the Fabric API's events.
 */
public final class PlayerBlockBreakEvents {
    public static final Event<net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.Before> BEFORE =
            net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.BEFORE;
    public static final Event<net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.After> AFTER =
            net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.AFTER;

    private PlayerBlockBreakEvents() {
    }
}
