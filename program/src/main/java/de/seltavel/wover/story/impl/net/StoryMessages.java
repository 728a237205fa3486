/*
 * Registers the story network messages with NetworkRegistry in static field initializers, pairing
 * each payload's TYPE with its STREAM_CODEC. Fields built with registerClientBound carry
 * server-to-client payloads such as dialog, speech, relationship, quest-marker, journal and
 * compass data. Fields built with registerServerBound carry client requests and dialog results to
 * the server. The private constructor prevents instances, and calling the empty initialize() loads
 * the class so that every registration runs.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wunderlib.network.ClientBoundMessage;
import de.seltavel.wunderlib.network.NetworkRegistry;
import de.seltavel.wunderlib.network.ServerBoundMessage;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class StoryMessages {
    /**
     * Carries OpenDialogPayload to the client. DIALOG_END below is the message sent when that
     * dialog ends.
     */
    public static final ClientBoundMessage<OpenDialogPayload> OPEN_DIALOG =
            NetworkRegistry.registerClientBound(OpenDialogPayload.TYPE, OpenDialogPayload.STREAM_CODEC);
    /**
     * Signals the client that an open dialog ended.
     */
    public static final ClientBoundMessage<DialogEndPayload> DIALOG_END =
            NetworkRegistry.registerClientBound(DialogEndPayload.TYPE, DialogEndPayload.STREAM_CODEC);
    public static final ClientBoundMessage<SpeechPayload> SPEECH =
            NetworkRegistry.registerClientBound(SpeechPayload.TYPE, SpeechPayload.STREAM_CODEC);
    public static final ClientBoundMessage<BedClaimsPayload> BED_CLAIMS =
            NetworkRegistry.registerClientBound(BedClaimsPayload.TYPE, BedClaimsPayload.STREAM_CODEC);
    public static final ClientBoundMessage<RelationshipPayload> RELATIONSHIP =
            NetworkRegistry.registerClientBound(RelationshipPayload.TYPE, RelationshipPayload.STREAM_CODEC);
    public static final ClientBoundMessage<ItemToastPayload> ITEM_TOAST =
            NetworkRegistry.registerClientBound(ItemToastPayload.TYPE, ItemToastPayload.STREAM_CODEC);
    /**
     * Firework effect shown for a revival.
     */
    public static final ClientBoundMessage<RevivalFireworkPayload> REVIVAL_FIREWORK =
            NetworkRegistry.registerClientBound(RevivalFireworkPayload.TYPE, RevivalFireworkPayload.STREAM_CODEC);
    /**
     * Carries RelationshipBarPayload to the client. RELATIONSHIP_BAR_REQUEST below is how the
     * client asks for that state.
     */
    public static final ClientBoundMessage<RelationshipBarPayload> RELATIONSHIP_BAR =
            NetworkRegistry.registerClientBound(RelationshipBarPayload.TYPE, RelationshipBarPayload.STREAM_CODEC);
    /**
     * The NPC ids this player may see a quest-marker head for.
     */
    public static final ClientBoundMessage<NpcHeadsPayload> NPC_HEADS =
            NetworkRegistry.registerClientBound(NpcHeadsPayload.TYPE, NpcHeadsPayload.STREAM_CODEC);
    /**
     * The quest markers this player should see in the world.
     */
    public static final ClientBoundMessage<QuestMarkersPayload> QUEST_MARKERS =
            NetworkRegistry.registerClientBound(QuestMarkersPayload.TYPE, QuestMarkersPayload.STREAM_CODEC);

    /**
     * Carries JournalPayload to the client. JOURNAL_REQUEST below is the client's request for the
     * quest journal.
     */
    public static final ClientBoundMessage<JournalPayload> JOURNAL =
            NetworkRegistry.registerClientBound(JournalPayload.TYPE, JournalPayload.STREAM_CODEC);

    public static final ClientBoundMessage<QuestReminderPayload> QUEST_REMINDER =
            NetworkRegistry.registerClientBound(QuestReminderPayload.TYPE, QuestReminderPayload.STREAM_CODEC);

    /**
     * Carries EntangledCompassPayload to the client. ENTANGLED_COMPASS_SELECT below sends
     * EntangledCompassSelectPayload in the opposite direction.
     */
    public static final ClientBoundMessage<EntangledCompassPayload> ENTANGLED_COMPASS =
            NetworkRegistry.registerClientBound(EntangledCompassPayload.TYPE, EntangledCompassPayload.STREAM_CODEC);

    /**
     * Server-bound messages start here. Each uses registerServerBound, so its payload travels from
     * client to server. This one carries DialogResultPayload for the dialog opened through
     * OPEN_DIALOG.
     */
    public static final ServerBoundMessage<DialogResultPayload> DIALOG_RESULT =
            NetworkRegistry.registerServerBound(DialogResultPayload.TYPE, DialogResultPayload.STREAM_CODEC);
    /**
     * Client → server: request another page of the open dialog.
     */
    public static final ServerBoundMessage<DialogPagePayload> DIALOG_PAGE =
            NetworkRegistry.registerServerBound(DialogPagePayload.TYPE, DialogPagePayload.STREAM_CODEC);
    /**
     * Client → server: request the relationship-bar state.
     */
    public static final ServerBoundMessage<RelationshipBarRequestPayload> RELATIONSHIP_BAR_REQUEST =
            NetworkRegistry.registerServerBound(RelationshipBarRequestPayload.TYPE, RelationshipBarRequestPayload.STREAM_CODEC);
    /**
     * Client → server: request the player's quest journal.
     */
    public static final ServerBoundMessage<JournalRequestPayload> JOURNAL_REQUEST =
            NetworkRegistry.registerServerBound(JournalRequestPayload.TYPE, JournalRequestPayload.STREAM_CODEC);

    public static final ServerBoundMessage<EntangledCompassSelectPayload> ENTANGLED_COMPASS_SELECT =
            NetworkRegistry.registerServerBound(EntangledCompassSelectPayload.TYPE, EntangledCompassSelectPayload.STREAM_CODEC);

    /**
     * The class only holds static registrations, so it is never instantiated.
     */
    private StoryMessages() {
    }

    /**
     * Empty on purpose: calling it forces class initialization, which runs every static
     * initializer above and so performs all registrations. If no field here has been accessed yet,
     * no message is registered until this or another static access happens.
     */
    public static void initialize() {
    }
}
