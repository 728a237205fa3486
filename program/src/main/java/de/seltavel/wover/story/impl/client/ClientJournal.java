/*
 * Handles the quest journal on the client. initialize registers the journal key mapping. tick
 * drains key presses and requests the journal from the server when no screen is open. A received
 * JournalPayload may carry a notice, which becomes one to three quest popups; the payload then
 * refreshes an open JournalScreen or opens a new one. remind turns a QuestReminderPayload into
 * chat lines, gated by two client config switches.
 */
package de.seltavel.wover.story.impl.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.seltavel.wover.story.impl.net.JournalPayload;
import de.seltavel.wover.story.impl.net.JournalRequestPayload;
import de.seltavel.wover.story.impl.net.QuestReminderPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.loader.api.client.ClientRegistries;
import de.seltavel.wunderlib.network.ClientNetworkRegistry;
import de.seltavel.wunderlib.network.NetworkRegistry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;
import org.lwjgl.glfw.GLFW;

/**
 * Client side of the quest journal: the journal key mapping, quest-state
 * notices, opening and refreshing the journal screen, and the quest
 * reminder messages.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientJournal {
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("wover", "story")
    );

    /**
     * Defaults to the J key; players can rebind or unbind it, and remind checks for the unbound
     * case.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.wover.story_journal", InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_J, CATEGORY
    );

    private ClientJournal() {
    }

    public static void initialize() {
        ClientRegistries.registerKeyMapping(KEY);
    }

    public static void tick(Minecraft minecraft) {
        // Loops until every queued click is used up, so presses are drained even when no request
        // can be sent; several presses can send several requests.
        while (KEY.consumeClick()) {
            if (minecraft.gui.screen() == null
                    && minecraft.player != null
                    && ClientNetworkRegistry.canSend(StoryMessages.JOURNAL_REQUEST)) {
                NetworkRegistry.sendToServer(StoryMessages.JOURNAL_REQUEST, new JournalRequestPayload());
            }
        }
    }

    /**
     * Shows a quest-state notice as a quest popup.
     */
    private static void announce(Minecraft minecraft, Component line) {
        line = InlineItems.plain(line);
        ClientRelationshipPopups.receiveQuest(Component.translatable("wover.story.journal.updated"), line);
    }

    public static void receive(JournalPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        payload.notice().ifPresent(notice -> {
            notice.done().ifPresent(done -> announce(minecraft,
                    Component.translatable("wover.story.journal.toast.task_done", done)));
            notice.next().ifPresent(next -> announce(minecraft,
                    Component.translatable("wover.story.journal.toast.task_new", next)));
            // The generic notice for the kind is shown unless this is an UPDATED notice that
            // already announced a finished task. For example, UPDATED with a done task shows only
            // the done and next popups, while UPDATED without one still shows the generic
            // toast.updated popup.
            if (notice.done().isEmpty() || notice.kind() != JournalPayload.Kind.UPDATED) {
                announce(minecraft, Component.translatable(
                        "wover.story.journal.toast." + notice.kind().name().toLowerCase(java.util.Locale.ROOT),
                        notice.title()
                ));
            }
        });
        // Refresh an open journal in place; open a fresh one only when asked
        // to and no other screen (dialog, menu) is active.
        if (minecraft.gui.screen() instanceof JournalScreen screen) {
            screen.update(payload);
        } else if (payload.open() && minecraft.gui.screen() == null) {
            minecraft.gui.setScreen(new JournalScreen(payload));
        }
    }

    /** Prints the quest reminder and the journal key hint. */
    public static void remind(QuestReminderPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        // Each part has its own config switch — and can only show when the
        // server actually had something to report.
        boolean quests = StoryClientConfig.get().showQuestReminder() && !payload.npcs().isEmpty();
        boolean key = StoryClientConfig.get().showJournalKeyReminder() && payload.journal();
        if (quests) {
            minecraft.player.sendSystemMessage(Component.translatable("wover.story.reminder.quests")
                    .withStyle(ChatFormatting.GOLD));
            for (QuestReminderPayload.Npc npc : payload.npcs()) {
                MutableComponent list = Component.empty();
                // Builds one comma-separated line per NPC: each quest title in white, followed by
                // a tag in aqua for ongoing quests or green for new ones.
                for (int i = 0; i < npc.quests().size(); i++) {
                    QuestReminderPayload.Quest quest = npc.quests().get(i);
                    if (i > 0) {
                        list.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
                    }
                    // copy yields a MutableComponent so the white style can be applied to the
                    // plain title.
                    list.append(InlineItems.plain(quest.title()).copy().withStyle(ChatFormatting.WHITE));
                    list.append(Component.literal(" "));
                    list.append(Component.translatable(quest.ongoing()
                            ? "wover.story.reminder.ongoing" : "wover.story.reminder.new")
                            .withStyle(quest.ongoing() ? ChatFormatting.AQUA : ChatFormatting.GREEN));
                }
                minecraft.player.sendSystemMessage(Component.translatable(
                        "wover.story.reminder.npc", npc.name().copy().withStyle(ChatFormatting.YELLOW), list
                ).withStyle(ChatFormatting.GRAY));
            }
        }
        if (key) {
            // Unbound keys get a plain hint instead of a key name.
            Component line = KEY.isUnbound()
                    ? Component.translatable("wover.story.reminder.journal_unbound")
                    : Component.translatable("wover.story.reminder.journal_key",
                    KEY.getTranslatedKeyMessage().copy().withStyle(ChatFormatting.YELLOW));
            // The line is copied into a mutable component so the gray style can be applied.
            minecraft.player.sendSystemMessage(line.copy().withStyle(ChatFormatting.GRAY));
        }
    }
}
