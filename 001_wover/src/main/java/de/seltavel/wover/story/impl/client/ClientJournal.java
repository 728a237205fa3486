/*
 * Registers a journal key binding, default J, in a `wover:story` category. `tick` drains key
 * presses and sends a journal request when no screen is open and a player exists. `receive`
 * handles the server's journal payload: it turns the optional notice into up to three quest
 * popups. It then refreshes an open `JournalScreen`, or opens a new one when the payload asks for
 * it and no screen is showing.
 */
package de.seltavel.wover.story.impl.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.seltavel.wover.story.impl.net.JournalPayload;
import de.seltavel.wover.story.impl.net.JournalRequestPayload;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;
import org.lwjgl.glfw.GLFW;

/**
 * Client side of the player journal: the key, the request, and the
 * announcements of changes reported by the journal payload.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientJournal {
    /**
     * `CATEGORY` must be initialised before `KEY`, which refers to it; static initialisers run in
     * declaration order.
     */
    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("wover", "story"));

    public static final KeyMapping KEY = new KeyMapping(
            "key.wover.story_journal",
            InputConstants.Type.KEYBOARD,
            GLFW.GLFW_KEY_J,
            CATEGORY
    );

    private ClientJournal() {
    }

    /** Registers the journal key. */
    public static void initialize() {
        // Needs to run at client start-up, before `tick` reads the key.
        KeyMappingHelper.registerKeyMapping(KEY);
    }

    /** Requests the journal on a key press when no screen is open. */
    public static void tick(Minecraft minecraft) {
        // Every queued click is consumed, so presses made while a screen is open are discarded
        // rather than firing later.
        while (KEY.consumeClick()) {
            if (minecraft.gui.screen() != null || minecraft.player == null) {
                continue;
            }
            // If the server does not accept the request channel, the press is dropped silently.
            if (ClientPlayNetworking.canSend(JournalRequestPayload.TYPE)) {
                ClientPlayNetworking.send(new JournalRequestPayload());
            }
        }
    }

    /** Shows a journal announcement through the quest popups. */
    private static void announce(Minecraft minecraft, net.minecraft.network.chat.Component line) {
        ClientRelationshipPopups.receiveQuest(
                net.minecraft.network.chat.Component.translatable("wover.story.journal.updated"),
                line);
    }

    /** Applies a journal update: announce first, then update / open the screen. */
    public static void receive(JournalPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        payload.notice().ifPresent(notice -> {
            notice.done().ifPresent(done -> announce(minecraft,
                    net.minecraft.network.chat.Component.translatable(
                            "wover.story.journal.toast.task_done", done)));
            notice.next().ifPresent(next -> announce(minecraft,
                    net.minecraft.network.chat.Component.translatable(
                            "wover.story.journal.toast.task_new", next)));
            // The generic notice is skipped only for an `UPDATED` kind that reports a finished
            // task, since the done popup already covers it. An `UPDATED` notice with done and next
            // gives two popups; other kinds with both give three. The key uses the `ROOT` locale
            // so lowercasing does not vary with the system language.
            if (notice.done().isEmpty() || notice.kind() != JournalPayload.Kind.UPDATED) {
                announce(minecraft, net.minecraft.network.chat.Component.translatable(
                        "wover.story.journal.toast." + notice.kind().name().toLowerCase(java.util.Locale.ROOT),
                        notice.title()));
            }
        });
        // An open journal is refreshed even when `open()` is false.
        if (minecraft.gui.screen() instanceof JournalScreen screen) {
            screen.update(payload);
        } else if (payload.open() && minecraft.gui.screen() == null) {
            minecraft.gui.setScreen(new JournalScreen(payload));
        }
    }
}
